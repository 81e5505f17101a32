/*
 * Deep-link screen for invitations: it shows the splash layout and starts invitation-link
 * processing once, in onCreate, after the base setup has run.
 */
package com.zalrotia.sdk.activities.link;

import android.os.Bundle;
import android.support.annotation.Nullable;

/**
 * Activity для работы с диплинками на приглашения
 */
public class InvitationLinkActivity  extends BaseLinkActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.zalrotia.sdk.R.layout.activity_splash);
        processInvitationLink();
    }

}
