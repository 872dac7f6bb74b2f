/*
 * Fills a vertical layout with one themed row per noticeboard item. Each row shows a type label,
 * the title, a date or date range, an optional summary and, when the item has a URL, a tap that
 * opens it. NoticeboardManager returns the copy it already has straight away and later calls back
 * with the result of the fetch. showNoticeboard rebuilds every row on each call, so the later list
 * replaces the earlier one.
 */
package uk.co.lanbetro.core.modules.noticeboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.text.DateFormat

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.handleUrl

/**
 * Shows the noticeboard's events and news: the cached or bundled copy at once, then the CMS copy
 * when the manager reports an update.
 */
class NoticeboardFragment : BaseFragment() {

    private val theme = Theme.getInstance()
    /**
     * This is assigned in setupContentLayout before the first call to showNoticeboard, which reads
     * it on every rebuild.
     */
    private lateinit var itemsLayout: LinearLayout

    override fun getContentLayout(): Int {
        return R.layout.fragment_noticeboard
    }

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        contentView ?: return
        val context = context ?: return

        theme.applyColorToView("general.ui_screen_background_color", contentView)
        itemsLayout = contentView.findViewById(R.id.lytNoticeboardItems)

        val manager = NoticeboardManager(context, theme.getString("modules.noticeboard.url"))
        // The callback redraws only when the manager reports an update with a non-null board, and
        // only while the fragment is still added.
        val noticeboard = manager.loadNoticeboard { updatedNoticeboard, updated, _ ->
            // The answer may arrive after the fragment has left its activity.
            if (updated && updatedNoticeboard != null && isAdded) {
                showNoticeboard(updatedNoticeboard)
            }
        }
        // The board returned here may be null, in which case showNoticeboard leaves the list
        // empty.
        showNoticeboard(noticeboard)
    }

    private fun showNoticeboard(noticeboard: Noticeboard?) {
        // Rows are removed before the null check, so a null board clears any earlier list instead
        // of leaving it on screen.
        itemsLayout.removeAllViews()
        val items = noticeboard?.items ?: return

        val inflater = LayoutInflater.from(context)
        // Dates use the device locale's medium style, and one formatter serves every row.
        val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
        items.forEach { item ->
            val row = inflater.inflate(R.layout.noticeboard_item, itemsLayout, false)

            val typeLabel = row.findViewById<TextView>(R.id.txtNoticeboardItemType)
            // The when is an expression over NoticeboardItemType, so it must cover every constant.
            // A new type will not compile until it is given a label here.
            typeLabel.text = when (item.type) {
                NoticeboardItemType.EVENT -> Localiser.stringForIdentifier("noticeboard_event")
                NoticeboardItemType.NEWS -> Localiser.stringForIdentifier("noticeboard_news")
            }
            theme.applyToTextView(typeLabel, "general.ui_screen_secondary_text_font", "general.ui_screen_secondary_text_color")

            val titleLabel = row.findViewById<TextView>(R.id.txtNoticeboardItemTitle)
            titleLabel.text = item.title
            theme.applyToTextView(titleLabel, "general.ui_screen_primary_text_font", "general.ui_screen_primary_text_color")

            val dateLabel = row.findViewById<TextView>(R.id.txtNoticeboardItemDate)
            val end = item.end
            // An item with an end date shows a range, with start and end each formatted and joined
            // by an en dash. Without an end date, only the start is shown.
            dateLabel.text = if (end != null) {
                dateFormat.format(item.start) + " – " + dateFormat.format(end)
            } else {
                dateFormat.format(item.start)
            }
            theme.applyToTextView(dateLabel, "general.ui_screen_secondary_text_font", "general.ui_screen_secondary_text_color")

            val summaryLabel = row.findViewById<TextView>(R.id.txtNoticeboardItemSummary)
            // Every row is freshly inflated, so hiding the summary needs no branch to make it
            // visible again.
            if (item.summary != null) {
                summaryLabel.text = item.summary
            } else {
                summaryLabel.visibility = View.GONE
            }
            theme.applyToTextView(summaryLabel, "general.ui_screen_body_text_font", "general.ui_screen_body_text_color")

            val url = item.url
            // Only items with a URL get a click listener. The activity is looked up at tap time,
            // so a tap after the fragment has been detached does nothing.
            if (url != null) {
                row.setOnClickListener {
                    activity?.let { activity ->
                        handleUrl(activity, false, url, null, null)
                    }
                }
            }

            itemsLayout.addView(row)
        }
    }
}
