// Stand-in for Google Play services: only the members this project calls. The client only records
// what it was built with; it never connects, so no connection failure is reported.
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult connectionResult);
    }

    private final Context context;
    private final FragmentActivity autoManageActivity;
    private final OnConnectionFailedListener onConnectionFailedListener;
    private final List<Api> apis;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        autoManageActivity = builder.autoManageActivity;
        onConnectionFailedListener = builder.onConnectionFailedListener;
        apis = new ArrayList<Api>(builder.apis);
    }

    public static final class Builder {
        private final Context context;
        private FragmentActivity autoManageActivity;
        private OnConnectionFailedListener onConnectionFailedListener;
        private final List<Api> apis = new ArrayList<Api>();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Only stores both. This client never connects or calls the listener, whereas the
         * library's auto-managed client connects with the activity's lifecycle and reports
         * unresolved failures to the listener.
         */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            autoManageActivity = activity;
            onConnectionFailedListener = listener;
            return this;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
