package uk.co.lanbetro.core.modules;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.BaseActivity;
import uk.co.lanbetro.core.modules.beacons.Beacon;

/**
 * An activity that shows one fragment, made by createFragment(), in content_frame under a
 * toolbar with an up button. The intent's extras become the fragment's arguments, and location,
 * beacon and permission events are passed on to the fragment.
 */
public abstract class BaseFragmentActivity extends BaseActivity {

    private Toolbar mToolbar;

    public abstract Fragment createFragment();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain R.id.toolbar and R.id.content_frame, which the code below looks
        // up.
        setContentView(R.layout.activity_fragment);

        mToolbar = findViewById(R.id.toolbar);
        setupToolbar(mToolbar);
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        tintUpArrow();

        // After a re-creation the fragment manager has restored the fragment already.
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentById(R.id.content_frame) == null) {
            Fragment fragment = createFragment();
            // Extras are merged in here, so fragments read intent values through getArguments().
            fragment.setArguments(argumentsWithExtras(fragment.getArguments()));
            fragmentManager.beginTransaction()
                    .add(R.id.content_frame, fragment)
                    .commit();
        }
    }

    /**
     * The intent's extras plus the arguments the fragment already has; where both hold a key
     * the fragment's argument is kept.
     */
    private Bundle argumentsWithExtras(@Nullable Bundle arguments) {
        Bundle merged = new Bundle();
        if (getIntent() != null && getIntent().getExtras() != null) {
            merged.putAll(getIntent().getExtras());
        }
        if (arguments != null) {
            // Arguments go in last, so they win. With extra BUNDLE_ID "a" and argument BUNDLE_ID
            // "b", the fragment gets "b".
            merged.putAll(arguments);
        }
        return merged;
    }

    /**
     * This is null until the transaction from onCreate has run.
     */
    public Fragment getFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    public void hideToolbar() {
        // mToolbar is set in onCreate, so this works only after it.
        mToolbar.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes back to the screen this one was opened from.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Fragments ask through ActivityCompat, so the result arrives here first. An answer with
        // no permissions is a request that Android cancelled; the fragment asks again on resume.
        Fragment fragment = getFragment();
        if (fragment != null && permissions.length > 0) {
            // Without this call the fragment would never get the result of its request.
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean locationUpdated(Location location) {
        // The activity handles the location first; the fragment is then told and reads it itself
        // through getLastLocation().
        super.locationUpdated(location);

        Fragment fragment = getFragment();
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).locationUpdated();
        }
        // true is returned whether or not a fragment handled the update.
        return true;
    }

    @Override
    public void onBeaconFound(@Nullable Beacon beacon, boolean showNotification) {
        super.onBeaconFound(beacon, showNotification);

        Fragment fragment = getFragment();
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).onBeaconFound(beacon, showNotification);
        }
    }

    @Override
    public List<Beacon> getBeaconsToFind() {
        // The parent's list is copied, so adding the fragment's beacons never changes it.
        List<Beacon> beaconsToFind = new ArrayList<>(super.getBeaconsToFind());

        Fragment fragment = getFragment();
        if (fragment instanceof BaseFragment) {
            beaconsToFind.addAll(((BaseFragment) fragment).getBeaconsToFind());
        }
        return beaconsToFind;
    }
}
