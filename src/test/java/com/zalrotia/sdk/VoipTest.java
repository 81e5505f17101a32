/*
 * Robolectric tests that drive VoIP through StreamActivity's views (the check-in switch, the
 * ref-code dialog and the call, answer, decline and hang-up boxes) while the ApiServer's voip part
 * hands out ref codes, records check-ins and holds dialled calls whose state the tests read back.
 * Each test opens a fresh stream screen through HostDevice; the helpers checkIn, ring and answer
 * build on one another, so a test starts from the step it needs. Conditions are awaited with
 * StandIns.waitFor, and time-driven steps such as the poll and the ring timeout are reached by
 * advancing the main looper's clock. The @After step returns VoipController, reached only through
 * static calls, to IDLE so no call outlives its test.
 */
package com.zalrotia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.twilio.client.Twilio;
import com.zalrotia.sdk.activities.StreamActivity;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.MaskedEditText;
import com.zalrotia.sdk.voip.GcmIntentService;
import com.zalrotia.sdk.voip.VoipController;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.ApiServer;
import standin.VoipApi;

/**
 * VoIP from the stream screen's check-in switch, against the API, Play services and Twilio stand-ins: check-in with
 * the ref-code dialog and check-out, the 5 s poll that rings for a call placed to the code, answer, decline, hang
 * up and the ring timeout, a phone call taking over, the headset, and a GCM push.
 */
@RunWith(RobolectricTestRunner.class)
public class VoipTest
{
    private static ApiServer api;
    /**
     * Kept so tests can pause and resume the screen or leave it.
     */
    private ActivityController<StreamActivity> controller;
    private StreamActivity screen;
    /**
     * The application's AudioManager, read to check the audio mode and the speakerphone during
     * calls.
     */
    private AudioManager audio;

    @BeforeClass
    public static void startServers() throws Exception
    {
        api = StandIns.api();
    }

    @Before
    public void openStreamScreen() throws Exception
    {
        audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        HostDevice.playSounds();
        controller = HostDevice.openStreamScreen();
        screen = controller.get();
    }

    @After
    public void tearDown() throws Exception
    {
        // A test that stops early can leave a call ringing or connected; it is dropped and awaited
        // until IDLE so the next test's call-state checks start clean.
        if (VoipController.getCallState() != VoipController.CallState.IDLE)
        {
            VoipController.callDrop();
            StandIns.waitFor(() -> VoipController.getCallState() == VoipController.CallState.IDLE);
        }
        LvgStream.dispose();
    }

    private SwitchCompat checkinSwitch()
    {
        return (SwitchCompat) screen.findViewById(R.id.checkin_mode);
    }

    /**
     * Sends a down and an up touch event instead of calling setChecked, so the toggle goes through
     * the view's own touch handling and the app's listeners react as they would to a tap.
     */
    private void tapSwitch()
    {
        SwitchCompat view = checkinSwitch();
        // Both events share down time t; the up event's time is t + 50, and both are at view point
        // (1, 1).
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Taps the switch on and waits for the ref-code dialog; returns its field. */
    private MaskedEditText openCodeDialog() throws Exception
    {
        tapSwitch();
        // The lambda yields null until the latest alert is showing and holds a MaskedEditText, so
        // an older or dismissed alert is never taken; waitFor's result is used as the dialog.
        AlertDialog dialog = StandIns.waitFor(() -> codeField(ShadowAlertDialog.getLatestAlertDialog()) != null
                ? ShadowAlertDialog.getLatestAlertDialog() : null);
        return codeField(dialog);
    }

    private static MaskedEditText codeField(Dialog dialog)
    {
        // Null for no dialog or a dismissed one; otherwise searches the window's whole view tree.
        return dialog == null || !dialog.isShowing() ? null : find(dialog.getWindow().getDecorView(), MaskedEditText.class);
    }

    /**
     * Depth-first, children in index order: the view itself if it matches, else the first match
     * below it, else null.
     */
    private static <T> T find(View view, Class<T> type)
    {
        if (type.isInstance(view))
        {
            return type.cast(view);
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * True only if the latest dialog is showing and its standard message text equals the given
     * string resource; a hidden dialog or one without that view gives false.
     */
    private boolean alertSays(int message)
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(android.R.id.message);
        return text != null && text.getText().toString().equals(screen.getString(message));
    }

    /** Checks in through the switch and the dialog with a code the server handed out. */
    private String checkIn() throws Exception
    {
        // A fresh code from the server; the dash is stripped before typing, just as 000-000 is
        // typed as 000000 further down.
        String code = api.voip.newRefCode();
        MaskedEditText field = openCodeDialog();
        field.setText(code.replace("-", ""));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Checked in means both the controller's flag and the thank-you alert; waiting for only
        // one could let the next step run before the other.
        StandIns.waitFor(() -> VoipController.isCheckedIn() && alertSays(R.string.voip_check_in_thankyou_message));
        return code;
    }

    /** Places a call to the code and lets the 5 s poll find it. */
    private VoipApi.Dial ring(String code) throws Exception
    {
        // The call exists only on the server; the app learns of it on its next poll, so the looper
        // clock is moved on by the poll interval TIME_TILL_REQUEST before waiting for the call
        // box.
        VoipApi.Dial dial = api.voip.dial(code);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StreamActivity.TIME_TILL_REQUEST));
        StandIns.waitFor(() -> screen.findViewById(R.id.call_box).getVisibility() == View.VISIBLE);
        return dial;
    }

