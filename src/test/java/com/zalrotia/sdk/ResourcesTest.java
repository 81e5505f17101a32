package com.zalrotia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The resources that aapt builds are the ones the app reads: a layout inflates with its views, and the
 * flironesdk package's R reaches the same raw file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest
{
    @Test
    public void disclaimerLayoutInflatesWithItsViews()
    {
        Application app = RuntimeEnvironment.getApplication();
        View root = LayoutInflater.from(app).inflate(R.layout.activity_disclaimer, null);

        assertTrue(root.findViewById(R.id.licence_txt) instanceof TextView);
        assertTrue(root.findViewById(R.id.agree) instanceof TextView);
        assertTrue(root.findViewById(R.id.agree_box).isClickable());
        assertEquals(R.raw.default_camera_files, com.zentetor.flironesdk.R.raw.default_camera_files);
    }
}
