/*
 * Drives one incoming VoIP call at a time through static state: checking the device in with a
 * reference code, fetching call data and ringing, answering through the Twilio client library,
 * watching the connection, and ending the call. init must run first, because it stores the context
 * and prefs that nearly every other method reads and starts library initialization. The state
 * moves IDLE, RECEIVING, CONNECTING, CALL, DISCONNECTING and back to IDLE, and is written only
 * through callStateChange and callStateComplete, which also post the UI events. Three Handlers,
 * bound to the looper of the thread that loads the class, time out ringing and connecting and
 * repeat the internet ping during a call.
 */
package com.zalrotia.sdk.voip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrotia.sdk.R;
import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk.activities.events.EventDebugLog;
import com.zalrotia.sdk.error.ErrorHandler;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.MaskedEditText;
import com.zalrotia.sdk.utils.NetworkUtils;
import com.twilio.client.Connection;
import com.twilio.client.ConnectionListener;
import com.twilio.client.Device;
import com.twilio.client.DeviceListener;
import com.twilio.client.PresenceEvent;
import com.twilio.client.Twilio;

import net.orange_box.storebox.StoreBox;

import restmodule.models.Demonstration;
import restmodule.models.VoipActiveCall;
import restmodule.models.VoipAudio;
import restmodule.models.VoipRefCode;
import restmodule.net.Rest;

