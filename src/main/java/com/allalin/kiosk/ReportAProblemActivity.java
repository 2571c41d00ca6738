/*
 * Collects a user's email address and a problem description on a screen built entirely in code,
 * then posts them with the app's log file and device details to a configured report URL. onCreate
 * builds the views and themes the action bar. The send button reads both fields and passes them to
 * sendProblemReport, which validates the input, checks connectivity and sends the form on a
 * background thread. Each outcome (server error, HTTP failure, exception or success) is shown in a
 * dialog posted back to the UI thread, and only success closes the activity. On tablets,
 * onAttachedToWindow shrinks the window to a centered box.
 */
package com.allalin.kiosk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.kevinsawicki.http.HttpRequest;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.kiosk.IAP.IAPManager;
import com.allalin.kiosk.IAP.util.KioskUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class ReportAProblemActivity extends AppCompatActivity
{
    /**
     * Set to this activity in onCreate. The background thread and its UI-thread runnables use it
     * to build dialogs and to pass a Context to DeviceUtil and KioskUtil.
     */
    private Context context;
    /**
     * Kept as fields because the send button's listener reads their current text when it is
     * tapped, not when the views are created.
     */
    private EditText emailAddressView;
    private EditText problemDescriptionView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        context = this;

        // Every pixel size below is a dp value times this factor, so 15 dp of padding becomes 30
        // pixels on a screen with density 2.0.
        float density = getResources().getDisplayMetrics().density;

        // The scroll view is the content root, so the form can still scroll when the keyboard or a
        // short screen leaves too little room for it.
        ScrollView scrollView = new ScrollView(this);
        RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(contentLayoutParams);
        scrollView.setBackgroundColor(Color.parseColor("#ECECEC"));

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mainLayout.setLayoutParams(mainLayoutParams);
        scrollView.addView(mainLayout);

        setContentView(scrollView);

        // A theme without an action bar makes this null, and then all title and color setup is
        // skipped.
        if (this.getSupportActionBar() != null)
        {
            String title = getResources().getString(R.string.report_a_problem_title);
            // The plain resource title is set first. The colored version below replaces it only
            // when the string is non-empty.
            this.getSupportActionBar().setTitle(R.string.report_a_problem_title);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            String navigationBarBackgroundColor = PlistProperties.getNavigationBarBackgroundColor();
            String navigationBarForegroundColor = PlistProperties.getNavigationBarForegroundColor();

            // Both configured colors are converted with opacity 1.0. The foreground tints the back
            // arrow and the title text, and the background fills the bar.
            int backgroundColor = Util.getColorFromStringWithOpacity(navigationBarBackgroundColor, 1.0);
            int foregroundColor = Util.getColorFromStringWithOpacity(navigationBarForegroundColor, 1.0);

            // SRC_ATOP keeps the arrow's own shape and alpha but paints it in the foreground
            // color.
            Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
            upArrow.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_ATOP);
            this.getSupportActionBar().setHomeAsUpIndicator(upArrow);

            Spannable text = new SpannableString(title);

            if (!TextUtils.isEmpty(text))
            {
                // The span runs from 0 to the title's length, so the whole title is colored, and
                // the inclusive flags extend it to any text added at either end.
                text.setSpan(new ForegroundColorSpan(foregroundColor), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                this.getSupportActionBar().setTitle(text);
            }

            this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(backgroundColor));
        }

        // KITKAT_WATCH is API 20, so this runs on API 21 and above, where Window.setStatusBarColor
        // exists. Clearing the translucent flag and asking to draw system bar backgrounds is
        // needed for the black color to show.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
        {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }

        TextView header1 = new TextView(this);
        header1.setText(R.string.report_a_problem_your_email);
        header1.setTextColor(Color.GRAY);
        header1.setGravity(Gravity.LEFT);
        header1.setTypeface(null, Typeface.BOLD);
        // Both headers share one params object: full width, wrapped height. Their 30 dp top
        // padding separates each header from the field above it.
        ViewGroup.LayoutParams layoutParamsHeader = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        header1.setLayoutParams(layoutParamsHeader);
        header1.setPadding((int) (15 * density), (int) (30 * density), (int) (15 * density), (int) (15 * density));
        mainLayout.addView(header1);

        // The email field keeps default single-line input. Its format is checked only when the
        // report is sent.
        emailAddressView = new EditText(this);
        emailAddressView.setBackgroundColor(Color.WHITE);
        emailAddressView.setTextColor(Color.BLACK);
        emailAddressView.setGravity(Gravity.LEFT);
        emailAddressView.setPadding((int) (15 * density), (int) (15 * density), (int) (15 * density), (int) (15 * density));
        emailAddressView.setBackgroundColor(Color.WHITE);
        mainLayout.addView(emailAddressView);

        TextView header2 = new TextView(this);
        header2.setText(R.string.report_a_problem_enter_problem_description);
        header2.setTextColor(Color.GRAY);
        header2.setGravity(Gravity.LEFT);
        header2.setTypeface(null, Typeface.BOLD);
        header2.setLayoutParams(layoutParamsHeader);
        header2.setPadding((int) (15 * density), (int) (30 * density), (int) (15 * density), (int) (15 * density));
        mainLayout.addView(header2);

        problemDescriptionView = new EditText(this);
        problemDescriptionView.setBackgroundColor(Color.WHITE);
        problemDescriptionView.setTextColor(Color.BLACK);
        problemDescriptionView.setGravity(Gravity.LEFT);
        problemDescriptionView.setPadding((int) (15 * density), (int) (15 * density), (int) (15 * density), (int) (15 * density));
        problemDescriptionView.setBackgroundColor(Color.WHITE);
        // Five visible lines plus the multi-line flag let the description wrap and accept newlines
        // instead of acting as a one-line field.
        problemDescriptionView.setSingleLine(false);
        problemDescriptionView.setLines(5);
        problemDescriptionView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        mainLayout.addView(problemDescriptionView);

        // This blank view adds 15 dp of vertical space above the send button.
        RelativeLayout.LayoutParams separatorViewParams = new RelativeLayout.LayoutParams(
                (int) (100 * density), (int) (15 * density));
        View separatorView = new View(this);
        separatorView.setLayoutParams(separatorViewParams);
        mainLayout.addView(separatorView);

        Button sendButton = new Button(this);
        sendButton.setTypeface(null, Typeface.BOLD);
        // Clearing the background resource removes the default button shape before a flat white
        // color is applied.
        sendButton.setBackgroundResource(0);
        sendButton.setText(R.string.report_a_problem_report_button_title);
        sendButton.setTextColor(Color.BLACK);
        sendButton.setBackgroundColor(Color.WHITE);
        sendButton.setPadding((int) (15 * density), (int) (15 * density), (int) (15 * density), (int) (15 * density));
        // Both fields are read at tap time and validated together in sendProblemReport.
        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String emailAddress = emailAddressView.getText().toString();
                String problemDescription = problemDescriptionView.getText().toString();
                sendProblemReport(emailAddress, problemDescription);
            }
        });
        mainLayout.addView(sendButton);

        // The same spacer params are reused to add 15 dp below the button.
        separatorView = new View(this);
        separatorView.setLayoutParams(separatorViewParams);
        mainLayout.addView(separatorView);
    }

    /**
     * Checks run in a fixed order and stop at the first failure: an empty email, then an address
     * that does not match Patterns.EMAIL_ADDRESS, then an empty description. Each failure shows a
     * message-only dialog. For example, "me@x" passes the empty check but fails the pattern, so
     * the description is never examined. Connectivity is checked, and the report sent, only when
     * all three checks pass.
     */
    private void sendProblemReport(final String emailAddress, final String problemDescription)
    {
        if (TextUtils.isEmpty(emailAddress))
        {
            android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.report_a_problem_error_email_address_empty);
            final android.app.AlertDialog dialog = builder.create();
            dialog.show();
        }
        else if (!(android.util.Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()))
        {
            android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.report_a_problem_error_email_address_invalid);
            final android.app.AlertDialog dialog = builder.create();
            dialog.show();
        }
        else if (TextUtils.isEmpty(problemDescription))
        {
            android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.report_a_problem_error_description_empty);
            final android.app.AlertDialog dialog = builder.create();
            dialog.show();
        }
        else
        {
            // Created before the connectivity check but shown only once sending starts. Because it
            // is non-cancelable, the user cannot dismiss it while the request runs.
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.report_a_problem_sending_report));
            progressDialog.setCancelable(false);

            boolean haveConnectedWifi = false;
            boolean haveConnectedMobile = false;

            //Check if we are connected
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // Every network is scanned. A flag is set for each connected network whose type name
            // is WIFI or MOBILE, ignoring case; other type names do not count.
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();

            for (NetworkInfo ni : netInfo)
            {
                if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                {
                    if (ni.isConnected())
                    {
                        haveConnectedWifi = true;
                    }
                }
                if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                {
                    if (ni.isConnected())
                    {
                        haveConnectedMobile = true;
                    }
                }
            }

            // With neither flag set, nothing is sent and the progress dialog never appears.
            if (!haveConnectedWifi && !haveConnectedMobile)
            {
                android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.error_no_network_connection);
                final android.app.AlertDialog dialog = builder.create();
                dialog.show();
            }
            else
            {
                progressDialog.show();

                // File and network I/O run on this thread rather than the UI thread. Each result
                // dialog is therefore built inside runOnUiThread, because views may only be
                // created and shown on the UI thread.
                Thread thread = new Thread()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            String supportEmail = ReaderApplication.supportEmail;

                            // The support address falls back to the IAP manager's value when the
                            // application-level one is null or empty.
                            if (TextUtils.isEmpty(supportEmail)) supportEmail = IAPManager.mSupportEmail;

                            // The subject joins a fixed prefix, the app name and the configured
                            // app version with spaces.
                            final String title = "Report a problem: " + getResources().getString(R.string.app_name) + " " + PlistProperties.getAppVersion();

                            // The log is read line by line from the app's external files directory
                            // and rejoined with "\n". If the file cannot be opened, FileReader
                            // throws, the catch block shows the generic failure, and no report is
                            // sent.
                            String filePath = ReaderApplication.getAppContext().getExternalFilesDir(null) + File.separator + "twixl-publisher.log";
                            BufferedReader bufferedReader = new BufferedReader(new FileReader(filePath));
                            StringBuffer stringBuffer = new StringBuffer();
                            String line = null;
                            while ((line = bufferedReader.readLine()) != null)
                            {
                                stringBuffer.append(line).append("\n");
                            }
                            bufferedReader.close();

                            // Every value goes out as a form field. Numbers such as the install
                            // date and screen size become strings by concatenation with "".
                            // HashMap gives no fixed field order in the body.
                            Map<String, String> additionalParameters = new HashMap<String, String>();
                            additionalParameters.put("support_email", supportEmail);
                            additionalParameters.put("email", emailAddress);
                            additionalParameters.put("report_text", problemDescription);
                            additionalParameters.put("log", stringBuffer.toString());
                            additionalParameters.put("subject", title);
                            additionalParameters.put("uuid", DeviceUtil.getUUID(context));
                            additionalParameters.put("type", DeviceUtil.getDeviceType());
                            additionalParameters.put("device_model", DeviceUtil.getDeviceModel());
                            additionalParameters.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
                            additionalParameters.put("name", Build.MANUFACTURER + " " + Build.MODEL);
                            additionalParameters.put("app_version", PlistProperties.getAppVersion());
                            additionalParameters.put("twixl_version", PlistProperties.getTwixlPublisherVersion());
                            additionalParameters.put("twixl_build", PlistProperties.getTwixlPublisherBuild());
                            additionalParameters.put("install_date", "" + KioskUtil.getInstallDate(context));
                            additionalParameters.put("screen_width", "" + ReaderApplication.getScreenWidth());
                            additionalParameters.put("screen_height", "" + ReaderApplication.getScreenHeight());

                            String url = PlistProperties.getReportAProblemUrl();

                            // Gzip is requested and the response body is decompressed when read.
                            // form() writes the map as the request body.
                            final HttpRequest request = KioskUtil.postRequest(url);
                            request.acceptGzipEncoding().uncompress(true);
                            request.form(additionalParameters);

                            // Closed before the status is examined, so it is gone in every
                            // outcome. The catch block also closes it, covering exceptions thrown
                            // before this point.
                            progressDialog.dismiss();

                            // ok() is true only for HTTP 200. The body must then parse as JSON; a
                            // parse failure falls through to the generic failure dialog.
                            if (request.ok())
                            {
                                JSONObject jObject = new JSONObject(request.body());

                                // A JSON "error" key means the server refused the report. Its text
                                // is shown as is, and the activity stays open so the user can send
                                // again.
                                if (jObject.has("error"))
                                {
                                    final String error = jObject.getString("error");

                                    runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            android.app.AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                            builder.setMessage(error);
                                            final android.app.AlertDialog dialog = builder.create();
                                            dialog.show();
                                        }
                                    });
                                }
                                else
                                {
                                    // On success, the thanks dialog finishes the activity both
                                    // from its OK button and on any dismissal, such as a back
                                    // press.
                                    runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            android.app.AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                            builder.setTitle(R.string.report_a_problem_thanks);
                                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface arg0, int arg1)
                                                {
                                                    finish();
                                                }
                                            });

                                            final android.app.AlertDialog alertDialog = builder.create();
                                            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                                            {
                                                @Override
                                                public void onDismiss(DialogInterface dialog)
                                                {
                                                    finish();
                                                }
                                            });
                                            alertDialog.show();
                                        }
                                    });
                                }
                            }
                            else
                            {
                                // Any status other than 200 shows the HTTP reason phrase from the
                                // response.
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        android.app.AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                        builder.setMessage(request.message());
                                        final android.app.AlertDialog dialog = builder.create();
                                        dialog.show();
                                    }
                                });
                            }

                        }
                        catch (final Exception e)
                        {
                            // File, network and JSON failures all end here with one fixed message;
                            // the exception itself is neither shown nor logged.
                            progressDialog.dismiss();
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    android.app.AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setMessage("Failed to report a problem");
                                    final android.app.AlertDialog dialog = builder.create();
                                    dialog.show();
                                }
                            });
                        }
                    }
                };
                // start() returns at once. The modal, non-cancelable progress dialog keeps further
                // taps off the form until the request ends.
                thread.start();
            }
        }
    }

    /**
     * The up arrow behaves like the back key. Returning false for every item, handled or not, lets
     * other handlers still see it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) onBackPressed();
        return false;
    }

    /**
     * Resizing happens here because the decor view's window layout params are available once it is
     * attached.
     */
    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Show a centered, reduced-size window on tablets
        if (getResources().getBoolean(R.bool.isTablet)) {
            View view = getWindow().getDecorView();
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
            lp.gravity = Gravity.CENTER;

            DisplayMetrics dm = getResources().getDisplayMetrics();
            // The height is 95% of the screen width in portrait and of the screen height
            // otherwise, and the width is 0.905 of that height. For example, a 2560 by 1600
            // landscape screen gives a height of 1520 and a width of 1375 pixels.
            if (KioskUtil.isPortrait())
                lp.height = (int) (dm.widthPixels * 0.95);
            else
                lp.height = (int) (dm.heightPixels * 0.95);

            lp.width = (int) (lp.height * 0.905);

            // Applies the new size and the centered gravity to the already attached window.
            getWindowManager().updateViewLayout(view, lp);
        }
    }
}
