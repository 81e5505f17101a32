package com.zalrotia.sdk.activities.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import com.zalrotia.sdk.R;
import com.zalrotia.sdk.enums.WorkStatus;
import com.zalrotia.sdk.singletons.CommonSingleton;

/**
 * Shows the SDK's modal alert dialogs one at a time. Every show method first dismisses the dialog
 * held in sDialog, so a new dialog always replaces the previous one.
 */
public class DialogsHelper {

    /**
     * The single dialog currently tracked by the helper. Each show method overwrites it, and
     * dismissOfflineDialog clears it.
     */
    private static AlertDialog sDialog;

    /**
     * Displays Alert dialog with message and only neutral button.
     * Neutral listener is optional.
     *
     * @param ctx               Context.
     * @param message           Message.
     * @param neutralBtn        Neutral button text.
     * @param neutralListener   Neutral button click listener (optional).
     */
    public static final void showAlertDialog(Context ctx, String message, String neutralBtn,
                                             DialogInterface.OnClickListener neutralListener) {
        showAlertDialog(ctx, null, message, null,
                null, null, null, neutralBtn, neutralListener);
    }

    /**
     * Displays Alert dialog with message, title, and only neutral button.
     * Neutral listener is optional.
     *
     * @param ctx               Context.
     * @param title             Title text (optional).
     * @param message           Message.
     * @param neutralBtn        Neutral button text.
     * @param neutralListener   Neutral button click listener (optional).
     */
    public static final void showAlertDialog(Context ctx, String title, String message, String neutralBtn,
                                             DialogInterface.OnClickListener neutralListener) {
        showAlertDialog(ctx, title, message, null, null, null,
                null, neutralBtn, neutralListener);
    }

    /**
     * Displays Alert dialog with message, and positive and negative buttons.
     * Both buttons listeners can be optional, but at least of them must be set.
     *
     * @param ctx               Context.
     * @param title             Title text (optional).
     * @param message           Message.
     * @param positiveBtn       Positive button text.
     * @param negativeBtn       Negative button text.
     * @param positiveListener  Positive button click listener (optional).
     * @param negativeListener  Negative button click listener (optional).
     */
    public static final void showAlertDialog(Context ctx, String title, String message,
                                             String positiveBtn, String negativeBtn,
                                             DialogInterface.OnClickListener positiveListener,
                                             DialogInterface.OnClickListener negativeListener) {
        showAlertDialog(ctx, title, message, positiveBtn, negativeBtn, positiveListener,
                negativeListener, null, null);
    }

    /**
     * Displays Alert dialog with message, title, positive, negative, or neutral buttons.
     * All buttons listeners can be optional, but at least of them must be set.
     *
     * @param ctx               Context.
     * @param title             Title text (optional).
     * @param message           Message.
     * @param positiveBtn       Positive button text.
     * @param negativeBtn       Negative button text.
     * @param positiveListener  Positive button click listener (optional).
     * @param negativeListener  Negative button click listener (optional).
     * @param neutralBtn        Neutral button text.
     * @param neutralListener   Neutral button click listener (optional).
     */
    public static final void showAlertDialog(Context ctx, String title, String message,
                                             String positiveBtn, String negativeBtn,
                                             DialogInterface.OnClickListener positiveListener,
                                             DialogInterface.OnClickListener negativeListener,
                                             String neutralBtn,
                                             DialogInterface.OnClickListener neutralListener) {
        // Closes whatever this helper last showed, of any kind, before building the new dialog.
        dismissOfflineDialog();

        if (sDialog != null && sDialog.isShowing()) {
            sDialog.dismiss();
            sDialog = null;
        }

        // A null context still closes the previous dialog but shows nothing new.
        if (ctx == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        // Back press cannot close the dialog; it closes only through a button or another call to
        // this helper.
        builder.setCancelable(false);

        if (title != null && !TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        if (message != null && !TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }

        // A button is added whenever its text is non-empty. A button without a listener just
        // closes the dialog. If no text is given, the dialog has no button and stays open until
        // this helper dismisses it.
        if (positiveBtn != null && !TextUtils.isEmpty(positiveBtn)) {
            builder.setPositiveButton(positiveBtn, positiveListener);
        }

        if (negativeBtn != null && !TextUtils.isEmpty(negativeBtn)) {
            builder.setNegativeButton(negativeBtn, negativeListener);
        }

        if (neutralBtn != null && !TextUtils.isEmpty(neutralBtn)) {
            builder.setNeutralButton(neutralBtn, neutralListener);
        }

        sDialog = builder.create();
        // Together with setCancelable(false), this makes the dialog fully modal.
        sDialog.setCanceledOnTouchOutside(false);
        sDialog.show();
    }

    /**
     * Asks the user to turn on location. Unlike the generic alert, ctx is dereferenced here, so it
     * must be non-null.
     */
    public static final void showEnableGPSDialog(final Context ctx) {
        dismissOfflineDialog();

        if (sDialog != null && sDialog.isShowing()) {
            sDialog.dismiss();
            sDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setCancelable(false);

        builder.setMessage(ctx.getString(R.string.dialog_enable_device_gps));

        builder.setPositiveButton(ctx.getString(R.string.settings), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Opens the system location settings screen, then closes this dialog.
                ctx.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                dialogInterface.dismiss();
            }
        });

        builder.setNegativeButton(ctx.getString(R.string.skip), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        });

        sDialog = builder.create();
        sDialog.setCanceledOnTouchOutside(false);
        sDialog.show();
    }

