/*
 * Shows a details dialog for one publication with its cover, title, description, tagline and file
 * size, plus an action button and a Done button. The constructor builds and shows the dialog at
 * once. The action button's label is picked from download state, version and price, and pressing
 * it hands the product to a DownloadHandler. The dialog is kept in a static field, so each new
 * instance replaces the one that show() re-displays.
 */
package com.allalin.kiosk.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.tasks.DownloadHandler;
import com.allalin.kiosk.R;
import com.allalin.kiosk.analytics.LocalyticsHelper;

import java.io.File;

public class PublicationDetailDialog implements DialogInterface.OnClickListener {
   private final Product mProduct;
   private final Activity mActivity;
   private final DownloadHandler downloadHandler;

   private boolean mIsOnline;
   public static AlertDialog alertDialog;

   public PublicationDetailDialog(Activity activity, Product product, boolean isOnline) {
      mProduct = product;
      mActivity = activity;
      mIsOnline = isOnline;

      downloadHandler = new DownloadHandler(activity, isOnline);
      LocalyticsHelper.tagScreen("IssueDetails");
      initGui();
   }

   private void initGui() {
      //Inflate 
      AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
      LayoutInflater inflater = LayoutInflater.from(mActivity);
      View alertLayout = inflater.inflate(R.layout.publication_detail_dialog, null);

      TextView textViewTitle = (TextView) alertLayout.findViewById(R.id.textViewPublicationTitle);
      TextView textViewDescription = (TextView) alertLayout.findViewById(R.id.textViewPublicationDetail);
      TextView textViewSizeAndDate = (TextView) alertLayout.findViewById(R.id.textViewPublicationSizeAndDate);
      ImageView imageViewCover = (ImageView) alertLayout.findViewById(R.id.imageViewPublicationCover);

      //Set gui elemts
      textViewTitle.setText(mProduct.getTitle());
      textViewDescription.setText(mProduct.getDescription());
      // Joins tagline and size with a bullet, e.g. "Weekly edition • 12 MB".
      textViewSizeAndDate.setText(String.format("%s \u2022 %s", mProduct.getTagline(), mProduct.getFileSize()));

      File imageUrl = mProduct.getImageUrl();

      // Without a cover file, the image view keeps whatever the layout gives it.
      if (imageUrl != null) {
         Picasso.with(mActivity)
                 .load(imageUrl)
                 .into(imageViewCover);
      }

      //Create dialog
      builder.setView(alertLayout);
      alertDialog = builder.create();

      alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getDownloadBuyText(), this);

      alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.done), this);

      alertDialog.show();
   }

   /**
    * A downloaded copy that is not being downloaded again gets the update string only when its
    * version differs from the server's and the device is online; otherwise it gets read. Any other
    * product gets download when free. With no known price it gets the buy string with colons
    * removed; otherwise it gets the buy string, a space and the price.
    */
   private String getDownloadBuyText() {
      String s;

      if (mProduct.downloaded() && !DownloadHandler.isBusyDownloading(mProduct.getIdentifier())) {
         String serverversion = mProduct.getVersion();
         String downloadedversion = mProduct.getDownloadedPublicationVersion();

         if (!downloadedversion.equals(serverversion)) {
            if (mIsOnline) {
               s = mActivity.getResources().getString(R.string.update);
            } else {
               s = mActivity.getResources().getString(R.string.read);
            }
         } else {
            s = mActivity.getResources().getString(R.string.read);
         }
      } else {
         if (mProduct.isFree()) {
            s = mActivity.getResources().getString(R.string.download);
         } else if (mProduct.getPrice().equals("")) {
            s = mActivity.getResources().getString(R.string.buy).replace(":", "");
         } else {
            s = mActivity.getResources().getString(R.string.buy) + " " + mProduct.getPrice();
         }
      }

      return s;
   }

   public void show() {
      if (alertDialog != null) {
         alertDialog.show();
      }
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      // The negative button only closes the dialog; the positive one passes the product to the
      // handler whatever its label says.
      switch (which) {
         case AlertDialog.BUTTON_POSITIVE:
            downloadHandler.readBuyDownloadItem(mProduct);
            break;

         case AlertDialog.BUTTON_NEGATIVE:
            dialog.dismiss();
            break;
      }
   }
}
