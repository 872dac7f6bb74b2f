package uk.co.lanbetro.core.model

import android.content.Context

import uk.co.lanbetro.core.modules.notifications.NotificationHelper

class SurveyBundleManager(context: Context) {

	companion object {
		const val PREFS = "SurveyPrefs"
	}

	/**
	 * Survey bundles
	 */
	var surveys: List<SurveyBundle> = emptyList()

	/**
	 * Load the survey bundles list
	 */
	init {
		surveys = LanbeTroBundleManager.getBundles(
			context, SurveyBundle.CONTAINER, SurveyBundle.TYPE, SurveyBundle::class.java
		).toList()
		// Empty type and data run the rules once at startup without notifying, so only rules that
		// unlock on empty input take effect.
		updateSurveyAvailability(context, "", "", raiseNotifications = false)
	}

	/**
	 * Find survey by id
	 */
	fun survey(surveyID: String): SurveyBundle? {
		return surveys.find { it.bundleId == surveyID }
	}

	/**
	 * Load survey bundle states,
	 * then load all bundles and update their status based on the state and availability
	 *
	 * @param context the top context
	 * @param type the event type checked by the availability rules
	 * @param data data checked by the availability rules
	 * @param raiseNotifications whether to show a notification for newly available surveys
	 */
	fun updateSurveyAvailability(
		context: Context,
		type: String,
		data: String,
		raiseNotifications: Boolean = true
	) {
		surveys.forEach { survey ->
			val state = retrieveSurveyState(context, survey)
			// Availability only ever goes from false to true here; a survey once unlocked is never
			// locked again.
			if (!state.isAvailable) {
				// Surveys whose bundle failed to load, or that have no availability rules, are
				// skipped and stay locked.
				val surveyData = survey.data ?: return@forEach
				val availability = surveyData.availability ?: return@forEach
				if (availability.shouldUnlock(type, data)) {
					state.isAvailable = true
					// Only the availability flag changes; stored answers and submission status are
					// kept because the decoded state is written back.
					updateSurveyState(context, survey, state)
					if (raiseNotifications) {
						NotificationHelper.showSurveyAvailableNotification(context, survey)
					}
				}
			}
		}
	}

	/**
	 * Read the stored state of this survey
	 */
	fun retrieveSurveyState(context: Context, survey: SurveyBundle): SurveyState {
		val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
		// A missing key decodes to an unavailable, unsubmitted state with no answers.
		val encoded = prefs.getString(surveyStateKey(survey), "") ?: ""
		return SurveyState.decode(encoded)
	}

	/**
	 * Store the state of this survey
	 */
	fun updateSurveyState(context: Context, survey: SurveyBundle, state: SurveyState) {
		val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
		val encoded = state.encode()
		prefs.edit().putString(surveyStateKey(survey), encoded).apply()
	}

	/**
	 * A key to store this survey state
	 */
	private fun surveyStateKey(survey: SurveyBundle): String {
		// Keys depend only on bundleId, so two bundles sharing an id share one stored state.
		return "survey_" + survey.bundleId
	}
}
