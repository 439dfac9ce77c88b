/*
 * Shows a five-star rating dialog that first plays a highlight sweep across the stars and then
 * lets the user pick a score. onCreate sizes the window and fills the title for the chosen type;
 * each time the window gains focus, start runs the sweep, in which showStarAnim animates one star
 * and, when that animation ends, lights the next and recurses until the fifth, after which all
 * stars turn grey. Star taps and touches are wired up 1400 ms after each sweep step begins, so
 * earlier taps do nothing. A tap fills stars up to the chosen one, records mScore, replays that
 * star's animation and dismisses the dialog when it ends.
 */
package com.proxy.shadowsocks.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.proxy.shadowsocks.R;
import com.proxy.shadowsocks.utils.Util;
import com.proxy.vpn.commonlibary.SharedPrefsUtil;

public class RateStarDialog extends Dialog implements android.view.View.OnClickListener, View.OnTouchListener {
    private static final String TAG = "RateStarDialog";
    /**
     * Type values passed to the constructor; initData sets the title only for these two, so any
     * other value leaves the layout's defaults.
     */
    public static final int TYPE_CONNECT_INFO = 1001;
    public static final int TYPE_CONNECTED = 2001;

    private ImageView iv_top;
    private TextView tv_title;
    private TextView tv_btn_ok;

    private ImageView iv_score1;
    private ImageView iv_score2;
    private ImageView iv_score3;
    private ImageView iv_score4;
    private ImageView iv_score5;

    /**
     * Created in onCreate; showStarAnim posts to it, so the sweep must not start before the dialog
     * is created.
     */
    private Handler mHandler = null;

    private int mScore = 0; //the score that the user selected
    private int mRateShowTime = 0; //the total time this dialog show

    private TextView tv_btn_cancel;
    private LinearLayout mBtnLayout;
    private LinearLayout mStarsLayout;

    private Context mContext;
    private int mType;

    /**
     * Stores the context for strings, colors and toasts, and the type that initData reads; views
     * are not bound until onCreate.
     */
    public RateStarDialog(Context context, int type) {
        super(context, R.style.MyDialog);
        this.mContext = context;
        this.mType = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rate_star);
        WindowManager m = getWindow().getWindowManager();
        Display d = m.getDefaultDisplay();
        WindowManager.LayoutParams p = getWindow().getAttributes();
        // Window width is 310/360 of the display width in integer math; for a 1080-pixel display,
        // 1080 * 310 = 334800, and / 360 = 930 pixels.
        p.width = d.getWidth() * 310 / 360;
        getWindow().setAttributes(p);

        mHandler = new Handler();

