/*
 * Stands in for the Play Store's billing service, which can't be had here: a Robolectric shadow of the
 * billing library's BillingClient.Builder (joined in robolectric.properties) whose build() hands the app
 * the stand-in client, PlayStoreClient, with the listener that the app gave. As a ShadowProvider
 * (META-INF/services) it has Robolectric clear the store between tests.
 */
package playstore;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

@Implements(BillingClient.Builder.class)
public class ShadowBillingClientBuilder implements ShadowProvider {
    @RealObject
    private BillingClient.Builder realBuilder;
    private PurchasesUpdatedListener listener;

    @Implementation
    protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return realBuilder;
    }

    @Implementation
    protected BillingClient build() {
        return new PlayStoreClient(listener);
    }

    @Override
    public void reset(ClassTracker classTracker) {
        PlayStoreClient.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
