/*
 * Builds a full-screen dialog about one trail waypoint. Its HTML body holds the bold name, an
 * optional distance estimate and the description, and it has buttons to dismiss, open the linked
 * place and check in. The constructor prepares the layout and builder, but the AlertDialog itself
 * exists only once show() runs, which is why each dismiss handler checks mDialog for null first.
 * The show-place and check-in taps are reported to the listener from setListener, which must be
 * set before the user taps either one. The check-in button stays hidden until
 * setCheckInAvailable(true) is called.
 */
package uk.co.lanbetro.core.modules.mapping;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

import java.net.URI;
import java.net.URISyntaxException;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.model.TrailBundle;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.HtmlPage;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

/**
 * The waypoint information dialog.
 */
public class WaypointInformationDialog {

    /**
     * May be null; in that case the show-place button is hidden.
     */
    private final PageBundle mLinkedPlace;
    private final TrailBundle mTrailBundle;
    private final Location mUserLocation;
    private final Integer mWaypointIndex;
    private Activity mActivity;
    /**
     * Null until show(), and replaced with a new dialog on each call to show().
     */
    private AlertDialog mDialog;
    /**
     * Kept so that show() can create the dialog from the prepared layout.
     */
    private AlertDialog.Builder mAlertDialogBuilder;
    private WaypointInformationDialogListener mListener;
    private Button mCheckInPlaceButton;
    private WebView mWebView;


    public WaypointInformationDialog(Activity activity, ViewGroup parent, String name, String description,
                                     PageBundle linkedPlace, TrailBundle trailBundle,
                                     Location userLocation, Integer waypointIndex) {
        // The data fields are assigned before createDialog because distanceEstimates reads them
        // while the page is being built.
        mLinkedPlace = linkedPlace;
        mTrailBundle = trailBundle;
        mUserLocation = userLocation;
        mWaypointIndex = waypointIndex;
        createDialog(activity, name, description, parent);
    }


    public void setListener(WaypointInformationDialogListener listener) {
        mListener = listener;
    }


    private void createDialog(final Activity activity, String name, String description,
                              ViewGroup parent) {
        mActivity = activity;
        LayoutInflater inflater = LayoutInflater.from(activity);

        View layout = inflater
                .inflate(R.layout.walking_route_dialog, parent);
        mWebView = layout.findViewById(R.id.webview_details);
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // "wt:" links become in-app intents; any other URL loads normally in the WebView.
                if (url.startsWith("wt:")) {
                    handleAppUrl(url);
                    return true;
                }
                return false;
            }

            private void handleAppUrl(String url) {
                try {
                    Intent intent = IntentBuilderKt.buildIntentFromUrl(activity, new URI(url), null);
                    activity.startActivity(intent);
                }
                catch (URISyntaxException e) {
                    // Nothing to do.
                }
            }
        });


        HtmlPage html = new HtmlPage();
        // The name always comes first, in bold. The distance paragraph is added only when the
        // theme flag is on, and the description always comes last.
        html.addParagraph(String.format("<b>%s</b>", name));

        Theme theme = Theme.getInstance();
        if (theme.getBoolean("modules.map.show_distance_to_waypoint")) {
            html.addParagraph(distanceEstimates());
        }

        html.addParagraph(description);

        mWebView.loadData(html.page(),
                "text/html; charset=utf-8", "utf-8");

        mAlertDialogBuilder = new AlertDialog.Builder(activity);
        mAlertDialogBuilder.setView(layout);
        mAlertDialogBuilder.setCancelable(true);
        mAlertDialogBuilder.create().setCanceledOnTouchOutside(true);

        ImageButton button = layout
                .findViewById(R.id.dismiss_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            }
        });

        final Button btnShowPlace = layout
                .findViewById(R.id.btn_show_place);
        mCheckInPlaceButton = layout
                .findViewById(R.id.btn_checkin_place);
        // Hidden by default; only setCheckInAvailable(true) reveals it.
        mCheckInPlaceButton.setVisibility(View.GONE);

        // With no linked place there is nothing to show, so the button is removed from the layout
        // rather than being left disabled.
        if (mLinkedPlace == null) {
            btnShowPlace.setVisibility(View.GONE);
        }
        else {
            btnShowPlace.setText(Localiser.INSTANCE.stringForIdentifier("WaypointAbout"));
            btnShowPlace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    // The dialog is closed before the listener is called, so the listener can open
                    // another screen without the dialog staying on top.
                    mListener.onShowLinkedPlace(mLinkedPlace);
                }
            });
        }
    }


    /**
     * Sets if the check-in button will be available to the user.
     *
     * @param checkInAvailable whether the check-in button is shown
     */
    public void setCheckInAvailable(boolean checkInAvailable) {
        // Each call to show the button attaches a fresh click listener, and passing false only
        // hides the button again.
        if (checkInAvailable) {
            mCheckInPlaceButton.setVisibility(View.VISIBLE);
            mCheckInPlaceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    // Passes the same linked place that the show-place button uses.
                    mListener.onCheckInToPlace(mLinkedPlace);
                }
            });

        }
        else {
            mCheckInPlaceButton.setVisibility(View.GONE);
        }
    }


    public void show() {
        // A new dialog is created from the builder each time, and the dismiss handlers act on this
        // latest one.
        mDialog = mAlertDialogBuilder.create();
        mDialog.show();
        // The window is stretched to fill the screen only after show(), once the dialog's window
        // is in use.
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }


    /**
     * Returns a fixed sentence when the calculator gives null. Otherwise it fills a template, so a
     * distance of "1.2 km" becomes "It is approximately 1.2 km to this waypoint if you are
     * following the route as shown on the map."
     */
    private String distanceEstimates() {
        WaypointCalculator calculator = new WaypointCalculator();
        String distance = calculator.distanceAsString(mActivity, mTrailBundle, mUserLocation, mWaypointIndex);
        if (distance == null) {
            return "The distance to this waypoint cannot be estimated.";
        }
        return String.format("It is approximately %s to this waypoint if you are following the route as shown on the map.", distance);
    }


    /**
     * Callback interface for actions by the dialog
     */
    public interface WaypointInformationDialogListener {
        /**
         * Called after the dialog closes when the user taps check-in, with the waypoint's linked
         * place.
         */
        void onCheckInToPlace(PageBundle place);

        /**
         * Called after the dialog closes when the user taps the show-place button, with the
         * non-null linked place.
         */
        void onShowLinkedPlace(PageBundle place);
    }
}
