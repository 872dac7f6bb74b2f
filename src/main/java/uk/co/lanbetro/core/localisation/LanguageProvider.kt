/*
 * Lookup contract: a provider reports readiness and maps identifiers to strings, returning null
 * when an identifier is absent.
 */
package uk.co.lanbetro.core.localisation

interface LanguageProvider {
	fun isAvailable() : Boolean
	fun stringForIdentifier(identifier: String) : String?
}
