/*
 * Opens the share SDK's one-key share dialog filled from the caller's strings. The callback only
 * logs errors; cancel and completion are ignored. Some values are reused: the text also becomes
 * the comment, and titleUrl also becomes the site URL, so callers pass one link for both. Single
 * sign-on is turned off before the fields are set, and show starts the dialog last.
 */
package com.draroren.nongfutong.utils;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;

import java.util.HashMap;

/**
 * Description: 第三方分享
 */

public class ShareSdkTools {

    public static void shareInfo(Context context, String title, String text, String imageUrl, String titleUrl,
                          String site, String url){
        OnekeyShare oks = new OnekeyShare();
        // Only the error branch does anything, logging the exception text.
        oks.setCallback(new PlatformActionListener() {

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                Log.i("呵呵"+ throwable.toString());
            }

            @Override
            public void onCancel(Platform platform, int i) {

            }

            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {

            }
        });
        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        // title标题
        oks.setTitle(title);
        // titleUrl是标题的网络链接
        oks.setTitleUrl(titleUrl);
        // text是分享文本
        oks.setText(text);
        //分享网络图片
        oks.setImageUrl(imageUrl);
        //分享链接地址
        oks.setUrl(url);
        // comment是对这条分享的评论
        oks.setComment(text);
        // The site name pairs with siteUrl below, which reuses titleUrl instead of a separate
        // argument.
        oks.setSite(site);
        // siteUrl是分享此内容的网站地址
        oks.setSiteUrl(titleUrl);
        // 启动分享GUI
        oks.show(context);
    }
}
