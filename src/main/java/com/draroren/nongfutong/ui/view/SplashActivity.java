/*
 * Fades in a logo over two seconds, then either calls openNext at once or shows a privacy-policy
 * panel, depending on getFirstOpen. The panel text carries one clickable span that opens
 * WebViewActivity on the agreement page. Agreeing calls saveFirstOpen and then openNext. Declining
 * just finishes. openNext picks the login or main screen and then finishes this activity.
 */
package com.draroren.nongfutong.ui.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draroren.nongfutong.R;
import com.draroren.nongfutong.utils.StringUtils;

/**
 * 欢迎页面
 *
 */
public class SplashActivity extends BaseActivity  implements View.OnClickListener  {
    private RelativeLayout logoLayout;  // 启动图
    private LinearLayout privacyPolicyLayout;  // 隐私协议
    private TextView privacyPolicy;
    private Button agree,unagree;  // 同意 / 不同意
    /**
     * Fixed policy text shown in the panel; only its first 《…》 title becomes a link in onCreate.
     */
    private String privacyPolicyStr = "欢迎使用农服通，我们将通过《用户协议及隐私政策》帮助您了解我们收集、使用和存储个人信息的情况及您享有的相关权利。\n" +
                                      "\n" +
                                      "1.我们会申请拨打电话权限用户您联系客服拨打电话时使用，您有权拒绝或取消授权，取消后将不影响您使用我们提供的其他服务；\n" +
                                      "\n" +
                                      "2.我们会申请拍照、存储权限，用于您申报或变更头像时上传照片功能，您有权拒绝或取消授权，取消后将不影响您使用我们提供的其他服务；\n" +
                                      "\n" +
                                      "3.我们会申请定位权限，用于您查看位置信息功能，您有权拒绝或取消授权，取消后将不影响您使用我们提供的其他服务；\n" +
                                      "\n" +
                                      "4.我们会采取业界先进的安全措施保护您的信息安全；\n" +
                                      "\n" +
                                      "5.未经您同意，我们不会从第三方获取、共享或向其提供您的信息；\n" +
                                      "\n" +
                                      "6.您可以访问、更正、删除您的个人信息及管理您的授权范围。\n" +
                                      "\n" +
                                      "如果您同意请点击“同意并继续”按钮以接受我们的服务。\n" +
                                      "\n" +
                                      "*您可以在App内“我的-设置”页面随时查看《用户协议及隐私政策》详细条款。";
    /**
     * Built once from privacyPolicyStr when the activity object is constructed; onCreate adds the
     * click span to it.
     */
    private SpannableStringBuilder spannable = new SpannableStringBuilder(privacyPolicyStr);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_layout);
        logoLayout = findViewById(R.id.logo_layout);
        privacyPolicyLayout = findViewById(R.id.splash_privacy_policy_layout);
        privacyPolicy = findViewById(R.id.splash_privacy_policy);
        agree = findViewById(R.id.splash_privacy_policy_agree);
        unagree = findViewById(R.id.splash_privacy_policy_unagree);
        // For this text, start is the index of the first 《 and end is one past the first 》,
        // because setSpan treats end as exclusive. The brackets are therefore inside the link, and
        // the second title in the last line is not linked.
        int start = 0,end = 0;
        if(!TextUtils.isEmpty(privacyPolicyStr)){
            start = privacyPolicyStr.indexOf("《");
            end = privacyPolicyStr.indexOf("》") +1;
        }
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the link.
        spannable.setSpan(new TextClick(),start,end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the TextView would not pass taps on to ClickableSpan.onClick.
        privacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        privacyPolicy.setText(spannable);
        // The panel's id matches no case in onClick, so taps on the panel outside the buttons do
        // nothing.
        privacyPolicyLayout.setOnClickListener(this);
        agree.setOnClickListener(this);
        unagree.setOnClickListener(this);
        //设置渐变动画
        AlphaAnimation fadeIn = new AlphaAnimation(0.1f, 1.0f);
        fadeIn.setDuration(2000);
        logoLayout.startAnimation(fadeIn);
        //监听动画
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // When getFirstOpen returns true the panel is skipped and openNext runs as the
                // fade ends; otherwise the panel is made visible for the user's choice.
                if(getFirstOpen(SplashActivity.this)) {
                    openNext();
                }else{
                    privacyPolicyLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * 隐私协议点击
     */
    private class TextClick extends ClickableSpan {
        @Override
        public void onClick(View widget) {
            // Opens WebViewActivity with the agreement address and page title passed as the "url"
            // and "title" extras.
            Intent intent = new Intent(SplashActivity.this,WebViewActivity.class);
            intent.putExtra("url","https://subsidy.example/#/FeedBack/agreement");
            intent.putExtra("title","用户协议及隐私政策");
            startActivity(intent);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // super applies the default link style first, then the color is forced to blue and the
            // underline is switched on.
            super.updateDrawState(ds);
            ds.setColor(Color.BLUE);
            ds.setUnderlineText(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.splash_privacy_policy_agree:
                saveFirstOpen(SplashActivity.this);
                openNext();
                break;
            case R.id.splash_privacy_policy_unagree:
                // Declining closes only this activity and starts no other screen.
                finish();
                break;
        }
    }

    /**
     * 跳转下一页面
     */
    private void openNext(){
         // An empty user id from getStoredUser leads to LoginActivity; any other id goes to
         // MainActivity.
         if(StringUtils.isEmpty(getStoredUser().getUser_id())) {
              startActivity(new Intent(SplashActivity.this, LoginActivity.class));
         }else{
              startActivity(new Intent(SplashActivity.this, MainActivity.class));
         }
         // Finishing removes the splash from the back stack, so Back on the next screen does not
         // return here.
         finish();
    }
}
