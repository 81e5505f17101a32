// Stand-in for Google Play services App Invites: only the members this project calls.
package com.google.android.gms.appinvite;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

public interface AppInviteInvitationResult {
    Status getStatus();

    /**
     * The intent carrying the invitation, or null when there is none.
     */
    Intent getInvitationIntent();
}
