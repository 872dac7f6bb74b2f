/*
 * Builds a screen from the AdditionalContent named by the BUNDLE_ID argument. It shows a themed
 * title, a close button that finishes the host activity, and one themed row for each item whose
 * isAvailable() is true. Every row hands its item to the one AdditionalContentLauncher made during
 * setup.
 */
package uk.co.lanbetro.core.modules.additionalcontent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.theme.Theme

/**
 * Lists the available additional content items of the bundle given in BUNDLE_ID; tapping one
 * opens it.
 */
class AdditionalContentFragment : BaseFragment() {
    companion object {
        const val ARG_BUNDLE_ID = "BUNDLE_ID"
    }

    override fun getContentLayout(): Int {
        return R.layout.fragment_additional_content
    }

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        // With no view or no context, nothing is set up.
        contentView ?: return
        val context = context ?: return
        val theme = Theme.getInstance()
        val additionalContent = AdditionalContent(getArgumentString(ARG_BUNDLE_ID, ""))

        theme.applyColorToView("general.ui_screen_background_color", contentView)

        val titleLabel = contentView.findViewById<TextView>(R.id.txtAdditionalContentTitle)
        titleLabel.text = additionalContent.title
        theme.applyToTextView(titleLabel, "general.ui_screen_heading_text_font", "general.ui_screen_heading_text_color")

        contentView.findViewById<ImageButton>(R.id.btnAdditionalContentClose).setOnClickListener {
            // Closing finishes the whole host activity, not just this fragment. Once the fragment
            // is detached, activity is null and a tap does nothing.
            activity?.finish()
        }

        val launcher = AdditionalContentLauncher(context)
        val itemsLayout = contentView.findViewById<LinearLayout>(R.id.lytAdditionalContentItems)
        val inflater = LayoutInflater.from(context)
        // Items that report themselves unavailable get no row, so the list can be empty while the
        // title still shows.
        additionalContent.items.filter { it.isAvailable() }.forEach { item ->
            val row = inflater.inflate(R.layout.additional_content_item, itemsLayout, false)

            // The icon is looked up by drawable name. A name with no drawable gives id 0, which
            // leaves the image empty.
            row.findViewById<ImageView>(R.id.imgAdditionalContentItemIcon).setImageResource(
                    context.resources.getIdentifier(item.iconName(), "drawable", context.packageName))

            val itemTitle = row.findViewById<TextView>(R.id.txtAdditionalContentItemTitle)
            itemTitle.text = item.title
            theme.applyToTextView(itemTitle, "general.ui_screen_primary_text_font", "general.ui_screen_primary_text_color")

            val itemSubtitle = row.findViewById<TextView>(R.id.txtAdditionalContentItemSubtitle)
            itemSubtitle.text = item.subtitle
            theme.applyToTextView(itemSubtitle, "general.ui_screen_secondary_text_font", "general.ui_screen_secondary_text_color")

            row.setOnClickListener {
                launcher.launch(item)
            }
            // Rows are inflated against the layout for their layout params, but are attached only
            // here, in item order.
            itemsLayout.addView(row)
        }
    }
}
