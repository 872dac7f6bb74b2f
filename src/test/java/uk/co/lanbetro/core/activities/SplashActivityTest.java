/*
 * Drives SplashActivity and the screens it leads to on Robolectric, using the app's bundled
 * content: unpacking on first start and not again, the onboarding pages and their permission
 * requests, the start-up language selector, and how translations are read from strings files.
 * Tests change the Theme singleton by configuring it from an edited copy of the assets' app.json,
 * and tearDown configures it again from the unedited file so later tests see the shipped settings.
 * nextStarted and languageDialog idle the main looper for up to 200 rounds with 50 ms sleeps,
 * about ten seconds, because the unpacking runs in the background.
 */
package uk.co.lanbetro.core.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.modules.onboarding.OnboardingActivity;
import uk.co.lanbetro.core.modules.updater.PartialSyncActivity;
import uk.co.lanbetro.core.storage.StorageManager;
import uk.co.lanbetro.core.theme.Theme;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Shared storage is reported as mounted, as on a device.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() throws Exception {
        // Theme is a singleton that outlives each test, so the edits made by the onboarding and
        // language tests are undone here.
        Theme.getInstance().configureFromString(appJson().toString());
    }

    @Test
    public void firstStartUnpacksTheContentAndOpensTheMainScreenAndASecondStartDoesNotUnpackAgain() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The unpacking's result is only visible once the app has moved on, so the test waits for
        // the started activity first.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The unpacking's progress dialog is gone once the app goes on.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        File dir = StorageManager.INSTANCE.getDir(app);
        // The bundled_check file is written by the first unpack; four places and the page0 title
        // come from the bundled content.
        assertTrue(new File(dir, "bundled_check").exists());
        assertEquals(4, LanbeTroBundleManager.getBundles(app, "PageBundles", "place", PageBundle.class).size());
        assertEquals("About", LanbeTroBundleManager.getBundle(app, "page0", "PageBundles", "page", PageBundle.class).getTitle());

        // An unpack would first empty the folder.
        File marker = new File(dir, "marker");
        assertTrue(marker.createNewFile());
        // This second start must find bundled_check and skip unpacking.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(marker.exists());
    }

    @Test
    public void onboardingStepsThroughItsPagesAskingForPermissionsThenGoesOn() throws Exception {
        JSONObject json = appJson();
        // Onboarding is turned on for this test only; tearDown puts back the file's value.
        json.getJSONObject("modules").getJSONObject("onboarding").put("enabled", true);
        Theme.getInstance().configureFromString(json.toString());

        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent intent = nextStarted();
        assertEquals(OnboardingActivity.class.getName(), intent.getComponent().getClassName());

        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class, intent).setup().get();
        ShadowActivity shadow = Shadow.extract(activity);
        TextView title = activity.findViewById(R.id.txtOnboardingTitle);
        Button next = activity.findViewById(R.id.btnOnboardingNext);
        assertEquals("Welcome", title.getText().toString());
        // The pages run Welcome, Your location, Storage; on a permission page the Next click asks
        // for the permission instead of turning the page.
        next.performClick();
        assertEquals("Your location", title.getText().toString());
        next.performClick();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // A refusal moves on as well.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // The page turns only when the result is delivered, here a refusal.
        assertEquals("Storage", title.getText().toString());
        next.performClick();
        request = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        // The shipped app.json has partial sync on: it follows as the last page.
        intent = nextStarted();
        assertEquals(PartialSyncActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(PartialSyncActivity.EXTRA_FIRST_TIME, false));
        // Welcome, Your location and Storage were three pages; with partial sync as the last page,
        // four in all are passed on.
        assertEquals(4, intent.getIntExtra(PartialSyncActivity.EXTRA_NUM_ONBOARDING_PAGES, 0));

        // With the permissions held, their pages are left out; without partial sync or an update
        // it ends on the main screen.
        json.getJSONObject("modules").getJSONObject("partial_sync").put("enabled", false);
        Theme.getInstance().configureFromString(json.toString());
        ShadowApplication shadowApp = Shadow.extract(app);
        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With both permissions granted, a new onboarding run is left with only its first page, so
        // a single Next click ends it.
        activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        ((Button) activity.findViewById(R.id.btnOnboardingNext)).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void theLanguageChosenAtStartChangesTheTexts() throws Exception {
        JSONObject json = appJson();
        json.getJSONObject("modules").getJSONObject("language_selector").put("enabled", true);
        Theme.getInstance().configureFromString(json.toString());
        // Before any choice, the identifier reads in English.
        assertEquals("OK", Localiser.INSTANCE.stringForIdentifier("BaseOK"));

        Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowAlertDialog dialog = Shadow.extract(languageDialog());
        assertEquals("Choose your language", dialog.getTitle().toString());
        // Item 1 is the second entry in the list; the assertion below shows it switches the texts
        // to French.
        dialog.clickOnItem(1);

        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("D'accord", Localiser.INSTANCE.stringForIdentifier("BaseOK"));

        // The choice is kept: the next start does not ask again.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(shown, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Downloaded translations read back as written: a quote stays plain and "\n", the escape of the strings files, is a line break. */
    @Test
    public void downloadedTranslationsKeepQuotesAndLineBreaks() throws Exception {
        // In the file this writes "BaseOK" = "Say \"OK\"\nnow"; as Java source, \\\" gives \" and
        // \\n gives \n, which the Localiser must turn into a quote and a line break.
        Files.write(new File(app.getFilesDir(), "app_en.strings").toPath(),
                "\"BaseOK\" = \"Say \\\"OK\\\"\\nnow\";".getBytes(StandardCharsets.UTF_8));
        // Setting the language again reads the file just written.
        Localiser.INSTANCE.setupCurrentLanguageFromSystem(app);
        assertEquals("Say \"OK\"\nnow", Localiser.INSTANCE.stringForIdentifier("BaseOK"));

        // Strings passed through updateLocalisationData and read back after another reload must
        // come out with the same quote and line break.
        Localiser.INSTANCE.updateLocalisationData(app, new JSONObject().put("BaseCancel", "Say \"no\"\nnow"), "en");
        Localiser.INSTANCE.setupCurrentLanguageFromSystem(app);
        assertEquals("Say \"no\"\nnow", Localiser.INSTANCE.stringForIdentifier("BaseCancel"));
    }

    private JSONObject appJson() throws Exception {
        try (Scanner scanner = new Scanner(RuntimeEnvironment.getApplication().getAssets().open("app.json"), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // file as one token.
            return new JSONObject(scanner.useDelimiter("\\A").next());
        }
    }

    /** Waits for the unpacking task; the dialog after its progress dialog is the selector. */
    private AlertDialog languageDialog() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog extends AlertDialog, so the unpacking's progress dialog would
            // otherwise be taken for the selector.
            if (dialog != null && !(dialog instanceof ProgressDialog)) {
                return dialog;
            }
            Thread.sleep(50);
        }
        // About ten seconds without a selector fails the test instead of hanging it.
        throw new AssertionError("no language dialog");
    }

    /** Waits for the unpacking task and returns the activity the app starts next. */
    private Intent nextStarted() throws InterruptedException {
        ShadowApplication shadowApp = Shadow.extract(app);
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            // getNextStartedActivity removes the intent it returns, so each call sees the next one
            // and null means none has started yet.
            Intent intent = shadowApp.getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no activity started");
    }
}
