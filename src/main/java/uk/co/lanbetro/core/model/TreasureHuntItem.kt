/*
 * One hunt item as parsed from JSON; beacon may be null.
 */
package uk.co.lanbetro.core.model

class TreasureHuntItem(
	val itemId: String,
	val itemName: String,
	val imageName: String,
	val url: String,
	val beacon: String? = null
)
