/*
 * A home-screen section whose items get a header only when its title is non-null.
 */
package uk.co.lanbetro.core.modules.home

class HomeScreenGroup(
        val title: String?,
        val items: Array<HomeScreenItem>
)
