/*
 * Icon entry whose modified date is nullable and tagged KlaxonDate.
 */
package uk.co.lanbetro.core.modules.updater

import java.util.Date

public class MagnusIcon @JvmOverloads constructor(val title: String,
                        val id: String,
                        val icon: String,
                        @KlaxonDate val modified: Date?)
