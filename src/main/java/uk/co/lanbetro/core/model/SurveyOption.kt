/*
 * One answer choice of a survey question: an id and text.
 */
package uk.co.lanbetro.core.model

class SurveyOption {
	var id: String = ""
	var text: String = ""
}
