/*
 * Opens link intents on OpenLinkActivity and InvitationLinkActivity with links the API server
 * issues, then follows the activities they start. Before each test the SDK's permissions are
 * granted, the device is installed and the user is marked as agreed. The resolved link ends up in
 * CommonSingleton, which tests read once the next screen has started. tearDown clears it and
 * disposes the SDK.
 */
package com.zalrotia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.zalrotia.sdk.activities.StreamActivity;
import com.zalrotia.sdk.activities.link.InvitationLinkActivity;
import com.zalrotia.sdk.activities.link.OpenLinkActivity;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.voip.VoipController;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import restmodule.deeplink.BaseDeepLink;
import standin.ApiServer;

/**
 * Deep links against the API stand-in's issued links: an opened link and an invitation are resolved to their action
 * and code, the permission step follows, and the app starts as the launcher does; a checkin link checks the stream
 * screen in with its code.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest
{
    private static ApiServer api;
    private Application app;

    @BeforeClass
    public static void startServers() throws Exception
    {
        api = StandIns.api();
    }

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(LvgConf.permissions);
        HostDevice.install();
        // Marks the user as agreed, so the launcher goes straight to the stream screen.
        CommonSingleton.getInstance().getAppSetting().setAgree(true);
    }

    @After
    public void tearDown()
    {
        // The resolved link lives in the process-wide singleton; a later test starts as a new process would.
        CommonSingleton.getInstance().setBaseDeepLink(null);
        LvgStream.dispose();
    }

    private static Intent opened(String uri)
    {
        // ACTION_VIEW with a data URI, the way a browser hands over a link.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    private static Intent nextScreen(Activity activity) throws Exception
    {
        return StandIns.waitFor(() -> shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openedLinkIsResolvedThenAppStarts() throws Exception
    {
        // The server issues a key for a checkin action with code 123-456, and openUri gives the
        // URI to open.
        String key = api.links.issue(BaseDeepLink.ACTION_CHECKIN, "123-456");

        Activity link = Robolectric.buildActivity(OpenLinkActivity.class, opened(api.links.openUri(key))).setup().get();

        // The stored link is read only after the stream screen has been started.
        assertEquals(StreamActivity.class.getName(), nextScreen(link).getComponent().getClassName());
        BaseDeepLink resolved = CommonSingleton.getInstance().getBaseDeepLink();
        assertTrue(resolved.isAction(BaseDeepLink.ACTION_CHECKIN));
        // The code is looked for in the link's raw JSON.
        assertTrue(resolved.json.contains("123-456"));
    }

    @Test
    public void deniedPermissionOpensAppSettingsAndGrantedThereStartsAppOnReturn() throws Exception
    {
        // Only the camera is denied; the other permissions stay granted.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        String key = api.links.issue(BaseDeepLink.ACTION_CHECKIN, "123-456");
        ActivityController<OpenLinkActivity> controller = Robolectric.buildActivity(OpenLinkActivity.class, opened(api.links.openUri(key))).setup();
        Activity link = controller.get();

        // The link screen asks again for the denied permission, and the test answers as a user who
        // refuses.
        ShadowActivity.PermissionsRequest request = StandIns.waitFor(() -> shadowOf(link).getLastRequestedPermission());
        link.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        Intent next = nextScreen(link);
        // A refusal opens this app's details page in Settings, addressed by "package:" plus the
        // package name.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
        assertEquals("package:" + app.getPackageName(), next.getDataString());

        // Draining the queue means the next read after the return sees only what the return
        // started.
        while (shadowOf(link).getNextStartedActivity() != null)
        {
            // the permission request and the settings page, already seen
        }
        // Leaving and coming back with the camera now granted must start the stream screen.
        controller.pause().stop();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        controller.restart().resume();
        assertEquals(StreamActivity.class.getName(), nextScreen(link).getComponent().getClassName());
    }

    @Test
    public void checkinLinkChecksStreamScreenInWithItsCode() throws Exception
    {
        // A new reference code from the VoIP server, so the check-in is recorded against it.
        String code = api.voip.newRefCode();
        String key = api.links.issue(BaseDeepLink.ACTION_CHECKIN, code);
        Activity link = Robolectric.buildActivity(OpenLinkActivity.class, opened(api.links.openUri(key))).setup().get();

        // The stream screen is built from the intent the link chain started.
        StreamActivity screen = Robolectric.buildActivity(StreamActivity.class, nextScreen(link)).setup().get();

        StandIns.waitFor(VoipController::isCheckedIn);
        // The server's check-in, found by the reference code id in the VoIP prefs, carries the
        // link's code.
        assertEquals(code, api.voip.checkIns.get(VoipController.getPrefs().getRefCodeID()).code);
        assertTrue(((android.widget.CompoundButton) screen.findViewById(R.id.checkin_mode)).isChecked());
        // Once used, the link is cleared from the singleton.
        assertNull(CommonSingleton.getInstance().getBaseDeepLink());
    }

    @Test
    public void invitationHandsItsDeepLinkToTheSameChain() throws Exception
    {
        // The same kind of link, opened through its action URL on the invitation screen instead of
        // the open URI.
        String key = api.links.issue(BaseDeepLink.ACTION_CHECKIN, "654-321");

        Activity invitation = Robolectric.buildActivity(InvitationLinkActivity.class, opened(api.links.actionUrl(key))).setup().get();

        assertEquals(StreamActivity.class.getName(), nextScreen(invitation).getComponent().getClassName());
        BaseDeepLink resolved = CommonSingleton.getInstance().getBaseDeepLink();
        assertTrue(resolved.isAction(BaseDeepLink.ACTION_CHECKIN));
        assertTrue(resolved.json.contains("654-321"));
    }

    @Test
    public void unknownLinkStartsAppWithoutAction() throws Exception
    {
        // A key the server never issued. The app still starts, with no link stored and no
        // check-in.
        Activity link = Robolectric.buildActivity(OpenLinkActivity.class, opened(api.links.openUri("unknown"))).setup().get();

        assertEquals(StreamActivity.class.getName(), nextScreen(link).getComponent().getClassName());
        assertNull(CommonSingleton.getInstance().getBaseDeepLink());
        assertFalse(VoipController.isCheckedIn());
    }
}
