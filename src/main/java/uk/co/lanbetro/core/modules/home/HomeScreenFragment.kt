/*
 * Builds the home screen from themed settings. Once the base fragment supplies the inflated
 * content view, setupContentLayout sets the title and passes the banner image and container to
 * createViewsIn. createViewsIn loads a LinkScreenBundle through HomeScreenBuilder, sets up or
 * hides the banner, and may add a Bluetooth-off message. It then appends a header and one button
 * row for each group, in bundle order. All sizes, colours, texts and flags are read from Theme
 * keys under "modules.home", and every add* helper inflates with the inflater field, so
 * setupContentLayout must assign it first.
 */
package uk.co.lanbetro.core.modules.home

import android.bluetooth.BluetoothAdapter
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.thefinestartist.finestwebview.FinestWebView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.model.LinkScreenBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.handleUrl

class HomeScreenFragment : BaseFragment() {

    /**
     * Assigned only in setupContentLayout; any add* helper run before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var inflater: LayoutInflater
    /**
     * Assigned in createViewsIn before the loop over its groups reads it.
     */
    private lateinit var bundle: LinkScreenBundle

    override fun getContentLayout(): Int {
        return R.layout.activity_home
    }

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        val activity = activity
        // When the fragment is detached, nothing is built and the title is left unchanged.
        if (activity != null) {
            activity.title  = Theme.getInstance().getString("modules.home.title")
            inflater = LayoutInflater.from(activity)
            // The !! throws if the base fragment passes a null content view.
            val bannerImage = contentView!!.findViewById<ImageView>(R.id.img_home_banner)
            val container   = contentView.findViewById<LinearLayout>(R.id.home_container)
            createViewsIn(bannerImage, container)
        }
    }

    private fun createViewsIn(bannerImage: ImageView, container: LinearLayout) {
        // Without a context no views are added, and the banner keeps its layout defaults.
        context?.let { context ->

            val contentBuilder = HomeScreenBuilder()
            bundle = contentBuilder.buildFromBundle(context)

            if (Theme.getInstance().getBoolean("modules.home.show_banner")) {
                addBanner(bannerImage)
            } else {
                bannerImage.visibility = View.GONE
            }

            // The message appears only if its key exists. A device with no Bluetooth adapter
            // counts as off, so it still shows the message, while the safe call turns the tap's
            // enable() into a no-op.
            if  (Theme.getInstance().has("modules.home.bluetooth_off_message") && isBluetoothOff()) {
                val message = Theme.getInstance().getString("modules.home.bluetooth_off_message")
                // Tapping the message switches Bluetooth on and hides the message
                addMessage(message, { view ->
                    BluetoothAdapter.getDefaultAdapter()?.enable()
                    view.visibility = View.GONE
                }, container)
            }

            // A group with a null title adds only its item rows, with no header.
            for (group in bundle.groups) {
                if (group.title != null) {
                    addGroupHeader(group, container)
                }
                for (item in group.items) {
                    addGroupItem(item, container)
                }
            }
        }
    }

    /**
     * Inflates without attaching, so the layout params set below apply when addView runs; with a
     * null action the message is not clickable.
     */
    private fun addMessage(message: String, action: ((View) -> Unit)? = null, container: LinearLayout) {
        val layout    = inflater.inflate(R.layout.home_message, container, false) as ViewGroup
        val txtMessage  = layout.findViewById<TextView>(R.id.txt_message)
        txtMessage.text = message

        val itemLayoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // The chained assignments give left, right and bottom the same margin and leave top at
        // zero, so an item_margin of 8 puts 8dp on those three sides.
        itemLayoutParams.leftMargin = Theme.getInstance().dpToPixels(context, Theme.getInstance().getInt("modules.home.item_margin"))
        itemLayoutParams.rightMargin = itemLayoutParams.leftMargin
        itemLayoutParams.bottomMargin = itemLayoutParams.rightMargin
        layout.layoutParams = itemLayoutParams

        if (action != null) {
            layout.setOnClickListener({
                action(layout)
            })
        }
        container.addView(layout)
    }

    private fun isBluetoothOff(): Boolean {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // Any state other than STATE_OFF, such as turning on or off, counts as on.
        return bluetoothAdapter == null || bluetoothAdapter.state == BluetoothAdapter.STATE_OFF
    }

    private fun addBanner(imageView: ImageView) {
        imageView.setBackgroundColor(Theme.getInstance().getColor("modules.home.banner_background_color"))
        imageView.setImageResource(Theme.getInstance().getDrawableResource(context, "modules.home.banner_image"))
        // CENTER does not scale, so a large image is cropped and a small one is surrounded by the
        // background colour.
        imageView.scaleType = ImageView.ScaleType.CENTER

        val linearLayoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                Theme.getInstance().dpToPixels(context, Theme.getInstance().getInt("modules.home.banner_height"))
        )
        imageView.layoutParams = linearLayoutParams
    }

    private fun addGroupItem(item: HomeScreenItem, container: LinearLayout) {

        val activity = activity
        if (activity != null) {
            val layout    = inflater.inflate(R.layout.home_groupitem, container, false) as ViewGroup
            val imgButton = layout.findViewById<ImageButton>(R.id.home_button)
            imgButton.contentDescription = item.description
            // decodeFile returns null for a missing or unreadable file, which leaves the button
            // with no image.
            val bitmap = BitmapFactory.decodeFile(item.imagePath)
            imgButton.setImageBitmap(bitmap)
            imgButton.setOnClickListener {

                // Both "http" and "https" URIs open in the in-app web view; every other scheme
                // goes to handleUrl.
                if (item.uriString.startsWith("http")) {
                    FinestWebView.Builder(activity).show(item.uriString)
                } else {
                    handleUrl(activity, false, item.uriString, null, null)
                }
            }

            val itemLayoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            )
            itemLayoutParams.leftMargin = Theme.getInstance().dpToPixels(context, Theme.getInstance().getInt("modules.home.item_margin"))
            itemLayoutParams.rightMargin = itemLayoutParams.leftMargin
            itemLayoutParams.bottomMargin = itemLayoutParams.rightMargin
            layout.layoutParams = itemLayoutParams

            container.addView(layout)
        }
    }

    private fun addGroupHeader(group: HomeScreenGroup, container: LinearLayout) {
        val layout = inflater.inflate(R.layout.home_groupheader, container, false) as ViewGroup
        val textView = layout.findViewById<TextView>(R.id.header)
        textView.text = group.title
        // The size is read in sp, so it follows the user's font scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Theme.getInstance().getFontSize("modules.home.heading_font"))

        // These params go on the header's text view, not on the inflated row, so heading_height
        // and heading_left_margin size and indent the text within it.
        val frameLayoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                Theme.getInstance().dpToPixels(context, Theme.getInstance().getInt("modules.home.heading_height"))
        )
        frameLayoutParams.leftMargin = Theme.getInstance().dpToPixels(context, Theme.getInstance().getInt("modules.home.heading_left_margin"))
        textView.layoutParams = frameLayoutParams

        container.addView(layout)
    }
}
