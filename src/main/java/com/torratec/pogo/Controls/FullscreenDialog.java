/*
 * Dialog fragment base whose window fills the screen with no background drawable and uses a
 * configurable window animation style. It records a page view on every resume when a tracking name
 * is set, and reports dismissal to an optional listener. The listener is called from
 * onDismiss(DialogInterface) when a dialog exists, and directly from dismiss() when the fragment
 * has no dialog. The progress-dialog helpers forward to the host activity only when it is a
 * BaseActivity.
 */
package com.torratec.pogo.Controls;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torratec.pogo.BaseActivity;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.OnCompletionHandler;
import com.torratec.pogo.Utils.Utils;

public class FullscreenDialog extends DialogFragment {
    public static final int ANIMATION_TIME = 240;
    /**
     * Style set on the window animations in onActivityCreated; a later change through the setter
     * is not applied to a window that already exists.
     */
    int windowAnimations = R.style.DialogAnimation;

    public void setWindowAnimations(int windowAnimations) {
        this.windowAnimations = windowAnimations;
    }

    public static abstract class DialogListener {
        public abstract void onDismiss(DialogFragment fragment);
    }
    DialogListener listener;
    String pageTracking;

    public void setPageTracking(String pageTracking) {
        this.pageTracking = pageTracking;
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            // Runs in onStart, after the dialog window exists; MATCH_PARENT on both axes and a
            // null background let the content cover the whole screen without the window's default
            // background.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!TextUtils.isEmpty(pageTracking)) {
            Utils.trackPageView(getContext(), pageTracking);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getDialog() is null when the fragment is not shown as a dialog, so the style is only set
        // when a window exists.
        if (getDialog() != null)
            getDialog().getWindow().getAttributes().windowAnimations = windowAnimations;
    }

    @Override
    public void dismiss() {
        if (isAdded()) {
            // With no dialog, onDismiss(DialogInterface) is never reached, so the listener is told
            // here instead; with a dialog this branch is skipped and the notice comes from
            // onDismiss.
            if (getDialog() == null && listener != null)
                listener.onDismiss(this);
            super.dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        if (listener != null)
            listener.onDismiss(this);
    }

    protected void showProgressDialog() {
        // Does nothing when the host is not a BaseActivity.
        if (getActivity() instanceof BaseActivity)
            ((BaseActivity)getContext()).showProgressDialog();
    }


    protected void showProgressDialog(OnCompletionHandler onDismiss) {
        if (getActivity() instanceof BaseActivity)
            ((BaseActivity)getContext()).showProgressDialog(onDismiss);
    }


    protected void hideProgressDialog() {
        if (getActivity() instanceof BaseActivity)
            ((BaseActivity)getContext()).hideProgressDialog();
    }
}
