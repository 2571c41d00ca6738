/*
 * Shows one non-cancelable, grey-tinted progress dialog with a message, and hides it again.
 * showMessage and dismiss share the static dialog field, so each call acts on the dialog that the
 * last showMessage created. Failures are logged through TMLog rather than thrown to the caller.
 */
package com.allalin.androidreader.core;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.widget.ProgressBar;

import com.allalin.androidreader.extra.TMLog;

@SuppressWarnings({"UnusedDeclaration"})
public final class ProgressHUD {

    // Holds only the most recently shown dialog; each showMessage dismisses the one shown before
    // and replaces it, so no dialog is left on screen without a reference.
    private static ProgressDialog progressDialog;

    public static void showMessage(String message, Context context) {
        dismiss();
        try {
            progressDialog = new ProgressDialog(context, dialogTheme());
            progressDialog.setMessage(message);
            // The dialog is not cancelable, so Back or a touch outside cannot close it; only
            // dismiss or the next showMessage removes it.
            progressDialog.setCancelable(false);
            progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    try {
                        // The progress view is looked up in onShow, once the dialog's layout
                        // exists, and its spinner is then multiplied by grey.
                        ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(android.R.id.progress);
                        progressBar.getIndeterminateDrawable().setColorFilter(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY));
                    } catch (Exception e) {
                        // Here getClass() is the anonymous listener class, so the log tag is that
                        // class's name rather than ProgressHUD.
                        TMLog.e(getClass(), e);
                    }
                }
            });
            progressDialog.show();
        } catch (Exception e) {
            TMLog.e(ProgressHUD.class, e);
        }
    }

    public static void dismiss() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            TMLog.e(ProgressHUD.class, e);
        }
    }

    private static int dialogTheme() {
        int theme;
        // API 21 and later get the Material light dialog theme; older devices use Holo Light.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            theme = android.R.style.Theme_Material_Light_Dialog_MinWidth;
        } else {
            theme = AlertDialog.THEME_HOLO_LIGHT;
        }
        return theme;
    }

}
