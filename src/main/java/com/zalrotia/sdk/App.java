/*
 * Application entry point that configures and initialises the SDK once per process. onCreate
 * resolves the server and token for the compiled-in environment, builds an LvgConf from them and
 * passes it to LvgStream.init, which must succeed before LvgStream.run is called from an activity.
 */
package com.zalrotia.sdk;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.widget.Toast;

import com.zalrotia.sdk.error.ErrorHandler;
import com.zalrotia.sdk.exceptions.LvgConfException;
import com.zalrotia.videostream.CurrentEnvironment;

/**
 * App creates necessary configuration and initializes {@link LvgStream}.
 */
public class App  extends Application
{

    @Override
    public void onCreate()
    {
        super.onCreate();

        final LvgConf.Environment environment = CurrentEnvironment.environment;
        // Looks for a string resource named "token"; when it exists it replaces the built-in token
        // for the environment.
        final APIServerConfiguration.ServerEnvironment serverEnvironment = APIServerConfiguration.getServerEnvironment(
                getApplicationContext(),
                "token",
                environment);
        // setForceProductionMode(true) makes isProduction true whatever environment is set, so
        // staging builds also run in production mode.
        final LvgConf lvgConf = new LvgConf.Builder()
                .setApiKey(serverEnvironment.token)
                .setCompanyLogoResource(R.drawable.ic_launcher)
                .setCopyright(getString(R.string.copyright))
                .setBackBtnEnabled(false)
                .setShowPoweredByZalrotia(false)
                .setShowDisclaimerScreen(false)
                .setEnablePitchGaugeFeature(true)
                .setVOIPEnabled(true, "YOUR_GCM_SENDER_ID")
                .setEnvironment(environment)
                .setAppName("Example IR")
                .setAPIServerConf(serverEnvironment.serverConf)
                .setForceProductionMode(true)
                .build();

        try
        {
            // After init() ready to use.
            LvgStream.init(getApplicationContext(), lvgConf);
        } catch (LvgConfException ex)
        {
            // A configuration error from init's API token or sender id checks is shown to the user
            // and recorded instead of crashing the process.
            Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
            ErrorHandler.getInstance().setError(ex, ex.getMessage());
        }
    }

    @Override
    public void onTerminate()
    {
        LvgStream.dispose();
        super.onTerminate();
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so that classes in secondary dex files
        // can load.
        MultiDex.install(this);
    }

}
