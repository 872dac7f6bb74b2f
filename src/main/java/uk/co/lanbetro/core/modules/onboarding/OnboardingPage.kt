/*
 * Holds the theme texts and settings for one onboarding screen; useAltBody is the only mutable
 * field and selects altBody over body.
 */
package uk.co.lanbetro.core.modules.onboarding

import java.net.URL

data class OnboardingPage(
        val type : OnboardingPageType,
        val prefix : String,
        val title : String,
        val body : String,
        val altBody : String?,
        val button : String,
        val showLogo : Boolean,
        val infoButton : String?,
        val iconName : String?,
        val infoURL : URL?,
        var useAltBody : Boolean = false)
