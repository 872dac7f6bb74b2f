package uk.co.lanbetro.core.modules;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import uk.co.lanbetro.core.activities.base.BaseActivity;
import uk.co.lanbetro.core.activities.classes.BadgeGroup;
import uk.co.lanbetro.core.app.BaseApplication;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.BadgesBundle;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.modules.beacons.Beacon;
import uk.co.lanbetro.core.theme.Theme;

/**
 * Base of the module screens. A subclass names its layout in getContentLayout() and sets it up
 * in setupContentLayout(); its host (MainActivity or a BaseFragmentActivity) passes on location
 * and beacon events through the hooks below.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * The Bluetooth warning is shown once per run of the app, unless a fragment asks for it
     * every time.
     */
    private static boolean sBluetoothWarningShown = false;

    public abstract int getContentLayout();

    public abstract void setupContentLayout(View contentView, Bundle savedInstanceState);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        View contentView = inflater.inflate(getContentLayout(), container, false);
        // savedInstanceState is null on first creation and holds the saved state after a
        // re-creation.
        setupContentLayout(contentView, savedInstanceState);
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so the warning can appear on returning to a screen after
        // Bluetooth was turned off.
        showBluetoothWarningMessage();
    }

    // Arguments

    public String getArgumentString(String key, String defaultValue) {
        Bundle arguments = getArguments();
        if (arguments == null) {
            return defaultValue;
        }
        // The default is also returned when the arguments lack key.
        return arguments.getString(key, defaultValue);
    }

    public boolean getArgumentBoolean(String key, boolean defaultValue) {
        Bundle arguments = getArguments();
        if (arguments == null) {
            return defaultValue;
        }
        return arguments.getBoolean(key, defaultValue);
    }

    /**
     * The string list stored under key, or an empty list when there is none.
     */
    @NonNull
    public List<String> getArgumentStringList(String key) {
        Bundle arguments = getArguments();
        ArrayList<String> list = arguments == null ? null : arguments.getStringArrayList(key);
        // The stored list itself is returned, not a copy, when there is one.
        return list != null ? list : new ArrayList<String>();
    }

    // Helpers

    /**
     * A user text from the Localiser, as BaseActivity.getString(String).
     */
    public String getString(String identifier) {
        return Localiser.INSTANCE.stringForIdentifier(identifier);
    }

    /**
     * The theme colour for themeKey, taken from the section of getRelatedSectionId() when that
     * section defines it.
     */
    public int getColor(String themeKey) {
        return Theme.getInstance().getColor(getRelatedSectionId(), themeKey);
    }

    public List<BadgeGroup> getBadgeGroups() {
        // This is null when no "BadgeGroups" bundle is stored, and then the result is an empty
        // list.
        BadgesBundle badgesBundle = LanbeTroBundleManager.getSingletonBundle(getContext(), "BadgeGroups", BadgesBundle.class);
        if (badgesBundle == null) {
            return new ArrayList<>();
        }
        return badgesBundle.getBadgeGroups();
    }

    /**
     * The host activity's last known location, or the application's when the host is not a
     * BaseActivity; null when there is none.
     */
    public Location getLastLocation() {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            return ((BaseActivity) activity).getLastLocation();
        }
        // This may be null, like the activity's location.
        return BaseApplication.getLastLoc();
    }

    /**
     * Themes a button from the keys colorKeyPrefix + "_normal_color", "_highlighted_color",
     * "_text_color" and, when present, "_font", with an icon at its start and its end; 0 leaves
     * out an icon.
     */
    public void styleButton(Button button, String colorKeyPrefix, int leftIcon, int rightIcon) {
        Theme theme = Theme.getInstance();
        // Passing prefix "button" reads "button_normal_color", "button_highlighted_color" and
        // "button_text_color".
        theme.themeButton(button, colorKeyPrefix + "_");
        if (theme.has(colorKeyPrefix + "_font")) {
            theme.setFont(colorKeyPrefix + "_font", button);
        }
        // The top and bottom drawables are always cleared.
        button.setCompoundDrawablesWithIntrinsicBounds(leftIcon, 0, rightIcon, 0);
    }

    // Hooks

    /**
     * Called by the host when the user's location changes; read it with getLastLocation().
     */
    public void locationUpdated() {
    }

    /**
     * Called by the host when a beacon is found, or with null when the beacon place timed out.
     */
    public void onBeaconFound(@Nullable Beacon beacon, boolean showNotification) {
    }

    /**
     * Beacons this screen wants the host to look for, besides the places' beacons.
     */
    public List<Beacon> getBeaconsToFind() {
        // A new list is made on each call; the host copies it into its own list.
        return new ArrayList<>();
    }

    /**
     * The section the shown content belongs to, which picks section colours; null for none.
     */
    @Nullable
    public String getRelatedSectionId() {
        return null;
    }

    /**
     * True to show the Bluetooth warning on every resume instead of once per run.
     */
    public boolean alwaysShowBluetoothOffMessage() {
        return false;
    }

    /**
     * When beacons are in use and Bluetooth is off, asks the user to turn it on. Fragments
     * override it to show nothing.
     */
    public void showBluetoothWarningMessage() {
        // Beacons are switched on per app through the theme; without them Bluetooth is never asked
        // for.
        if (!Theme.getInstance().getBoolean("modules.beacons.enabled")) {
            return;
        }

        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth cannot turn it on, so there is nothing to ask.
        if (bluetoothAdapter == null || bluetoothAdapter.isEnabled()) {
            return;
        }

        // The flag is static, so one warning shown by any fragment silences the others for the
        // rest of the run.
        if (sBluetoothWarningShown && !alwaysShowBluetoothOffMessage()) {
            return;
        }
        // It is set before the dialog shows, so a quick second resume does not show it twice.
        sBluetoothWarningShown = true;

        new AlertDialog.Builder(getActivity())
                .setTitle(getString("BluetoothOffTitle"))
                .setMessage(getString("BluetoothOffMessage"))
                .setPositiveButton(getString("BluetoothTurnOn"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This only asks the adapter to turn on; the result is not checked here.
                        bluetoothAdapter.enable();
                    }
                })
                .setNegativeButton(getString("BaseCancel"), null)
                .show();
    }
}
