/*
 * Each test builds the real screens with Robolectric and reads back, through shadows, the intents
 * they start, the URL their WebView loads and the toasts they show. The start class of
 * LvgInfoActivity is static, so both agree tests set it themselves instead of relying on an
 * earlier test. The teardown disposes LvgStream after each test.
 */
package com.zalrotia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalrotia.sdk.activities.LvgInfoActivity;
import com.zalrotia.sdk.activities.LvgTermsActivity;
import com.zalrotia.sdk.activities.StreamActivity;
import com.zalrotia.sdk.singletons.CommonSingleton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The agreement screen: its Terms of Service link opens the bundled page, and agreeing is stored and opens the
 * stream screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AgreementScreenTest
{
    @After
    public void tearDown()
    {
        LvgStream.dispose();
    }

    @Test
    public void termsLinkOpensBundledTermsPage()
    {
        LvgInfoActivity info = Robolectric.buildActivity(LvgInfoActivity.class).setup().get();
        TextView licence = info.findViewById(R.id.licence_txt);
        String text = licence.getText().toString();
        // The text must equal the whole disclaimer string. If its wording loses "Terms of
        // Service", indexOf returns -1 and the span lookup below fails.
        assertEquals(info.getString(R.string.sdk_disclaimer), text);

        // Looks up spans at the first character of the phrase and clicks the first ClickableSpan
        // found there.
        int at = text.indexOf("Terms of Service");
        ((Spanned) licence.getText()).getSpans(at, at + 1, ClickableSpan.class)[0].onClick(licence);

        Intent terms = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LvgTermsActivity.class.getName(), terms.getComponent().getClassName());
        // The started intent is reused to build the terms screen, so its extras decide which page
        // and title appear.
        LvgTermsActivity page = Robolectric.buildActivity(LvgTermsActivity.class, terms).setup().get();
        assertEquals(LvgTermsActivity.FILE_TERM, shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals(info.getString(R.string.sdk_terms_and_conditions), ((TextView) page.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void mailLinkWithoutMailAppKeepsTermsPage()
    {
        // With activity checking on, starting an intent that no activity resolves throws. The
        // mailto link therefore finds no mail app.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        LvgTermsActivity page = Robolectric.buildActivity(LvgTermsActivity.class, LvgTermsActivity.getIntent(
                RuntimeEnvironment.getApplication(), "Terms", LvgTermsActivity.FILE_TERM)).setup().get();
        WebView web = page.findViewById(R.id.web_view);

        // Calls the screen's own WebViewClient directly, as the WebView would for a clicked link.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:support@vendor.example");

        // On that failure the screen must stay open and only show the toast.
        assertFalse(page.isFinishing());
        assertEquals("No app to send mail", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void agreeIsStoredAndOpensStreamScreen()
    {
        // A static setting that persists across tests, so it is set here explicitly.
        LvgInfoActivity.setStartActivity(StreamActivity.class);
        LvgInfoActivity info = Robolectric.buildActivity(LvgInfoActivity.class).setup().get();

        // One click stores the agreement in CommonSingleton's app setting, starts the start class
        // and finishes the info screen.
        info.findViewById(R.id.agree_box).performClick();

        assertTrue(CommonSingleton.getInstance().getAppSetting().getAgree());
        assertEquals(StreamActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        assertTrue(info.isFinishing());
    }

    /** A screen the system restores in a new process, where no start class was set. */
    @Test
    public void agreeWithoutStartClassOpensStreamScreen()
    {
        // With no start class set, agreeing must still open StreamActivity.
        LvgInfoActivity.setStartActivity(null);
        LvgInfoActivity info = Robolectric.buildActivity(LvgInfoActivity.class).setup().get();

        info.findViewById(R.id.agree_box).performClick();

        assertEquals(StreamActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
    }
}