    private VoipApi.Dial answer(String code) throws Exception
    {
        VoipApi.Dial dial = ring(code);
        screen.findViewById(R.id.call_answer_box).performClick();
        StandIns.waitFor(() -> VoipController.getCallState() == VoipController.CallState.CALL);
        return dial;
    }

    @Test
    public void checkInWithCodeFromDialogThenCheckOut() throws Exception
    {
        String code = checkIn();

        // The server's check-in is looked up by the id the app saved in its prefs, tying the app's
        // state to the server's.
        VoipApi.CheckIn checkIn = api.voip.checkIns.get(VoipController.getPrefs().getRefCodeID());
        assertEquals(code, checkIn.code);
        assertNotNull(checkIn.gcmToken);
        assertEquals(code, VoipController.getPrefs().getRefCode());
        assertTrue(checkinSwitch().isChecked());

        // A second tap checks out, which must also delete the server's check-in record.
        tapSwitch();
        StandIns.waitFor(() -> !VoipController.isCheckedIn());
        assertFalse(api.voip.checkIns.containsKey(checkIn.id));
        assertFalse(checkinSwitch().isChecked());
    }

    @Test
    public void wrongCodeShowsAlertAndTurnsSwitchBack() throws Exception
    {
        MaskedEditText field = openCodeDialog();
        // Removes 000-000 from the server's valid codes in case an earlier test handed it out, so
        // this code is always rejected.
        api.voip.refCodes.remove("000-000");
        field.setText("000000");
        // Submits through the keyboard's Done action rather than the dialog's button.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);

        StandIns.waitFor(() -> alertSays(R.string.voip_check_in_ref_code_error));
        // Runs 100 ms of posted work, such as turning the switch back, before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(checkinSwitch().isChecked());
        assertFalse(VoipController.isCheckedIn());
    }

    @Test
    public void cancelInCodeDialogTurnsSwitchBack() throws Exception
    {
        openCodeDialog();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        StandIns.waitFor(() -> !checkinSwitch().isChecked());
        assertFalse(VoipController.isCheckedIn());
    }

    @Test
    public void expiredCheckInIsCheckedOutOnResume() throws Exception
    {
        checkIn();
        int id = VoipController.getPrefs().getRefCodeID();
        // Backdates the last check-in by 61 minutes (61 * 60 * 1000 = 3,660,000 ms), which the
        // next resume must treat as expired and check out.
        CommonSingleton.getInstance().getAppSetting().setLastCheckInTime(System.currentTimeMillis() - 61 * 60 * 1000L);

        controller.pause().resume();

        StandIns.waitFor(() -> !VoipController.isCheckedIn());
        assertFalse(api.voip.checkIns.containsKey(id));
        assertFalse(checkinSwitch().isChecked());
    }

