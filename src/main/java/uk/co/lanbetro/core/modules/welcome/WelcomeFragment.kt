/*
 * Shows a welcome page after an update: a WebView loaded from a page bundle the theme names, and a
 * themed button. Tapping the button opens ContentThemeSelectorActivity when the content theme flag
 * is on. Otherwise it starts MainActivity in a fresh task. Theme strings also supply the button
 * label and the activity title.
 */
package uk.co.lanbetro.core.modules.welcome

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.WebUtil
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.contentthemes.ContentThemeSelectorActivity
import uk.co.lanbetro.core.theme.Theme

class WelcomeFragment : BaseFragment() {

    private val theme = Theme.getInstance()

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        // Both context and activity must be attached; if either is missing, no views are set up.
        val context = context ?: return
        activity ?: return

        if (contentView != null) {
            val webView = contentView.findViewById<WebView>(R.id.webView)

            // The cast throws if getBundle returns null or anything other than a PageBundle.
            val pageBundle = LanbeTroBundleManager.getBundle(context, theme.getString("modules.post_update_welcome.page"), "PageBundles", "page", PageBundle::class.java) as PageBundle
            WebUtil.loadPageBundle(context, webView, WebViewClient(), WebChromeClient(), pageBundle)

            val btnGo = contentView.findViewById<Button>(R.id.btnGo)
            btnGo.text = theme.getString("modules.post_update_welcome.button_title")
            theme.themeButton(btnGo, null)
            btnGo.setOnClickListener { goTapped() }
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so the title is reapplied whenever this fragment returns to
        // the foreground.
        activity!!.setTitle(Theme.getInstance().getString("modules.post_update_welcome.title"))
    }

    private fun goTapped() {
        val context = context ?: return
        val intent: Intent
        if (theme.getBoolean("modules.content_theme.enabled")) {
            intent = Intent(context, ContentThemeSelectorActivity::class.java)
        } else {
            intent = Intent(context, MainActivity::class.java)
            // CLEAR_TASK with NEW_TASK drops the existing back stack, so Back from MainActivity
            // does not return here.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(intent)
    }

    override fun getContentLayout() = R.layout.activity_welcome
}
