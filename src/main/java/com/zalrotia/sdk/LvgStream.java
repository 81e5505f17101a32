/*
 * Starts the SDK: init validates and stores the configuration and sets up shared services, and
 * run, called later from an activity, checks the device and then the server before opening the
 * next screen. State lives in static fields, so every callback uses the last configuration and
 * activity passed in. sendCheckApiCommand asks the server for supported API versions, then for
 * settings, and opens either the stream screen or the agreement screen depending on the stored
 * agreement flag. Failures become dialogs whose retry actions call sendCheckApiCommand again.
 */
package com.zalrotia.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.google.gson.Gson;
import com.zalrotia.sdk.activities.LvgInfoActivity;
import com.zalrotia.sdk.activities.StreamActivity;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.db.DBConfiguration;
import com.zalrotia.sdk.exceptions.LvgConfException;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.voip.VoipController;

import java.io.Serializable;
import java.util.List;

import restmodule.models.LvgSettings;
import restmodule.models.RestError;
import restmodule.models.ValidApi;
import restmodule.net.Rest;
import restmodule.net.RestManager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Main entry point of the SDK.
 */
public class LvgStream implements Serializable
{
    private static final String EXCEPTION_CONFIGURATION_NOT_SET = "Configuration value is null, call init() before call run()";
    private static final String EXCEPTION_INCORRECT_API_TOKEN = "Incorrect api token. Perhaps value is null or empty.";
    private static final String EXCEPTION_INCORRECT_SENDER_ID = "Incorrect SenderID for GCM. Perhaps value is null or empty.";
    private static final String ANDROID_OS_VERSION_EXCEPTION = "Our app is optimized for devices running Android 4.1 or higher. Experience will vary for devices with prior versions.";

    /**
     * Set by init and read by run and runStreamScreen; run throws while it is still null.
     */
    private static LvgConf sLvgConf;
    /**
     * The activity last passed to run; every dialog, intent and finish call in the callbacks
     * targets it.
     */
    private static Activity sActivity;
    private static Gson gson = new Gson();
    /**
     * Retry repeats the whole server check from the version request; exit closes the launching
     * activity.
     */
    private static LvgDialogs.OnTryAgainAndExit onInternetProblem = new LvgDialogs.OnTryAgainAndExit()
    {
        @Override
        public void again()
        {
            sendCheckApiCommand();
        }

        @Override
        public void exit()
        {
            sActivity.finish();
        }
    };

    /**
     * Here the positive action opens the store link from resources in a viewer instead of
     * retrying; exit closes the launching activity.
     */
    private static LvgDialogs.OnTryAgainAndExit onWrongVersion = new LvgDialogs.OnTryAgainAndExit()
    {
        @Override
        public void again()
        {
            String storeLink = sActivity.getString(R.string.link_on_google_play_base);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(storeLink));
            sActivity.startActivity(intent);
        }

