/*
 * Shows the SDK's modal alerts as framework DialogFragments on an Activity's fragment manager, and
 * keeps a static set of tags for the alerts that register themselves, so isDialogShow can report
 * whether any of them is up. Most show methods first look up a fixed tag and return null without
 * showing anything if a fragment with that tag already exists. The generic
 * showErrorAlert/showWarningAlert overloads and the network, resume stream/recording, connection
 * problem and wrong version dialogs skip that check. Each dialog type gets its Activity and
 * listener through setters or a static create before show, keeps them in plain fields, and builds
 * an AlertDialog that neither the back key nor an outside tap can cancel. Tags enter the set only
 * through AlertBaseDialog.create and BaseDialog.create, and leave it when a registering button is
 * tapped or the fragment pauses.
 */
package com.zalrotia.sdk.activities.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.zalrotia.sdk.R;

import java.util.HashSet;

/**
 * isDialogShow() return true if exist at least one dialog
 **/
public class LvgDialogs {

    /**
     * Tags of the registered alerts that are currently up. Because it is a set, two alerts with
     * the same tag count once, and the first removal clears that tag for both. It is static, so it
     * is shared by every activity in the process.
     */
    private static HashSet<String> dialogs = new HashSet<>();

    /**
     * Only AlertBaseDialog and BaseDialog add tags. ResumeDemonstration and the SettingAndCancel,
     * OkAndCancel and TryAgainAndExit dialogs never register, so this stays false while only those
     * are shown.
     */
    public static boolean isDialogShow() {
        return dialogs.size() != 0;
    }

    /**
     * Called from AlertBaseDialog's OK button, after its tag has been removed from dialogs.
     */
    public interface OnOk {
        void ok();
    }

    public static DialogFragment showAlertAuthExpiredAlert(Activity activity, OnOk onOk) {
        String tag = "AlertAuthExpiredAlert";
        // A null return means a fragment with this tag is already in the fragment manager and
        // nothing new was shown; otherwise an error-titled alert is shown whose OK calls onOk.
        return (activity.getFragmentManager().findFragmentByTag(tag) == null) ? showErrorAlert(activity, tag, activity.getString(R.string.error), activity.getString(R.string.auth_exp), onOk) : null;
    }

    public static DialogFragment showAlertDeviceNotSupport(Activity activity, OnOk onOk) {
        String tag = "AlertDeviceNotSupport";
        // Same guard and callback pattern as the auth-expired alert, with the unsupported-device
        // message.
        return (activity.getFragmentManager().findFragmentByTag(tag) == null) ? showErrorAlert(activity, tag, activity.getString(R.string.error), activity.getString(R.string.error_device_not_support), onOk) : null;
    }

    /**
     * Shows the choice between a new and an existing demonstration at most once per tag. It is
     * never added to dialogs, so isDialogShow ignores it.
     */
    public static DialogFragment showResumeDemonstration(Activity activity, OnResumeDemonstration onResumeDemonstration) {
        String tag = "ResumeDemonstration";
        DialogFragment dialogFragment = null;
        if (activity.getFragmentManager().findFragmentByTag(tag) == null) {
            ResumeDemonstration resumeDemonstration = new ResumeDemonstration();
            resumeDemonstration.setActivity(activity);
            resumeDemonstration.setOnResumeDemonstration(onResumeDemonstration);
            resumeDemonstration.show(activity.getFragmentManager(), tag);
            dialogFragment = resumeDemonstration;
        }

        return dialogFragment;
    }

    /**
     * Two-button choice with no cancel path. Its activity and listener live only in fields filled
     * by the setters before show.
     */
    public static class ResumeDemonstration extends DialogFragment {
        private Activity activity;
        private OnResumeDemonstration onResumeDemonstration;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The copy the system restores when the screen is recreated has neither the activity
            // nor the listener, so it is removed instead of shown.
            if (onResumeDemonstration == null) {
                // Turning off dialog mode first keeps the fragment from calling onCreateDialog,
                // which needs both fields; dismiss then removes the restored fragment.
                setShowsDialog(false);
                dismiss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setMessage(getString(R.string.start_new_demo));
            // The negative button maps to existDemonstration and the positive one to
            // newDemonstration. The AlertDialog closes itself after either click.
            builder.setNegativeButton(getString(R.string.use_existing), (dialog, which) -> {
                onResumeDemonstration.existDemonstration();
            });
            builder.setPositiveButton(getString(R.string.new_demo), (dialog, which) -> {
                onResumeDemonstration.newDemonstration();
            });

            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        public ResumeDemonstration setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public ResumeDemonstration setOnResumeDemonstration(OnResumeDemonstration onResumeDemonstration) {
            this.onResumeDemonstration = onResumeDemonstration;
            return this;
        }
    }

