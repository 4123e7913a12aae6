/*
 * Exercises the billing entry points that the native side reaches by name through Device.call, on
 * a Robolectric activity whose billing service is the StandInStore bound by Device.phone. setUp
 * builds the activity, initializes InAppPurchase with the public half of a fresh RSA key pair,
 * registers handler pair 5, 6 and waits out the first inventory restore, so each test starts ready
 * and with an empty call log. buy and restore start purchases and refreshes, then block until the
 * recorded native callbacks show the background work has ended. Purchases signed with an unrelated
 * key pair check that signature verification rejects them.
 */
package com.bradero.ghsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInStore;
import com.bradero.ghsdk.vending.IabHelper;
import com.bradero.ghsdk.vending.IabResult;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.bradero.delicious7_android.Delicious7_phone;
import org.bradero.delicious7_android.Device;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import shadows.ShadowBradeRoSdkLib;

/** Billing through InAppPurchase as the native side calls it, against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Text of each native callback in the order ShadowBradeRoSdkLib records it; assertions compare
     * entries literally, arguments included.
     */
    private final List<String> calls = ShadowBradeRoSdkLib.calls;
    private StandInStore store;
    private ActivityController<Delicious7_phone> controller;
    private Delicious7_phone activity;
    /**
     * The app's key pair: its public half goes to InAppPurchase, and its private half signs the
     * purchases that should verify.
     */
    private KeyPair keys;

    /**
     * Each call yields a new 1024-bit RSA pair, so a second call gives a key the app has never
     * seen, which is how foreign-signed purchases are made.
     */
    private static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /**
     * Invokes a static InAppPurchase method by name, private ones too, with the arguments boxed as
     * the native bridge would pass them.
     */
    private static Object jni(String name, Object... args) throws Exception {
        return Device.call(InAppPurchase.class, name, args);
    }

    @Before
    public void setUp() throws Exception {
        // Reset first so callbacks from an earlier test cannot show up in this one.
        ShadowBradeRoSdkLib.reset();
        store = Device.phone();
        // The activity must be resumed to receive the activity result that ends a purchase.
        controller = Robolectric.buildActivity(Delicious7_phone.class).create().start().resume();
        activity = controller.get();
        keys = keyPair();
        // The key is passed as Base64 text of the public key's X.509 encoding.
        new InAppPurchase().initialize(activity, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        // Lets the billing setup that initialize posts to the main looper run before the handler
        // is registered.
        shadowOf(Looper.getMainLooper()).idle();
        // 5 and 6 become the event handler pair; every InAppPurchaseOn callback below echoes them
        // as its first two arguments.
        jni("_setInAppPurchaseEventHandlerFromJNI", 5L, 6L);
        // Registering the handler triggers a restore; waiting for its completion and then clearing
        // keeps that restore out of every test's call log.
        Device.idleUntil(() -> calls.contains("InAppPurchaseOnRestoreCompleted(5, 6)"));
        calls.clear();
    }

    /** A paid purchase: the store sells, and its purchase screen answers through the activity. */
    private void buy(String sku, KeyPair signer) throws Exception {
        calls.clear();
        // The store signs the coming purchase with this private key; a key other than keys makes
        // the app's verification fail.
        store.sellSignedWith(signer.getPrivate());
        // 7 and 8 are the per-purchase callback pair that InAppPurchasePurchasedProductCallback
        // echoes; true only means the purchase flow was started.
        assertTrue((Boolean) jni("_purchaseProductFromJNI", sku, 7L, 8L));
        // The store's purchase screen is the next started activity; its intent is handed back as
        // the paid result.
        Intent paid = shadowOf(app).getNextStartedActivity();
        // Delivers RESULT_OK under the request code the helper used for its IntentSender, as the
        // platform would after the user pays.
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, paid);
        // A success refreshes the inventory; the next purchase waits for it
        Device.idleUntil(() -> calls.contains("InAppPurchaseOnRestoreCompleted(5, 6)") || calls.stream().anyMatch(c -> c.startsWith("InAppPurchaseOnPurchaseFailed")));
    }

    /**
     * Waits for the first callback starting with InAppPurchaseOnRestore, that is RestoreCompleted
     * or RestoreFailed; InAppPurchaseOnProductRestored does not match that prefix and arrives
     * earlier. Returns a copy so later clears leave it intact.
     */
    private List<String> restore() throws Exception {
        calls.clear();
        // The refresh call answers synchronously with an error code; the inventory itself arrives
        // through callbacks.
        assertEquals(Types.ErrorCode.kNoError.toInt(), jni("_refreshInventoryFromJNI"));
        Device.idleUntil(() -> calls.stream().anyMatch(c -> c.startsWith("InAppPurchaseOnRestore")));
        return new ArrayList<String>(calls);
    }

    @Test
    public void productInformationForKnownAndUnknownIds() throws Exception {
        // Asks for a one-time product, a subscription and an id the store lacks; results keep the
        // order of the request.
        JSONObject info = new JSONObject((String) jni("_getProductInformationFromJNI", "[\"coins_100\",\"vip\",\"nope\"]"));
        assertEquals("", info.getString("error"));
        JSONArray products = info.getJSONArray("products");
        JSONObject coins = products.getJSONObject(0);
        assertEquals("coins_100", coins.getString("id"));
        assertEquals("100 coins", coins.getString("title"));
        assertEquals("A bag of coins", coins.getString("description"));
        assertEquals("$0.99", coins.getString("localizedPrice"));
        // 0.99 matches the product's price_amount_micros of 990000 divided by a million.
        assertEquals(0.99, coins.getDouble("price"), 1e-9);
        assertEquals("USD", coins.getString("currencyCode"));
        // The subs-type product is found as well, so subscriptions are queried alongside inapp
        // items.
        assertEquals("VIP", products.getJSONObject(1).getString("title"));
        assertEquals(1.99, products.getJSONObject(1).getDouble("price"), 1e-9);
        assertEquals("nope", products.getJSONObject(2).getString("id"));
        // An unknown id comes back as an object holding only its id.
        assertEquals(1, products.getJSONObject(2).length());

        assertEquals("USD", jni("_getStoreCurrencyFromJNI"));
        assertEquals(true, jni("_isReadyFromJNI"));
    }

    @Test
    public void purchaseAnsweredUnpaidFails() throws Exception {
        // With no sellSignedWith the store answers unpaid, so the flow runs synchronously:
        // started, failed with code 1, then the product callback with false, 1 and the store's
        // message.
        assertTrue((Boolean) jni("_purchaseProductFromJNI", "coins_100", 7L, 8L));
        assertEquals(Arrays.asList(
                "InAppPurchaseOnPurchaseStarted(5, 6, coins_100, 0.99, USD)",
                "InAppPurchaseOnPurchaseFailed(5, 6, coins_100, 0.99, USD, 1)",
                "InAppPurchasePurchasedProductCallback(7, 8, false, 1, Unable to buy item)"), calls);
        assertTrue(ShadowLog.getLogsForTag("AppsFlyerLib").stream()
                .anyMatch(l -> l.msg.equals("trackEvent af_initiated_checkout {af_content_id=coins_100}")));
        // A failed purchase leaves the purchases-changed flag unset.
        assertEquals(false, jni("_purchasesChangedFromJNI"));

        calls.clear();
        // An id the store does not know returns false at once and fires no callback at all.
        assertFalse((Boolean) jni("_purchaseProductFromJNI", "nope", 7L, 8L));
        assertTrue(calls.isEmpty());
    }

    @Test
    public void paidPurchaseIsCheckedWithTheAppsKey() throws Exception {
        // Signed with the app's key, so the purchase verifies and succeeds with code 0.
        buy("full_game", keys);
        assertTrue(calls.contains("InAppPurchaseOnPurchaseSucceeded(5, 6, full_game, 4.99, USD)"));
        assertTrue(calls.contains("InAppPurchasePurchasedProductCallback(7, 8, true, 0, org.bradero.delicious7_android.full_game.1)"));
        // Success sets the flag, and it stays set until _resetPurchasesChangedFromJNI clears it.
        assertEquals(true, jni("_purchasesChangedFromJNI"));
        jni("_resetPurchasesChangedFromJNI");
        assertEquals(false, jni("_purchasesChangedFromJNI"));

        // Signed with a fresh key: the purchase is rejected with -1003 and the message "Signature
        // verification failed."
        buy("coins_100", keyPair());
        assertTrue(calls.contains("InAppPurchaseOnPurchaseFailed(5, 6, coins_100, 0.99, USD, -1003)"));
        assertTrue(calls.contains("InAppPurchasePurchasedProductCallback(7, 8, false, -1003, Signature verification failed.)"));
    }

    @Test
    public void restoreReportsEachVerifiedPurchaseThenCompletes() throws Exception {
        buy("full_game", keys);
        buy("coins_100", keyPair());
        // Only full_game, signed with the app's key, is reported; the coins_100 purchase signed
        // with a foreign key is left out, then the restore completes.
        assertEquals(Arrays.asList(
                "InAppPurchaseOnProductRestored(5, 6, full_game, 4.99, USD, org.bradero.delicious7_android.full_game.1)",
                "InAppPurchaseOnRestoreCompleted(5, 6)"), restore());
    }

    @Test
    public void resetConsumesEveryOwnedProduct() throws Exception {
        buy("full_game", keys);
        buy("coins_100", keys);
        // Two verified products plus the completion callback make 3 entries.
        assertEquals(3, restore().size());

        // Consuming happens in the background; the wait polls the store directly (API version 3,
        // inapp type, no continuation token) until it lists nothing owned.
        assertEquals(Types.ErrorCode.kNoError.toInt(), jni("_resetPurchasesFromJNI"));
        Device.idleUntil(() -> store.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
        assertEquals(Arrays.asList("InAppPurchaseOnRestoreCompleted(5, 6)"), restore());
        // The store currency is still known after every product is consumed.
        assertEquals("USD", jni("_getStoreCurrencyFromJNI"));
    }

    @Test
    public void billingIsSetUpAgainWhenTheActivityIsCreatedAgain() throws Exception {
        // Destroying the activity tears billing down, so the next check reports not ready.
        controller.pause().stop().destroy();
        assertEquals(false, jni("_isReadyFromJNI"));
        // A new activity instance sets billing up again without the test calling initialize;
        // idling lets that setup finish.
        Robolectric.buildActivity(Delicious7_phone.class).create().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, jni("_isReadyFromJNI"));
        JSONObject info = new JSONObject((String) jni("_getProductInformationFromJNI", "[\"coins_100\"]"));
        assertEquals("100 coins", info.getJSONArray("products").getJSONObject(0).getString("title"));
    }

    @Test
    public void withoutTheStoreBillingIsNotReady() throws Exception {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // With no resolve info for the bind intent there is no billing service to find.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(bind, "com.android.vending");

        IabHelper helper = new IabHelper(activity, "key");
        IabResult[] result = new IabResult[1];
        // Setup fails synchronously here: result is read on the next line without idling the
        // looper.
        helper.startSetup(r -> result[0] = r);
        assertEquals(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, result[0].getResponse());
        try {
            // A helper whose setup already ran, even unsuccessfully, throws IllegalStateException
            // on a second startSetup; the listener's fail guards against it being called instead.
            helper.startSetup(r -> fail());
            fail();
        } catch (IllegalStateException expected) {
        }

        // With no service, InAppPurchase stays not ready, product info becomes an error object and
        // a restore reports RestoreFailed with the code shown.
        new InAppPurchase().initialize(activity, "key");
        jni("_setInAppPurchaseEventHandlerFromJNI", 5L, 6L);
        assertEquals(false, jni("_isReadyFromJNI"));
        assertEquals("{\"error\":\"IAP error\"}", jni("_getProductInformationFromJNI", "[\"coins_100\"]"));
        assertEquals(Arrays.asList("InAppPurchaseOnRestoreFailed(5, 6, 268435456)"), restore());
    }
}
