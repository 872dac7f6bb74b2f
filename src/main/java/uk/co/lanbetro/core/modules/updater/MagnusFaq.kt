/*
 * An immutable pair of two strings, q and a, set at construction.
 */
package uk.co.lanbetro.core.modules.updater

class MagnusFaq(val q: String, val a: String)
