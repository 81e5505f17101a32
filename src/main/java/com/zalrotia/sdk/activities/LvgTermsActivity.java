/*
 * Shows a bundled HTML page full screen in a WebView under a title; both come from the launching
 * intent that getIntent builds. Links in the page are intercepted: links ending in the sdk markers
 * open another instance of this screen with the terms or privacy file, mailto links go to a mail
 * app, and tel links place a call once the phone permission is granted. The pending call intent is
 * kept in a field across the permission request and saved with instance state, so the call can go
 * ahead when the answer arrives.
 */
package com.zalrotia.sdk.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrotia.sdk.R;

public class LvgTermsActivity extends AppCompatActivity {

    /**
     * Asset pages loaded by this screen and reused when a page links to the other document.
     */
    public static final String FILE_TERM = "file:///android_asset/terms_and_conditions.html";
    public static final String FILE_PRIVACY = "file:///android_asset/privacy_policy.html";

    private static final String TITLE_SCREEN_KEY = "TITLE_SCREEN_KEY";
    private static final String URL_KEY = "URL_KEY";
    private static final String CALL_INTENT_KEY = "CALL_INTENT_KEY";

    /**
     * Request code that onRequestPermissionsResult matches to resume a pending call.
     */
    public static final int PERMISSIONS_REQUEST_PHONE_CALL = 100;
    /**
     * Built from a tel link before permission is requested, then read again once it is granted.
     */
    private Intent callIntent;

    private View btnDone;
    private TextView tvDone;
    private TextView tvTitle;
    private WebView webView;
    private ProgressBar progress;

    private String title;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, which is why these come before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        // A call waiting for the permission answer survives the screen's recreation.
        if (savedInstanceState != null) {
            callIntent = savedInstanceState.getParcelable(CALL_INTENT_KEY);
        }

        initViews();
        initListeners();

        init();
    }

    private void initViews() {
        tvTitle = (TextView) findViewById(R.id.title);
        tvDone = (TextView) findViewById(R.id.done);
        btnDone = findViewById(R.id.done_box);
        webView = (WebView) findViewById(R.id.web_view);
        progress = (ProgressBar) findViewById(R.id.progress_bar);
    }

    private void initListeners() {
        btnDone.setOnClickListener(new DoneClickListener());
    }

    private void init() {
        Bundle bundle = getIntent().getExtras();
        // Expects an intent made by getIntent; that method adds a title or url only when it is
        // non-null.
        title = bundle.getString(TITLE_SCREEN_KEY);
        url = bundle.getString(URL_KEY);

        Typeface tfBold = Typeface.createFromAsset(getResources().getAssets(), getString(R.string.typeface_avenir_next_ltpro_bold));
        Typeface tfMedium = Typeface.createFromAsset(getResources().getAssets(), getString(R.string.typeface_avenir_next_ltpro_medium));
        tvDone.setTypeface(tfBold);
        tvTitle.setTypeface(tfMedium);
        tvTitle.setText(title);

        webView.loadUrl(url);
        webView.setWebViewClient(new CustomWebViewClient());
    }

    private class DoneClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
        }
    }

    private class CustomWebViewClient extends WebViewClient{
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the WebView the link was handled here and must not load in the
            // page; unmatched links fall back to the default.
            boolean handled = true;
            // Matches on the end of the resolved URL, so a link whose address ends in sdk:term
            // opens the terms file whatever comes before it.
            if (url.endsWith("sdk:term")) {
                Intent intent = LvgTermsActivity.getIntent(LvgTermsActivity.this.getApplicationContext(),
                        LvgTermsActivity.this.getString(R.string.sdk_terms_and_conditions), FILE_TERM);
                startActivity(intent);
            } else if (url.endsWith("sdk:privacy")) {
                Intent intent = LvgTermsActivity.getIntent(LvgTermsActivity.this.getApplicationContext(),
                        LvgTermsActivity.this.getString(R.string.sdk_privacy_policy), FILE_PRIVACY);
                startActivity(intent);
            } else if (url.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), "No app to send mail", Toast.LENGTH_SHORT).show();
                }
            } else if (url.startsWith("tel:")){
                // Passing null makes makeCall build a fresh call intent from this url.
                makeCall(null, url);
            } else {
                handled = super.shouldOverrideUrlLoading(view, url);
            }

            return handled;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * With a null argument a new ACTION_CALL intent is built from url and stored; otherwise the
     * stored field is used as is, which is why the retry passes a null url. Without CALL_PHONE it
     * only requests the permission, and the call is placed later from onRequestPermissionsResult.
     */
    private void makeCall(Intent callIntent, String url){

        try {
            if(callIntent == null) {
                this.callIntent = new Intent(Intent.ACTION_CALL);
                this.callIntent.setData(Uri.parse(url));
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, PERMISSIONS_REQUEST_PHONE_CALL);
            } else {
                startActivity(this.callIntent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(getApplicationContext(), "Call failed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A null title or url is left out of the extras.
     */
    public static Intent getIntent(Context ctx, String title, String url) {
        Intent intent = new Intent(ctx, LvgTermsActivity.class);

        if(title != null) {
            intent.putExtra(TITLE_SCREEN_KEY, title);
        }
        if(url != null){
            intent.putExtra(URL_KEY, url);
        }
        return intent;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved even when null; onCreate restores it so a call waiting on the permission answer is
        // not lost.
        outState.putParcelable(CALL_INTENT_KEY, callIntent);
    }

    @Override
    public void onBackPressed() {
        finish();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == PERMISSIONS_REQUEST_PHONE_CALL) {
            // An empty result array, as when the request is interrupted, counts as denied.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                makeCall(this.callIntent, null);
            } else {
                Toast.makeText(getApplicationContext(), "Permission not granted", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
