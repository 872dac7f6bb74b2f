package uk.co.lanbetro.core;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import uk.co.lanbetro.core.activities.SplashActivity;
import uk.co.lanbetro.core.app.BaseApplication;

/**
 * Starts the app the way Android does, on the Robolectric host: the manifest's Application, then
 * the launcher activity, following the activities the app starts. Each screen it settles on is
 * saved as target/screens/NN-Activity.png and its texts are printed. Run: mvn test -Dtest=Launch
 * (optionally -Durl=wt://... , handed to SplashActivity as its "url" extra).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", application = BaseApplication.class)
public class Launch {

    /**
     * Numbers the saved screens, giving file names such as "03-MainActivity".
     */
    private int mScreen = 0;

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashActivity.class);
        String url = System.getProperty("url");
        if (url != null && !url.isEmpty()) {
            intent.putExtra("url", url);
        }
        // A device has its shared storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // At most ten screens, so activities that keep starting one another cannot run the test
        // forever.
        for (int step = 0; step < 10; step++) {
            Intent next = settle();
            save(activity);
            if (next == null) {
                break;
            }
            // Robolectric only records the start; the test builds the next activity itself from
            // the recorded intent.
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, next).setup().get();
        }
    }

    /** Runs the main looper, with time for background work, until an activity is started or it is quiet. */
    private Intent settle() throws InterruptedException {
        ShadowApplication app = Shadow.extract(RuntimeEnvironment.getApplication());
        // 100 rounds of 50 ms give about five seconds per screen before it counts as quiet.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = app.getNextStartedActivity();
            // A system screen (such as a permission request) has no activity of the app's to follow.
            if (next != null && next.getComponent() != null) {
                return next;
            }
            // The sleep gives background threads real time; idling the looper runs only
            // main-thread tasks.
            Thread.sleep(50);
        }
        return null;
    }

    private void save(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        String name = String.format("%02d-%s", ++mScreen, activity.getClass().getSimpleName());
        System.out.println("== Screen " + name);
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may belong to an earlier screen, so only one owned by this activity is
        // printed.
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
            System.out.println("-- dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        // A root that was never laid out has no size, and createBitmap rejects a zero width or
        // height.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void printTexts(View view) {
        // A hidden view is skipped along with all its children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
