/*
 * An image URL with an optional caption, listed inside page content.
 */
package uk.co.lanbetro.core.modules.updater

class MagnusPageImage(val url: String, val caption: String? = null)
