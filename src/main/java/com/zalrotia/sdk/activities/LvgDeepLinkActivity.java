/*
 * Base screen that turns an incoming link into a deep-link object and hands it to a subclass once
 * the configured permissions are granted. A subclass calls processOpenLink for a VIEW intent or
 * processInvitationLink for an app invitation, and each sends the link to the REST deep-link
 * service. That service's callback is wrapped in OnDeepLinkActionObject and reposted on EventBus
 * as an EventGetLink. onNetEventHandler receives it on the main thread, stores the result in
 * CommonSingleton, asks for permissions and then calls onDeepLinkReady. Results reach the handler
 * only while the activity is registered on the bus, from onStart until onStop.
 */
package com.zalrotia.sdk.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.zalrotia.sdk.LvgConf;
import com.zalrotia.sdk.error.ErrorHandler;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.PermissionUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import restmodule.ENetworkError;
import restmodule.deeplink.BaseDeepLink;
import restmodule.net.RestManager;
import restmodule.net.rest.RestDeepLink;

public abstract class LvgDeepLinkActivity extends AppCompatActivity {
    private static final String TAG = StreamActivity.class.getSimpleName();
    /**
     * Request code passed to PermissionUtil's ask and checked again when results come back through
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE = 12;

    private GoogleApiClient googleApiClient;
    private String deepLink = null;
    /**
     * Holds the latest permission request; each event replaces it, so permission results are
     * forwarded only to the newest one.
     */
    private PermissionUtil.PermissionRequestObject permissionRequest;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onStart registers too, and the guard keeps the same subscriber from being registered
        // twice, which EventBus rejects with an exception.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetEventHandler(final EventGetLink event) {
        // A success event stores the link and a failure event clears it. An event carrying neither
        // would leave the stored link as it was, so onDeepLinkReady would receive whatever an
        // earlier event left there.
        if (event.baseDeepLink != null) {
            Log.d(TAG, "Deep Link request success");
            CommonSingleton.getInstance().setBaseDeepLink(event.baseDeepLink);
        }
        if (event.networkError != null) {
            Log.d(TAG, "Deep Link request failure");
            CommonSingleton.getInstance().setBaseDeepLink(null);
        }

        // If any permission is denied, the app's system details page opens so the user can grant
        // it there; onDeepLinkReady is reached only once every permission is granted.
        permissionRequest = PermissionUtil.with(this).request(getPermissions()).onAnyDenied(new PermissionUtil.OnPermission() {
            @Override
            public void call() {
                Intent intent = new Intent().setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.fromParts("package", getApplicationContext().getPackageName(), null));
                startActivity(intent);
            }
        }).onAllGranted(new PermissionUtil.OnPermission() {
            @Override
            public void call() {
                // The link is read back from CommonSingleton rather than from the event, so it
                // matches what was just stored.
                onDeepLinkReady(event.networkError,
                        CommonSingleton.getInstance().getBaseDeepLink(),
                        event.type);
            }
        }).ask(REQUEST_CODE);

    }


    @Override
    protected void onStart() {
        super.onStart();
        // A screen that comes back after onStop (from the settings page) registers again before
        // onResume looks the link up.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Events posted after the activity stops are not delivered to it until onStart registers
        // it again.
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Stays null until the first EventGetLink has been handled; until then results go only to
        // super.
        if(permissionRequest != null) {
            permissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Subclasses override this to ask for a different set; the default comes from
     * LvgConf.permissions.
     */
    protected String[] getPermissions() {
        Log.d(TAG, "Get default permission from LvgConf class");
        return LvgConf.permissions;
    }

    /**
     * Called on the main thread once all permissions are granted. networkError is non-null after a
     * failed lookup, and type tells which entry point started it.
     */
    protected abstract void onDeepLinkReady(final ENetworkError networkError,final BaseDeepLink baseDeepLink, Type type);

    public void processInvitationLink() {
        // enableAutoManage ties the client's connection to this activity's lifecycle. A failed
        // connection clears the stored link and reports the error, but no EventGetLink is posted,
        // so onDeepLinkReady is not called.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        CommonSingleton.getInstance().setBaseDeepLink(null);
                        ErrorHandler.getInstance().setError(new Exception("Google API Client"), connectionResult.toString());
                    }
                })
                .addApi(AppInvite.API)
                .build();

        // Passing false leaves handling of the invitation's deep link to the callback below
        // instead of having the library launch it.
        AppInvite.AppInviteApi.getInvitation(googleApiClient, this, false)
                .setResultCallback(
                        new ResultCallback<AppInviteInvitationResult>() {
                            @Override
                            public void onResult(@NonNull AppInviteInvitationResult result) {
                                // On a failed status, or a success that carries no deep link, no
                                // event is posted, so onDeepLinkReady is not called for this
                                // invitation.
                                if (result.getStatus().isSuccess()) {
                                    Intent intent = result.getInvitationIntent();
                                    deepLink = AppInviteReferral.getDeepLink(intent);
                                    if (deepLink != null) {
                                        Log.d(TAG, "Invitation link found: " + deepLink);
                                        RestManager.getDeepLink().getActionByDeepLink(getApplicationContext(),
                                                deepLink,
                                                new OnDeepLinkActionObject(Type.INVITATION));
                                    } else {
                                        Log.d(TAG, "Invitation link found, but success");
                                    }
                                }
                            }
                        });
    }

    public void processOpenLink() {
        Intent intent = getIntent();

        // Only a VIEW intent with data triggers a lookup. A VIEW intent without data changes
        // nothing, and any other intent clears the stored link; neither case posts an event.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            Log.d(TAG, "Found intent action: VIEW");
            if (intent.getData() != null) {

                final Uri deeplinkUri = intent.getData();
                Log.d(TAG, "Found intent data:" + deeplinkUri.toString());
                RestManager.getDeepLink().getActionByOpenURI(
                        getApplicationContext(),
                        deeplinkUri.toString(),
                        new OnDeepLinkActionObject(Type.OPEN));
            }
        } else {
            Log.d(TAG, "Not Found intent action: VIEW");
            CommonSingleton.getInstance().setBaseDeepLink(null);
        }

    }


    /**
     * Bridges the REST callback to EventBus and tags each result with the entry point that started
     * it, so the handler can pass that on.
     */
    protected class OnDeepLinkActionObject implements RestDeepLink.OnDeepLinkActionObjectListener {

        private Type type;

        public OnDeepLinkActionObject(Type type) {
            this.type = type;
        }

        @Override
        public void success(BaseDeepLink baseDeepLink) {
            EventGetLink.post(baseDeepLink, null, type);
        }

        @Override
        public void failure(ENetworkError networkError) {
            EventGetLink.post(null, networkError, type);
        }
    }

    /**
     * Records which entry point produced a result: a VIEW intent (OPEN) or an app invitation
     * (INVITATION).
     */
    public static enum Type {
        OPEN,
        INVITATION
    }

    /**
     * Each of the two callers in OnDeepLinkActionObject sets one of baseDeepLink and networkError
     * and leaves the other null.
     */
    static class EventGetLink {
        final ENetworkError networkError;
        final BaseDeepLink baseDeepLink;
        final Type type;

        EventGetLink(BaseDeepLink baseDeepLink, ENetworkError networkError, Type type) {
            this.networkError = networkError;
            this.baseDeepLink = baseDeepLink;
            this.type = type;
        }

        public static void post(BaseDeepLink baseDeepLink, ENetworkError networkError, Type type) {
            EventBus.getDefault().post(new EventGetLink(baseDeepLink, networkError, type));
        }

    }
}
