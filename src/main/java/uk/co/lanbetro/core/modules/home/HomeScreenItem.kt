/*
 * One home-screen button, holding its image file, description and target URI.
 */
package uk.co.lanbetro.core.modules.home

import android.content.Context
import android.content.Intent

import java.net.URI

import uk.co.lanbetro.core.utils.buildIntentFromUrl

data class HomeScreenItem(val imagePath: String, val description: String, val uriString: String) {

    fun intent(context: Context): Intent? {
        // URI.create throws IllegalArgumentException when uriString is malformed.
        return buildIntentFromUrl(context, URI.create(uriString), null)
    }
}
