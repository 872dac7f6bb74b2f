/*
 * Builds a styled list with one tappable row per content theme bundle and handles the tap.
 * setupContentLayout colours the background and overlay from Theme keys, then adds one row per
 * bundle showing its image, title, subtitle and description. themeSelected saves the chosen
 * bundle, clears the bundle manager's cache and restarts LocationService when location alerts or
 * beacons are enabled. It then opens MainActivity in a fresh task, first showing a confirmation
 * dialog only when a theme had been chosen before.
 */
package uk.co.lanbetro.core.modules.contentthemes

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.ContentThemeBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.services.LocationService
import uk.co.lanbetro.core.theme.Theme

class ContentThemeSelectorFragment : BaseFragment() {

    override fun getContentLayout() = R.layout.activity_contenttheme

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        // All setup is skipped when the fragment has no activity, which leaves the container
        // empty.
        activity?.also {
            val themes = LanbeTroBundleManager.getBundles(context, ContentThemeBundle.CONTAINER, ContentThemeBundle.TYPE, ContentThemeBundle::class.java)
            // The double-bang assertion throws here if no content view was passed in.
            val container = contentView!!.findViewById<ViewGroup>(R.id.llt_themes)
            val inflater = it.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            it.setTitle(Theme.getInstance().getString("modules.content_theme.title"))

            val background = contentView.findViewById<ImageView>(R.id.img_background)
            val backgroundResource = Theme.getInstance().getDrawableResource(context, "modules.content_theme.background")
            background.setImageResource(backgroundResource)

            val overlay = contentView.findViewById<View>(R.id.v_overlay)
            val overlayColor = Theme.getInstance().getColor("modules.content_theme.overlay_color")
            overlay.setBackgroundColor(overlayColor)
            val overlayAlpha = Theme.getInstance().getFloat("modules.content_theme.overlay_alpha")
            overlay.alpha = overlayAlpha

            for (contentTheme in themes) {
                // With attachToRoot false the row gets layout params from the container but stays
                // detached until addView below adds it, so rows appear in bundle order.
                val themeView = inflater.inflate(R.layout.contenttheme_item, container, false)

                val imagePath = contentTheme.getImagePath(contentTheme.image)
                // decodeFile returns null for a missing or unreadable file; the row then keeps the
                // layout's default image instead of failing.
                val bitmap = BitmapFactory.decodeFile(imagePath.absolutePath)
                if (bitmap != null) {
                    val img = themeView.findViewById<ImageView>(R.id.img_theme)
                    img.setImageBitmap(bitmap)
                }

                val title = themeView.findViewById<TextView>(R.id.txt_theme_name)
                title.text = contentTheme.title
                val titleColor = Theme.getInstance().getColor("modules.content_theme.title_color")
                title.setTextColor(titleColor)

                val txtDescription = themeView.findViewById<TextView>(R.id.txt_theme_description)
                txtDescription.text = contentTheme.description
                val descriptionColor = Theme.getInstance().getColor("modules.content_theme.description_color")
                txtDescription.setTextColor(descriptionColor)

                val txtSubtitle = themeView.findViewById<TextView>(R.id.txt_theme_subtitle)
                txtSubtitle.text = contentTheme.subtitle
                val subtitleColor = Theme.getInstance().getColor("modules.content_theme.subtitle_color")
                txtSubtitle.setTextColor(subtitleColor)

                themeView.setOnClickListener { themeSelected(contentTheme) }

                container.addView(themeView)
            }
        }

    }

    private fun themeSelected(contentTheme: ContentThemeBundle) {
        activity?.also {
            // Read before saving, because the save makes the id non-null and every tap would then
            // look like a change of theme.
            val isFirstTimeSelected = LanbeTroBundleManager.getSelectedContentThemeId(context) == null
            LanbeTroBundleManager.setSelectedContentTheme(context, contentTheme)
            // Called after the new selection is saved and before the service restart and
            // navigation below.
            LanbeTroBundleManager.clearCache()

            if (Theme.getInstance().getBoolean("modules.location_alerts.enabled") || Theme.getInstance().getBoolean("modules.beacons.enabled")) {
                val intent = Intent(context, LocationService::class.java)
                // Stopping first makes the service go through a fresh start; startService alone on
                // a running service only delivers another start command.
                it.stopService(intent)
                it.startService(intent)
            }

            if (!isFirstTimeSelected) {
                val messageTemplate = Theme.getInstance().getString("modules.content_theme.on_changed_message")
                // The title fills the template's placeholder, e.g. "Now showing %s" with title
                // "Coast" gives "Now showing Coast".
                val message = String.format(messageTemplate, contentTheme.title)
                // Not cancelable, so the OK button is the only way out, and it opens MainActivity.
                AlertDialog.Builder(context)
                        .setMessage(message)
                        .setNeutralButton(Localiser.stringForIdentifier("BaseOK")) { _, _ -> showMainActivity() }
                        .setCancelable(false)
                        .show()
            } else {
                showMainActivity()
            }
        }
    }

    private fun showMainActivity() {
        val intent = Intent(context, MainActivity::class.java)
        // CLEAR_TASK with NEW_TASK finishes every activity in the current task, this selector
        // included, so back from MainActivity cannot return here.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    /**
     * Left empty, so this screen shows no Bluetooth warning.
     */
    override fun showBluetoothWarningMessage() {
        // do nothing
    }

}
