/*
 * Stands in for the Play Store's billing service, which can't be had here: the BillingClient that
 * ShadowBillingClientBuilder hands the app, selling the products of catalogue.json beside this file.
 * It answers on the main looper, as the library does. Nothing is paid but by a test's own call to pay().
 */
package playstore;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlayStoreClient extends BillingClient {
    /** The store's owned purchases with their product type; they belong to the store, not to one client. */
    public static final Map<Purchase, String> owned = new LinkedHashMap<>();
    /** Set by a test: the store refuses setup. */
    public static boolean refuseSetup;
    /** The product whose purchase flow was launched last, and the activity it was launched from. */
    public static SkuDetails launched;
    public static Activity launchedFrom;
    private static PlayStoreClient launchedBy;
    private static int orders;

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    PlayStoreClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    static void reset() {
        owned.clear();
        refuseSetup = false;
        launched = null;
        launchedFrom = null;
        launchedBy = null;
    }

    /** A test's own call: pays, with Purchase.PurchaseState PURCHASED or PENDING, for the launched product. */
    public static void pay(int purchaseState) throws JSONException {
        orders++;
        JSONObject json = new JSONObject().put("orderId", "GPA." + orders).put("productId", launched.getSku())
                .put("purchaseToken", "token" + orders).put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", purchaseState == Purchase.PurchaseState.PENDING ? 4 : 0);
        Purchase purchase = new Purchase(json.toString(), "");
        owned.put(purchase, launched.getType());
        PlayStoreClient client = launchedBy;
        client.main.post(() -> client.listener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase)));
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private static List<SkuDetails> catalogue() {
        try {
            JSONArray products = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/playstore/catalogue.json"))));
            List<SkuDetails> list = new ArrayList<>();
            for (int i = 0; i < products.length(); i++) {
                list.add(new SkuDetails(products.getJSONObject(i).toString()));
            }
            return list;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("stubs/playstore/catalogue.json", e);
        }
    }

    @Override
    public void startConnection(BillingClientStateListener stateListener) {
        // Unlike the billing library, which binds to the Play Store service, the answer here
        // depends only on refuseSetup and is posted at once.
        ready = !refuseSetup;
        int code = ready ? BillingResponseCode.OK : BillingResponseCode.BILLING_UNAVAILABLE;
        main.post(() -> stateListener.onBillingSetupFinished(result(code)));
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails skuDetails : catalogue()) {
            // Products come from catalogue.json, not the Play Store. Readiness is not checked
            // here, unlike the library, which answers SERVICE_DISCONNECTED when the client is not
            // connected.
            if (params.getSkusList().contains(skuDetails.getSku()) && skuDetails.getType().equals(params.getSkuType())) {
                found.add(skuDetails);
            }
        }
        main.post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), found));
    }

    @Override
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        List<Purchase> found = new ArrayList<>();
        owned.forEach((purchase, type) -> {
            if (type.equals(skuType)) found.add(purchase);
        });
        main.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), found));
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Unlike the library, no purchase screen is shown. The product, activity and client are
        // only recorded, and nothing is bought until pay() is called.
        SkuDetails skuDetails = params.zzj().get(0); // 4.0.0 has no other public getter for the flow's products
        if (!catalogue().contains(skuDetails)) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE);
        }
        launched = skuDetails;
        launchedFrom = activity;
        launchedBy = this;
        return result(BillingResponseCode.OK);
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        String token = params.getPurchaseToken();
        boolean known = owned.keySet().removeIf(purchase -> purchase.getPurchaseToken().equals(token));
        int code = known ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        main.post(() -> responseListener.onConsumeResponse(result(code), token));
    }

    @Override
    public int getConnectionState() {
        // Throws here, unlike the library, which returns the client's connection state.
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        // Throws here, unlike the library, which returns the purchases it has cached
        // synchronously.
        throw new UnsupportedOperationException();
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        // Throws here, unlike the library, so acknowledging a purchase against this stub fails.
        throw new UnsupportedOperationException();
    }

    @Override
    public void endConnection() {
        // Throws here, unlike the library, where ending the connection is an ordinary call that
        // releases the service.
        throw new UnsupportedOperationException();
    }

    @Override
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener confirmationListener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener responseListener) {
        throw new UnsupportedOperationException();
    }
}
