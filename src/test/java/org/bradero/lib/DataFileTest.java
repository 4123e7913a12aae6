/*
 * Runs the phone activity against a local HTTP server that serves the data file, and checks each
 * path from launch to game start. setUp starts the server on a free loopback port and stores its
 * base URL in the app metadata. claimedLength picks the server's answer and is set before a launch
 * or before a retry click. The helpers wait until the activity clears progressDialog, then check
 * the saved file, the downloadingDone flag and the dialog shown. The last tests drive the renderer
 * and the GL view directly.
 */
package org.bradero.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ConfigurationInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.WindowManager;

import com.bradero.ghsdk.BradeRoSdk;
import com.google.android.vending.expansion.downloader.Helpers;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.bradero.delicious7_android.Delicious7_phone;
import org.bradero.delicious7_android.Device;
import org.bradero.delicious7_android.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import shadows.ShadowBradeRoSdkLib;

/** The data file check, the network decision, the download and the game start. */
@RunWith(RobolectricTestRunner.class)
public class DataFileTest {
    /**
     * The bytes every successful download must reproduce exactly: 25 of them.
     */
    private static final byte[] DATA = "game data, levels and art".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    // What the server answers: 200 with DATA, claiming this length when positive, or 404 when negative
    private volatile long claimedLength = 0;

