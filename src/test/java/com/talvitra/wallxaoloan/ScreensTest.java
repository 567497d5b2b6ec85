/*
 * Runs each of two screens under Robolectric, once per parameter row, against PlayStoreClient, the
 * billing client that the shadowed builder hands the app. Each screen is found through its
 * launcher entry and driven by clicks. The tests check its buttons, product list and V.I.P label,
 * and the store's static fields. Store answers are posted to the main looper, so a step that waits
 * on billing must call idle() before asserting. The store's static state is cleared between tests
 * through ShadowBillingClientBuilder.reset.
 */
package com.talvitra.wallxaoloan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetailsParams;
import com.talvitra.wallxaoloan.iap.BillingClientSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import playstore.PlayStoreClient;

/** Each screen started from its launcher entry, against the Play Store stand-in in stubs/. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Each row holds the screen's class name, the product type it sells, the id of its first
     * product and the expected "title price" text of each listed row, in order. Each run is named
     * after the screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {"StoreActivity", BillingClient.SkuType.INAPP, "inapp1", Arrays.asList("Gold coins $0.99", "No ads $2.99")},
                {"SubcriptionActivity", BillingClient.SkuType.SUBS, "subapp2", Arrays.asList("V.I.P month $4.99", "V.I.P year $39.99")}});
    }

    private final String screen, skuType, firstProduct;
    private final List<String> rows;
    private Activity activity;

    public ScreensTest(String screen, String skuType, String firstProduct, List<String> rows) {
        this.screen = screen;
        this.skuType = skuType;
        this.firstProduct = firstProduct;
        this.rows = rows;
    }

    /**
     * Goes through the package manager's ACTION_MAIN/LAUNCHER activities, so a screen without that
     * manifest entry fails with an AssertionError instead of being built directly.
     */
    private void open() throws ClassNotFoundException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo entry : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            String name = entry.activityInfo.name;
            if (name.equals("com.talvitra.wallxaoloan." + screen)) {
                launcher.setClassName(entry.activityInfo.packageName, name);
                // setup() takes the activity through create, start and resume. asSubclass throws
                // ClassCastException if the named class is not an Activity.
                activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launcher).setup().get();
                return;
            }
        }
        throw new AssertionError(screen + " has no launcher entry");
    }

    private void idle() {
        // Runs the main-looper tasks that are due, which delivers the answers PlayStoreClient
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        // The idle after the click lets any billing answer that the click handler triggered arrive
        // before the caller asserts.
        activity.findViewById(id).performClick();
        idle();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler_product);
    }

    private boolean vip() {
        TextView txtVip = activity.findViewById(R.id.txtVip1);
        // Both conditions must hold: a hidden label reading "V.I.P", or a visible label with other
        // text, counts as not V.I.P.
        return txtVip.getVisibility() == View.VISIBLE && txtVip.getText().toString().equals("V.I.P");
    }

    @Test
    public void opensWithButtonsAndEmptyList() throws Exception {
        open();
        Button load = activity.findViewById(R.id.btnLoadProduct1), close = activity.findViewById(R.id.button1);
        assertEquals("Load", load.getText().toString());
        assertEquals("Close", close.getText().toString());
        // No adapter before Load means the screen is expected to build its product list only when
        // Load is pressed.
        assertNull(list().getAdapter());
        assertFalse(vip());
        System.out.println(screen + ": buttons " + load.getText() + ", " + close.getText() + "; no products listed; V.I.P shown: " + vip());
    }

    @Test
    public void consumesOwnedPurchaseOnOpen() throws Exception {
        // bought earlier, elsewhere, and never consumed
        BillingClient earlier = BillingClientSetup.getInstance(RuntimeEnvironment.getApplication(), (result, purchases) -> { });
        // A second client, whose listener ignores every update, buys the product as if on another
        // install. That leaves an unconsumed purchase in the static owned map before the screen
        // opens.
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(Collections.singletonList(firstProduct)).setType(skuType).build();
        earlier.querySkuDetailsAsync(params, (result, skus) -> earlier.launchBillingFlow(
                Robolectric.buildActivity(Activity.class).get(), BillingFlowParams.newBuilder().setSkuDetails(skus.get(0)).build()));
        // Without this idle, the details callback that launches the flow has not run, so launched
        // is still null and pay() would throw NullPointerException on launched.getSku().
        idle();
        PlayStoreClient.pay(Purchase.PurchaseState.PURCHASED);
        open();
        assertTrue(vip());
        // An empty owned map means consumeAsync found the purchase's token, so the screen is
        // expected to consume what it finds on open.
        assertTrue(PlayStoreClient.owned.isEmpty());
    }

    @Test
    public void refusedSetupToastsAndLoadDoesNothing() throws Exception {
        // With setup refused, startConnection answers BILLING_UNAVAILABLE, whose value is 3, hence
        // the expected toast text.
        PlayStoreClient.refuseSetup = true;
        open();
        assertEquals("Setup billing error, code = 3", ShadowToast.getTextOfLatestToast());
        click(R.id.btnLoadProduct1);
        assertNull(list().getAdapter());
    }

    @Test
    public void loadListsTheStoresProducts() throws Exception {
        open();
        click(R.id.btnLoadProduct1);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            View row = list().findViewHolderForAdapterPosition(i).itemView;
            shown.add(((TextView) row.findViewById(R.id.txtProductName)).getText() + " " + ((TextView) row.findViewById(R.id.txtPrice)).getText());
        }
        // Each expected row is the title and price joined by a space, compared in adapter order.
        // findViewHolderForAdapterPosition gives null for a row that has not been laid out.
        assertEquals(rows, shown);
    }

    @Test
    public void tapBuysThatProductOncePaidNotWhilePending() throws Exception {
        open();
        click(R.id.btnLoadProduct1);
        // Goes through the adapter's click listener. launchBillingFlow records launched and
        // launchedFrom synchronously, so no idle is needed before the next two asserts.
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(firstProduct, PlayStoreClient.launched.getSku());
        assertSame(activity, PlayStoreClient.launchedFrom);
        idle();
        assertFalse(vip());
        // A PENDING payment is stored with purchaseState 4, so the screen must not grant V.I.P,
        // yet the purchase still enters owned.
        PlayStoreClient.pay(Purchase.PurchaseState.PENDING);
        idle();
        assertFalse(vip());
        assertEquals(1, PlayStoreClient.owned.size());
        PlayStoreClient.pay(Purchase.PurchaseState.PURCHASED);
        idle();
        assertTrue(vip());
        // Trace of the expected counts: after the pending payment owned holds 1, the paid one
        // makes it 2, and consuming the paid purchase brings it back to 1.
        assertEquals(1, PlayStoreClient.owned.size()); // the pending one stays
    }

    @Test
    public void closeLeavesTheScreen() throws Exception {
        open();
        click(R.id.button1);
        // Pressing Close is expected to finish the activity, which isFinishing reports.
        assertTrue(activity.isFinishing());
    }
}
