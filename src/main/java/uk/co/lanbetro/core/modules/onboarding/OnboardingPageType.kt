/*
 * Page kinds; Location and Storage pages are dropped when not needed.
 */
package uk.co.lanbetro.core.modules.onboarding

enum class OnboardingPageType { Info, Location, Storage }
