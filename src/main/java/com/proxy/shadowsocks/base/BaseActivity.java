package com.proxy.shadowsocks.base;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens; each sets its own Toolbar as the action bar.
 */
public class BaseActivity extends AppCompatActivity {
}
