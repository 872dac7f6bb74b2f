/*
 * Holds a compiled pattern together with a fixed replacement string or a replacer function.
 */
package uk.co.lanbetro.core.cms

class Shortcode(regexString: String, val replacementString: String?, val replacer: ((List<String>) -> String)?) {
    val regex: Regex

    init {
        regex = Regex(regexString)
    }
}
