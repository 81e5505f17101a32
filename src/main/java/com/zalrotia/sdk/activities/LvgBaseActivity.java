/*
 * Gives the SDK's screens a common base. It hides the window title and swaps fragments. It also
 * reacts to EventAlert events from the default EventBus by showing or hiding a blocking spinner or
 * one info or error alert. The activity is on the bus only between onStart and onStop, so events
 * posted while it is stopped do not reach it. mDialog and mCommonAlert each hold at most one
 * dialog. The alert's OK button can open a store page or the sign-in screen, depending on the HTTP
 * code the event carries.
 */
package com.zalrotia.sdk.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import com.zalrotia.sdk.R;
import com.zalrotia.sdk.activities.dummy.StartAuthActivity;
import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk.constants.LibraryVariants;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.ui.SpinnerDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import restmodule.net.Rest;

public abstract class LvgBaseActivity extends AppCompatActivity {

    private AlertDialog mCommonAlert;
    protected Dialog mDialog;

    /**
     * Subclass hooks. This class never calls init, initViews or initListeners itself, so each
     * subclass decides when and in what order they run.
     */
    protected abstract void init();

    protected abstract void initViews();

    protected abstract void initListeners();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The title feature must be requested before any content is set. Calling it before
        // super.onCreate puts it ahead of any setContentView a subclass makes afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }

    public void replaceFragment(Fragment frag, int place) {
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        // The fragment in the container with id place, if any, is removed and frag is added.
        // commit only schedules the change, so it happens after this method returns.
        trans.replace(place, frag);
        trans.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A spinner still on screen is closed so its window does not outlive the activity.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = null;
    }

    @Override
    protected void onStart() {
        // EventBus throws if the same subscriber registers twice, so registration is skipped when
        // onStart runs again without an unregister.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    protected void showDialog() {
        // A spinner still showing is kept, so the next SPINNER_HIDE closes it.
        if (mDialog != null && mDialog.isShowing()) {
            return;
        }
        // The spinner has a transparent window and cannot be cancelled, so only dismissDialog
        // closes it, through SPINNER_HIDE or a subclass call.
        mDialog = new SpinnerDialog(this);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
    }

    protected void dismissDialog() {
        // Any exception from dismiss is printed and swallowed. In that case mDialog is not
        // cleared.
        try {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * MAIN thread mode delivers the event on the UI thread whatever thread posted it, so dialogs
     * can be built here directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventAlert(final EventAlert event) {
        switch (event.type) {
            case SPINNER_SHOW:
                showDialog();
                break;
            case SPINNER_HIDE:
                dismissDialog();
                break;
            case INFO:
            case ERROR:
                // A newer INFO or ERROR replaces an alert that is still showing, so only the
                // latest message stays on screen.
                if (mCommonAlert != null && mCommonAlert.isShowing()) {
                    mCommonAlert.dismiss();
                    mCommonAlert = null;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                // An ERROR with no title gets the generic error title. An INFO with no title has
                // none.
                if (event.title != null) {
                    builder.setTitle(event.title);
                } else if (event.type == EventAlert.Type.ERROR) {
                    builder.setTitle(getString(R.string.error));
                }
                if (event.message != null) {
                    builder.setMessage(event.message);
                } else if (event.type == EventAlert.Type.ERROR) {
                    // For an ERROR with no message, a CONNECTION error type gets the no-network
                    // text.
                    switch (event.errorType) {
                        case CONNECTION:
                            builder.setMessage(getString(R.string.error_no_network));
                            break;
                        default:
                            builder.setMessage(event.message);
                            break;
                    }
                }
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // HTTP_UPGRADE_REQUIRED opens the store link, the PRO one when the app
                        // type is PRO, and HTTP_UNAUTHORIZED opens the sign-in screen. Any other
                        // code only closes the alert.
                        switch (event.errorCode) {
                            case Rest.HTTP_UPGRADE_REQUIRED: {
                                String url = getString(R.string.link_on_google_play_base);
                                if (CommonSingleton.getInstance().getAppType() == LibraryVariants.PRO) {
                                    url = getString(R.string.link_on_google_play_pro);
                                }
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                            }
                            break;
                            case Rest.HTTP_UNAUTHORIZED:
                                StartAuthActivity.start(LvgBaseActivity.this);
                                break;
                        }
                        dialogInterface.dismiss();
                    }
                });
                mCommonAlert = builder.create();
                mCommonAlert.show();
                break;
        }
    }

    /**
     * A separate progress dialog with its own message, kept apart from the mDialog spinner.
     */
    private ProgressDialog confDialog;

    protected void showProgressDialog(String message) {
        // Any dialog from an earlier call is closed first, so repeated calls do not stack dialogs.
        dismissProgressDialog();
        confDialog = new ProgressDialog(LvgBaseActivity.this);
        confDialog.setCancelable(false);
        confDialog.setMessage(message);
        confDialog.setCanceledOnTouchOutside(false);

        confDialog.show();
    }

    protected void dismissProgressDialog() {
        if (confDialog != null && confDialog.isShowing()) {
            confDialog.dismiss();
            confDialog = null;
        }
    }

}