    public interface OnResumeDemonstration {
        void existDemonstration();

        void newDemonstration();
    }

    public static DialogFragment showSpeedTestUnavailableOfflineMode(Activity activity) {
        String tag = "SpeedTestUnavailableOfflineMode";
        // Warning alerts like this one pass no callback, so OK only closes the alert and clears
        // its tag.
        return (activity.getFragmentManager().findFragmentByTag(tag) == null) ? showWarningAlert(activity, tag, activity.getString(R.string.speedtest_unavailable_offline)) : null;
    }

    public static DialogFragment showSharingUnavailableOfflineMode(Activity activity) {
        String tag = "SharingUnavailableOfflineMode";
        return (activity.getFragmentManager().findFragmentByTag(tag) == null) ? showWarningAlert(activity, tag, activity.getString(R.string.sharing_unavailable_offline)) : null;
    }

    /**
     * onOk runs when the user taps OK. When the alert is already up, onOk is not called at all.
     */
    public static DialogFragment showBadQualityAlert(Activity activity, LvgDialogs.OnOk onOk) {
        String tag = "BadQualityAlert";
        // Stays null, and null is returned, when a fragment with this tag already exists.
        DialogFragment dialogFragment = null;
        if (activity.getFragmentManager().findFragmentByTag(tag) == null) {
            dialogFragment = showErrorAlert(activity, tag, activity.getString(R.string.error), activity.getString(R.string.poor_connection), onOk);
        }

        return dialogFragment;
    }

    public static DialogFragment showDialogMaxLengthDemo(Activity activity) {
        String tag = "DialogMaxLengthDemo";
        return (activity.getFragmentManager().findFragmentByTag(tag) == null) ? showWarningAlert(activity, tag, activity.getString(R.string.max_length_demo_reached)) : null;
    }

    public static DialogFragment showUnexpectedErrorAlert(Activity activity) {
        String tag = "showUnexpectedErrorAlert";
        // Goes through the three-argument showErrorAlert, so the title is always the error string
        // and there is no OK callback.
        return (activity.getFragmentManager().findFragmentByTag(tag) == null) ? showErrorAlert(activity, tag, activity.getString(R.string.error_unexpected_fatal)) : null;
    }

    public static DialogFragment showWowzaFailedAlert(Activity activity, String error) {
        String tag = "WowzaFailedAlert";
        // The caller's error text becomes the message. A null or empty error falls back to the
        // placeholder text inside showErrorAlert.
        return (activity.getFragmentManager().findFragmentByTag(tag) == null) ? showErrorAlert(activity, tag, error) : null;
    }

    public static DialogFragment showNotInternetConnectionAlert(Activity activity) {
        String tag = "NotInternetConnectionAlert";
        return (activity.getFragmentManager().findFragmentByTag(tag) == null) ? showErrorAlert(activity, tag, activity.getString(R.string.error_no_network)) : null;
    }

    public static DialogFragment showErrorAlert(Activity activity, String message) {
        // No duplicate check: each call shows a new alert under the shared ErrorAlert tag, while
        // dialogs records that tag only once.
        return showErrorAlert(activity, "ErrorAlert", message);
    }

    /**
     * The two branches differ only in the message. A null or empty message is replaced by a fixed
     * placeholder, so the alert is never blank.
     */
    public static DialogFragment showErrorAlert(Activity activity, String tag, String message) {
        AlertBaseDialog alert;
        if (message != null && !message.isEmpty()) {
            alert = AlertBaseDialog.create(activity, tag, activity.getString(R.string.error), message, null);
            alert.show(activity.getFragmentManager(), tag);
        } else {
            alert = AlertBaseDialog.create(activity, tag, activity.getString(R.string.error), "Unhandled message: showErrorAlert", null);
            alert.show(activity.getFragmentManager(), tag);
        }

        return alert;
    }

