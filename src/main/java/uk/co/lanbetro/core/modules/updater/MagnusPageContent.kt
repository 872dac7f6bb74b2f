/*
 * A typed content block; its text, images, items, title and rows are each optional.
 */
package uk.co.lanbetro.core.modules.updater

class MagnusPageContent(val type: String, val text: String? = null, val images: List<MagnusPageImage>? = null, val items: Map<String, String>? = null, val title: String? = null, val rows: List<List<String>>? = null)
