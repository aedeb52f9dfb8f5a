/*
 * Checks how the licence level comes from the installer, the install date, the billing inventory,
 * ad rewards and forced preferences, and what the main menu and ShoppingCart show or do at each
 * level. Activities are built after the installer is set. Preferences are written through
 * ScribblesAccess, and ScribblesHelper.levelUser() works the level out again on demand. Purchases
 * are held in static InAppBillingService state, which forgetPurchases empties after every test.
 * Cart tests build ShoppingCart from the intent the menu started, then idle the main looper so the
 * billing results apply before any assertion.
 */
package it.velvitra.scribbles;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.google.android.gms.ads.reward.RewardItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Licence levels at start, the trial gate, the shopping cart and the purchase (issue 9). */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    private static final String STORE = "com.android.vending";
    /**
     * SKU of the full licence; purchases of any other SKU must not license.
     */
    private static final String FULL = "it.velvitra.scribbles.full";
    /**
     * Name of the Google account that accountAndPermissions adds, and the payload that a purchase
     * must carry to license this device.
     */
    private static final String EMAIL = "utente@gmail.com";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void forgetPurchases() {
        // Purchases are static, so without this a purchase recorded in one test would license the
        // next.
        InAppBillingService.clearPurchases();
    }

    /** Starts the app as installed by installer (null: installed from no store). */
    private MainActivity start(String installer) {
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), installer);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens the palette menu and taps its entries in turn (a name, or a row number as Integer). */
    private static void menu(MainActivity a, Object... entries) {
        a.findViewById(R.id.btnMenu).performClick();
        for (Object entry : entries) {
            AdapterView<?> list = a.findViewById(R.id.listaPopup);
            Adapter rows = list.getAdapter();
            int row = -1;
            for (int i = 0; i < rows.getCount(); i++) {
                if (entry.equals(rows.getItem(i)) || entry.equals(i)) row = i;
            }
            if (row < 0) fail("Voce di menu assente: " + entry);
            rows.getView(row, null, list).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity the last action started, or null. */
    private String started() {
        // Takes the intent off the queue, so the next call reports the activity started after it.
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Opens the cart from the main screen's menu and lets its billing calls finish. */
    private ShoppingCart openCart(MainActivity a) {
        // The menu's licenza_full entry opens the cart at every level tested here.
        menu(a, "licenza_full");
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ShoppingCart.class.getName(), next.getComponent().getClassName());
        ShoppingCart cart = Robolectric.buildActivity(ShoppingCart.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return cart;
    }

    private void accountAndPermissions() {
        // Buying needs both permissions and a Google account, whose name becomes the purchase
        // payload.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS);
        shadowOf(AccountManager.get(app)).addAccount(new Account(EMAIL, "com.google"));
    }

    private static String text(ShoppingCart cart, int id) {
        return ((TextView) cart.findViewById(id)).getText().toString();
    }

    /** Puts the install date, as the app stores it, one day more than the trial in the past. */
    private static void endTrial() {
        // One day is 86,400,000 ms; if getTrialDays() returned 7, the install date would be set 8
        // days back, past the trial.
        long day = 24L * 60 * 60 * 1000;
        ScribblesAccess.putPreference("install_date", System.currentTimeMillis() - (ScribblesHelper.getTrialDays() + 1) * day);
    }

    // The 'save on exit' switch is the first row of Menu > settings and a gated action.
    private static boolean saveOnExit() {
        // The unboxing throws if the "save" preference is missing or not a Boolean.
        return (Boolean) ScribblesAccess.getPreference("save");
    }

    @Test
    public void storeInstallInsideTrialIsFreeUserAndGatedActionRuns() {
        MainActivity a = start(STORE);
        assertEquals(2, ScribblesHelper.getLicenseLevel());

        boolean before = saveOnExit();
        // "settings" opens the submenu, and row 0 toggles save on exit; inside the trial the
        // toggle runs and starts no activity.
        menu(a, "settings", 0);
        assertEquals(!before, saveOnExit());
        assertNull(started());
    }

    @Test
    public void afterTrialIsExpiredAndGatedActionOpensCart() {
        // Written before start(), so the level worked out at start already sees the trial as over.
        endTrial();
        MainActivity a = start(STORE);
        assertEquals(1, ScribblesHelper.getLicenseLevel());

        boolean before = saveOnExit();
        menu(a, "settings", 0);
        // Past the trial the toggle does not run; the cart starts instead.
        assertEquals(before, saveOnExit());
        assertEquals(ShoppingCart.class.getName(), started());
    }

    @Test
    public void noStoreWithMarketCheckIsNoMarketAndCartShowsNoMarketPanel() {
        MainActivity a = start(null);
        // With no installer the level is -1, and a gated action still opens the cart, which shows
        // only its no-market panel.
        assertEquals(-1, ScribblesHelper.getLicenseLevel());

        menu(a, "settings", 0);
        Intent next = shadowOf(app).getNextStartedActivity();
        ShoppingCart cart = Robolectric.buildActivity(ShoppingCart.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, cart.findViewById(R.id.layoutNoMarket).getVisibility());
        assertEquals(View.GONE, cart.findViewById(R.id.layoutBuy).getVisibility());
        assertEquals(app.getString(R.string.licenza_No_Market), text(cart, R.id.lbl_Versione));
    }

    @Test
    public void cartShowsLicenceLineAndBuy() {
        ShoppingCart cart = openCart(start(STORE));
        assertEquals(app.getString(R.string.licenza_TRIAL), text(cart, R.id.lbl_Versione));
        assertEquals(View.VISIBLE, cart.findViewById(R.id.layoutBuy).getVisibility());
        assertEquals(View.VISIBLE, cart.findViewById(R.id.btnBuy).getVisibility());
        assertEquals(View.GONE, cart.findViewById(R.id.layoutNoMarket).getVisibility());
    }

    @Test
    public void buyAsksPermissionsThenPurchaseEndsUnpaid() {
        ShoppingCart cart = openCart(start(STORE));
        // The first Buy click asks for permissions with code 10 instead of buying.
        cart.findViewById(R.id.btnBuy).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(cart).getLastRequestedPermission();
        assertEquals(10, request.requestCode);

        accountAndPermissions();
        // The grant is passed back by hand because Robolectric does not answer permission
        // requests; the permissions and account are already set up, as the flow needs them.
        cart.onRequestPermissionsResult(10, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        // The flow ran (no permission or retry message) and the store ended it unpaid.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(2, ScribblesHelper.getLicenseLevel());
        assertFalse(ScribblesHelper.isLicensed());
        assertEquals(View.VISIBLE, cart.findViewById(R.id.btnBuy).getVisibility());
    }

    @Test
    public void ownedVerifiedPurchaseGivesLicensedUserAndHidesBuy() throws Exception {
        accountAndPermissions();
        // Recorded before the app starts, so the inventory the cart runs on opening finds it.
        InAppBillingService.recordPurchase(app.getPackageName(), FULL, EMAIL);
        ShoppingCart cart = openCart(start(STORE));
        assertEquals(4, ScribblesHelper.getLicenseLevel());
        // INVISIBLE rather than GONE, so the button still takes its space in the layout.
        assertEquals(View.INVISIBLE, cart.findViewById(R.id.btnBuy).getVisibility());
        assertEquals(app.getString(R.string.licenza_full), text(cart, R.id.lbl_Versione));
    }

    /** The rewarded video's reward as the ad service delivers it to the listener the app set. */
    private static void reward() {
        // The reward the listener receives is 3 of type "giorni", passed to the listener the app
        // registered on its ad instance.
        ScribblesAccess.getAdInstance().getRewardedVideoAdListener().onRewarded(new RewardItem() {
            public String getType() {
                return "giorni";
            }

            public int getAmount() {
                return 3;
            }
        });
    }

    @Test
    public void rewardAddsTrialDaysAndRecomputesLevel() {
        endTrial();
        start(STORE);
        assertEquals(1, ScribblesHelper.getLicenseLevel());
        int days = ScribblesHelper.getTrialDays();

        reward();
        // The reward adds its amount to the trial days, which brings the expired user back to
        // level 2.
        assertEquals(days + 3, ScribblesHelper.getTrialDays());
        assertEquals(2, ScribblesHelper.getLicenseLevel());
        assertEquals(app.getString(R.string.OK), ShadowToast.getTextOfLatestToast());

        // A forced expired user becomes a forced trial user.
        ScribblesAccess.putPreference("force_level_user", 0);
        ScribblesHelper.levelUser();
        assertEquals(0, ScribblesHelper.getLicenseLevel());
        reward();
        assertEquals(3, ScribblesHelper.getLicenseLevel());
        // The reward also rewrites the stored forced level from 0 to 3.
        assertEquals(3, (int) ScribblesAccess.getPreference("force_level_user"));
    }

    /** Only the full SKU bought with this device's account payload licenses; the store decides each time. */
    @Test
    public void inventoryLicensesOnlyFullSkuWithOwnPayload() throws Exception {
        accountAndPermissions();
        MainActivity a = start(STORE);
        // Right SKU with another account's payload, and a wrong SKU with this payload: neither
        // licenses, so the level stays 2 and Buy stays visible.
        InAppBillingService.recordPurchase(app.getPackageName(), FULL, "altro@gmail.com");
        InAppBillingService.recordPurchase(app.getPackageName(), "it.velvitra.scribbles.altro", EMAIL);
        ShoppingCart cart = openCart(a);
        assertEquals(2, ScribblesHelper.getLicenseLevel());
        assertEquals(View.VISIBLE, cart.findViewById(R.id.btnBuy).getVisibility());

        InAppBillingService.clearPurchases();
        InAppBillingService.recordPurchase(app.getPackageName(), FULL, EMAIL);
        // Building a fresh cart runs the inventory again, and the level follows what is owned now.
        Robolectric.buildActivity(ShoppingCart.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ScribblesHelper.getLicenseLevel());

        // No longer owned (refunded): the next inventory takes the licence back.
        InAppBillingService.clearPurchases();
        Robolectric.buildActivity(ShoppingCart.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // With nothing owned, the level drops back to 2, so a licence is not kept once its
        // purchase is gone.
        assertEquals(2, ScribblesHelper.getLicenseLevel());
    }

    /** Buy without an account gives no payload: the permission message, and no purchase flow. */
    @Test
    public void buyWithoutAccountShowsPermissionMessage() {
        // The permissions are granted, but no account exists, so there is no payload to buy with.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS);
        ShoppingCart cart = openCart(start(STORE));
        cart.findViewById(R.id.btnBuy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.permission_KO), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ScribblesHelper.getLicenseLevel());
    }

    /** The forced levels and the buy switch, as the Settings screen writes them. */
    @Test
    public void forcedLevelsAndBuySwitch() {
        start(STORE);
        endTrial();
        // With enable_buy false, the recomputed level stays 2 even though the trial is over.
        ScribblesAccess.putPreference("enable_buy", false);
        ScribblesHelper.levelUser();
        assertEquals(2, ScribblesHelper.getLicenseLevel());

        ScribblesAccess.putPreference("enable_buy", true);
        // Forced level 3 gives level 0 and resets the stored forced level to 0.
        ScribblesAccess.putPreference("force_level_user", 3);
        ScribblesHelper.levelUser();
        assertEquals(0, ScribblesHelper.getLicenseLevel());
        assertEquals(0, (int) ScribblesAccess.getPreference("force_level_user"));

        // Forced level 5 is taken as it stands.
        ScribblesAccess.putPreference("force_level_user", 5);
        ScribblesHelper.levelUser();
        assertEquals(5, ScribblesHelper.getLicenseLevel());
    }
}
