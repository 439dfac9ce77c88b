/*
 * Lists the servers and highlights the row whose display name matches the country name of the
 * current VPN config. That name is read once, when the adapter is created, so a later change of
 * config is not seen by this adapter. setList must supply a list before the view calls getCount.
 * Each row shows a region icon chosen by country code, or a default icon when no region icon is
 * found.
 */
package com.proxy.shadowsocks.adapter;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.proxy.shadowsocks.R;
import com.proxy.shadowsocks.base.BaseApplication;
import com.proxy.shadowsocks.bean.ServerBean;
import com.proxy.shadowsocks.utils.ImageUtil;
import com.proxy.shadowsocks.utils.VpnManager;

import java.util.List;

public class ServerListAdapter extends BaseAdapter {

    private List<ServerBean> mServerBeans;
    /**
     * Field initializers run before the constructor body, so the empty check below sees this
     * value.
     */
    private String currentCountry = VpnManager.getInstance().getCurrentConfig().countryName;

    public ServerListAdapter() {
        // The match in getView compares against getDisplayName. This default therefore highlights
        // a row only when that row's display name equals the default string.
        if(TextUtils.isEmpty(currentCountry)) {
            currentCountry = BaseApplication.getInstance().getString(R.string.server_name_default);
        }
    }

    /**
     * Keeps the caller's list reference; getCount and getView read it directly.
     */
    public void setList(List<ServerBean> mServerBeans) {
        this.mServerBeans = mServerBeans;
    }

    @Override
    public int getCount() {
        return mServerBeans.size();
    }

    @Override
    public Object getItem(int i) {
        return mServerBeans.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder mHolder;
        if (view == null) {
            mHolder = new ViewHolder();
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_server_list, null);
            mHolder.serverName = (TextView) view.findViewById(R.id.server_name);
            mHolder.serverIcon = (ImageView) view.findViewById(R.id.server_icon);
            mHolder.selection = (ImageView) view.findViewById(R.id.selection);
            mHolder.serverItem = (RelativeLayout) view.findViewById(R.id.server_item);

            view.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) view.getTag();
        }

        ServerBean mServerBean = mServerBeans.get(i);

        // Every branch sets all four properties, because a reused row keeps the styling of the row
        // it last showed. setTextSize takes sp units, so the selected row is 18sp and the others
        // are 16sp.
        if(currentCountry.equals(mServerBean.getDisplayName())) {
            mHolder.selection.setVisibility(View.VISIBLE);
            mHolder.serverName.setTextColor(Color.parseColor("#2787FF"));
            mHolder.serverItem.setBackgroundColor(viewGroup.getContext().getResources().getColor(R.color.white));
            mHolder.serverName.setTextSize(18);
        } else {
            mHolder.selection.setVisibility(View.GONE);
            mHolder.serverName.setTextColor(viewGroup.getContext().getResources().getColor(R.color.white));
            mHolder.serverItem.setBackgroundColor(viewGroup.getContext().getResources().getColor(R.color.server_list_bg));
            mHolder.serverName.setTextSize(16);
        }

        // When no region drawable comes back for the code, including an empty code, the default
        // icon is used.
        Drawable drawable = ImageUtil.getRegionDrawable(viewGroup.getContext(), mServerBean.getCountryCode());
        if (drawable != null) {
            mHolder.serverIcon.setImageDrawable(drawable);
        } else {
            mHolder.serverIcon.setImageDrawable(ImageUtil.getAppDrawable(viewGroup.getContext(), R.drawable.icon_default));
        }

        // A row with an empty country code shows the default name, but highlighting still uses its
        // display name.
        if(TextUtils.isEmpty(mServerBean.getCountryCode())) {
            mHolder.serverName.setText(viewGroup.getContext().getString(R.string.server_name_default));
        } else {
            mHolder.serverName.setText(mServerBean.getDisplayName());
        }

        return view;
    }

    class ViewHolder {
        private TextView serverName;
        private ImageView serverIcon;
        private RelativeLayout serverItem;
        private ImageView selection;
    }

}
