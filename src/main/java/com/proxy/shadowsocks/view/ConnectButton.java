/*
 * Provides a connect button view whose inflated layout holds a start image and a stop image and
 * which spins while connecting. startConnect begins the rotation with the start image shown,
 * connected stops it and swaps to the stop image, and disConnected swaps back without touching the
 * animation.
 */
package com.proxy.shadowsocks.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.proxy.shadowsocks.R;

public class ConnectButton extends RelativeLayout {


    private Animation operatingAnim;

    public ConnectButton(Context context) {
        super(context);
        initView();
    }

    public ConnectButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ConnectButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }


    private void initView() {
        // Inflated with no parent, then added; start_image and stop_image are looked up later
        // through this view.
        addView(LayoutInflater.from(getContext()).inflate(R.layout.connect_button_layout, null));
        operatingAnim = AnimationUtils.loadAnimation(getContext(), R.anim.connect_roate);
        // A linear interpolator keeps the rotation speed constant instead of easing in and out on
        // each cycle.
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
    }

    public void startConnect() {
        this.startAnimation(operatingAnim);
        findViewById(R.id.start_image).setVisibility(VISIBLE);
        findViewById(R.id.stop_image).setVisibility(GONE);
    }

    public void connected() {
        this.clearAnimation();
        operatingAnim.cancel();
        findViewById(R.id.start_image).setVisibility(GONE);
        findViewById(R.id.stop_image).setVisibility(VISIBLE);
    }

    public void disConnected() {
        findViewById(R.id.start_image).setVisibility(VISIBLE);
        findViewById(R.id.stop_image).setVisibility(GONE);
    }

}
