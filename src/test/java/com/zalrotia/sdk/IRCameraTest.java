package com.zalrotia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;

import com.zalrotia.sdk.activities.StreamActivity;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zentetor.flironesdk.ShadowFlirUsbDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The stream screen's IR button: the IR camera (the FLIR stand-in's simulated device) shows the scene the host gives,
 * the button switches back, and a screen resumed in IR mode enters it again.
 */
@RunWith(RobolectricTestRunner.class)
public class IRCameraTest
{
    private ActivityController<StreamActivity> controller;
    private StreamActivity screen;

    @Before
    public void openStreamScreen() throws Exception
    {
        StandIns.api();
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(LvgConf.permissions);
        CommonSingleton.getInstance().setIRCameraActive(false);
        float[] scene = new float[2];
        scene[0] = 330f;
        scene[1] = 290f;
        ShadowFlirUsbDevice.setScene(2, 1, scene);
        controller = Robolectric.buildActivity(StreamActivity.class).setup();
        screen = controller.get();
    }

    @After
    public void tearDown()
    {
        LvgStream.dispose();
    }

    private void waitForFirstIRFrame() throws Exception
    {
        assertEquals(View.VISIBLE, screen.findViewById(R.id.dialog_init).getVisibility());
        StandIns.waitFor(() -> screen.findViewById(R.id.dialog_init).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ir_surface).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.surface_view).getVisibility());
        assertTrue(CommonSingleton.getInstance().isIRCameraActive());
    }

    @Test
    public void irButtonShowsIRCameraUntilPressedAgain() throws Exception
    {
        screen.findViewById(R.id.ir_cam).performClick();
        waitForFirstIRFrame();

        screen.findViewById(R.id.ir_cam).performClick();

        assertEquals(View.GONE, screen.findViewById(R.id.ir_surface).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.surface_view).getVisibility());
        assertFalse(CommonSingleton.getInstance().isIRCameraActive());
    }

    @Test
    public void resumedScreenEntersIRModeAgain() throws Exception
    {
        screen.findViewById(R.id.ir_cam).performClick();
        waitForFirstIRFrame();

        controller.pause().stop().restart().start().resume();

        waitForFirstIRFrame();
    }
}
