/*
 * Holds the SDK's settings as one serializable object that LvgStream.init reads. Builder writes
 * straight into a single LvgConf instance and build returns that same instance, so any setter
 * called on the builder after build still changes the returned object. Nested types describe
 * environments, API media types and server endpoints, and isProduction combines the environment
 * with the force flag.
 */
package com.zalrotia.sdk;

import com.zalrotia.sdk.activities.LvgInfoActivity;

import java.io.Serializable;

/**
 * LvgConf is class of base app configuration for streaming + VOIP service.
 * Passed to {@link LvgStream#init}.
 * This is serializable class.
 * App uses field {@link #apiKey} as api token for the service.
 */
public class LvgConf implements Serializable
{
    /**
     * Permission names the SDK lists as needed; nothing in this class checks them.
     */
    public static String[] permissions = {
            "android.permission.INTERNET",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.RECORD_AUDIO",
            "android.permission.CAMERA",
            "android.permission.WAKE_LOCK",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.BROADCAST_STICKY",
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.READ_PHONE_STATE",
            "android.permission.BLUETOOTH"
    };

    /**
     * Selects which server and token APIServerConfiguration resolves; PRODUCTION and LIVELOGIK
     * count as production in isProduction.
     */
    public static enum Environment
    {
        PRODUCTION,
        STAGING,
        BETA,
        LIVELOGIK
    }

    /**
     * Each constant carries the vendor media type string for its API version, returned by
     * getAPIValue.
     */
    public static enum APIVersion
    {
        API_V1( "application/vnd.zalrotia-v1+json" ),
        API_V2( "application/vnd.zalrotia-v2+json" );

        private String apiVersion;

        public String getAPIValue()
        {
            return apiVersion;
        }

        APIVersion( String value )
        {
            this.apiVersion = value;
        }
    }

    /**
     * Endpoint description: a base address, an optional port that may be null, and the API version
     * to request.
     */
    public static class ServerConf implements Serializable
    {
        public final String server;
        public final Integer port;
        public final APIVersion apiVersion;

        private ServerConf( String server, Integer port, APIVersion apiVersion )
        {
            this.server = server;
            this.port = port;
            this.apiVersion = apiVersion;
        }

        /**
         * Factory for the private constructor; it stores the arguments as given without checking
         * them.
         */
        public static ServerConf build( String server, Integer port, APIVersion apiVersion )
        {
            return new ServerConf( server, port, apiVersion );
        }
    }

    private String apiKey;
    private String copyright;
    /**
     * Stays -1 unless setCompanyLogoResource is called.
     */
    private int companyLogoResource = -1;
    /**
     * Only isVOIPEnabled is initialised explicitly; the other three flags default to false as
     * boolean fields.
     */
    private boolean isBackBtnEnabled, isVOIPEnabled = false, isShowDisclaimerScreen, isShowPoweredByLvg;
    private boolean isEnablePitchGaugeFeature = false; // enabled / disabled pitch gauge feature
    private Environment environment;
    private String appName = null;
    private String gcmSenderId = null;
    /**
     * Defaults to LvgInfoActivity, which LvgStream launches when the user has not agreed yet,
     * unless setAgreementScreen replaces it.
     */
    private Class agreementScreen = LvgInfoActivity.class;


    /**
     * Null until setAPIServerConf is called.
     */
    private ServerConf APIServerConf;

    private boolean forceHideRecordMode = false;
    private boolean forceManualSwitchRecordMode = false;

    private boolean forceProductionMode = false;

    public boolean isProduction()
    {
        // The force flag overrides the environment: with it set, even STAGING or BETA returns
        // true; without it, STAGING returns false, LIVELOGIK returns true and a null environment
        // returns false.
        if( forceProductionMode )
            return forceProductionMode;

        return environment == Environment.PRODUCTION || environment == Environment.LIVELOGIK;
    }

    public boolean isBackBtnEnabled()
    {
        return isBackBtnEnabled;
    }

    public boolean isVOIPEnabled()
    {
        return isVOIPEnabled;
    }

    /**
     * Only checked when VOIP is enabled; init rejects a null or empty id in that case.
     */
    public String getGCMSenderId()
    {
        return gcmSenderId;
    }

