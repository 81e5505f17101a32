/*
 * Resolves which API server and token the app talks to for a given environment.
 * getServerEnvironment picks a fixed server configuration and token per environment, then lets the
 * JVM property replace the server address and a string resource replace the token, and returns
 * both bundled in a ServerEnvironment. The resource is looked up by name at run time, so a build
 * can supply its own token without code changes.
 */
package com.zalrotia.sdk;

import android.content.Context;
import android.content.res.Resources;

public class APIServerConfiguration
{
    public static final String APITokenStaging = "YOUR_STAGING_API_TOKEN";
    public static final String APITokenBeta = "YOUR_STAGING_API_TOKEN";
    public static final String APITokenProduction = "YOUR_PRODUCTION_API_TOKEN";
    public static final String APITokenLiveLogik = "YOUR_PARTNER_API_TOKEN";

    /**
     * JVM property that, when set, points every environment at the server it names, such as a
     * stand-in on this machine.
     */
    public static final String SERVER_PROPERTY = "zalrotia.api.server";

    /**
     * Every fixed configuration leaves the port null and uses API_V2; only the base address
     * differs.
     */
    public static final LvgConf.ServerConf apiBetaServerConfiguration = LvgConf.ServerConf.build(
            "https://beta.vendor.example", null,
            LvgConf.APIVersion.API_V2);
    public static final LvgConf.ServerConf apiStagingServerConfiguration = LvgConf.ServerConf.build(
            "https://staging.vendor.example", null,
            LvgConf.APIVersion.API_V2);
    public static final LvgConf.ServerConf apiProductionServerConfiguration = LvgConf.ServerConf.build(
            "https://go.vendor.example", null,
            LvgConf.APIVersion.API_V2);
    public static final LvgConf.ServerConf apiLiveLogikServerConfiguration = LvgConf.ServerConf.build(
            "https://go.partner.example", null,
            LvgConf.APIVersion.API_V2);

    private static String getTokenFromResource(
            Context context,
            String resourceName)
    {
        final String packageName = context.getPackageName();
        final Resources resources = context.getResources();

        // getIdentifier returns 0 when the app's package has no string resource of that name,
        // which is mapped to null so the caller keeps its default token.
        int resId = resources.getIdentifier(resourceName, "string", packageName);
        return resId == 0 ? null : context.getString(resId);
    }

    public static ServerEnvironment getServerEnvironment(
            Context context,
            String tokenResourceName,
            LvgConf.Environment env)
    {
        LvgConf.ServerConf conf = null;
        String token = null;

        // env must be non-null, since switching on a null enum throws NullPointerException.
        switch (env)
        {
            case BETA:
                conf = apiBetaServerConfiguration;
                token = APITokenStaging;
                break;
            case STAGING:
                conf = apiStagingServerConfiguration;
                token = APITokenStaging;
                break;
            case PRODUCTION:
                conf = apiProductionServerConfiguration;
                token = APITokenProduction;
                break;
            case LIVELOGIK:
                conf = apiLiveLogikServerConfiguration;
                token = APITokenLiveLogik;
                break;
        }

        String server = System.getProperty(SERVER_PROPERTY);
        if (server != null)
        {
            // Only the address is replaced: the port becomes null and the API version is taken
            // from the environment's own configuration, so with the property set to a local URL
            // and STAGING chosen the result is that URL with API_V2.
            conf = LvgConf.ServerConf.build(server, null, conf.apiVersion);
        }

        // check token resource
        String CIToken = getTokenFromResource(context, tokenResourceName);
        // The resource takes priority over the constant chosen above, for every environment.
        if( CIToken != null )
        {
            // token from resource exists, use it instead
            token = CIToken;
        }

        return new ServerEnvironment( conf, token );
    }

    /**
     * Immutable pair of the server configuration and the token resolved for it.
     */
    public static class ServerEnvironment
    {
        public final LvgConf.ServerConf serverConf;
        public final String token;

        public ServerEnvironment( LvgConf.ServerConf serverConf, String token )
        {
            this.serverConf = serverConf;
            this.token = token;
        }
    }

}
