// Stand-in for Google Play services App Invites: only the members this project calls. There is no
// invitation service here, so every lookup ends without an invitation.
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public final class AppInviteApi {
    /** CommonStatusCodes.ERROR. */
    private static final int STATUS_ERROR = 13;

    AppInviteApi() {
    }

    /**
     * The callback gets, on the main looper, an unsuccessful result with no invitation intent.
     */
    public PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient client, Activity activity,
                                                                  boolean launchDeepLink) {
        return new PendingResult<AppInviteInvitationResult>() {
            @Override
            public void setResultCallback(final ResultCallback<? super AppInviteInvitationResult> callback) {
                final AppInviteInvitationResult result = new AppInviteInvitationResult() {
                    @Override
                    public Status getStatus() {
                        return new Status(STATUS_ERROR);
                    }

                    @Override
                    public Intent getInvitationIntent() {
                        return null;
                    }
                };
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        };
    }
}