    @Test
    public void callPlacedToCodeRingsOnNextPoll() throws Exception
    {
        ring(checkIn());

        assertEquals(VoipController.CallState.RECEIVING, VoipController.getCallState());
        // A ringing call must already have switched audio into communication mode.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    }

    @Test
    public void answerConnectsCallThenHangUpEndsIt() throws Exception
    {
        VoipApi.Dial dial = answer(checkIn());

        assertEquals(VoipApi.ANSWERED, dial.state);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.hang_up_box).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.call_box).getVisibility());
        // An answered call starts on the speakerphone; the headset test below relies on this.
        assertTrue(audio.isSpeakerphoneOn());

        screen.findViewById(R.id.hang_up_box).performClick();

        // Hanging up must end the call on the server as COMPLETED, not only locally.
        StandIns.waitFor(() -> VoipApi.COMPLETED.equals(dial.state));
        assertEquals(VoipController.CallState.IDLE, VoipController.getCallState());
        assertEquals(View.GONE, screen.findViewById(R.id.hang_up_box).getVisibility());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void callGoesOnWhenTwilioInitListenersAreCollected() throws Exception
    {
        VoipApi.Dial dial = answer(checkIn());

        // The VM may collect the app's init listeners, which Twilio need not keep, at any time: collecting one
        // runs its finalize().
        Field kept = Twilio.class.getDeclaredField("sInitListeners");
        kept.setAccessible(true);
        // Loops over a copy, so a finalizer that changes sInitListeners cannot disturb the
        // iteration.
        for (Object listener : new ArrayList<Object>((List<?>) kept.get(null)))
        {
            Method finalize = listener.getClass().getDeclaredMethod("finalize");
            finalize.setAccessible(true);
            finalize.invoke(listener);
        }
        // Gives background threads 500 ms, then runs what they posted to the main looper before
        // checking the call is still up.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(VoipController.CallState.CALL, VoipController.getCallState());
        assertEquals(VoipApi.ANSWERED, dial.state);
    }

    @Test
    public void callEndedBeforeThePollDoesNotRing() throws Exception
    {
        String code = checkIn();
        // The call is cancelled on the server before any poll sees it; the app must not ring for
        // it.
        api.voip.dial(code).state = VoipApi.CANCELLED;
        api.voip.listsEndedCalls = true;
        try
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StreamActivity.TIME_TILL_REQUEST));
            // Drains the main looper every 20 ms for about 1.5 s of wall time, long enough for a
            // late poll response to show the call if the app mishandled it.
            for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(20))
            {
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally
        {
            // Reset in finally because the server is shared by all tests in the class.
            api.voip.listsEndedCalls = false;
        }

        assertEquals(VoipController.CallState.IDLE, VoipController.getCallState());
        assertEquals(View.GONE, screen.findViewById(R.id.call_box).getVisibility());
    }

    @Test
    public void declineCancelsCallOnServer() throws Exception
    {
        VoipApi.Dial dial = ring(checkIn());

        screen.findViewById(R.id.call_decline_box).performClick();

        // Declining must cancel the call on the server, and only then is the local state awaited.
        StandIns.waitFor(() -> VoipApi.CANCELLED.equals(dial.state));
        StandIns.waitFor(() -> VoipController.getCallState() == VoipController.CallState.IDLE);
        assertEquals(View.GONE, screen.findViewById(R.id.call_box).getVisibility());
    }

    @Test
    public void afterDeclinedCallOnePollRunsEachInterval() throws Exception
    {
        ring(checkIn());
        screen.findViewById(R.id.call_decline_box).performClick();
        StandIns.waitFor(() -> VoipController.getCallState() == VoipController.CallState.IDLE);

        // Resets the server's poll counter after the decline, then advances one interval: exactly
        // one poll must arrive, and the 300 ms sleep leaves time for a second one to show up.
        api.voip.polls.set(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StreamActivity.TIME_TILL_REQUEST));
        StandIns.waitFor(() -> api.voip.polls.get() > 0);
        Thread.sleep(300);
        assertEquals(1, api.voip.polls.get());
    }

    @Test
    public void unansweredCallStopsRingingAfterTimeout() throws Exception
    {
        VoipApi.Dial dial = ring(checkIn());

        // Advances the looper clock 20 s with no user action, long enough for the ring to time out
        // and the call to be cancelled on the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));

        StandIns.waitFor(() -> VoipApi.CANCELLED.equals(dial.state));
        assertEquals(VoipController.CallState.IDLE, VoipController.getCallState());
        assertEquals(View.GONE, screen.findViewById(R.id.call_box).getVisibility());
    }

    @Test
    public void phoneCallEndsVoipCallAndHeadsetTurnsSpeakerOff() throws Exception
    {
        VoipApi.Dial dial = answer(checkIn());

        // Plug state 1 must turn the speaker off and state 0 back on.
        screen.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        StandIns.waitFor(() -> !audio.isSpeakerphoneOn());
        screen.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        StandIns.waitFor(audio::isSpeakerphoneOn);

        TelephonyManager telephony = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
        // The phone going off-hook must end the VoIP call, completed on the server, and hide the
        // hang-up box.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);

        StandIns.waitFor(() -> VoipApi.COMPLETED.equals(dial.state));
        assertEquals(VoipController.CallState.IDLE, VoipController.getCallState());
        assertEquals(View.GONE, screen.findViewById(R.id.hang_up_box).getVisibility());
    }

    @Test
    public void pushInBackgroundShowsIncomingCallNotification() throws Exception
    {
        // The push arrives after the stream screen has been left.
        HostDevice.leave(controller);

        Intent push = new Intent(GcmIntentService.ACTION_C2DM_RECEIVE).putExtra("alert", "Incoming call from Stand-in tenant");
        // Robolectric records a started service without running it, so the test finds the
        // GcmIntentService start among the recorded intents and runs the service by hand with that
        // intent.
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        Object started = StandIns.waitFor(() ->
        {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            return next != null && GcmIntentService.class.getName().equals(next.getComponent().getClassName()) ? next : null;
        });
        Robolectric.buildIntentService(GcmIntentService.class, (Intent) started).create().handleIntent();

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification, whose content text is the push's alert extra.
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Incoming call from Stand-in tenant",
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString());
    }
}
