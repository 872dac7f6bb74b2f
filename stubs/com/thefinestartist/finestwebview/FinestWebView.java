// Stand-in for FinestWebView (com.thefinestartist.finestwebview), written for this project's
// callers: Builder(activity).show(url) opens the URL in FinestWebViewActivity, a plain in-app
// WebView screen.
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.content.Intent;

public final class FinestWebView {
    private FinestWebView() {
    }

    public static class Builder {
        private final Activity activity;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public void show(String url) {
            Intent intent = new Intent(activity, FinestWebViewActivity.class);
            intent.putExtra(FinestWebViewActivity.EXTRA_URL, url);
            activity.startActivity(intent);
        }
    }
}
