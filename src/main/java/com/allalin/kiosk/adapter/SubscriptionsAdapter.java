/*
 * Lists subscriptions with one buy button each and starts a purchase when a button is tapped.
 * getView stores the row's Subscription in the button tag and onClick reads it back, so one
 * listener serves every row. Purchases are launched through IAPManager with this adapter as the
 * purchase listener, whose callbacks only write log lines.
 */
package com.allalin.kiosk.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.IAP.IAPManager;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.model.Purchase;
import com.allalin.kiosk.IAP.model.Subscription;
import com.allalin.kiosk.IAP.util.IabResult;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.R;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionsAdapter extends ArrayAdapter<Subscription> implements View.OnClickListener, IAPManager.PurchaseListener {
	ArrayList<Subscription> mSubscriptions = new ArrayList<Subscription>();
	Context mContext;
	private String TAG = com.allalin.kiosk.adapter.SubscriptionsAdapter.class.getName();
	
    static class ViewHolder
    {
        TextView tvDuration;
        TextView tvTitle;
        Button bBuy;
    }
    
	/**
	 * The objects list must be an ArrayList or the cast throws; the same list is kept, so changes
	 * to it show up in getCount and on the next redraw.
	 */
	public SubscriptionsAdapter(Context context, int resource,
			int textViewResourceId, List<Subscription> objects) {
		super(context, resource, textViewResourceId, objects);
		mSubscriptions = (ArrayList<Subscription>) objects;
		mContext = context;
	}
	
    @Override
    public int getCount() {
        return mSubscriptions.size();
    }
	
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if(convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.subscription_cell, null);
            holder.bBuy = (Button) convertView.findViewById(R.id.bBuySubscription);
            // The listener is attached once, when a cell is inflated; the tag set below is
            // refreshed on every bind, so a recycled button always reports its current row.
            holder.bBuy.setOnClickListener(this);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tvSubscriptionTitle);
            holder.tvDuration = (TextView) convertView.findViewById(R.id.tvSubscriptionDuration);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Subscription s = mSubscriptions.get(position);
        holder.tvTitle.setText(s.getName());
        holder.tvDuration.setText(s.getDescription());
        holder.bBuy.setTag(s);
        
        // With no price, the plain buy label is shown with colons stripped, so a label "Buy:"
        // would become "Buy"; with a price, the label and the price are joined by a space.
        if (s.getPrice().equals(""))
        	holder.bBuy.setText(mContext.getResources().getString(R.string.buy).replace(":", ""));
        else
        	holder.bBuy.setText(mContext.getResources().getString(R.string.buy)+" "+s.getPrice());
        return convertView;
    }

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.bBuySubscription) {
			Subscription s = (Subscription) v.getTag();
			// An empty price means the subscription is not available, so an info dialog is shown
			// instead of starting a purchase; both the dialog and the purchase use the static
			// KioskActivity.mKioskActivity, which must be set.
			if (s.getPrice().equals("")){
				AlertDialog.Builder builder = new AlertDialog.Builder(KioskActivity.mKioskActivity);
				builder.setMessage(R.string.subscription_not_available);
				builder.setTitle("Info");
				builder.setCancelable(true);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
				AlertDialog alert = builder.create();
				alert.show();
			}
			else {
				IAPManager.launchPurchase(KioskActivity.mKioskActivity, null, s, this);
			}
		}
	}

	@Override
	public void onPurchasedFinished(Purchase purchase, Product p) {
		TMLog.d(getClass(),"onPurchasedFinished product");
	}

	@Override
	public void onPurchasedFinished(Purchase purchase, Subscription s) {
		TMLog.d(getClass(),"onPurchasedFinished subscription");
	}

	@Override
	public void onPurchasedFailed(IabResult result) {
		TMLog.d(getClass(),"onPurchasedFailed");				
	}

	@Override
	public void onAlreadyPurchased(Product p) {
		TMLog.d(getClass(),"onAlreadyPurchased");		
	}

}
