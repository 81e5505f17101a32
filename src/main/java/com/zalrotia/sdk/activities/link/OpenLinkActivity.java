/*
 * Deep-link screen for opening: onCreate only sets the splash layout, while open-link processing
 * runs in onResume, so it repeats each time the screen resumes.
 */
package com.zalrotia.sdk.activities.link;

import android.os.Bundle;
import android.support.annotation.Nullable;

/**
 * Activity для работы с диплинками на открытие
 */
public class OpenLinkActivity extends BaseLinkActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.zalrotia.sdk.R.layout.activity_splash);

    }

    @Override
    protected void onResume() {
        super.onResume();
        processOpenLink();
    }
}
