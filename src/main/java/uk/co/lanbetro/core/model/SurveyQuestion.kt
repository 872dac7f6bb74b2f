/*
 * Survey question with title, text, optional link and its answer options.
 */
package uk.co.lanbetro.core.model

class SurveyQuestion {
	var id: String = ""
	var title: String = ""
	var text: String = ""
	var linkTitle: String? = null
	var linkUrl: String? = null
	var options: List<SurveyOption> = emptyList()
}
