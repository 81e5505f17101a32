package com.zalrotia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;

import com.zalrotia.sdk.activities.LvgInfoActivity;
import com.zalrotia.sdk.activities.StreamActivity;
import com.zalrotia.sdk.activities.link.LauncherActivity;
import com.zalrotia.sdk.singletons.CommonSingleton;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ApiServer;

/**
 * From the launcher: the start-up check against the stand-in API server opens the agreement or the stream screen,
 * or shows the dialog its failure calls for.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
    /**
     * Started once per class in startServers; tests change its fields and must restore them.
     */
    private static ApiServer api;
    /**
     * Set only by the launch helpers; tearDown dereferences it, so a test that never launches
     * fails there with a NullPointerException.
     */
    private ActivityController<LauncherActivity> controller;
    private LauncherActivity launcher;

    @BeforeClass
    public static void startServers() throws Exception
    {
        api = StandIns.api();
    }

    @Before
    public void grantPermissions()
    {
        // The launcher runs with every permission in LvgConf.permissions already granted to the
        // test application.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(LvgConf.permissions);
    }

    @After
    public void tearDown()
    {
        // The user leaves the launcher, which takes its alerts with it, so none is still up in the next test.
        controller.pause().stop().destroy();
        LvgStream.dispose();
    }

    /**
     * Builds the launcher and takes it through setup (create, start, resume). StandIns.waitFor
     * then polls until the shadow has recorded a started activity, and returns that activity's
     * intent.
     */
    private Intent launchAndWaitForNextScreen() throws Exception
    {
        controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        launcher = controller.get();
        return StandIns.waitFor(() -> shadowOf(launcher).getNextStartedActivity());
    }

    /**
     * Same launch as above, but polls until some alert dialog has been shown and returns the most
     * recent one.
     */
    private AlertDialog launchAndWaitForDialog() throws Exception
    {
        controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        launcher = controller.get();
        return (AlertDialog) StandIns.waitFor(ShadowAlertDialog::getLatestDialog);
    }

    @Test
    public void firstRunStoresSettingsAndOpensAgreementScreen() throws Exception
    {
        api.settings.addProperty("tenant_name", "First run tenant");

        Intent next = launchAndWaitForNextScreen();

        assertEquals(LvgInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("First run tenant", CommonSingleton.getInstance().getServerSetting().getTenantName());
        // After forwarding to the next screen, the launcher has finished itself.
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void agreedUserGoesStraightToStreamScreen() throws Exception
    {
        CommonSingleton.getInstance().getAppSetting().setAgree(true);

        Intent next = launchAndWaitForNextScreen();

        assertEquals(StreamActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void appLabelledInPlainTextStarts() throws Exception
    {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        // With no label resource, the label is read from nonLocalizedLabel, so the start-up check
        // sees a plain-text app name.
        info.labelRes = 0;
        info.nonLocalizedLabel = "Zalrotia";

        Intent next = launchAndWaitForNextScreen();

        assertEquals(LvgInfoActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void serverWithoutV1AsksForUpdate() throws Exception
    {
        // The server no longer lists v1 among its API versions.
        api.apiVersions.remove("v1");
        try
        {
            AlertDialog dialog = launchAndWaitForDialog();
            assertEquals(launcher.getString(R.string.error_update_app), shadowOf(dialog).getMessage().toString());
        } finally
        {
            // Puts v1 back at the front of the list for the tests that follow.
            api.apiVersions.add(0, "v1");
        }
    }

    @Test
    public void rejectedTokenShowsServersTitleAndMessage() throws Exception
    {
        // Any token other than the one the app sends makes the server reject it.
        api.apiToken = "another token";
        try
        {
            AlertDialog dialog = launchAndWaitForDialog();
            assertEquals("Unauthorized", shadowOf(dialog).getTitle().toString());
            assertEquals("The API token of this app is not valid.", shadowOf(dialog).getMessage().toString());
        } finally
        {
            // Sets the server back to the production token for the following tests.
            api.apiToken = APIServerConfiguration.APITokenProduction;
        }
    }

    @Test
    public void outdatedAppShowsUpgradeAlert() throws Exception
    {
        // Raises the server's minimum app version to "3.0".
        api.minAppVersion = "3.0";
        try
        {
            AlertDialog dialog = launchAndWaitForDialog();
            assertEquals("Update required", shadowOf(dialog).getTitle().toString());
            assertEquals("This app version is no longer supported. Please update the app.", shadowOf(dialog).getMessage().toString());
        } finally
        {
            api.minAppVersion = "0";
        }
    }

    @Test
    public void withoutNetworkOffersTryAgainOrExit() throws Exception
    {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how ConnectivityManager reports that there is no connection.
        shadowOf(cm).setActiveNetworkInfo(null);

        AlertDialog dialog = launchAndWaitForDialog();

        assertEquals(launcher.getString(R.string.error_no_network), shadowOf(dialog).getMessage().toString());
        assertEquals(launcher.getString(R.string.try_again), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }
}