import retrofit.Callback;
import retrofit.ResponseCallback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class VoipController {

    /**
     * Connect timeout in milliseconds: if the state is still CONNECTING 20 s after twilioConnect,
     * sConnectingTimeoutRunnable ends the call with a CONNECTING error.
     */
    private static final int TWILIO_CONNECTION_TIMEOUT = 20000;

    /**
     * Used twice: as the delay before the first ping after connecting, and as the time limit
     * handed to each internet check.
     */
    private static final int TWILIO_CALL_INTERNET_MONITORING_TIMEOUT = 3000;

    /**
     * Delay before the next ping, counted from a successful ping's result, so pings come roughly
     * every 3 s plus the check's own duration.
     */
    private static final int TWILIO_CALL_INTERNET_MONITORING_PERIOD = 3000;

    /**
     * Ring timeout when notifications are off; the ternary in incomingCallReceived picks 20 s when
     * notificationEnabled is false.
     */
    private static final int INCOMING_CALL_TIMEOUT_GUI_ACTIVE = 20000;

    /**
     * Ring timeout when notifications are on: with notificationEnabled true the call rings for 30
     * s before TIMEOUT.
     */
    private static final int INCOMING_CALL_TIMEOUT_GUI_INACTIVE = 30000;

    /**
     * Set by init and read by every audio, notification and initialization call, so none of them
     * may run before init.
     */
    private static Context sContext;

    /**
     * Activity that showNotification's PendingIntent opens when the user taps the notification.
     */
    private static Class<?> sNotificationActivityClass;

    /**
     * Persisted values shared across calls: ref code and its id, GCM token, capability token,
     * cancel URL, audio hash and notification message.
     */
    private static VoipPrefs sPrefs;

    /**
     * Counts retries of library initialization made from incomingCallAnswer.
     */
    private static int sInitializeAttempts = 0;

    /**
     * State of the single call handled at a time; the listeners read it to ignore callbacks that
     * arrive after the call has moved on.
     */
    private static CallState sCallState = CallState.IDLE;

    /**
     * Runs mIncomingTimeoutRunnable when a ring goes unanswered; incomingCallHandled removes it.
     */
    private static Handler sIncomingCallTimeoutHandler = new Handler();

    /**
     * Runs sConnectingTimeoutRunnable; twillioConnectingHandled removes it once the connection
     * comes up.
     */
    private static Handler sConnectingTimeoutHandler = new Handler();

    /**
     * Reposts sConnectionMonitorRunnable while the call is in CALL; twilioRelease removes it.
     */
    private static Handler sConnectionMonitorHandler = new Handler();

    /**
     * Assigned only in showNotification, so initUI finds it null until a notification has been
     * shown.
     */
    public static NotificationManager sManager;
    
    /**
     * Current device, or null; twilioRelease clears it together with sConnection.
     */
    public static Device sDevice;
    
    /**
     * Current outgoing connection made in onStartListening; null until the device starts
     * listening.
     */
    public static Connection sConnection;

    /**
     * Selects the ring timeout and is changed through enableNotification.
     */
    private static boolean notificationEnabled = true;

    /**
     * Fixed id, so each new notification replaces the previous one instead of stacking.
     */
    private static int notificationId = 150387;

    public static void init(Context context, Class<?> notificationActivityClass) {
        sContext = context;
        sNotificationActivityClass = notificationActivityClass;

        sPrefs = StoreBox.create(context, VoipPrefs.class);

        // Initialization is started but not awaited; incomingCallAnswer checks
        // Twilio.isInitialized and retries if it has not finished.
        twilioInit(context);
    }

    public static VoipPrefs getPrefs() {
        return sPrefs;
    }

    /**
     * Check-in that first makes sure Play Services exist and a GCM registration id is available,
     * then hands off to checkin; every failure branch calls listener.onFail.
     */
    public static void checkinWithGcm(final Activity activity, final String refCode, final OnCheckinListener listener) {
        if (!Gcm.checkPlayServices(activity)) {
            ErrorHandler.getInstance().setError(new Exception(), "VoIP - Google Play Services are not installed");
            VoipController.showNoGooglePlayServicesAlert(activity);
            listener.onFail();
        } else {
            EventAlert.spinnerShow();
            Gcm.getRegId(activity, new Gcm.RegIdReceiveListener() {
                @Override
                public void onSuccess(String regGCMId) {
                    EventAlert.spinnerHide();
                    // When the activity is finishing, no check-in runs, because checkin may show a
                    // dialog on it, and the listener is not called.
                    if (!activity.isFinishing()) {
                        VoipController.checkin(activity, refCode, listener);
                    }
                }

                @Override
                public void onError(Throwable error) {
                    EventAlert.spinnerHide();
                    // A missing connection shows the generic connection alert and is not reported
                    // to ErrorHandler; other errors are reported and shown as a registration
                    // message.
                    if (error instanceof Gcm.GCMNoInternetException) {
                        EventAlert.connectionError();
                    } else {
                        ErrorHandler.getInstance().setError(new Exception(error), "VoIP - GCM registration error");
                        EventAlert.message(activity.getString(R.string.voip_gcm_registration_error));
                    }
                    listener.onFail();
                }
            });
        }
    }

    /**
     * With a ref code, sends it at once; with null, asks the user for it in a dialog whose OK,
     * Cancel and keyboard Done each end in exactly one listener call or request.
     */
    public static void checkin(final Activity activity, final String refCode, final OnCheckinListener listener) {
        if (refCode != null) {
            checkinRequest(refCode, listener, activity);
        } else {
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

            alertDialog.setMessage(activity.getString(R.string.voip_check_in_dialog_message));

            final MaskedEditText input = new MaskedEditText(activity);
            alertDialog.setView(input);
            input.setHint("000-000");
            // Each # stands for one digit, so the field shows input such as 123-456 in the same
            // shape as the hint.
            input.setMask("###-###");
            input.setRawInputType(InputType.TYPE_CLASS_PHONE);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            input.setLayoutParams(lp);
            // Not cancelable, so Back or an outside tap cannot close the dialog without calling
            // the listener.
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    checkinRequest(input.getText().toString(), listener, activity);
                }
            });
            alertDialog.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    listener.onFail();
                }
            });
            // show() returns the dialog, which the editor action below needs in order to dismiss
            // it.
            final AlertDialog dialog = alertDialog.show();
            input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Done acts like OK; any other action returns false so the keyboard handles it
                    // as usual.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        dialog.dismiss();
                        checkinRequest(input.getText().toString(), listener, activity);
                        handled = true;
                    }
                    return handled;
                }
            });
        }
    }

    /**
     * Fetches the active call for refCode and, unless a phone call is going on or a VoIP call is
     * already connecting, in progress or ending, stores its token, cancel URL and audio hash, then
     * asks for the audio state and rings only when that state is pending.
     */
    public static void getActiveVOIPCalls(String refCode) {
        Rest.getVoipApi().getActiveCalls(refCode, new Callback<VoipActiveCall>() {
            @Override
            public void success(VoipActiveCall activeCallsResponse, Response response) {
                if (!VoipController.isVoiceCallActive()) {
                    // IDLE and RECEIVING pass this test, so a fetch that arrives while ringing
                    // overwrites the stored token and cancel URL.
                    if (sCallState != CallState.CALL && sCallState != CallState.CONNECTING &&
                            sCallState != CallState.DISCONNECTING) {
                        // Read later: the token by incomingCallAnswer, the cancel URL by
                        // cancelCall, the hash by the audio request just below.
                        getPrefs().setTwilioCapabilityToken(activeCallsResponse.getCapabilityToken());
                        getPrefs().setCancelUrl(activeCallsResponse.getCancelUrl());
                        getPrefs().setAudioUuidHash(activeCallsResponse.uuidHash);
                        Log.d("GCM", "Capability token received");
                        Log.d("GCM", "Cancel url: " + getPrefs().getCancelUrl());
                        Log.d("GCM", "Audio UUID_HASH: " + getPrefs().getAudioUuidHash());
                        Log.d("GCM", "Alert: " + getPrefs().getNotificationMessage());
                        Rest.getVoipApi().getAudio(getPrefs().getAudioUuidHash(), new Callback<VoipAudio>() {
                            @Override
                            public void success(VoipAudio voipAudio, Response response) {
                                // Only a pending call rings; one already answered or cancelled
                                // leaves the state as it is.
                                if ("pending".equals(voipAudio.state)) {
                                    incomingCallReceived();
                                    callStateChange(VoipController.CallState.RECEIVING);
                                    sIncomingCallTimeoutHandler.postDelayed(mIncomingTimeoutRunnable, notificationEnabled ? INCOMING_CALL_TIMEOUT_GUI_INACTIVE : INCOMING_CALL_TIMEOUT_GUI_ACTIVE);
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                            }
                        });
                    }
                } else {
                    // A phone call is in progress, so the UI is told the VoIP call completed as
                    // VOICE_CALL and no ringing starts.
                    EventCallState.sendComplete(CallCompleteType.VOICE_CALL);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // On an HTTP 406 answer the same ref code is checked in again silently; both
                // outcomes of that request are ignored.
                if (error.getKind() == RetrofitError.Kind.HTTP && error.getResponse().getStatus() == 406) {
                    VoipController.checkinRequest(refCode, new Callback<VoipRefCode>() {
                        public void success(VoipRefCode voipRefCode, Response response) {
                        }

                        public void failure(RetrofitError error) {
                        }
                    });
                }

            }
        });
    }

    /**
     * Check-in with UI: shows the spinner, then on success stores the returned id and code, thanks
     * the user, calls onSuccess and only afterwards updates the check-in timestamp.
     */
    public static void checkinRequest(String refCode, final OnCheckinListener listener, final Context context) {
        EventAlert.spinnerShow();
        checkinRequest(refCode, new Callback<VoipRefCode>() {
            public void success(VoipRefCode voipRefCode, Response response) {
                EventAlert.spinnerHide();
                sPrefs.setRefCodeID(voipRefCode.id);
                sPrefs.setRefCode(voipRefCode.code);
                EventAlert.message(context.getString(R.string.voip_check_in_thankyou_message));
                listener.onSuccess();

                CommonSingleton.getInstance().updateCheckInTimestamp();
            }

            public void failure(RetrofitError error) {
                EventAlert.spinnerHide();
                // Network, conversion and unexpected failures show the connection alert; an HTTP
                // error status shows the ref-code error message.
                if (error.getKind() != RetrofitError.Kind.HTTP) {
                    EventAlert.connectionError();
                } else {
                    EventAlert.message(context.getString(R.string.voip_check_in_ref_code_error));
                }
                listener.onFail();
            }
        });
    }

    /**
     * Sends the ref code with the stored GCM token and the current demonstration id, which stays
     * null when no demonstration is set, and forwards the result unchanged.
     */
    private static void checkinRequest(String refCode, final Callback<VoipRefCode> listener) {
        Demonstration demonstration = CommonSingleton.getInstance().getDemonstration();
        Integer demonstrationId = null;
        if(demonstration != null) {
            demonstrationId = demonstration.getId();
        }
        Rest.getVoipApi().postRefCode(refCode, sPrefs.getGcmToken(), demonstrationId, new Callback<VoipRefCode>() {
            public void success(VoipRefCode voipRefCode, Response response) {
                listener.success(voipRefCode, response);
            }

            public void failure(RetrofitError error) {
                listener.failure(error);
            }
        });
    }

    /**
     * Deletes the check-in on the server. Success clears both id and code; a non-HTTP failure
     * keeps the check-in and fails; an HTTP error clears only the id and still reports success, so
     * isCheckedIn turns false while the code stays stored.
     */
    public static void checkout(final OnCheckinListener listener, final Context context) {
        EventAlert.spinnerShow();
        Rest.getVoipApi().deleteRefCode(sPrefs.getRefCodeID(), new ResponseCallback() {
            public void success(Response response) {
                EventAlert.spinnerHide();
                sPrefs.setRefCodeID(0);
                sPrefs.setRefCode(null);
                listener.onSuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                EventAlert.spinnerHide();
                if (error.getKind() != RetrofitError.Kind.HTTP) {
                    EventAlert.connectionError();
                    listener.onFail();
                } else {
                    sPrefs.setRefCodeID(0);
                    listener.onSuccess();
                }
            }
        });
    }

    /**
     * Offers to open the Play Services page: the market URI is tried first, and if no activity
     * handles it the web URL is opened instead.
     */
    private static void showNoGooglePlayServicesAlert(final Context context) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        alertDialog.setMessage(context.getString(R.string.voip_no_play_service_message));
        alertDialog.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                String appPackageName = "com.google.android.gms";
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
        alertDialog.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Starts ringing unless a phone call is active; the ring timeout is 30 s with notifications
     * enabled and 20 s without.
     */
    public static void incomingCallReceived() {
        if (!isVoiceCallActive()) {
            EventDebugLog.postLogMessage("Incoming Call Received");
            callStateChange(CallState.RECEIVING);
            sIncomingCallTimeoutHandler.postDelayed(mIncomingTimeoutRunnable, notificationEnabled ? INCOMING_CALL_TIMEOUT_GUI_INACTIVE : INCOMING_CALL_TIMEOUT_GUI_ACTIVE);
        } else {
            EventCallState.sendComplete(CallCompleteType.VOICE_CALL);
        }
    }

    /**
     * removeCallbacks drops every pending post of this runnable, so calling it twice or with
     * nothing posted is harmless.
     */
    private static void incomingCallHandled() {
        sIncomingCallTimeoutHandler.removeCallbacks(mIncomingTimeoutRunnable);
    }

    /**
     * Answers only from RECEIVING: connects with the stored token, moves to CONNECTING, stops the
     * ring timeout and turns the speaker on. If the library is not ready, it initializes it and
     * comes back here.
     */
    public static void incomingCallAnswer() {
        if (getCallState() == CallState.RECEIVING) {
            if (Twilio.isInitialized()) {
                // The device listener connects only while the state is CONNECTING, which
                // callStateChange sets right after this call.
                twilioConnect(sPrefs.getTwilioCapabilityToken());
                callStateChange(CallState.CONNECTING);
                incomingCallHandled();
                setSpeakerOn(true);
            } else {
                // Allows at most three initialize attempts (counter values 0, 1 and 2). Nothing
                // resets the counter.
                if (sInitializeAttempts <= 2) {
                    sInitializeAttempts++;
                    Twilio.initialize(sContext, new Twilio.InitListener() {
                        public void onInitialized() {
                            // Re-enters this method, which proceeds only if the call is still
                            // RECEIVING by then.
                            incomingCallAnswer();
                        }

                        public void onError(Exception e) {
                            Log.e("Twilio", e.getMessage());
                            twilioRelease();
                            // A failed initialization ends the call with a TWILIO error; if the
                            // state is already IDLE no event is sent.
                            callStateComplete(CallCompleteType.ERROR, CallErrorType.TWILIO);
                            ErrorHandler.getInstance().setError(e, "VoIP - Twilio initialization error");
                        }

                        // Releases the device when the listener is garbage-collected, which the VM
                        // may do at any time, so only while no call is going on.
                        @Override
                        protected void finalize() {
                            if (getCallState() == CallState.IDLE) {
                                twilioRelease();
                            }
                            try {
                                super.finalize();
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Asks the server to cancel through the stored cancel URL and ends the call as DECLINE whether
     * the request succeeds or fails. When called from callDrop the call is already completed
     * before the answer arrives, so it normally finds IDLE and sends no second event.
     */
    public static void cancelCall() {
        Rest.getVoipApi().cancel(sPrefs.getCancelUrl(), new ResponseCallback() {
            public void success(Response response) {
                callStateComplete(CallCompleteType.DECLINE, null);
                EventAlert.spinnerHide();
            }

            public void failure(RetrofitError error) {
                callStateComplete(CallCompleteType.DECLINE, null);
                EventAlert.spinnerHide();
            }
        });
    }

    /**
     * Moving to DISCONNECTING first makes callDrop ignore drops while the cancel request runs; the
     * spinner shown here is hidden in cancelCall's callbacks.
     */
    public static void incomingCallDecline() {
        EventDebugLog.postLogMessage("Incoming Call Declined");
        callStateChange(CallState.DISCONNECTING);
        EventAlert.spinnerShow();
        cancelCall();
        incomingCallHandled();
    }

    /**
     * Ends the call as DROP from any state but DISCONNECTING, so a drop during a decline does not
     * send a second cancel request.
     */
    public static void callDrop() {
        if (getCallState() != CallState.DISCONNECTING) {
            cancelCall();
            twilioDisconnected(CallCompleteType.DROP);
            twilioRelease();
        }
    }

    /**
     * Started from init; failures end any current call with a TWILIO error, and success needs no
     * action because incomingCallAnswer checks readiness itself.
     */
    private static void twilioInit(Context context) {
        Twilio.initialize(context, new Twilio.InitListener() {
            public void onInitialized() {
            }

            public void onError(Exception e) {
                Log.e("Twilio", e.getMessage());
                twilioRelease();
                callStateComplete(CallCompleteType.ERROR, CallErrorType.TWILIO);
                ErrorHandler.getInstance().setError(e, "VoIP - Twilio initialization error");
            }

            // Released only while no call is going on: the VM may collect this listener at any time.
            @Override
            protected void finalize() {
                if (getCallState() == CallState.IDLE) {
                    twilioRelease();
                }
                try {
                    super.finalize();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Posts the connect timeout before creating the device, so a device that never starts
     * listening still ends the call after 20 s.
     */
    private static void twilioConnect(String capabilityToken) {
        sConnectingTimeoutHandler.postDelayed(sConnectingTimeoutRunnable, TWILIO_CONNECTION_TIMEOUT);

        sDevice = Twilio.createDevice(capabilityToken, new DeviceListener() {
            public void onStartListening(Device device) {
                // The null check stops a second connect if the device starts listening again
                // during the same call.
                if (sConnection == null && getCallState() == CallState.CONNECTING) {
                    sConnection = device.connect(null, new ConnectionListener() {
                        public void onConnecting(Connection connection) {
                            Log.d("Twilio", "State: " + connection.getState());
                        }

                        public void onConnected(Connection connection) {
                            Log.d("Twilio", "State: " + connection.getState());
                            // A connect that arrives after the timeout or a drop is ignored, since
                            // the state is no longer CONNECTING.
                            if (getCallState() == CallState.CONNECTING) {
                                twilioConnected();
                                twillioConnectingHandled();
                            }
                        }

                        public void onDisconnected(Connection connection) {
                            Log.d("Twilio", "State: " + connection.getState());
                            // A plain disconnect while connecting or in a call completes it as
                            // DROP and releases the device.
                            if (getCallState() == CallState.CONNECTING || getCallState() == CallState.CALL) {
                                twilioDisconnected(CallCompleteType.DROP);
                                twilioRelease();
                            }
                            if (getCallState() == CallState.CONNECTING) {
                                twillioConnectingHandled();
                            }
                        }

                        // The error variant is reported to ErrorHandler and ends a connecting or
                        // active call with a DISCONNECT error.
                        public void onDisconnected(Connection connection, int code, String errMsg) {
                            Log.e("Twilio", "Disconnected code " + code + ": " + errMsg);
                            ErrorHandler.getInstance().setError(new Exception("Code " + code + ": " + errMsg), "VoIP - Twilio disconnected");
                            if (getCallState() == CallState.CONNECTING || getCallState() == CallState.CALL) {
                                twilioError(CallErrorType.DISCONNECT);
                                twilioRelease();
                            }
                            if (getCallState() == CallState.CONNECTING) {
                                twillioConnectingHandled();
                            }
                        }
                    });
                }
            }

            public void onStopListening(Device device) {
            }

            public void onStopListening(Device device, int errorCode, String errorMessage) {
            }

            @Override
            public boolean receivePresenceEvents(Device device) {
                return false;
            }

            @Override
            public void onPresenceChanged(Device device, PresenceEvent presenceEvent) {

            }
        });
    }

    /**
     * Cancels the connect timeout once connecting has ended one way or another.
     */
    private static void twillioConnectingHandled() {
        sConnectingTimeoutHandler.removeCallbacks(sConnectingTimeoutRunnable);
    }

    /**
     * Enters CALL, schedules the first ping after 3 s and turns the speaker on.
     */
    private static void twilioConnected() {
        callStateChange(CallState.CALL);
        sConnectionMonitorHandler.postDelayed(sConnectionMonitorRunnable, TWILIO_CALL_INTERNET_MONITORING_TIMEOUT);
        setSpeakerOn(true);
    }

    /**
     * Goes through DISCONNECTING before completion, so the UI gets a DISCONNECTING event and then
     * the completion, after which the state is IDLE.
     */
    private static void twilioDisconnected(CallCompleteType completeType) {
        callStateChange(CallState.DISCONNECTING);
        callStateComplete(completeType, null);
    }

    /**
     * Same sequence as twilioDisconnected, but completion sends the error type instead of a
     * completion type.
     */
    private static void twilioError(CallErrorType errorType) {
        callStateChange(CallState.DISCONNECTING);
        callStateComplete(CallCompleteType.ERROR, errorType);
    }

    /**
     * The fields are cleared at once, so a device created for the next call is not touched;
     * the old connection's disconnect and the old device's release run on a background thread.
     */
    private static void twilioRelease() {
        if (sDevice != null) {
            final Device device = sDevice;
            final Connection connection = sConnection;
            sDevice = null;
            sConnection = null;
            new AsyncTask<Void, Void, Void>() {
                protected Void doInBackground(Void... voids) {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    device.release();
                    return null;
                }
            }.execute();

        }
        // The monitor is stopped even when no device exists, so pings end whenever the call is
        // released.
        sConnectionMonitorHandler.removeCallbacks(sConnectionMonitorRunnable);
    }

    /**
     * A phone call was picked up: ringing ends as VOICE_CALL with its timeout stopped; a
     * connecting or active VoIP call also ends as VOICE_CALL and its device is released. While
     * ringing no device exists yet.
     */
    public static void voiceCallAccepted() {
        if (sCallState == CallState.RECEIVING) {
            twilioDisconnected(CallCompleteType.VOICE_CALL);
            incomingCallHandled();
        } else if (sCallState == CallState.CONNECTING || sCallState == CallState.CALL) {
            twilioDisconnected(CallCompleteType.VOICE_CALL);
            twilioRelease();
        }
    }

    /**
     * Restores the communication mode and speaker when a phone call is declined while a VoIP call
     * rings or runs.
     */
    public static void voiceCallDeclined() {
        if (sCallState == CallState.RECEIVING ||
                sCallState == CallState.CONNECTING ||
                sCallState == CallState.CALL) {
            setSpeakerOn(true);
        }
    }

    /**
     * Switches audio to communication mode on every call; with a wired headset plugged in the
     * speaker is forced off whatever enabled says.
     */
    public static void setSpeakerOn(boolean enabled) {
        AudioManager audioManager = (AudioManager) sContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (audioManager.isWiredHeadsetOn()) {
            audioManager.setSpeakerphoneOn(false);
        } else {
            audioManager.setSpeakerphoneOn(enabled);
        }
    }

    public static boolean isVoiceCallActive() {
        AudioManager audioManager = (AudioManager) sContext.getSystemService(Context.AUDIO_SERVICE);
        // MODE_IN_CALL marks a phone call; the VoIP call itself runs in MODE_IN_COMMUNICATION and
        // does not count.
        return audioManager.getMode() == AudioManager.MODE_IN_CALL;
    }

    /**
     * Mutes the VoIP microphone only during CALL with a live connection; unmuting also turns the
     * speaker back on.
     */
    public static void setVoipCallMuted(boolean muted) {
        if (getCallState() == CallState.CALL && sConnection != null) {
            sConnection.setMuted(muted);
            if (!muted) {
                VoipController.setSpeakerOn(true);
            }
        }
    }

    public static void setVoiceCallMuted(boolean muted) {
        AudioManager audioManager = (AudioManager) sContext.getSystemService(Context.AUDIO_SERVICE);
        // Mutes the phone call's voice stream, not the VoIP connection.
        audioManager.setStreamMute(AudioManager.STREAM_VOICE_CALL, muted);
    }

    /**
     * DISCONNECTING lasts only between a callStateChange and the callStateComplete that follows
     * it, except during decline, where it lasts until the cancel request answers.
     */
    public enum CallState {
        IDLE, RECEIVING, CALL, CONNECTING, DISCONNECTING
    }

    /**
     * Sent through sendComplete; INIT is sent only by initUI. ERROR always comes with a
     * CallErrorType, so callStateComplete sends the error instead.
     */
    public enum CallCompleteType {
        INIT, DECLINE, TIMEOUT, DROP, VOICE_CALL, ERROR
    }

    /**
     * Sent through sendError by callStateComplete when an error type is given.
     */
    public enum CallErrorType {
        CONNECTING, DISCONNECT, INTERNET, TWILIO
    }

    /**
     * The event is posted only on a real change, but the state is written every time.
     */
    private static void callStateChange(CallState callState) {
        Log.d("VoIP", "State: " + callState);
        if (callState != sCallState) {
            EventCallState.send(callState);
        }
        setCallState(callState);
    }

    /**
     * Sends an event only if the call is not already IDLE, so a second completion for the same
     * call is silent; an error type takes precedence over completeType.
     */
    private static void callStateComplete(CallCompleteType completeType, CallErrorType errorType) {
        Log.d("VoIP", "Complete call: " + completeType);
        if (sCallState != CallState.IDLE) {
            if (errorType != null) {
                EventCallState.sendError(errorType);
            } else {
                EventCallState.sendComplete(completeType);
            }
            // The communication mode set for the call goes back to normal; a phone call's own
            // mode is left alone.
            AudioManager audioManager = (AudioManager) sContext.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        }
        setCallState(CallState.IDLE);
    }

    /**
     * Replays the current state to a UI that has just appeared: when IDLE it reports INIT, or
     * VOICE_CALL if a phone call is active; otherwise the current state. Also clears any shown
     * notifications.
     */
    public static void initUI() {
        if (sCallState == CallState.IDLE) {
            if (isVoiceCallActive()) {
                EventCallState.sendComplete(CallCompleteType.VOICE_CALL);
            } else {
                EventCallState.sendComplete(CallCompleteType.INIT);
            }
        } else {
            EventCallState.send(sCallState);
        }

        if (sManager != null) {
            sManager.cancelAll();
        }
    }

    public static void showNotification() {        
        // Opaque orange, used both for the icon tint and the notification light.
        int color = Color.argb(255, 255, 170, 0);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(sContext)
        .setContentTitle(sContext.getString(R.string.app_name))
        .setContentText(sPrefs.getNotificationMessage());
        
        // Lollipop and later get the call icon tinted with the color; older versions use the
        // launcher icon.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
        	builder.setSmallIcon(R.drawable.call_answer_img);
        	builder.setColor(color);
        } else {
        	builder.setSmallIcon(R.drawable.ic_launcher);
        }

        Intent notificationIntent = new Intent(sContext, sNotificationActivityClass);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras each time.
        PendingIntent contentIntent = PendingIntent.getActivity(sContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        // The resource URI names the raw resource by its integer id, which the sound player
        // resolves within this package.
        String soundUrl = "android.resource://" + sContext.getPackageName() + "/" + R.raw.call_sound;
        builder.setSound(Uri.parse(soundUrl));
        
        // Tapping the notification removes it.
        builder.setAutoCancel(true);

        // Light blinks 500 ms on and 500 ms off.
        builder.setLights(color, 500, 500);

        // First value is the wait before vibrating, then on and off alternate: 500 ms wait, then
        // four 500 ms pulses separated by 500 ms pauses, 4.5 s in all.
        long[] pattern = {500, 500, 500, 500, 500, 500, 500, 500, 500};
        builder.setVibrate(pattern);

        builder.setStyle(new NotificationCompat.InboxStyle());

        // Stored so initUI can later cancel all notifications.
        sManager = (NotificationManager)sContext.getSystemService(Context.NOTIFICATION_SERVICE);

        sManager.notify(notificationId, builder.build());
    }

    public static boolean isCheckedIn() {
        // An id of 0 means not checked in; both checkout outcomes that report success set it to 0.
        return sPrefs.getRefCodeID() != 0;
    }

    /**
     * Ends an unanswered ring as TIMEOUT, going through DISCONNECTING to IDLE.
     */
    private static Runnable mIncomingTimeoutRunnable = new Runnable() {
        public void run() {
            incomingCallHandled();
            callStateChange(CallState.DISCONNECTING);
            callStateComplete(VoipController.CallCompleteType.TIMEOUT, null);
        }
    };

    private static Runnable sConnectingTimeoutRunnable = new Runnable() {
        public void run() {
            // A connection that completed or failed in the meantime has left CONNECTING, so the
            // timeout then does nothing.
            if (getCallState() == CallState.CONNECTING) {
                twilioError(CallErrorType.CONNECTING);
                twilioRelease();
            }
        }
    };

    // Pings periodically while a call is active and ends the call once the connection is lost
    private static Runnable sConnectionMonitorRunnable = new Runnable() {
        public void run() {
            // Once the state leaves CALL the runnable stops reposting itself, ending the
            // monitoring.
            if (getCallState() == CallState.CALL) {
                Log.d("VoIP", "Ping");
                NetworkUtils.isInternetConnection(new NetworkUtils.OnIsInternetConnectionListener() {
                    public void onComplete(boolean success) {
                        Log.d("VoIP", "Ping " + (success ? "successful" : "failed"));
                        if (success) {
                            // Reposts itself only after a successful ping, so a failed ping ends
                            // the loop.
                            sConnectionMonitorHandler.postDelayed(sConnectionMonitorRunnable, TWILIO_CALL_INTERNET_MONITORING_PERIOD);
                        } else {
                            ErrorHandler.getInstance().setError(new Exception(), "VoIP - Internet connection lost during the call");
                            Log.e("Twilio", "Internet connection lost during the call.");
                            if (getCallState() == CallState.CONNECTING ||
                                    getCallState() == CallState.CALL) {
                                // The call is completed with an INTERNET error before the device
                                // is released.
                                callStateChange(CallState.DISCONNECTING);
                                callStateComplete(CallCompleteType.ERROR, CallErrorType.INTERNET);
                                twilioRelease();
                            }
                        }
                    }
                }, TWILIO_CALL_INTERNET_MONITORING_TIMEOUT);
            }
        }
    };

    /**
     * Check-in and checkout report their outcome through it, on the thread that runs those
     * callbacks.
     */
    public interface OnCheckinListener {
        public void onSuccess();

        public void onFail();
    }

    public static CallState getCallState() {
        return sCallState;
    }

    private static void setCallState(CallState callState) {
        sCallState = callState;
    }

    /**
     * Read when ringing starts to choose between the 30 s and 20 s timeouts.
     */
    public static boolean isNotificationEnabled() {
        return notificationEnabled;
    }

    /**
     * Affects only ringing started after the change; a timeout already posted keeps its delay.
     */
    public static void enableNotification(boolean notificationEnabled) {
        VoipController.notificationEnabled = notificationEnabled;
    }
}
