/*
 * Collects user feedback from four problem choices that the user can toggle, an optional email and
 * a free-text message. When the submit menu item is chosen, getProblem joins these into one
 * '&'-separated string. send then checks connectivity and that the string is not empty, shows a
 * toast for each case, and on success thanks the user and closes the screen. A link opens a mail
 * app addressed to R.string.snap_mail. Every close goes through the overridden finish, which adds
 * a slide animation on KitKat and later.
 */
package com.proxy.shadowsocks.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.proxy.shadowsocks.R;
import com.proxy.shadowsocks.base.BaseActivity;
import com.proxy.shadowsocks.utils.Util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * feedback activity
 */

public class FeedBackActivity extends BaseActivity implements View.OnClickListener {
    //问题框
    private CheckedTextView question1, question2, question3, question4;
    //填写邮箱界面
    private EditText userEmail;
    //填写问题界面
    private EditText messageView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initToolbar and initView, since both look up their views
        // in it.
        setContentView(R.layout.activity_feed);
        initToolbar();
        initView();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.feed_toolbar);
        setSupportActionBar(toolbar);
        // This shows the up arrow; its click reaches the navigation listener below, which closes
        // the screen the same way the home menu item does.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToMain();
            }
        });
    }

    private void initView() {
        question1 = (CheckedTextView) findViewById(R.id.feed_problem_group_q1);
        question2 = (CheckedTextView) findViewById(R.id.feed_problem_group_q2);
        question3 = (CheckedTextView) findViewById(R.id.feed_problem_group_q3);
        question4 = (CheckedTextView) findViewById(R.id.feed_problem_group_q4);
        userEmail = (EditText) findViewById(R.id.feed_user_email);
        // CheckedTextView does not toggle itself on click, so each question sends its clicks to
        // onClick, which flips its checked state.
        question1.setOnClickListener(this);
        question2.setOnClickListener(this);
        question3.setOnClickListener(this);
        question4.setOnClickListener(this);
        TextView snap_email = (TextView) findViewById(R.id.feed_snap_email);
        snap_email.setOnClickListener(this);
        // setFlags replaces all of the paint's flags, so anti-aliasing is set again together with
        // the underline.
        snap_email.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG); //下划线
        messageView = (EditText) findViewById(R.id.feed_problem_message);
        // These three calls make the message box wrap text over several lines instead of scrolling
        // sideways on one.
        messageView.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        messageView.setHorizontallyScrolling(false);
        messageView.setSingleLine(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_feedback, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            // Returning true keeps the inflated menu shown; a null menu falls through to the
            // default handling.
            if (menu != null) {
                menu.findItem(R.id.feedback_submit);
                return true;
            }
        } catch (Exception e) {
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The up arrow and submit are both handled here and reported as consumed; other items go
        // to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.feedback_submit) {
            send();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void backToMain() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //热点问题解析
    private String getProblem() {
        StringBuilder sBuilder = new StringBuilder();
        //用户测试邮箱->str    &question1&question2&question3&question4&others
        String str = userEmail.getText().toString();
        // The email is added only when it is non-empty and passes checkEmailFormat, so an invalid
        // address is dropped silently. It is appended as typed, including any surrounding spaces
        // that the pattern allows.
        if (!TextUtils.isEmpty(str)) {
            if (checkEmailFormat(str)) {
                sBuilder.append("email:");
                sBuilder.append(str);
                sBuilder.append("&");
            }
        }
        //1
        if (question1.isChecked()) {
            // Each checked question adds its visible label followed by '&', always in the order 1
            // to 4.
            sBuilder.append(question1.getText().toString());
            sBuilder.append("&");
        }
        //2
        if (question2.isChecked()) {
            sBuilder.append(question2.getText().toString());
            sBuilder.append("&");
        }
        //3
        if (question3.isChecked()) {
            sBuilder.append(question3.getText().toString());
            sBuilder.append("&");
        }
        //4
        if (question4.isChecked()) {
            sBuilder.append(question4.getText().toString());
            sBuilder.append("&");
        }
        //others填写
        String others = messageView.getText().toString();
        // The message goes last and gets no '&' after it.
        if (!TextUtils.isEmpty(others)) {
            sBuilder.append("others:");
            sBuilder.append(others);
        }
        String strResult = sBuilder.toString();
        // Only one leading '#' character is removed.
        if (strResult.startsWith("#")) {
            strResult = strResult.substring(1, strResult.length());
        }
        if (strResult.endsWith("&")) {
            strResult = strResult.substring(0, strResult.length() - 1);
        }
        return strResult;
    }

    //发送消息
    private void send() {
        String reqStr = getProblem();
        // Connectivity is checked before content, so when offline the network toast shows even if
        // nothing was entered. The screen closes only when online and the string is not empty.
        if (!Util.isNetworkAvailable(getBaseContext())) {
            Toast.makeText(getApplicationContext(), R.string.feedback_toast_required, Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(reqStr)) {
            Toast.makeText(getApplicationContext(), R.string.feedback_toast_no_message, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), R.string.feedback_toast_thank, Toast.LENGTH_SHORT).show();
            backToMain();
        }
    }

    //enter mail client directly
    private void mailTo() {
        try {
            // ACTION_SENDTO with a mailto: URI targets mail apps; the recipient comes from
            // R.string.snap_mail and the body starts empty.
            Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
            mailIntent.setData(Uri.parse("mailto:" + getString(R.string.snap_mail)));
            mailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback for" + getString(R.string.app_name));
            mailIntent.putExtra(Intent.EXTRA_TEXT, "");
            // If no app handles the intent, startActivity throws; the exception is caught and only
            // logged, so the tap does nothing visible.
            startActivity(mailIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Question rows flip their own checked state, which getProblem reads later; the email
        // label opens the mail app; other ids are ignored.
        switch (v.getId()) {
            case R.id.feed_problem_group_q1:
                question1.setChecked(!question1.isChecked());
                break;
            case R.id.feed_problem_group_q2:
                question2.setChecked(!question2.isChecked());
                break;
            case R.id.feed_problem_group_q3:
                question3.setChecked(!question3.isChecked());
                break;
            case R.id.feed_problem_group_q4:
                question4.setChecked(!question4.isChecked());
                break;
            case R.id.feed_snap_email:
                mailTo();
                break;
        }
    }

    //邮箱正则表达式验证
    private boolean checkEmailFormat(String email) {
        boolean tag = false;
        try {
            final String pattern1 = "^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$";
            final Pattern pattern = Pattern.compile(pattern1);
            final Matcher mat = pattern.matcher(email);
            tag = mat.matches();
        } catch (Exception ignored) {

        }
        // Any exception leaves the result false, so a failed check counts as an invalid email.
        return tag;
    }

    @Override
    public void finish() {
        super.finish();
        // The slide transition runs after super.finish() and only on KitKat or later; the up
        // arrow, the home item and a successful send all close through this override.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        }
    }
}
