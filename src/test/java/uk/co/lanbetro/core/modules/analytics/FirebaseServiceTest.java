/*
 * Checks how AnalyticsManager events are turned into Firebase events. Opening a page logs
 * view_item with an item id and content type. A badge event with no bundle logs unlock_achievement
 * with achievement_id "id-none". An unmapped event logs its own name with only item_id. Each check
 * reads the newest event recorded by the FirebaseAnalytics instance.
 */
package uk.co.lanbetro.core.modules.analytics;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.URI;
import java.util.List;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.Unzipper;
import uk.co.lanbetro.core.modules.richcontent.RichContentActivity;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class FirebaseServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void appEventsAreMappedOntoFirebaseEvents() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The bundled content is unpacked so that page0 exists when the rich content screen opens
        // it.
        new Unzipper().unzip(context, R.raw.bundled);

        // Viewing a page, opened the way wt://page/page0 opens it.
        Robolectric.buildActivity(RichContentActivity.class,
                IntentBuilderKt.buildIntentFromUrl(context, new URI("wt://page/page0"), null)).setup();
        // This runs posted work so the view event from startup is logged before it is read.
        ShadowLooper.idleMainLooper();
        Bundle page = lastEvent("view_item");
        assertEquals("id-page0", page.getString("item_id"));
        assertEquals("page", page.getString("content_type"));

        // A badge event without a bundle still gets an achievement id.
        AnalyticsManager.INSTANCE.event(new AnalyticsEvent(AnalyticsEvent.EVENT_BADGE_AWARDED, null, null));
        Bundle badge = lastEvent("unlock_achievement");
        assertEquals("id-none", badge.getString("achievement_id"));
        // A null item gives no item_id key at all, not an empty one.
        assertFalse(badge.containsKey("item_id"));

        // An unmapped event keeps its own name with only the item id.
        AnalyticsManager.INSTANCE.event(new AnalyticsEvent(AnalyticsEvent.EVENT_REWARD_ATTAINED, "reward_trail0", null));
        Bundle reward = lastEvent("RewardAttained");
        assertEquals("id-reward_trail0", reward.getString("item_id"));
        // A size of 1 shows that no key other than item_id was added.
        assertEquals(1, reward.size());
    }

    /**
     * Only the newest event is checked, and its name is asserted before its bundle is returned. An
     * empty event list would make get fail with index -1.
     */
    private Bundle lastEvent(String name) {
        List<Pair<String, Bundle>> events = FirebaseAnalytics.getInstance(context).getLoggedEvents();
        Pair<String, Bundle> last = events.get(events.size() - 1);
        assertEquals(name, last.first);
        return last.second;
    }
}