    /**
     * Same structure as the three-argument showErrorAlert, but titled with the warning string.
     */
    public static DialogFragment showWarningAlert(Activity activity, String tag, String message) {
        AlertBaseDialog alert;
        if (message != null && !message.isEmpty()) {
            alert = AlertBaseDialog.create(activity, tag, activity.getString(R.string.warning), message, null);
            alert.show(activity.getFragmentManager(), tag);
        } else {
            alert = AlertBaseDialog.create(activity, tag, activity.getString(R.string.warning), "Unhandled message: showWarningAlert", null);
            alert.show(activity.getFragmentManager(), tag);
        }

        return alert;
    }

    /**
     * In the fallback branch the caller's title and onOk are dropped: the alert uses the error
     * title and a null callback, so onOk never runs when message is null or empty.
     */
    public static DialogFragment showErrorAlert(Activity activity, String tag, String title, String message, OnOk onOk) {
        AlertBaseDialog alert;
        if (message != null && !message.isEmpty()) {
            alert = AlertBaseDialog.create(activity, tag, title, message, onOk);
            alert.show(activity.getFragmentManager(), tag);
        } else {
            alert = AlertBaseDialog.create(activity, tag, activity.getString(R.string.error), "Unhandled message: showErrorAlert", null);
            alert.show(activity.getFragmentManager(), tag);
        }

        return alert;
    }

    /**
     * Single-OK alert that registers its tag in dialogs at create and removes it on OK or on
     * pause. Its fields are set only by create; an instance made any other way has them null.
     */
    public static class AlertBaseDialog extends DialogFragment {
        protected Activity activity;
        protected String tag;
        protected String title;
        protected String message;
        protected OnOk onOk;

        /**
         * Registration happens here, before show. isDialogShow therefore turns true as soon as the
         * alert object exists, even before the fragment transaction has run.
         */
        static AlertBaseDialog create(Activity activity, String tag, String title, String message, OnOk onOk) {
            AlertBaseDialog alert = new AlertBaseDialog();
            alert.activity = activity;
            alert.tag = tag;
            alert.title = title;
            alert.message = message;
            alert.onOk = onOk;
            LvgDialogs.dialogs.add(tag);
            return alert;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            // The tag is removed before onOk runs, so a callback that checks isDialogShow already
            // sees this alert as gone.
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                dialogs.remove(tag);
                if (onOk != null) onOk.ok();
            });
            builder.setTitle(title);
            builder.setMessage(message);
            AlertDialog dialog = builder.create();

            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        @Override
        public void onPause() {
            super.onPause();
            // Any pause of the host, such as going to the background, removes the tag and closes
            // the alert. It is then not present after resume, and onOk never runs for it.
            dialogs.remove(tag);
            dismiss();
        }
    }

    /**
     * No tag check and no entry in dialogs: each call adds another network dialog.
     */
    public static DialogFragment showNetworkConnectionDialog(Activity activity, OnSettingAndCancel listener) {
        LvgDialogs.SettingAndCancelDialog networkDialog = new LvgDialogs.SettingAndCancelDialog();
        networkDialog.setActivity(activity);
        networkDialog.setListener(listener);
        networkDialog.show(activity.getFragmentManager(), "NetworkConnectionDialog");

        return networkDialog;
    }

    /**
     * Base for Settings/Cancel dialogs. Its setters return this typed as the base class, and
     * subclasses read both fields in onCreateDialog.
     */
    public static class SettingAndCancel extends DialogFragment {
        protected Activity activity;
        protected OnSettingAndCancel listener;

        public SettingAndCancel setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public SettingAndCancel setListener(OnSettingAndCancel listener) {
            this.listener = listener;
            return this;
        }

        @Override
        public void onPause() {
            // Closing on pause means neither setting nor cancel is called when the host pauses
            // with the dialog up.
            this.dismiss();
            super.onPause();
        }
    }

