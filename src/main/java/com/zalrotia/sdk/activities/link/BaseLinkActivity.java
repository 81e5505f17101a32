/*
 * Shared base for the open and invitation deep-link screens: when the parent reports that a link
 * is ready, it starts the stream flow for this activity.
 */
package com.zalrotia.sdk.activities.link;

import android.widget.Toast;

import com.zalrotia.sdk.LvgStream;
import com.zalrotia.sdk.activities.LvgDeepLinkActivity;
import com.zalrotia.sdk.error.ErrorHandler;
import com.zalrotia.sdk.exceptions.LvgConfException;

import restmodule.ENetworkError;
import restmodule.deeplink.BaseDeepLink;

/**
 * Общий класс активити для диплинков Open и Invitation
 */
public class BaseLinkActivity extends LvgDeepLinkActivity {

    @Override
    protected void onDeepLinkReady(ENetworkError networkError, BaseDeepLink link, Type type) {
        // The network error, link and type are ignored here; a configuration failure is shown as a
        // long toast and passed to the error handler.
        try {
            LvgStream.run(this);
        } catch (LvgConfException e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            ErrorHandler.getInstance().setError(e, e.getMessage());
        }
    }

}
