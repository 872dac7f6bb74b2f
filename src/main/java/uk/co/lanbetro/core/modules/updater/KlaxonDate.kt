/*
 * Marks date fields, and is kept at runtime so reflection can find it.
 */
package uk.co.lanbetro.core.modules.updater

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class KlaxonDate