    public static class SettingAndCancelDialog extends SettingAndCancel {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Title, message and button labels here are literal strings, unlike the other dialogs,
            // which read string resources.
            builder.setTitle("Error");
            builder.setMessage("Please check internet connection");
            builder.setPositiveButton("Settings", (dialog, which) -> {
                // The fragment is dismissed before the listener runs. The listener has no null
                // check, so it must be set before show.
                dismiss();
                listener.setting();
            });
            builder.setNegativeButton("Cancel", (dialog, which) -> {
                dismiss();
                listener.cancel();
            });
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);

            return dialog;
        }
    }

    public interface OnSettingAndCancel {
        void setting();

        void cancel();
    }

    public static DialogFragment showResumeStreamDialog(Activity activity, OnOkAndCancel listener) {
        LvgDialogs.ResumeStreamDialog resumeStreamDialog = new LvgDialogs.ResumeStreamDialog();
        resumeStreamDialog.setActivity(activity);
        resumeStreamDialog.setListener(listener);
        // No duplicate check: repeated calls stack further instances under the same tag.
        resumeStreamDialog.show(activity.getFragmentManager(), "ResumeStreamDialog");

        return resumeStreamDialog;
    }

    public static DialogFragment showResumeRecordingDialog(Activity activity, OnOkAndCancel listener) {
        LvgDialogs.ResumeRecordingDialog resumeRecordingDialog = new LvgDialogs.ResumeRecordingDialog();
        resumeRecordingDialog.setActivity(activity);
        resumeRecordingDialog.setListener(listener);
        // Same as the resume stream dialog apart from the dialog class and tag.
        resumeRecordingDialog.show(activity.getFragmentManager(), "ResumeRecordingDialog");

        return resumeRecordingDialog;
    }

    /**
     * Same setter and pause-dismiss pattern as SettingAndCancel, for OK/Cancel listeners.
     */
    public static class OkAndCancel extends DialogFragment {
        protected Activity activity;
        protected OnOkAndCancel listener;

        public OkAndCancel setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public OkAndCancel setListener(OnOkAndCancel listener) {
            this.listener = listener;
            return this;
        }

        @Override
        public void onPause() {
            this.dismiss();
            super.onPause();
        }
    }

    public interface OnOkAndCancel {
        void ok();

        void cancel();
    }

    public static class ResumeStreamDialog extends OkAndCancel {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setMessage(activity.getString(R.string.message_resume_streaming));
            // OK calls listener.ok and Cancel calls listener.cancel, each after dismiss. Only the
            // message differs from ResumeRecordingDialog.
            builder.setPositiveButton(activity.getString(R.string.ok), (dialog, which) -> {
                dismiss();
                listener.ok();
            });
            builder.setNegativeButton(activity.getString(R.string.cancel), (dialog, which) -> {
                dismiss();
                listener.cancel();
            });

            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }

    public static class ResumeRecordingDialog extends OkAndCancel {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setMessage(activity.getString(R.string.message_resume_recording));
            builder.setPositiveButton(activity.getString(R.string.ok), (dialog, which) -> {
                dismiss();
                listener.ok();
            });
            builder.setNegativeButton(activity.getString(R.string.cancel), (dialog, which) -> {
                dismiss();
                listener.cancel();
            });

            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }

    public static DialogFragment showInternetConnectionProblemDialog(Activity activity, OnTryAgainAndExit listener) {
        // Typed as the base class because setActivity and setListener return TryAgainAndExit.
        TryAgainAndExit alertProblemConnection = new AlertProblemConnection();
        alertProblemConnection.setActivity(activity);
        alertProblemConnection.setListener(listener);
        // Like the other listener dialogs, this one is not checked by tag and not registered in
        // dialogs.
        alertProblemConnection.show(activity.getFragmentManager(), "AlertProblemConnection");

        return alertProblemConnection;
    }

    public static DialogFragment showWrongVersionsDialog(Activity activity, OnTryAgainAndExit listener) {
        TryAgainAndExit wrongVersionsDialog = new WrongVersionsDialog();
        wrongVersionsDialog.setActivity(activity);
        wrongVersionsDialog.setListener(listener);
        wrongVersionsDialog.show(activity.getFragmentManager(), "WrongVersionsDialog");

        return wrongVersionsDialog;
    }

    public static class TryAgainAndExit extends DialogFragment {
        protected Activity activity;
        protected OnTryAgainAndExit listener;

        public TryAgainAndExit setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public TryAgainAndExit setListener(OnTryAgainAndExit listener) {
            this.listener = listener;
            return this;
        }

        @Override
        public void onPause() {
            this.dismiss();
            super.onPause();
        }
    }

    public interface OnTryAgainAndExit {
        void again();

        void exit();
    }

    public static class AlertProblemConnection extends TryAgainAndExit {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.error));
            builder.setMessage(activity.getString(R.string.error_no_network));
            builder.setPositiveButton(activity.getString(R.string.try_again), (dialog, which) -> {
                dismiss();
                listener.again();
            });
            builder.setNegativeButton(activity.getString(R.string.exit), (dialog, which) -> {
                dismiss();
                listener.exit();
            });
            builder.setCancelable(false);

            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }

    public static class WrongVersionsDialog extends TryAgainAndExit {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(activity.getString(R.string.error_update_app));
            // The update button calls again and cancel calls exit, so the listener's again handles
            // the update choice. Unlike AlertProblemConnection, this dialog sets no title.
            builder.setPositiveButton(activity.getString(R.string.update), (dialog, which) -> {
                dismiss();
                listener.again();
            });
            builder.setNegativeButton(activity.getString(R.string.cancel), (dialog, which) -> {
                dismiss();
                listener.exit();
            });
            builder.setCancelable(false);

            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }

    public static DialogFragment showEnableGPSDialog(Activity activity) {
        String tag = "EnableGPSDialog";
        BaseDialog baseDialog = null;
        // Guarded by tag, and built through BaseDialog, so unlike the other listener dialogs it is
        // registered in dialogs while shown.
        if (activity.getFragmentManager().findFragmentByTag(tag) == null) {
            baseDialog = BaseDialog.create(activity, tag, "", activity.getString(R.string.dialog_enable_device_gps), R.string.settings, R.string.skip, new OnSettingAndCancel() {
                @Override
                public void setting() {
                    // Opens the system location settings screen from the captured activity. The
                    // skip branch below only closes the dialog.
                    activity.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }

                @Override
                public void cancel() {
                }
            });
            // The tag passed to show is the same literal as tag, which keeps the findFragmentByTag
            // guard above matching this fragment.
            baseDialog.show(activity.getFragmentManager(), "EnableGPSDialog");
        }
        return baseDialog;
    }

    /**
     * Two-button counterpart of AlertBaseDialog. Its button labels are string resource ids, and
     * either button or a pause removes its tag.
     */
    public static class BaseDialog extends DialogFragment {
        protected Activity activity;
        protected String tag;
        protected String title;
        protected String message;
        protected int resPositive;
        protected int resNegative;
        protected OnSettingAndCancel listener;

        /**
         * resPositive and resNegative must be valid string resource ids, since the builder
         * resolves them. listener must be non-null, because both buttons call it without a check.
         */
        static BaseDialog create(Activity activity, String tag, String title, String message, int resPositive, int resNegative, OnSettingAndCancel listener) {
            BaseDialog baseDialog = new BaseDialog();
            baseDialog.activity = activity;
            baseDialog.tag = tag;
            baseDialog.title = title;
            baseDialog.message = message;
            baseDialog.resPositive = resPositive;
            baseDialog.resNegative = resNegative;
            baseDialog.listener = listener;
            dialogs.add(tag);
            return baseDialog;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            // The order is: remove the tag, dismiss, then call the listener. When the GPS dialog
            // opens the settings screen, isDialogShow has already dropped this tag.
            builder.setPositiveButton(resPositive, (dialog, which) -> {
                dialogs.remove(tag);
                dismiss();
                listener.setting();
            });
            builder.setNegativeButton(resNegative, (dialog, which) -> {
                dialogs.remove(tag);
                dismiss();
                listener.cancel();
            });
            builder.setTitle(title);
            builder.setMessage(message);
            AlertDialog dialog = builder.create();

            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        @Override
        public void onPause() {
            super.onPause();
            // Opening the settings screen pauses the host and so also reaches this point. Removing
            // a tag that is no longer in the HashSet does nothing.
            dialogs.remove(tag);
            dismiss();
        }
    }
}
