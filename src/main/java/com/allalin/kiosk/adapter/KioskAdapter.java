/*
 * Shows kiosk products in a grid, one recycled cell per product, binding the title, tagline,
 * price, download state and cover. getView reads each product's download state from
 * DownloadHandler and tags the cell's progress bar and download icon with the product identifier
 * so the cell can be matched to its product later, which the cover task relies on. Covers come
 * from a local file through the image loader or, when missing or stale, from a CoverTask. Taps are
 * passed to the listener given to the constructor.
 */
package com.allalin.kiosk.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.tasks.CoverTask;
import com.allalin.kiosk.IAP.tasks.DownloadHandler;
import com.allalin.kiosk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class KioskAdapter extends ArrayAdapter<Product> implements
		View.OnClickListener {
	private ArrayList<Product> mProducts = new ArrayList<Product>();

	private Context mContext;
	
	IProductSelectedListener productSelectedListener;

	public static final String PROGRESS_TAG = "progress";
	public static final String DOWNLOADICON_TAG = "downloadicon";
		
	Activity mActivity;

	/**
	 * The products list must be an ArrayList or the cast throws ClassCastException; the same list
	 * object is kept, so later removals change the caller's list. The application context is used
	 * for inflating and loading.
	 */
	public KioskAdapter(Activity activity, int resource,
			List<Product> products, IProductSelectedListener productSelectedListener) {
		super(activity.getApplicationContext(), resource, products);
		mProducts = (ArrayList<Product>) products;
		mContext = activity.getApplicationContext();
		mActivity = activity;
		this.productSelectedListener = productSelectedListener;
	}

	@Override
	public int getCount() {
		return mProducts.size();
	}

	// create a view: add layout
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Product product;
		ViewHolder holder;

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.gridcell, null);
			holder = new ViewHolder();
			holder.bindWithView(mContext, convertView);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		product = mProducts.get(position);

		// A product counts as fully downloaded only when its files are present and no download for
		// its identifier is still running.
		boolean busyDownloading = DownloadHandler.isBusyDownloading(product.getIdentifier());
		boolean isFullyDownloaded = (product.downloaded() && !busyDownloading);

		int textColor = Util.getColorFromStringWithOpacity(
				PlistProperties.getStoreTextColor(), 1.0);
		
		holder.pubName.setText(product.getTitle());
		holder.pubName.setTextColor(textColor);
		holder.downloadIcon.setColorFilter(textColor);


		//Tag the progress bar and download icon with the product identifier
		holder.pbProgress.setTag(PROGRESS_TAG + product.getIdentifier());
		holder.downloadIcon.setTag(DOWNLOADICON_TAG + product.getIdentifier());
		
		//Show or hide progress bar based on if we are busy downloading or not
		holder.pbProgress.setVisibility(busyDownloading ? View.VISIBLE : View.GONE);
		holder.downloadIcon.setVisibility(busyDownloading ? View.GONE : View.VISIBLE);

		// Paid items with a non-empty price show the tagline and price joined by a bullet, for
		// example "Spring issue • 2.99"; free items, or paid ones with no price, show the tagline
		// alone.
		if (!product.isFree() && (!product.getPrice().equals("")))
			holder.pubPublishDateAndStatus.setText(product.getTagline()+" \u2022 "+product.getPrice());
		else
			holder.pubPublishDateAndStatus.setText(product.getTagline());
		holder.pubPublishDateAndStatus.setTextColor(textColor);
		
		//Clear the poster and load the cover image
		holder.poster.setImageDrawable(null);
		setImageToPoster(holder, product);
		
		// These checks decide the icon's final state and override the visibility set from the
		// download state above: any product with a non-empty price hides the icon; otherwise it is
		// hidden once fully downloaded and shown in every other case.
		if (!product.isFree() && !TextUtils.isEmpty(product.getPrice())) {
			holder.downloadIcon.setVisibility(View.GONE);
		} else {
			holder.downloadIcon.setVisibility(isFullyDownloaded ? View.GONE : View.VISIBLE);
		}

		if (!TextUtils.isEmpty(product.getPrice())) {
			holder.downloadIcon.setVisibility(View.GONE);			
		}

		View.OnClickListener productClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				productSelectedListener.itemSelected(product);
			}
		};

		holder.poster.setOnClickListener(productClickListener);
		convertView.setOnClickListener(productClickListener);
		
		return convertView;
	}

	/**
	 * Because getView clears the poster just before calling this, the first branch is taken
	 * whenever the product has no cover image file. Otherwise the local cover is shown when the
	 * version metadata is non-null and either matches the downloaded thumbnails version or no
	 * thumbnails version was recorded; any other case fetches the cover again.
	 */
	private void setImageToPoster(ViewHolder holder, Product p) {

		if ((holder.poster.getDrawable() == null)
				&& (p.getCoverImageFile() == null)) {
			getCover(holder, p);
		} else {
			String meta_data = p.getVersionMetadata();
			String downloaded_thumbnail_version = p.getDownloadedThumbnailsVersion();
			if (meta_data != null
					&& (meta_data.equals(downloaded_thumbnail_version) || downloaded_thumbnail_version.equals(""))) {
				loadCover(holder.poster, p);
			} else {
				getCover(holder, p);
			}
		}
	}

	/**
	 * Forwards a tap only for views whose tag is a Product, and only when a listener was supplied.
	 */
	@Override
	public void onClick(View v) {
		if (productSelectedListener != null){
			Object tag = v.getTag();
			if (tag instanceof Product){
				productSelectedListener.itemSelected((Product) tag);
			}
		}
	}

	/**
	 * Returns whether the list is empty after the removal, and also true when there is no list;
	 * removing a product that is not in the list changes nothing. No data change notification is
	 * sent here.
	 */
	public boolean removeProduct(Product p) {
		boolean removedlast = true;
		if (mProducts != null) {
			mProducts.remove(p);
			removedlast = mProducts.isEmpty();
		}
		return removedlast;
	}
	
	/**
	 * Matches identifiers ignoring case and returns the first hit, or null when none matches.
	 */
	public Product getProductByIdentifier(String identifier){
		if (mProducts != null){
			for (Product p : mProducts){
				if (p.getIdentifier().equalsIgnoreCase(identifier)){
					return p;
				}
			}
		}
		return null;

	}
	
	private void loadCover(ImageView iv_image, Product p) {

		File imageUrl = p.getImageUrl();
		if (imageUrl != null) {
			ImageLoader.getInstance().displayImage("file:///" + imageUrl.toString(), iv_image);
		}
	}

	/**
	 * Fetches the cover on the shared thread pool and shows it when done, unless the holder has
	 * been recycled for another product by then.
	 */
	private void getCover(final ViewHolder holder, final Product p) {
		CoverTask covertask = new CoverTask() {
			@Override
			protected void onPreExecute() {
				mContext = KioskAdapter.this.mContext;
				mProduct = p;
				pb = holder.pbProgress;

			}

			@Override
			protected void onPostExecute(Void result) {
				// The progress tag guards against recycling: if the holder was rebound to product
				// B while A's cover was loading, the tag reads "progress" plus B's identifier and
				// A's cover is not shown.
				if ((PROGRESS_TAG + p.getIdentifier()).equals(holder.pbProgress.getTag()))
					KioskAdapter.this.loadCover(holder.poster, p);
			}
		};
		covertask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Holds the views of a grid cell
	 */
	static class ViewHolder {
		
		public RelativeLayout rootContainer;
		RelativeLayout posterContainer;
		TextView pubName;
		TextView pubPublishDateAndStatus;
		ImageView poster;
		ProgressBar pbProgress;
		ImageView downloadIcon;

		public ViewHolder() {
		}
		
		public void bindWithView(Context context, View convertView){
			rootContainer = (RelativeLayout) convertView
					.findViewById(R.id.relativeLayoutProductGridRoot);

			posterContainer = (RelativeLayout) convertView
					.findViewById(R.id.relativeLayoutPosterContainer);

			pubName = (TextView) convertView.findViewById(R.id.tvPubName);
			pbProgress = (ProgressBar) convertView.findViewById(R.id.pbDownloadProgressKiosk);
			poster = (ImageView) convertView.findViewById(R.id.ivGridCell);
			pubPublishDateAndStatus = (TextView) convertView.findViewById(R.id.tvPubDateAndStatus);
			downloadIcon = (ImageView) convertView.findViewById(R.id.gridCellDownloadIcon);
		}
	}
}
