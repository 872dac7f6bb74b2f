/*
 * Titled list of page content. modified defaults to null when omitted, from Java too.
 */
package uk.co.lanbetro.core.modules.updater

import java.util.Date

public class MagnusPage @JvmOverloads constructor(
    val title: String,
    val id: String,
    val content: List<MagnusPageContent>,
    @KlaxonDate val modified: Date? = null
)
