/*
 * Shows a trail's HTML route description in a WebView and titles the screen with the trail's
 * title. The trail is looked up in "Trails" by the EXTRA_ROUTE_ID argument, with "route" as the
 * fallback id. Links using the "wt:" scheme become in-app intents, while other links load in the
 * WebView as usual.
 */
package uk.co.lanbetro.core.modules.mapping;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;
import java.net.URISyntaxException;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.TrailBundle;
import uk.co.lanbetro.core.modules.BaseFragment;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

public class RouteDescriptionFragment extends BaseFragment {

    public static final String EXTRA_ROUTE_ID = "EXTRA_ROUTE_ID";

    private TrailBundle mTrail;

    @Override
    public int getContentLayout() {
        return R.layout.activity_route_description;
    }

    @Override
    public void setupContentLayout(View v, Bundle savedInstanceState) {

        mTrail = LanbeTroBundleManager.getBundle(getContext(), getArgumentString(EXTRA_ROUTE_ID, "route"),
                "Trails", null, TrailBundle.class);
        WebView web = v.findViewById(R.id.route_description);
        web.getSettings().setDefaultTextEncodingName("utf-8");
        // The explicit UTF-8 encoding on both the settings and loadData keeps non-ASCII text in
        // the description intact.
        web.loadData(mTrail.getRouteDescription(), "text/html; charset=utf-8", "utf-8");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the app link itself; returning
                // false lets ordinary links load normally.
                if (url.startsWith("wt:")) {
                    handleAppUrl(url);
                    return true;
                }
                return false;
            }

            private void handleAppUrl(String url) {
                try {
                    // A malformed URI throws URISyntaxException, which is swallowed, so the tap
                    // simply does nothing.
                    Intent intent = IntentBuilderKt.buildIntentFromUrl(getContext(), new URI(url), null);
                    getContext().startActivity(intent);
                }
                catch (URISyntaxException e) {
                    // Nothing to do.
                }
            }
        });

        getActivity().setTitle(mTrail.getTitle());
    }


    @Nullable
    @Override
    public String getRelatedSectionId() {
        // Valid only after setupContentLayout has assigned mTrail.
        return mTrail.getSection();
    }
}
