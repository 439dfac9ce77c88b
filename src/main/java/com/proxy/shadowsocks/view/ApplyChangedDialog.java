/*
 * Wraps a title-less Dialog showing the apply-changes layout and reports which of its two buttons
 * was pressed through an optional listener.
 */
package com.proxy.shadowsocks.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.proxy.shadowsocks.R;

public class ApplyChangedDialog {

    private Dialog mDialog;

    public ApplyChangedDialog(Context context) {
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.apply_changed_alert);
        // Each button dismisses first, then calls the listener read at click time, so setListener
        // may be called after construction; the negative button maps to onRestartVpn and the
        // positive one to onLater.
        mDialog.findViewById(R.id.snap_alert_negative_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialog != null)
                    mDialog.dismiss();
                if (listener != null)
                    listener.onRestartVpn();
            }
        });
        mDialog.findViewById(R.id.snap_alert_positive_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialog != null)
                    mDialog.dismiss();
                if (listener != null)
                    listener.onLater();
            }
        });
    }

    public void show() {
        // Skipped while already showing, so repeated calls reuse the one open window.
        if (!isShowing())
            mDialog.show();
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }


    private OnApplyChangeDialogListener listener;

    public void setListener(OnApplyChangeDialogListener listener) {
        this.listener = listener;
    }

    public interface OnApplyChangeDialogListener {
        void onRestartVpn();

        void onLater();
    }
}
