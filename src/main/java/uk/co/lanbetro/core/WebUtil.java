package uk.co.lanbetro.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

import trikita.log.Log;

import uk.co.lanbetro.core.activities.classes.GenericFileLoader;
import uk.co.lanbetro.core.model.PageBundle;

/**
 * Shows a page bundle's HTML in a WebView.
 */
public class WebUtil {

    public static final String TAG = "WebUtil";

    public static String loadPageBundle(Context context, WebView webView, WebViewClient webViewClient,
                                        WebChromeClient webChromeClient, PageBundle pageBundle) {
        // With a null previousHtml the page is always loaded, since the HTML read is never null.
        return loadPageBundle(context, webView, webViewClient, webChromeClient, pageBundle, null);
    }

    /**
     * Loads the bundle's contents/index.html with the contents folder as base URL, so relative
     * links to its images, audio and documents resolve to the stored files.
     *
     * @param previousHtml the HTML returned by the previous call for this WebView, or null
     * @return the HTML of the page; when it equals previousHtml the WebView is not reloaded
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static String loadPageBundle(Context context, WebView webView, WebViewClient webViewClient,
                                        WebChromeClient webChromeClient, PageBundle pageBundle,
                                        String previousHtml) {
        File contentPath = pageBundle.getPathToBundleContent();
        String html = GenericFileLoader.load(contentPath.getAbsolutePath(), "index.html");
        if (html == null) {
            Log.e(TAG, "Could not read the HTML of page bundle " + pageBundle.getBundleId());
            // An unreadable page is shown blank. A second failure then returns "" again and does
            // not reload the WebView.
            html = "";
        }

        // Unchanged content keeps the page as it is, with its scroll position and script state.
        if (html.equals(previousHtml)) {
            return html;
        }

        // The settings and clients are set again only when the content changed. A caller that
        // passes the previous HTML keeps the earlier clients.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setDefaultTextEncodingName("utf-8");

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);

        String baseUrl = "file://" + contentPath.getAbsolutePath() + "/";
        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);

        return html;
    }
}
