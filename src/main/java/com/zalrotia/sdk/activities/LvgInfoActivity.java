/*
 * Full-screen agreement screen that shows the licence text, links its two policy phrases to
 * bundled pages and records the user's agreement. Tapping the agree box saves the flag in the app
 * settings, opens the chosen start activity and finishes this screen, so pressing back does not
 * return to it. The target class is kept in a static field set by setStartActivity or
 * startActivity and is shared by every instance.
 */
package com.zalrotia.sdk.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zalrotia.sdk.R;
import com.zalrotia.sdk.singletons.CommonSingleton;

public class LvgInfoActivity extends LvgBaseActivity {

    private TextView tvAgree;
    private TextView tvLicence;
    private View vAgreeView;
    /**
     * Static, so it is shared across instances and the last value set wins. While it is unset (a
     * screen opened with getIntent, or restored in a new process) agreeing opens StreamActivity.
     */
    private static Class startActivity;

    public static void setStartActivity(Class activity) {
        startActivity = activity;
    }

    /**
     * Records the target class, then launches the agreement screen class taken from LvgConf, which
     * need not be this class.
     */
    public static void startActivity(Context context, Class startActivity) {
        LvgInfoActivity.startActivity = startActivity;

        context.startActivity(new Intent(context, CommonSingleton.getInstance().getLvgConf().getAgreementScreen()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this request and the
        // fullscreen flags come before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_disclaimer);

        tvAgree = (TextView) findViewById(R.id.agree);
        tvLicence = (TextView) findViewById(R.id.licence_txt);
        vAgreeView = findViewById(R.id.agree_box);


        Typeface typeface = Typeface.createFromAsset(getAssets(),
                getString(R.string.typeface_avenir_next_ltpro_regular));
        tvLicence.setTypeface(typeface);
        tvLicence.setText(R.string.sdk_disclaimer);
        tvAgree.setTypeface(typeface);

        // A user who has already agreed sees the ok label on the same button instead, and tapping
        // it still runs the same path.
        if (CommonSingleton.getInstance().getAppSetting().getAgree()) {
            tvAgree.setText(R.string.ok);
        }

        vAgreeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The flag is saved before the next screen starts.
                CommonSingleton.getInstance().getAppSetting().setAgree(true);
                startActivity(new Intent(LvgInfoActivity.this, startActivity != null ? startActivity : StreamActivity.class));
                finish();
            }
        });

        // Runs after the disclaimer text is set, because it reads that text back to find the
        // phrases.
        setupLinks();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // widthPixels counts physical pixels, so a 480-pixel-wide display gets 12sp licence text
        // whatever its density; the spans already applied are kept.
        if (metrics.widthPixels <= 500) {
            tvLicence.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }
    }


    @Override
    protected void initViews() {

    }

    @Override
    protected void init() {

    }

    @Override
    protected void initListeners() {

    }

    /**
     * Links only the first occurrence of each phrase, and a phrase missing from the text (indexOf
     * returns -1) is left plain. For example, "Terms of Service" found at index 9 gets spans from
     * 9 to 25, covering its 16 characters.
     */
    private void setupLinks() {
        String text = tvLicence.getText().toString();
        String lookFor1 = "Terms of Service";
        String lookFor2 = "Privacy Policy";
        int startIndex = text.indexOf(lookFor1);
        int color;
        int startIndex2 = text.indexOf(lookFor2);
        Spannable spannableString = new SpannableString(text);
        if (startIndex != -1) {

            color = ContextCompat.getColor(this, R.color.orange);
            spannableString.setSpan(new ForegroundColorSpan(color), startIndex, startIndex + lookFor1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // As an ARGB colour, 0 is fully transparent, so the phrase keeps a clear background.
            spannableString.setSpan(new BackgroundColorSpan(0), startIndex, startIndex + lookFor1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new TextClickListener("http://www.vendor.example/terms"), startIndex, startIndex + lookFor1.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        if (startIndex2 != -1) {
            color = ContextCompat.getColor(this, R.color.orange);
            spannableString.setSpan(new ForegroundColorSpan(color), startIndex2, startIndex2 + lookFor2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new BackgroundColorSpan(0), startIndex2, startIndex2 + lookFor2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new TextClickListener("http://www.vendor.example/privacy"), startIndex2, startIndex2 + lookFor2.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        // Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpans.
        tvLicence.setMovementMethod(LinkMovementMethod.getInstance());
        tvLicence.setText(spannableString);
    }

    public static Intent getIntent(Context ctx) {
        return new Intent(ctx, LvgInfoActivity.class);
    }

    /**
     * Opens a bundled page for its phrase; a URL other than the two known ones does nothing when
     * tapped.
     */
    private class TextClickListener extends ClickableSpan {
        private String mUrl;
        public TextClickListener(String url) {
            mUrl = url;
        }

        @Override
        public void onClick(View widget) {
            // The URL only selects which bundled asset page is shown
            if (mUrl.equalsIgnoreCase("http://www.vendor.example/terms")) {
                Intent intent = LvgTermsActivity.getIntent(getApplicationContext(), getString(R.string.sdk_terms_and_conditions), LvgTermsActivity.FILE_TERM);
                startActivity(intent);
            } else if (mUrl.equalsIgnoreCase("http://www.vendor.example/privacy")) {
                Intent intent = LvgTermsActivity.getIntent(getApplicationContext(), getString(R.string.sdk_privacy_policy), LvgTermsActivity.FILE_PRIVACY);
                startActivity(intent);
            }

            tvLicence.setFocusable(false);
            tvLicence.setFocusableInTouchMode(false);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(ContextCompat.getColor(LvgInfoActivity.this, R.color.orange));
            ds.setFakeBoldText(true);
            ds.setUnderlineText(false);
            ds.setShadowLayer(10,1,1, android.graphics.Color.WHITE);
        }
    }
}
