package org.bradero.delicious7_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;

import org.bradero.lib.GF2Activity;
import org.bradero.lib.GF2EditText;
import org.bradero.lib.GF2GLSurfaceView;
import org.bradero.util.AppsFlyer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import shadows.ShadowBradeRoSdkLib;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Passes if any message logged under the tag equals msg exactly; on failure the assertion text
     * names both, so the missing line is shown.
     */
    static void assertLogged(String tag, String msg) {
        assertTrue(tag + ": " + msg, ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(msg)));
    }

    @Test
    public void launchBuildsTheScreenAndInitialisesTheSdks() throws Exception {
        Device.phone();
        ActivityController<Delicious7_phone> controller = Robolectric.buildActivity(Delicious7_phone.class).create().start().resume();
        Delicious7_phone activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        // Masking with FLAG_FULLSCREEN gives nonzero only when that flag is set on the window.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content frame's first child is the layout the activity set. The edit text is at
        // index 0 and the GL view at index 1, so the GL view is drawn over the edit text.
        AbsoluteLayout main = (AbsoluteLayout) content.getChildAt(0);
        assertTrue(main.getChildAt(0) instanceof GF2EditText);
        assertTrue(main.getChildAt(1) instanceof GF2GLSurfaceView);
        assertEquals("main.25.org.bradero.delicious7_android.obb", GF2Activity.m_DataFileName);

        // The AppsFlyer id is read first because Crashlytics must have been given this same value
        // as its user identifier.
        String uid = AppsFlyer.GetId();
        assertFalse(uid.isEmpty());
        assertLogged("AppsFlyerLib", "startTracking org.bradero.delicious7_android appsflyer-dev-key-placeholder");
        assertLogged("Apptentive", "register org.bradero.delicious7_android apptentive-dev-key-placeholder");
        assertLogged("Fabric", "with com.crashlytics.android.Crashlytics");
        assertLogged("Crashlytics", "setUserIdentifier " + uid);
        assertTrue(ShadowBradeRoSdkLib.calls.contains("ReachabilityUpdateStatus(2)"));
        Application app = RuntimeEnvironment.getApplication();
        // One connection bound after resume and one unbound after destroy, so the activity
        // releases what it bound.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        controller.pause().stop().destroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
