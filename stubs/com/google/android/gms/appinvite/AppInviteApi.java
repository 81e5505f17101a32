// Stand-in for Google Play services App Invites (a sign-in/messaging service that cannot be had here): only the
// members this project calls. There is no invitation service: the invitation is the one the activity was opened
// with, that is its launch intent when that intent carries a deep link.
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public final class AppInviteApi
{
    /** CommonStatusCodes.SUCCESS and CommonStatusCodes.ERROR. */
    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_ERROR = 13;

    AppInviteApi()
    {
    }

    /**
     * The callback gets, on the main looper, a successful result holding the activity's launch intent when that
     * carries a deep link, otherwise an unsuccessful one with no invitation intent.
     */
    public PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient client, Activity activity,
                                                                  boolean launchDeepLink)
    {
        final Intent launch = activity.getIntent();
        final Intent invitation = AppInviteReferral.getDeepLink(launch) != null ? launch : null;
        return new PendingResult<AppInviteInvitationResult>()
        {
            @Override
            public void setResultCallback(final ResultCallback<? super AppInviteInvitationResult> callback)
            {
                final AppInviteInvitationResult result = new AppInviteInvitationResult()
                {
                    @Override
                    public Status getStatus()
                    {
                        return new Status(invitation != null ? STATUS_SUCCESS : STATUS_ERROR);
                    }

                    @Override
                    public Intent getInvitationIntent()
                    {
                        return invitation;
                    }
                };
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        callback.onResult(result);
                    }
                });
            }
        };
    }
}
