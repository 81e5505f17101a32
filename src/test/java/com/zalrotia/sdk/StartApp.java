package com.zalrotia.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrotia.sdk.activities.LvgInfoActivity;
import com.zalrotia.sdk.activities.LvgStreamActivity;
import com.zalrotia.sdk.activities.link.LauncherActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the program here (README, "Start"): the stand-in servers, then the app from its launcher under
 * Robolectric, which plays the device (HostDevice). It grants the permissions the app asks for, opens the screens
 * the app starts and prints them with their texts; on the agreement screen it agrees, and the stream screen shows
 * the camera preview. Left out of the test run; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @BeforeClass
    public static void startServers() throws Exception
    {
        System.out.println("API stand-in at " + StandIns.api().url());
        System.out.println("Media stand-in at rtsp://" + StandIns.media().host() + ":" + StandIns.media().port());
    }

    @Test
    public void start() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(LvgConf.permissions);
        HostDevice.install();

        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        print(launcher);
        Activity screen = open(StandIns.waitFor(() -> shadowOf(launcher).getNextStartedActivity()));
        if (screen instanceof LvgInfoActivity)
        {
            // The user agrees, as an agreed user has before.
            screen.findViewById(R.id.agree_box).performClick();
            screen = open(shadowOf(screen).getNextStartedActivity());
        }
        if (screen instanceof LvgStreamActivity)
        {
            Camera camera = HostDevice.showPreview((LvgStreamActivity) screen);
            Camera.Size size = camera.getParameters().getPreviewSize();
            System.out.println("  [camera preview " + size.width + "x" + size.height + " on the screen's surface: "
                    + (shadowOf(camera).isPreviewing() && shadowOf(camera).getPreviewDisplay() != null) + "]");
        }
        LvgStream.dispose();
    }

    private static Activity open(Intent next) throws Exception
    {
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, next).setup().get();
        print(activity);
        return activity;
    }

    private static void print(Activity activity)
    {
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