        @Override
        public void exit()
        {
            sActivity.finish();
        }
    };

    /**
     * Requires a prior init; the activity is stored before the configuration check, so it is kept
     * even when run throws.
     */
    public static void run(Activity activity) throws LvgConfException
    {
        sActivity = activity;

        if (sLvgConf == null)
        {
            //throw exception if config not setting
            throw new LvgConfException(EXCEPTION_CONFIGURATION_NOT_SET);
        }

        //get app name and version
        PackageInfo pInfo = null;
        try
        {
            pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e)
        {
            // A missing package entry is only logged; version and package name are then left unset
            // in CommonSingleton and the run continues.
            e.printStackTrace();
        }

        if (pInfo != null)
        {
            String versionName = pInfo.versionName;
            String packageName = pInfo.packageName;
            CommonSingleton.getInstance().setPackageName(packageName);
            CommonSingleton.getInstance().setVersionName(versionName);
        }

        //check version of android
        if (CommonUtils.getAndroidAPILevel() < Build.VERSION_CODES.JELLY_BEAN)
        {
            // Devices below API level 16 (JELLY_BEAN) are rejected before any network call.
            throw new LvgConfException(ANDROID_OS_VERSION_EXCEPTION);
        }

        sendCheckApiCommand();
    }

    /**
     * Runs the two-step server check asynchronously; any exception thrown while starting it is
     * swallowed, so a failure here shows nothing.
     */
    private static void sendCheckApiCommand()
    {
        try
        {
            // With no connection, no request is made and the retry dialog is shown right away.
            if (CommonUtils.isHasInternetConnection(sActivity))
            {
                RestManager.getPublic().getApiVersions(new Callback<List<ValidApi>>()
                {
                    @Override
                    public void success(List<ValidApi> apiList, Response response)
                    {
                        // A probe object with version "v1" is matched through contains, which
                        // compares with ValidApi's equals; if no entry matches, the update dialog
                        // is shown and settings are never requested.
                        ValidApi v1Api = new ValidApi();
                        v1Api.setVersion("v1");
                        if (!apiList.contains(v1Api))
                        {
                            LvgDialogs.showWrongVersionsDialog(sActivity, onWrongVersion);
                        } else
                        {
                            RestManager.getPublic().getSettings(new Callback<LvgSettings>()
                            {
                                @Override
                                public void success(LvgSettings lvgSettings, Response response)
                                {
                                    try
                                    {
                                        //save setting from server
                                        CommonSingleton.getInstance().setServerSetting(lvgSettings);
                                        // The branch reads the agreement flag from the app
                                        // settings, not from the server settings just stored.
                                        if (CommonSingleton.getInstance().getAppSetting().getAgree())
                                        {
                                            runStreamScreen();
                                        } else
                                        {
                                            runAgreementScreen();
                                        }
                                        // The launching activity is finished in both branches once
                                        // the next screen has been started.
                                        sActivity.finish();
                                    } catch (Exception e)
                                    {
                                        // Storing the settings or opening the next screen failed,
                                        // so the user is told instead of being left with nothing.
                                        LvgDialogs.showUnexpectedErrorAlert(sActivity);
                                    }

                                }

                                @Override
                                public void failure(RetrofitError error)
                                {
                                    try
                                    {
                                        // A response means the server answered with an error
                                        // status; its body is parsed as a RestError to fill the
                                        // dialog, and only 401 and 426 produce a dialog.
                                        if (error.getResponse() != null)
                                        {
                                            // The body is read as a TypedByteArray; any failure in
                                            // this decoding or in parsing is caught below and no
                                            // dialog appears.
                                            String json = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                                            RestError restError = gson.fromJson(json, RestError.class);
                                            //check status
                                            switch (error.getResponse().getStatus())
                                            {
                                                // 401 shows the error with an OK that retries the
                                                // whole check; when errorDetails is null the title
                                                // falls back to "Error" and the message to the
                                                // top-level error field.
                                                case 401:
                                                    LvgDialogs.showErrorAlert(sActivity, "ErrorAlertApplicationNotSupport",
                                                            (restError.getErrorDetails() != null ? restError.getErrorDetails().getTitle() : "Error"),
                                                            (restError.getErrorDetails() != null ? restError.getErrorDetails().getMessage() : restError.getError()),
                                                            new LvgDialogs.OnOk()
                                                            {
                                                                @Override
                                                                public void ok()
                                                                {
                                                                    sendCheckApiCommand();
                                                                }
                                                            });
                                                    break;
                                                // 426 shows the error with an OK that opens the
                                                // store link and does not retry.
                                                case 426:
                                                    LvgDialogs.showErrorAlert(sActivity, "ErrorAlertUpgradeRequired",
                                                            (restError.getErrorDetails() != null ? restError.getErrorDetails().getTitle() : "Error"),
                                                            (restError.getErrorDetails() != null ? restError.getErrorDetails().getMessage() : restError.getError()),
                                                            new LvgDialogs.OnOk()
                                                            {
                                                                @Override
                                                                public void ok()
                                                                {
                                                                    String storeLink = sActivity.getString(R.string.link_on_google_play_base);
                                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                                    intent.setData(Uri.parse(storeLink));
                                                                    sActivity.startActivity(intent);
                                                                }
                                                            });
                                                    break;
                                            }
                                        } else
                                        {
                                            // No response means a network or client-side failure,
                                            // which is treated as a connection problem with a
                                            // retry.
                                            LvgDialogs.showInternetConnectionProblemDialog(sActivity, onInternetProblem);
                                        }
                                    } catch (Exception ex)
                                    {
                                        //do nothing
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void failure(RetrofitError error)
                    {
                        try
                        {
                            // Only network failures of the version request get a dialog; other
                            // kinds such as HTTP or conversion errors end silently here.
                            if (error.getKind() == RetrofitError.Kind.NETWORK)
                            {
                                LvgDialogs.showInternetConnectionProblemDialog(sActivity, onInternetProblem);
                            }
                        } catch (Exception ex)
                        {
                            //do nothing
                        }

                    }
                });
            } else
            {
                LvgDialogs.showInternetConnectionProblemDialog(sActivity, onInternetProblem);
            }
        } catch (Exception ex)
        {
            //do nothing
        }
    }

    /**
     * Opens StreamActivity in a cleared new task; the launching activity is finished here only
     * when the back button is disabled.
     */
    public static void runStreamScreen()
    {
        final Intent intent = new Intent(sActivity, StreamActivity.class);
        // CLEAR_TASK together with NEW_TASK removes the task's existing activities, so back does
        // not return to the launching screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        sActivity.startActivity(intent);

        if (!sLvgConf.isBackBtnEnabled())
        {
            sActivity.finish();
        }
    }

    private static void runAgreementScreen()
    {
        // The screen class comes from the configuration that init stored in CommonSingleton,
        // LvgInfoActivity by default.
        final Intent intent = new Intent(sActivity, CommonSingleton.getInstance().getLvgConf().getAgreementScreen());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // save activity to launch after agreement
        LvgInfoActivity.setStartActivity(StreamActivity.class);

        // run agreement screen.
        sActivity.startActivity(intent);
    }

    /**
     * Initialize custom LvgConf configuration
     *
     * @param lvgConf {@link LvgConf}
     */
    public static void init(final Context context, LvgConf lvgConf) throws LvgConfException
    {
        // The configuration is stored before any check, so it stays set even if a later check
        // throws.
        sLvgConf = lvgConf;

        Rest.init(context);
        CommonSingleton.getInstance().init(context);
        CommonSingleton.getInstance().setLvgConf(sLvgConf);

        // Production mode is copied as a boolean here; changing the configuration's flags
        // afterwards does not update CommonSingleton.
        CommonSingleton.getInstance().setProduction(sLvgConf.isProduction());

        VoipController.init(context, StreamActivity.class);

        // check apiKey
        String apiKey = sLvgConf.getApiKey();
        // The token check runs after Rest, CommonSingleton and VoipController are set up, so those
        // stay initialised when it throws.
        if (apiKey == null || apiKey.isEmpty()) throw new LvgConfException(EXCEPTION_INCORRECT_API_TOKEN);

        // The validated token is copied into the app settings.
        CommonSingleton.getInstance().getAppSetting().setApiToken(apiKey);

        //check sender id when isVOIPEnabled is enabled
        if (sLvgConf.isVOIPEnabled() && (sLvgConf.getGCMSenderId() == null || sLvgConf.getGCMSenderId().isEmpty()))
        {
            throw new LvgConfException(EXCEPTION_INCORRECT_SENDER_ID);
        }

        // The database is initialised last, so it is skipped whenever a check above throws;
        // dispose releases it.
        DBConfiguration.init(context);

    }

    /**
     * Call this method to release resources;
     */
    public static void dispose()
    {
        // Only the database is released; the static configuration and activity stay set.
        DBConfiguration.dispose();
    }
}
