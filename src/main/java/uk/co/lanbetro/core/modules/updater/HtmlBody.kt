/*
 * Collects HtmlElements in the order they are added and joins their markup with no separator. add
 * returns the body, so calls can be chained.
 */
package uk.co.lanbetro.core.modules.updater

class HtmlBody {
    private val mutableElements = mutableListOf<HtmlElement>()
    val elements: List<HtmlElement> = mutableElements

    fun add(element: HtmlElement): HtmlBody {
        mutableElements.add(element)
        return this
    }

    fun string(): String {
        return elements.joinToString("") { it.string() }
    }
}
