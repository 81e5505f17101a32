package com.zalrotia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zalrotia.sdk.activities.StreamActivity;
import com.zalrotia.sdk.singletons.CommonSingleton;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The stream screen's IR button: the IR camera (the FLIR stand-in's simulated device) replaces the camera preview
 * until its first frame, the button switches back, and a screen resumed in IR mode enters it again.
 */
@RunWith(RobolectricTestRunner.class)
public class IRCameraTest
{
    private StreamActivity screen;

    @BeforeClass
    public static void startServers() throws Exception
    {
        StandIns.api();
    }

    @Before
    public void openStreamScreen() throws Exception
    {
        CommonSingleton.getInstance().setIRCameraActive(false);
        HostDevice.showIRScene();
        screen = HostDevice.openStreamScreen();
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
        assertTrue(CommonSingleton.getInstance().isIRCameraActive());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ir_surface).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.surface_view).getVisibility());
        assertNull(screen.uiStream.getCamera());
    }

    @Test
    public void irButtonSwitchesToIRCameraAndBack() throws Exception
    {
        screen.findViewById(R.id.ir_cam).performClick();
        waitForFirstIRFrame();

        screen.findViewById(R.id.ir_cam).performClick();

        assertFalse(CommonSingleton.getInstance().isIRCameraActive());
        assertEquals(View.GONE, screen.findViewById(R.id.ir_surface).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.surface_view).getVisibility());
        assertTrue(shadowOf(screen.uiStream.getCamera()).isPreviewing());
    }

    @Test
    public void resumedScreenEntersIRModeAgain() throws Exception
    {
        screen.findViewById(R.id.ir_cam).performClick();
        waitForFirstIRFrame();

        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);

        waitForFirstIRFrame();
    }
}
