/*
 * Sets up a Robolectric device: phone declares GL ES 2, mounts external storage at a fresh temp
 * folder and binds the billing intent to a StandInStore loaded with PRODUCTS; network sets which
 * connections are up; call invokes methods by name as the native side would; touch dispatches tap
 * and swipe sequences; idleUntil pumps the main looper while background work finishes. All state
 * lives in shadows of the current application, so phone is called again for each test.
 */
package org.bradero.delicious7_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.android.vending.billing.StandInStore;

import java.io.File;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The device's part, for the launcher and the tests: what a phone with the store would have. */
public class Device {
    /**
     * Products in the store's JSON form, two inapp and one subs; price_amount_micros is the price
     * times a million, 990000 for $0.99.
     */
    public static final String[] PRODUCTS = {
        "{\"productId\":\"coins_100\",\"type\":\"inapp\",\"price\":\"$0.99\",\"price_amount_micros\":990000,"
            + "\"price_currency_code\":\"USD\",\"title\":\"100 coins\",\"description\":\"A bag of coins\"}",
        "{\"productId\":\"full_game\",\"type\":\"inapp\",\"price\":\"$4.99\",\"price_amount_micros\":4990000,"
            + "\"price_currency_code\":\"USD\",\"title\":\"Full game\",\"description\":\"Every restaurant\"}",
        "{\"productId\":\"vip\",\"type\":\"subs\",\"price\":\"$1.99\",\"price_amount_micros\":1990000,"
            + "\"price_currency_code\":\"USD\",\"title\":\"VIP\",\"description\":\"Monthly bonus\"}",
    };

    /** OpenGL ES 2, storage mounted at a fresh folder, and the store's billing service. */
    public static StandInStore phone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConfigurationInfo gl = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 reads as 2.0.
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);

        // createTempFile reserves a unique name; deleting the file and calling mkdirs turns it
        // into an empty folder.
        File storage = File.createTempFile("storage", "");
        storage.delete();
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());

        StandInStore store = new StandInStore(app, PRODUCTS);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ComponentName name = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        // Binding to the billing intent now hands back the store as the service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, store);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = name.getPackageName();
        info.serviceInfo.name = name.getClassName();
        // The resolve info lets package-manager queries for the intent find the service; without
        // it billing sees no store, as the test that removes it shows.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        return store;
    }

    /** Which networks are connected; Wi-Fi is the active one when both are. */
    public static void network(boolean wifi, boolean mobile) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = shadowOf(cm);
        // A disconnected type gets null info rather than a disconnected one.
        NetworkInfo wifiInfo = wifi ? connected(ConnectivityManager.TYPE_WIFI) : null;
        NetworkInfo mobileInfo = mobile ? connected(ConnectivityManager.TYPE_MOBILE) : null;
        shadow.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
        shadow.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileInfo);
        // With neither network up the active info is null.
        shadow.setActiveNetworkInfo(wifi ? wifiInfo : mobileInfo);
    }

    private static NetworkInfo connected(int type) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }

    /** Calls a method by name as the native side does, private ones too; a Class for static ones. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        // A Class target means a static method, invoked with a null receiver; anything else is the
        // receiver.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method method : type.getDeclaredMethods()) {
            // Only the class's own declared methods are searched, matched by name and argument
            // count; argument types are not compared.
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target instanceof Class ? null : target, args);
            }
        }
        // Reached when no declared method has that name and argument count.
        throw new NoSuchMethodException(name);
    }

    /**
     * Pointer i sits at x = 100 + dx + 60·i, y = 100, so two pointers are at 100 and 160; both
     * times come from SystemClock, the clock slowly advances.
     */
    private static MotionEvent event(int action, int pointers, float dx) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; ++i) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + dx + 60 * i;
            coords[i].y = 100;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** A tap with one or two fingers, or with dx a one-finger swipe. */
    public static void touch(View view, int fingers, float dx) {
        // A tap always begins and ends with one pointer; the pointer-down and pointer-up of index
        // 1, shifted into the action, make it a two-finger tap.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 1, 0));
        if (fingers == 2) {
            view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 0));
            view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 0));
        }
        // With dx = 300 the move and up land 300 px right of the down, which reads as a swipe.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 1, dx));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 1, dx));
    }

    /** Runs the main looper until the condition holds, for work that ends on another thread. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 500 rounds of an idle and a 10 ms sleep, about 5 seconds, without
        // failing; callers' assertions catch a condition that never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle runs whatever was posted after the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
