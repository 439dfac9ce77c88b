/*
 * Shows a title-less confirmation dialog before disconnecting the VPN.
 */
package com.proxy.shadowsocks.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.proxy.shadowsocks.R;
import com.proxy.shadowsocks.utils.VpnManager;

public class DisconnectConfirmDialog {

    /**
     * Built in the constructor, so show and isShowing can be called on any instance.
     */
    private  Dialog mDialog;
    public DisconnectConfirmDialog(Context context){
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.main_disconn_alert);
        // The negative button confirms: it dismisses and then clears the running flag through
        // VpnManager.stopVpn; the positive button only dismisses.
        mDialog.findViewById(R.id.snap_alert_negative_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mDialog!=null)
                    mDialog.dismiss();
                VpnManager.getInstance().stopVpn();
            }
        });
        mDialog.findViewById(R.id.snap_alert_positive_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mDialog!=null)
                    mDialog.dismiss();
            }
        });
    }
    public void show(){
        // Skipped while the dialog is already showing, so repeated taps open only one window.
        if(!isShowing())
            mDialog.show();
    }
    public boolean isShowing(){
        return mDialog.isShowing();
    }
}
