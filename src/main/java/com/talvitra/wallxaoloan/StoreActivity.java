/*
 * Lists one-time products from the billing service and consumes completed purchases, showing a
 * V.I.P label once a consume succeeds. onCreate binds the views, then setupBillingClient assigns
 * the consume callback and starts the connection; on a successful connection, already owned
 * purchases are queried and passed to onPurchasesUpdated, the same path that new purchases take.
 * Tapping the load button queries details for a fixed list of product ids and, on success,
 * installs a MyProductAdapter built with the shared billingClient. The billingClient and listener
 * fields are set once in setupBillingClient and read by the click handler, the purchase callback
 * and the adapter.
 */
package com.talvitra.wallxaoloan;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvitra.wallxaoloan.iap.BillingClientSetup;
import com.talvitra.wallxaoloan.iap.MyProductAdapter;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.Arrays;
import java.util.List;

public class StoreActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    Button btnLoadProduct, btnClose;
    RecyclerView recyclerView;
    TextView txtVip;
    /**
     * Assigned in setupBillingClient, which runs before init, so the load handler and
     * onPurchasesUpdated can use it without a null check.
     */
    BillingClient billingClient;
    /**
     * Consume callback shared by every consumeAsync call in this class.
     */
    ConsumeResponseListener listener;
    /**
     * Product ids sent together in one details query of type INAPP.
     */
    private final List<String> IN_APP_PRODUCTS = Arrays.asList("inapp1", "inapp2", "inapp3", "inapp4", "inapp5");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);

        recyclerView = findViewById(R.id.recycler_product);
        txtVip = findViewById(R.id.txtVip1);
        btnLoadProduct = findViewById(R.id.btnLoadProduct1);
        btnClose = findViewById(R.id.button1);

        // Billing setup comes first so that billingClient is assigned before the click handlers
        // that use it are registered.
        setupBillingClient();
        init();
    }

    private void init() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, layoutManager.getOrientation()));
        btnLoadProduct.setOnClickListener((v) -> {
            // A tap before the connection is ready only logs a message, so nothing appears on
            // screen and the user must tap again.
            if (billingClient.isReady()) {
                SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder().setSkusList(IN_APP_PRODUCTS)
                        .setType(BillingClient.SkuType.INAPP).build();
                billingClient.querySkuDetailsAsync(skuDetailsParams, (billingResult, skuDetailsList) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Log.d("Billing client", "Billing client query sku details success, load product to list");
                        loadProductToRecyclerView(skuDetailsList);
                    } else {
                        Log.d("Billing client", "Billing client query sku details fail, code = " + billingResult.getResponseCode());
                    }
                });
            } else {
                Log.d("Billing client", "Billing client is not ready");
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the base class back handling directly, which closes this screen.
                StoreActivity.super.onBackPressed();
            }
        });

    }

    private void loadProductToRecyclerView(List<SkuDetails> skuDetailsList) {
        // The details callback is not guaranteed to arrive on the main thread, so the adapter swap
        // is posted there; each successful load replaces the previous adapter.
        runOnUiThread(() -> {
            Log.d("Billing client", "loadProductToRecyclerView size = " + skuDetailsList.size());
            MyProductAdapter myProductAdapter = new MyProductAdapter(this, skuDetailsList, billingClient);
            recyclerView.setAdapter(myProductAdapter);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("Billing client", "OnResume");
    }

    private void setupBillingClient() {
        // Assigned before startConnection because onBillingSetupFinished can route owned purchases
        // straight to consumeAsync with this listener. A non-OK consume result leaves the label
        // unchanged.
        listener = (billingResult, purchaseToken) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                txtVip.setText("V.I.P");
                txtVip.setVisibility(View.VISIBLE);
            }
        };
        billingClient = BillingClientSetup.getInstance(this, this);
        Log.d("Billing client", "Billing client ");
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // Only a toast is shown here; the connection is not restarted.
                Toast.makeText(getApplicationContext(), "You're disconnected from google billing", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d("Billing client", "connect to billing successfully");
                    // Reuses onPurchasesUpdated as the query callback, so purchases already owned
                    // at connect time are consumed exactly like new ones.
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, StoreActivity.this::onPurchasesUpdated);
                } else {
                    Toast.makeText(getApplicationContext(), "Setup billing error, code = " + billingResult.getResponseCode(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        Log.d("Billing client", "onPurchasesUpdated code =" + billingResult.getResponseCode());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Example: a list holding one PENDING and one PURCHASED purchase issues a single
            // consumeAsync, and the label appears only when that consume reports OK.
            if (list != null && list.size() > 0) {
                for (Purchase purchase : list) {
                    // Purchases in any state other than PURCHASED are skipped and left unconsumed.
                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                        Log.d("Billing client", "Purchase not completed, state = " + purchase.getPurchaseState());
                        continue;
                    }
                    ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                    billingClient.consumeAsync(consumeParams, listener);
                }
            } else {
                Log.d("Billing client", "Billing response code is OK but list is null " + billingResult.getResponseCode());
            }
        } else {
            Log.d("Billing client", "Billing response code is : " + billingResult.getResponseCode());
        }
    }
}
