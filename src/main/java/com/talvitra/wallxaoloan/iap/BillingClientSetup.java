/*
 * Builds a new BillingClient that reports purchase updates to the given listener and accepts
 * pending purchases; callers must still connect it themselves.
 */
package com.talvitra.wallxaoloan.iap;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;

public class BillingClientSetup {
    public static BillingClient getInstance(Context context, PurchasesUpdatedListener listener) {
        return BillingClient.newBuilder(context).setListener(listener).enablePendingPurchases().build();
    }
}