        // Views must be bound before initData, which writes into iv_top and tv_title.
        initView();
        initData();
    }


    private void initView() {
        iv_top = (ImageView) findViewById(R.id.iv_top);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_btn_ok = (TextView) findViewById(R.id.tv_btn_ok);

        iv_score1 = (ImageView) findViewById(R.id.iv_score1);
        iv_score2 = (ImageView) findViewById(R.id.iv_score2);
        iv_score3 = (ImageView) findViewById(R.id.iv_score3);
        iv_score4 = (ImageView) findViewById(R.id.iv_score4);
        iv_score5 = (ImageView) findViewById(R.id.iv_score5);

        tv_btn_cancel = (TextView) findViewById(R.id.tv_btn_cancel);
        mBtnLayout = (LinearLayout) findViewById(R.id.ll_btn);
        mStarsLayout = (LinearLayout) findViewById(R.id.ll_stars);

        tv_btn_ok.setOnClickListener(this);
        tv_btn_cancel.setOnClickListener(this);
    }

    private void initData() {
        // A zero score lets the sweep run; any nonzero score stops it at the next step.
        mScore = 0;

        if (this.mType == TYPE_CONNECT_INFO) {
            iv_top.setImageResource(R.drawable.icon_vpn_rate_star_title);
            // Both types highlight the substring 60% in the title text and use the same top image.
            setTitleContent(mContext.getString(R.string.rate_connect_info_content), "60%");
        } else if (this.mType == TYPE_CONNECTED) {
            iv_top.setImageResource(R.drawable.icon_vpn_rate_star_title);
            setTitleContent(mContext.getString(R.string.rate_connected_content), "60%");
        }
    }

    /**
     * set the total time this dialog show
     *
     * @param showTime
     */
    public void setRateShowTime(int showTime) {
        this.mRateShowTime = showTime;
    }

    private void updateData() {
        //show confirm btn, hide star images
        mBtnLayout.setVisibility(View.VISIBLE);
        mStarsLayout.setVisibility(View.GONE);
        //set the title content text
        tv_title.setText(R.string.rate_connected_gp_content);
    }


    private void setTitleContent(String content, String str) {
        // Only the first occurrence is colored; when str is absent the plain text is shown. For
        // content "Up to 60% faster" and str "60%", fstart is 6 and fend is 9, so characters 6 to
        // 8 get the color.
        int fstart = content.indexOf(str);
        if (fstart == -1) {
            tv_title.setText(content);
        } else {
            int fend = fstart + str.length();
            SpannableStringBuilder style = new SpannableStringBuilder(content);
            // SPAN_EXCLUSIVE_INCLUSIVE means text later inserted right after the highlight would
            // take the color too, but text inserted before it would not.
            style.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.traddic_text_color)), fstart, fend, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            tv_title.setText(style);
        }
    }

    public void showStarAnim(final ImageView view, final boolean isClick) {
        // Star one is set yellow on every call, including click replays and later sweep steps, so
        // it stays lit through the sweep until the fifth step greys all stars.
        iv_score1.setImageResource(R.drawable.vpn_star_yellow);
        Animation star_show = AnimationUtils.loadAnimation(mContext, R.anim.star_show);
        star_show.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                int i = view.getId();
                if (!isClick) {
                    // A chosen score ends the sweep, so the chosen stars stay until the dialog closes.
                    if (mScore != 0) {
                        return;
                    }
                    // Each step lights the next star and animates it, so starting from star one
                    // the chain runs 1, 2, 3, 4, 5; after star five all five go grey and the chain
                    // stops until start runs again.
                    if (i == R.id.iv_score1) {
                        iv_score2.setImageResource(R.drawable.vpn_star_yellow);
                        showStarAnim(iv_score2, false);
                    } else if (i == R.id.iv_score2) {
                        iv_score3.setImageResource(R.drawable.vpn_star_yellow);
                        showStarAnim(iv_score3, false);
                    } else if (i == R.id.iv_score3) {
                        iv_score4.setImageResource(R.drawable.vpn_star_yellow);
                        showStarAnim(iv_score4, false);
                    } else if (i == R.id.iv_score4) {
                        iv_score5.setImageResource(R.drawable.vpn_star_yellow);
                        showStarAnim(iv_score5, false);
                    } else if (i == R.id.iv_score5) {
                        iv_score1.setImageResource(R.drawable.vpn_star_grey);
                        iv_score2.setImageResource(R.drawable.vpn_star_grey);
                        iv_score3.setImageResource(R.drawable.vpn_star_grey);
                        iv_score4.setImageResource(R.drawable.vpn_star_grey);
                        iv_score5.setImageResource(R.drawable.vpn_star_grey);
                    }
                } else {
                    // A tapped star's animation finishing closes the dialog; for score five,
                    // Util.openGoogleplay was already called from onClick.
                    dismiss();
                }
            }
        });
        // Listeners are set 1400 ms after each sweep step begins, and setting them again on later
        // steps just replaces the same listener; click replays skip this.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isClick) {
                    iv_score1.setOnClickListener(RateStarDialog.this);
                    iv_score2.setOnClickListener(RateStarDialog.this);
                    iv_score3.setOnClickListener(RateStarDialog.this);
                    iv_score4.setOnClickListener(RateStarDialog.this);
                    iv_score5.setOnClickListener(RateStarDialog.this);
                    iv_score1.setOnTouchListener(RateStarDialog.this);
                    iv_score2.setOnTouchListener(RateStarDialog.this);
                    iv_score3.setOnTouchListener(RateStarDialog.this);
                    iv_score4.setOnTouchListener(RateStarDialog.this);
                    iv_score5.setOnTouchListener(RateStarDialog.this);
                }
            }
        }, 1400);
        view.startAnimation(star_show);
    }

    /**
     * Entry point used by onWindowFocusChanged; starts the sweep at star one.
     */
    public void start() {
        startAnim();
    }

    /**
     * start the rate star animation
     */
    public void startAnim() {
        showStarAnim(iv_score1, false);
    }

    @Override
    public void onClick(View v) {
        // Each star branch fills stars up to the tapped one, greys the rest, replays its animation
        // with isClick true so the dialog closes when it ends, and stores the score; mScore is set
        // right after showStarAnim returns, before any animation ends, so a pending sweep step
        // sees the nonzero score and stops.
        int i = v.getId();
        if (i == R.id.iv_score1) {
            iv_score1.setImageResource(R.drawable.vpn_star_yellow);
            iv_score2.setImageResource(R.drawable.vpn_star_grey);
            iv_score3.setImageResource(R.drawable.vpn_star_grey);
            iv_score4.setImageResource(R.drawable.vpn_star_grey);
            iv_score5.setImageResource(R.drawable.vpn_star_grey);
            showStarAnim(iv_score1, true);
            mScore = 1;
            // Scores one to four thank the user with a toast; five skips the toast.
            Toast.makeText(mContext, R.string.rate_thanks, Toast.LENGTH_SHORT).show();

        } else if (i == R.id.iv_score2) {
            iv_score1.setImageResource(R.drawable.vpn_star_yellow);
            iv_score2.setImageResource(R.drawable.vpn_star_yellow);
            iv_score3.setImageResource(R.drawable.vpn_star_grey);
            iv_score4.setImageResource(R.drawable.vpn_star_grey);
            iv_score5.setImageResource(R.drawable.vpn_star_grey);
            showStarAnim(iv_score2, true);
            mScore = 2;
            Toast.makeText(mContext, R.string.rate_thanks, Toast.LENGTH_SHORT).show();

        } else if (i == R.id.iv_score3) {
            iv_score1.setImageResource(R.drawable.vpn_star_yellow);
            iv_score2.setImageResource(R.drawable.vpn_star_yellow);
            iv_score3.setImageResource(R.drawable.vpn_star_yellow);
            iv_score4.setImageResource(R.drawable.vpn_star_grey);
            iv_score5.setImageResource(R.drawable.vpn_star_grey);
            showStarAnim(iv_score3, true);
            mScore = 3;
            Toast.makeText(mContext, R.string.rate_thanks, Toast.LENGTH_SHORT).show();

        } else if (i == R.id.iv_score4) {
            iv_score1.setImageResource(R.drawable.vpn_star_yellow);
            iv_score2.setImageResource(R.drawable.vpn_star_yellow);
            iv_score3.setImageResource(R.drawable.vpn_star_yellow);
            iv_score4.setImageResource(R.drawable.vpn_star_yellow);
            iv_score5.setImageResource(R.drawable.vpn_star_grey);
            showStarAnim(iv_score4, true);
            mScore = 4;
            Toast.makeText(mContext, R.string.rate_thanks, Toast.LENGTH_SHORT).show();

        } else if (i == R.id.iv_score5) {
            iv_score1.setImageResource(R.drawable.vpn_star_yellow);
            iv_score2.setImageResource(R.drawable.vpn_star_yellow);
            iv_score3.setImageResource(R.drawable.vpn_star_yellow);
            iv_score4.setImageResource(R.drawable.vpn_star_yellow);
            iv_score5.setImageResource(R.drawable.vpn_star_yellow);
            showStarAnim(iv_score5, true);
            mScore = 5;
            // A five-star score records the FIVESTAR flag in shared preferences and calls
            // Util.openGoogleplay, while the dialog closes only when the replayed star animation
            // ends.
            SharedPrefsUtil.putBooleanValue(SharedPrefsUtil.FIVESTAR, true);
            Util.openGoogleplay();

        } else if (i == R.id.tv_btn_ok) {
            // The ok button calls Util.openGoogleplay and dismisses at once, without setting a
            // score.
            Util.openGoogleplay();
            dismiss();

        } else if (i == R.id.tv_btn_cancel) {
            this.dismiss();

        }
    }

    @Override
    public void dismiss() {
        // Delegates to Dialog.dismiss; the sweep-end and button paths all close through this.
        super.dismiss();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each time the window regains focus the sweep restarts from star one, for example after
        // another window covered the dialog; once a score is set, the restarted sweep stops after
        // star one.
        if (hasFocus) {
            start();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();
        // ACTION_DOWN previews the fill up to the touched star, the same pattern onClick sets.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (id == R.id.iv_score1) {
                iv_score1.setImageResource(R.drawable.vpn_star_yellow);
                iv_score2.setImageResource(R.drawable.vpn_star_grey);
                iv_score3.setImageResource(R.drawable.vpn_star_grey);
                iv_score4.setImageResource(R.drawable.vpn_star_grey);
                iv_score5.setImageResource(R.drawable.vpn_star_grey);
            } else if (id == R.id.iv_score2) {
                iv_score1.setImageResource(R.drawable.vpn_star_yellow);
                iv_score2.setImageResource(R.drawable.vpn_star_yellow);
                iv_score3.setImageResource(R.drawable.vpn_star_grey);
                iv_score4.setImageResource(R.drawable.vpn_star_grey);
                iv_score5.setImageResource(R.drawable.vpn_star_grey);
            } else if (id == R.id.iv_score3) {
                iv_score1.setImageResource(R.drawable.vpn_star_yellow);
                iv_score2.setImageResource(R.drawable.vpn_star_yellow);
                iv_score3.setImageResource(R.drawable.vpn_star_yellow);
                iv_score4.setImageResource(R.drawable.vpn_star_grey);
                iv_score5.setImageResource(R.drawable.vpn_star_grey);
            } else if (id == R.id.iv_score4) {
                iv_score1.setImageResource(R.drawable.vpn_star_yellow);
                iv_score2.setImageResource(R.drawable.vpn_star_yellow);
                iv_score3.setImageResource(R.drawable.vpn_star_yellow);
                iv_score4.setImageResource(R.drawable.vpn_star_yellow);
                iv_score5.setImageResource(R.drawable.vpn_star_grey);
            } else if (id == R.id.iv_score5) {
                iv_score1.setImageResource(R.drawable.vpn_star_yellow);
                iv_score2.setImageResource(R.drawable.vpn_star_yellow);
                iv_score3.setImageResource(R.drawable.vpn_star_yellow);
                iv_score4.setImageResource(R.drawable.vpn_star_yellow);
                iv_score5.setImageResource(R.drawable.vpn_star_yellow);
            }

        }
        // ACTION_UP greys every star; the click that follows the same up event then fills them
        // again through onClick.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            iv_score1.setImageResource(R.drawable.vpn_star_grey);
            iv_score2.setImageResource(R.drawable.vpn_star_grey);
            iv_score3.setImageResource(R.drawable.vpn_star_grey);
            iv_score4.setImageResource(R.drawable.vpn_star_grey);
            iv_score5.setImageResource(R.drawable.vpn_star_grey);
        }
        // Returning false leaves the event unconsumed, so the view's own handling still delivers
        // onClick.
        return false;
    }

}
