/*
 * Shows every installed app except this one, each with a switch that adds it to or removes it from
 * AppProxyManager's chosen apps. Each flip is saved at once through setAppProxy. onCreate loads
 * the apps and copies the choice as it stood on opening. onBackPressed, which the toolbar's back
 * arrow also calls, compares that copy with the current choice. Only when they differ and the VPN
 * is running does it show ApplyChangedDialog, whose two callbacks either restart the VPN or just
 * leave.
 */
package com.proxy.shadowsocks.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.proxy.shadowsocks.R;
import com.proxy.shadowsocks.base.BaseActivity;
import com.proxy.shadowsocks.core.AppInfo;
import com.proxy.shadowsocks.core.AppProxyManager;
import com.proxy.shadowsocks.utils.VpnManager;
import com.proxy.shadowsocks.view.ApplyChangedDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The installed apps, each with a switch that puts it in or out of the apps using the VPN. On
 * leaving with the VPN running and the choice changed, ApplyChangedDialog offers a restart.
 */
public class AppUsingVpnActivity extends BaseActivity implements ApplyChangedDialog.OnApplyChangeDialogListener {
    private AppProxyManager mManager;
    /**
     * A separate list, because setAppProxy removes from and adds to proxyAppInfo in place, so
     * holding the same list would always compare equal.
     */
    private List<AppInfo> mChoiceAtStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_using);
        initBackToolbar(R.id.app_toolbar);
        mManager = AppProxyManager.Instance;
        // Must run before the adapter is set, since getCount and getView read mlistAppInfo.
        mManager.loadApps();
        mChoiceAtStart = new ArrayList<>(mManager.proxyAppInfo);
        ((ListView) findViewById(R.id.app_list)).setAdapter(new AppAdapter());
    }

    @Override
    public void onBackPressed() {
        // Compared both ways as sets, so order does not count. Turning an app off and on again
        // moves it to the end of proxyAppInfo but still counts as unchanged. Membership goes by
        // AppInfo's equals, as in isAppProxy.
        boolean changed = !(mChoiceAtStart.containsAll(mManager.proxyAppInfo)
                && mManager.proxyAppInfo.containsAll(mChoiceAtStart));
        if (changed && VpnManager.getInstance().isVpnRunning()) {
            ApplyChangedDialog dialog = new ApplyChangedDialog(this);
            dialog.setListener(this);
            dialog.show();
        } else {
            // With nothing changed, or the VPN not running, the saved choice simply applies at the
            // next start.
            finish();
        }
    }

    @Override
    public void onRestartVpn() {
        // The VPN was running, so its permission is granted: the service starts again at once and
        // waits for the running VPN to end.
        VpnManager.getInstance().stopVpn();
        VpnManager.getInstance().startVPNService(this);
        finish();
    }

    @Override
    public void onLater() {
        finish();
    }

    private class AppAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mManager.mlistAppInfo.size();
        }

        @Override
        public Object getItem(int i) {
            return mManager.mlistAppInfo.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_app, viewGroup, false);
            }
            final AppInfo app = mManager.mlistAppInfo.get(i);
            ((ImageView) view.findViewById(R.id.app_icon)).setImageDrawable(app.getAppIcon());
            ((TextView) view.findViewById(R.id.app_label)).setText(app.getAppLabel());
            Switch appSwitch = (Switch) view.findViewById(R.id.app_switch);
            // The old listener is cleared first: on a recycled row, setChecked would otherwise
            // fire the listener bound to the row's previous app and change that app's choice.
            appSwitch.setOnCheckedChangeListener(null);
            appSwitch.setChecked(mManager.isAppProxy(app));
            appSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    // Saved at once, so leaving through the dialog's Later keeps the change too.
                    mManager.setAppProxy(app, checked);
                }
            });
            return view;
        }
    }
}
