/*
 * Describes a section: its modified date, id, display text, a string-to-string data map, a banner,
 * two colours and a route.
 */
package uk.co.lanbetro.core.modules.updater

import java.util.Date

class MagnusSection @JvmOverloads constructor(
        @KlaxonDate val modified: Date,
        val id: String,
        val title: String,
        val intro: String,
        val data: Map<String, String>,
        val content: String,
        val summary: String,
        val banner: String,
        val color: String,
        val color2: String,
        val route: String,
        val image: String? = null,
        val pdf: String? = null,
        val markers: List<MagnusMarker>? = null,
        val locations: List<MagnusLocation>? = null)