    public String getApiKey()
    {
        return apiKey;
    }

    public String getCopyright()
    {
        return copyright;
    }

    public int getCompanyLogoResource()
    {
        return companyLogoResource;
    }

    public boolean isShowDisclaimerScreen()
    {
        return isShowDisclaimerScreen;
    }

    public boolean isShowPoweredByLvg()
    {
        return isShowPoweredByLvg;
    }

    public Class getAgreementScreen()
    {
        return agreementScreen;
    }

    public String getAppName()
    {
        return appName;
    }

    /**
     * Returns the endpoint given to the builder, or null if none was given.
     */
    public ServerConf getAPIServerConf()
    {
        return APIServerConf;
    }

    public boolean isForceHideRecordMode()
    {
        return forceHideRecordMode;
    }

    public boolean isForceManualSwitchRecordMode()
    {
        return forceManualSwitchRecordMode;
    }

    public boolean isEnablePitchGaugeFeature()
    {
        return isEnablePitchGaugeFeature;
    }

    public Environment getEnvironment()
    {
        return environment;
    }

    /**
     * Builder for LvgConf class.
     */
    public static class Builder
    {
        /**
         * The single instance every setter writes to and build returns; the builder never creates
         * a second one.
         */
        LvgConf lvgConf = new LvgConf();

        public Builder setAgreementScreen(Class agreementScreen)
        {
            this.lvgConf.agreementScreen = agreementScreen;
            return this;
        }

        public Builder setApiKey(String apiKey)
        {
            this.lvgConf.apiKey = apiKey;
            return this;
        }

        public Builder setCopyright(String copyright)
        {
            this.lvgConf.copyright = copyright;
            return this;
        }

        public Builder setCompanyLogoResource(int companyLogoResource)
        {
            this.lvgConf.companyLogoResource = companyLogoResource;
            return this;
        }

        public Builder setEnvironment(Environment environment)
        {
            this.lvgConf.environment = environment;
            return this;
        }

        public Builder setBackBtnEnabled(boolean backBtnEnabled)
        {
            this.lvgConf.isBackBtnEnabled = backBtnEnabled;
            return this;
        }

        /**
         * Both values are set together; LvgStream.init fails when VOIP is on and the sender id is
         * null or empty.
         */
        public Builder setVOIPEnabled(boolean VOIPEnabled, String GCMSenderId)
        {
            this.lvgConf.isVOIPEnabled = VOIPEnabled;
            this.lvgConf.gcmSenderId = GCMSenderId;
            return this;
        }

        public Builder setShowPoweredByZalrotia(boolean isShowPoweredByLvg)
        {
            this.lvgConf.isShowPoweredByLvg = isShowPoweredByLvg;
            return this;
        }

        public Builder setShowDisclaimerScreen(boolean isShowDisclaimerScreen)
        {
            this.lvgConf.isShowDisclaimerScreen = isShowDisclaimerScreen;
            return this;
        }

        public Builder setAppName(String appName)
        {
            this.lvgConf.appName = appName;
            return this;
        }

        public Builder setAPIServerConf(ServerConf APIServerConf)
        {
            this.lvgConf.APIServerConf = APIServerConf;
            return this;
        }

        public Builder setForceHideRecordMode(boolean forceHideRecordMode)
        {
            this.lvgConf.forceHideRecordMode = forceHideRecordMode;
            return this;
        }

        public Builder setForceManualSwitchRecordMode(boolean forceManualSwitchRecordMode)
        {
            this.lvgConf.forceManualSwitchRecordMode = forceManualSwitchRecordMode;
            return this;
        }

        /**
         * When true, isProduction returns true regardless of the environment.
         */
        public Builder setForceProductionMode(boolean forceProductionMode)
        {
            this.lvgConf.forceProductionMode = forceProductionMode;
            return this;
        }

        public Builder setEnablePitchGaugeFeature(boolean isEnablePitchGaugeFeature)
        {
            this.lvgConf.isEnablePitchGaugeFeature = isEnablePitchGaugeFeature;
            return this;
        }

        /**
         * Returns the builder's own instance without copying or validating it; validation happens
         * in LvgStream.init.
         */
        public LvgConf build()
        {
            return this.lvgConf;
        }
    }
}
