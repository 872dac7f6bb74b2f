package uk.co.lanbetro.core.modules.badges

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.TextView
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.classes.BadgeGroup
import uk.co.lanbetro.core.model.CheckInManager
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.services.LocationService
import uk.co.lanbetro.core.theme.Theme

class BadgeGroupsResetFragment : BaseFragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: BadgeGroupsResetAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var checkInHelper: CheckInManager
    private lateinit var instructions: TextView
    private lateinit var resetButton: Button
    private val theme = Theme.getInstance()
    /**
     * Shared with the adapter, which adds and removes ids; the reset button and resetTapped both
     * read this same set.
     */
    private val selectedBadgeGroupIds = mutableSetOf<String>()

    override fun getContentLayout(): Int {
        return R.layout.activity_reset_sections
    }

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        contentView ?: return
        val context = context ?: return

        // create our check-in helper
        checkInHelper = CheckInManager(context)

        // get our views
        instructions = contentView.findViewById(R.id.txtInstructions)
        recyclerView = contentView.findViewById(R.id.rcvList)
        resetButton = contentView.findViewById(R.id.btnReset)

        // setup our labels
        instructions.setBackgroundColor(getColor("general.ui_nav_background_color"))
        instructions.setTextColor(getColor("general.ui_nav_font_color"))
        instructions.text = theme.getString("modules.badges.badge_group_reset_instructions")
        theme.themeButton(resetButton, null)
        resetButton.setOnClickListener { resetTapped() }

        // find all badge groups that have badges to reset
        val displayBadgeGroups = getBadgeGroups()
                .filter { badgeGroup -> checkInHelper.numberOfBadgesUserHasInBadgeGroup(badgeGroup) > 0 }

        // if there is only one, then select it by default
        if (displayBadgeGroups.size == 1) selectedBadgeGroupIds.add(displayBadgeGroups[0].id)

        // setup our list
        viewManager = LinearLayoutManager(context)
        // The adapter calls updateResetButton after each selection change so the button count
        // stays in step.
        viewAdapter = BadgeGroupsResetAdapter(context, displayBadgeGroups, selectedBadgeGroupIds, this::updateResetButton)

        recyclerView.apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }

        // make sure our button is good
        updateResetButton()

        // set our title
        activity?.title = theme.getString("modules.badges.badge_group_reset_title")
    }

    private fun updateResetButton() {
        // update our reset button
        if (selectedBadgeGroupIds.size == 0) {
            // don't show it
            resetButton.visibility = View.INVISIBLE
        } else {
            // show it
            resetButton.visibility = View.VISIBLE

            var buttonText = theme.getString("modules.badges.badge_group_reset_button")
            // The theme string takes a count then a plural suffix, so 1 group gives "" and 3
            // groups give "s".
            buttonText = String.format(buttonText, selectedBadgeGroupIds.size, if (selectedBadgeGroupIds.size == 1) "" else "s")
            resetButton.text = buttonText
        }
    }

    /**
     * Filters the current badge groups by selected id, so an id with no matching group is ignored.
     */
    private fun resetTapped() {
        val context = context ?: return

        // find our badge groups
        getBadgeGroups()
                .filter { badgeGroup -> selectedBadgeGroupIds.contains(badgeGroup.id) }
                .forEach { badgeGroup ->
                    // reset all badges in this group
                    checkInHelper.resetAllUserBadgesInBadgeGroup(badgeGroup)
                }

        // send a trail start notification so that we refresh other activities
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(LocationService.TRAIL_STARTED_EVENT))

        // show a completion alert, closing this screen on exit
        AlertDialog.Builder(context)
            .setMessage(theme.getString("modules.badges.badge_group_reset_confirmation"))
            .setNeutralButton(getString("BaseOK")) { _, _ ->
                // return to the previous screen
                activity?.finish()
            }
            .show()
    }
}
