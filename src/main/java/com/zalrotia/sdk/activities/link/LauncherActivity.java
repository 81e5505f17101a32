package com.zalrotia.sdk.activities.link;

import android.os.Bundle;
import android.support.annotation.Nullable;

/**
 * The launcher's screen: the splash, then the same permission step and LvgStream.run as an opened link,
 * with no link.
 */
public class LauncherActivity extends BaseLinkActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.zalrotia.sdk.R.layout.activity_splash);
        new OnDeepLinkActionObject(Type.OPEN).success(null);
    }
}
