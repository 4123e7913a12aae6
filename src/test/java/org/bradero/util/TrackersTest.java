package org.bradero.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.util.Log;

import java.util.List;
import java.util.stream.Collectors;

import org.bradero.delicious7_android.Delicious7_phone;
import org.bradero.delicious7_android.Device;
import org.bradero.lib.GF2Activity;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The trackers as the native game calls them. Their wrappers stay initialised
 * once they are, so the test without a dev key runs first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrackersTest {
    private static List<String> logged(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.type == Log.INFO).map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void beforeADevKeyNothingIsSent() {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing the metadata removes the dev keys, so both Init calls must return false.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.clear();
        GF2Activity activity = Robolectric.buildActivity(GF2Activity.class).create().get();
        assertFalse(AppsFlyer.Init(activity));
        assertFalse(Apptentive.Init(activity));
        AppsFlyer.TrackLevelStarted(2, 5);
        AppsFlyer.TrackPurchase("full_game", 4.99, "USD");
        Apptentive.MapShown();
        // An uninitialised AppsFlyer wrapper gives an empty id rather than making one.
        assertEquals("", AppsFlyer.GetId());
        assertTrue(logged("AppsFlyerLib").isEmpty());
        assertTrue(logged("Apptentive").isEmpty());
    }

    @Test
    public void eventsReachTheSdksWithTheirParameters() throws Exception {
        Device.phone();
        // create() alone initialises the wrappers; the log is cleared after it so only the events
        // below are counted.
        Robolectric.buildActivity(Delicious7_phone.class).create();
        ShadowLog.clear();

        AppsFlyer.TrackLevelStarted(2, 5);
        AppsFlyer.TrackLevelCompleted(2, 5, 1200, 61.5f, true, "hard", false, 3);
        AppsFlyer.TrackPurchase("full_game", 4.99, "USD");
        AppsFlyer.TrackCrossPromotion("banner", "Ann");
        List<String> events = logged("AppsFlyerLib");
        // One log line per call, in call order: four calls give four lines.
        assertEquals(4, events.size());
        assertTrue(events.get(0).startsWith("trackEvent level_started {"));
        // Parameters are checked with contains because the printed map's order is not fixed. The
        // (2, 5) arguments give episode=2 and level=5, so the first argument is the episode.
        assertTrue(events.get(0).contains("level=5") && events.get(0).contains("episode=2"));
        for (String value : new String[] { "level=5", "episode=2", "score=1200", "timestamp=61.5", "mouse_found=true",
                "difficulty=hard", "event_achieved=false", "stars_achieved=3" }) {
            assertTrue(value, events.get(1).contains(value));
        }
        assertTrue(events.get(2).startsWith("trackEvent af_purchase {"));
        assertTrue(events.get(2).contains("af_revenue=4.99") && events.get(2).contains("af_content_id=full_game") && events.get(2).contains("af_currency=USD"));
        // The cross-promotion event adds game=D8 itself beside the player name; the banner
        // argument is not checked.
        assertTrue(events.get(3).contains("game=D8") && events.get(3).contains("player_name=Ann"));
        // GetId must equal the id the wrapper's getAppsFlyerUID gives, and must not be empty once
        // initialised.
        assertEquals(AppsFlyer.getAppsFlyerUID(), AppsFlyer.GetId());
        assertFalse(AppsFlyer.GetId().isEmpty());

        Apptentive.TrackAppOpened();
        Apptentive.MapShown();
        Apptentive.RoundOver(2, 5, false);
        // RoundOver with false logs nothing and with true logs level_won. UnlockRestaurant(3, 2)
        // gives restaurant3_complete, so six calls give five lines.
        Apptentive.RoundOver(2, 5, true);
        Apptentive.UnlockRestaurant(3, 2);
        Apptentive.GamePurchase("full_game");
        assertEquals(List.of("engage app_opened", "engage map_shown", "engage level_won", "engage restaurant3_complete", "engage game_purchased"),
                logged("Apptentive"));
    }
}