    @Before
    public void setUp() throws Exception {
        Device.phone();
        // Port 0 lets the system choose a free port and backlog 0 takes the default; the chosen
        // port is read back for the URL below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/main.25.org.bradero.delicious7_android.obb", exchange -> {
            if (claimedLength < 0) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // A positive length becomes a fixed Content-Length. With 1<<60 or with twice
                // DATA.length (50), the header announces more than the 25 bytes then written.
                exchange.sendResponseHeaders(200, claimedLength > 0 ? claimedLength : DATA.length);
                // Short of a claimed length, closing throws and the server drops the connection
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(DATA);
                }
            }
            // Reached on both branches; after the 404 no body stream was opened.
            exchange.close();
        });
        server.start();
        // Puts this server's base URL in the application metadata under
        // org.bradero.lib.datafileserver; the launches below fetch the file from it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putString("org.bradero.lib.datafileserver", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void tearDown() {
        // Delay 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }

    private Delicious7_phone launch() {
        // Unlike Launch, visible() is not called; idling runs whatever the launch posted before
        // the test looks at dialogs.
        Delicious7_phone activity = Robolectric.buildActivity(Delicious7_phone.class).create().start().resume().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private File saved() {
        // The path a finished download must be at, from the expansion downloader's Helpers for the
        // same file name the server serves.
        return new File(Helpers.generateSaveFileName(app, "main.25.org.bradero.delicious7_android.obb"));
    }

    private static AlertDialog dialogSaying(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Compares the message with the string resource, so a different dialog fails here; the
        // dialog is returned for its buttons.
        assertEquals(RuntimeEnvironment.getApplication().getString(message), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private static void click(AlertDialog dialog, int which) {
        // performClick runs the button's listener, and idling lets what it posts, such as a new
        // dialog, run before the test goes on.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertDownloaded(GF2Activity activity) throws Exception {
        // Waits until the activity clears progressDialog, which these tests treat as the end of a
        // download, successful or not.
        Device.idleUntil(() -> activity.progressDialog == null);
        assertArrayEquals(DATA, Files.readAllBytes(saved().toPath()));
        assertTrue(activity.downloadingDone);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Keep-screen-on must be cleared after success; tooLittleSpaceWritesNothingAndOffersRetry
        // shows it stays set after a failure.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** The download ended without the data file: the message's dialog, returned for its buttons. */
    private AlertDialog assertFailedWith(GF2Activity activity, int message) throws Exception {
        Device.idleUntil(() -> activity.progressDialog == null);
        AlertDialog dialog = dialogSaying(message);
        // A failed download leaves no file at the save path.
        assertFalse(saved().exists());
        assertFalse(activity.downloadingDone);
        return dialog;
    }

    @Test
    public void presentDataFileLetsTheGameGoOn() throws Exception {
        // The save directory may not exist in a fresh test, so it is made before writing.
        saved().getParentFile().mkdirs();
        Files.write(saved().toPath(), DATA);
        Delicious7_phone activity = launch();
        assertTrue(activity.downloadingDone);
        // With the data present no alert dialog is created at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void wifiDownloadsAtOnceWithProgress() throws Exception {
        Device.network(true, false);
        Delicious7_phone activity = launch();
        assertDownloaded(activity);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // No file named as the save path plus .part is left after a finished download.
        assertFalse(new File(saved() + ".part").exists());
    }

    @Test
    public void mobileDataAsksFirst() throws Exception {
        // Without a Device.network call, the state left by setUp leads to the no-Wi-Fi question.
        Delicious7_phone activity = launch();
        click(dialogSaying(R.string.text_no_wifi), DialogInterface.BUTTON_POSITIVE);
        assertDownloaded(activity);

        // Deleting the file makes the second launch need the download again, so the question
        // returns; this time it is refused and the process is killed.
        saved().delete();
        launch();
        click(dialogSaying(R.string.text_no_wifi), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void noNetworkOffersQuitOrRetryThroughTheNetworkCheck() throws Exception {
        Device.network(false, false);
        Delicious7_phone activity = launch();
        AlertDialog dialog = dialogSaying(R.string.text_no_connection);
        // On this dialog the negative button is retry, and with still no network it shows a fresh
        // dialog.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        // Still no network: the check runs again and asks again
        AlertDialog again = dialogSaying(R.string.text_no_connection);
        // A new dialog object, not the first one shown again.
        assertNotEquals(dialog, again);

        Device.network(true, false);
        // With the network back, the same retry button leads to the download.
        click(again, DialogInterface.BUTTON_NEGATIVE);
        assertDownloaded(activity);

        saved().delete();
        Device.network(false, false);
        launch();
        // Here positive means quit, the reverse of the no-Wi-Fi dialog, where positive starts the
        // download.
        click(dialogSaying(R.string.text_no_connection), DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void storageNotMountedReadWriteOnlyQuits() {
        // Read-only storage stops the launch before any download, so progressDialog stays null and
        // the dialog's only button used is neutral.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        Device.network(true, false);
        Delicious7_phone activity = launch();
        assertNull(activity.progressDialog);
        click(dialogSaying(R.string.text_not_mounted), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void tooLittleSpaceWritesNothingAndOffersRetry() throws Exception {
        // 2^60 bytes is far beyond any free space, so the download is refused from the announced
        // length before anything is saved.
        claimedLength = 1L << 60;
        Device.network(true, false);
        Delicious7_phone activity = launch();
        AlertDialog dialog = assertFailedWith(activity, R.string.text_not_enough_space);
        // Keep-screen-on stays set after this failure, unlike after success.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        claimedLength = 0;
        // Positive retries on the space dialog; with claimedLength 0 the true 25-byte length is
        // sent and the download completes.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertDownloaded(activity);
    }

    @Test
    public void failedTransferReportsNoConnection() throws Exception {
        // A 404 is reported with the no-connection message.
        claimedLength = -1;
        Device.network(true, false);
        Delicious7_phone activity = launch();
        AlertDialog dialog = assertFailedWith(activity, R.string.text_no_connection);

        // Cut short before the announced length: failed too, and nothing is kept
        claimedLength = DATA.length * 2;
        // Negative is retry on the no-connection dialog, as in the network test.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        dialog = assertFailedWith(activity, R.string.text_no_connection);
        assertFalse(new File(saved() + ".part").exists());

        claimedLength = 0;
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertDownloaded(activity);
    }

    @Test
    public void deviceWithoutOpenGlEsFinishes() {
        ConfigurationInfo none = new ConfigurationInfo();
        // A blank ConfigurationInfo has reqGlEsVersion 0, so the device offers no OpenGL ES, and
        // create alone must finish the activity.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(none);
        Delicious7_phone activity = Robolectric.buildActivity(Delicious7_phone.class).create().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rendererStartsTheGameOnceTheDataFileIsThere() {
        Delicious7_phone activity = launch();
        // A renderer built directly with null GL objects; onSurfaceChanged gives it a 320x480 size
        // before frames are drawn.
        GF2Renderer renderer = new GF2Renderer(activity);
        renderer.onSurfaceChanged(null, 320, 480);
        renderer.onDrawFrame(null);
        // While downloadingDone is false, no frame logs the setup line.
        assertTrue(ShadowLog.getLogsForTag(GF2Activity.TAG).stream().noneMatch(l -> l.msg.equals("Starting setup.")));

        // Two frames after the flag is set log Starting setup exactly once, so setup runs on the
        // first frame and not again.
        activity.downloadingDone = true;
        renderer.onDrawFrame(null);
        renderer.onDrawFrame(null);
        assertEquals(1, ShadowLog.getLogsForTag(GF2Activity.TAG).stream().filter(l -> l.msg.equals("Starting setup.")).count());
    }

    @Test
    public void theGlViewOnTopTakesTheWholeGesture() {
        // setup() runs create, start, postCreate, resume and visible, so the window is attached
        // and can take touches.
        Delicious7_phone activity = Robolectric.buildActivity(Delicious7_phone.class).setup().get();
        BradeRoSdk.enableDebugMode(null);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 5; ++i) {
            Device.touch(activity.getWindow().getDecorView(), 2, 0);
        }
        assertTrue(ShadowBradeRoSdkLib.calls.stream().anyMatch(c -> c.startsWith("DevModeOnGestureRecognized(")));
    }
}
