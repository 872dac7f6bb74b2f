package uk.co.lanbetro.core.model

class SurveyState {

	companion object {
		fun decode(encodedState: String): SurveyState {
			// Empty segments are dropped, so "" decodes as unavailable and "f" as available with
			// nothing submitted.
			val fields = encodedState.split(";").filter { it != "" }
			var isAvailable = fields.isNotEmpty()
			var isAnswered = false
			val answers = mutableMapOf<String, String>()
			// The first field is the submitted flag; any answers follow it.
			if (fields.isNotEmpty()) {
				isAnswered = fields[0] == "t"
				for (i in 1 until fields.size) {
					// Entries without exactly one "=" are ignored, so ids or answers containing
					// ";" or "=" do not round-trip.
					val pair = fields[i].split("=")
					if (pair.size == 2) {
						answers[pair[0]] = pair[1]
					}
				}
			}
			else if (fields.isEmpty()) {
				isAvailable = false
			}
			val state = SurveyState()
			state.answers = answers
			state.isAvailable = isAvailable
			state.isSubmitted = isAnswered
			return state
		}
	}


	/**
	 * Is this survey available?
	 */
	var isAvailable: Boolean = false

	/**
	 * Is this survey answered?
	 */
	var isSubmitted: Boolean = false

	/**
	 * Answers keyed by question id
	 */
	var answers: MutableMap<String, String> = mutableMapOf()

	/**
	 * Encode the state of this survey
	 */
	fun encode(): String {
		val list = mutableListOf<String>()
		// An unavailable survey encodes as "", losing its answers; an available one gives e.g.
		// "t;q1=a2;q2=b1".
		if (isAvailable) {
			list.add(if (isSubmitted) "t" else "f")
			answers.forEach { (questionId, answerId) ->
				list.add("$questionId=$answerId")
			}
		}
		return list.joinToString(";")
	}
}
