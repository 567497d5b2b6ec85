/*
 * Lists one row per SkuDetails, showing its title and price, and starts the purchase flow for that
 * product when its row is tapped. The flow runs through the BillingClient passed in, from the
 * given activity. Only the response code of the launch is logged here. The purchase outcome goes
 * to the PurchasesUpdatedListener the client was built with, not to this adapter.
 */
package com.talvitra.wallxaoloan.iap;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;
import com.talvitra.wallxaoloan.R;

import java.util.List;

public class MyProductAdapter extends RecyclerView.Adapter<MyProductAdapter.MyViewHolder> {
    AppCompatActivity appCompatActivity;
    /**
     * The list is kept by reference, so getItemCount reflects its current size, but rows redraw
     * only after the usual RecyclerView notify calls.
     */
    List<SkuDetails> skuDetailsList;
    BillingClient billingClient;

    public MyProductAdapter(AppCompatActivity appCompatActivity, List<SkuDetails> skuDetailsList, BillingClient billingClient) {
        this.appCompatActivity = appCompatActivity;
        this.skuDetailsList = skuDetailsList;
        this.billingClient = billingClient;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent is passed so the row's layout params resolve, but attachToRoot is false
        // because RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(appCompatActivity).inflate(R.layout.layout_product_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        SkuDetails skuDetails = skuDetailsList.get(position);
        holder.txtProductName.setText(skuDetails.getTitle());
        holder.txtPrice.setText(skuDetails.getPrice());
        // The listener is set again on every bind, so a recycled row always buys the product it
        // now shows, not the one it showed before.
        holder.itemView.setOnClickListener((v) -> {
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
            // The returned code only says whether the flow could start, for example OK or an
            // error. Whether anything was bought arrives later through the client's listener.
            int response = billingClient.launchBillingFlow(appCompatActivity, billingFlowParams).getResponseCode();
            Log.d("Billing client", "launchBillingFlow code = " + response);
        });
    }

    @Override
    public int getItemCount() {
        return skuDetailsList.size();
    }

    /**
     * Looks up the two text views once per inflated row, so binding does not search the view tree
     * each time.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView txtProductName, txtPrice;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            txtProductName = itemView.findViewById(R.id.txtProductName);
            txtPrice = itemView.findViewById(R.id.txtPrice);
        }
    }
}