    /**
     * Offers offline mode. The callback may be null.
     */
    public static final void showOfflineDialog(final Context ctx, final OnOfflineCallback callback) {
        dismissOfflineDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(ctx.getString(R.string.dialog_switch_to_offline_mode));
        builder.setCancelable(false);

        builder.setPositiveButton(ctx.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The global work status is switched before the callback runs, so onSuccess
                // already sees OFFLINE_MODE.
                CommonSingleton.getInstance().setAppWorkStatus(WorkStatus.OFFLINE_MODE);

                if (callback != null) {
                    callback.onSuccess();
                }
                dialogInterface.dismiss();
            }
        });

        builder.setNegativeButton(ctx.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Cancel leaves the work status unchanged and only notifies the caller.
                if (callback != null) {
                    callback.onCancel();
                }
                dialogInterface.dismiss();
            }
        });

        sDialog = builder.create();
        sDialog.setCanceledOnTouchOutside(false);
        sDialog.show();
    }

    /**
     * Title and message are set as given, with no empty check.
     */
    public static void showInputNamesDialog(Context ctx, String title, String message) {
        dismissOfflineDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);

        builder.setPositiveButton(ctx.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        });

        sDialog = builder.create();
        sDialog.setCanceledOnTouchOutside(false);
        sDialog.show();
    }

    /**
     * Despite its name, this closes whichever dialog this helper is tracking. The reference is
     * cleared even when that dialog is not showing, so a stale dialog is never dismissed again
     * later.
     */
    public static void dismissOfflineDialog() {
        if (sDialog != null && sDialog.isShowing()) {
            sDialog.dismiss();
        }

        sDialog = null;
    }

    /**
     * Result of the offline-mode prompt. onSuccess is called after the status change, onCancel on
     * Cancel.
     */
    public interface OnOfflineCallback {
        void onSuccess();
        void onCancel();
    }

    public static void showAlertLogIn(final Context ctx) {
        dismissOfflineDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(ctx.getString(R.string.error_should_login_to_share));
        builder.setPositiveButton(ctx.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        sDialog = builder.create();
        sDialog.setCanceledOnTouchOutside(false);
        // Set on the dialog rather than the builder; the effect is the same, blocking back press.
        sDialog.setCancelable(false);
        sDialog.show();
    }

    public static void showAlertRunStream(final Context ctx) {
        dismissOfflineDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(ctx.getString(R.string.error_should_start_streaming_to_share));
        builder.setPositiveButton(ctx.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        sDialog = builder.create();
        sDialog.setCanceledOnTouchOutside(false);
        sDialog.setCancelable(false);
        sDialog.show();
    }
}
