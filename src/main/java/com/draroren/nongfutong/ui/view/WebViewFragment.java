/*
 * Hosts a BridgeWebView that loads a page whose address, title, share flag and share texts come
 * from the host activity's intent. Once the activity is created, getValue reads those extras.
 * initView then wires the no-network panel, wait dialog, progress bar and download handling, and
 * starts the first load. initHandle registers the bridge handlers the page calls to open app
 * screens, dial a number, change the title bar or fetch device and user data. loadPage is the
 * single entry for loading: it runs at setup, from the refresh text and from JavaScript, and the
 * right title button shares the page according to the flag.
 */
package com.draroren.nongfutong.ui.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.draroren.nongfutong.R;
import com.draroren.nongfutong.core.entity.ContractManagementEntity;
import com.draroren.nongfutong.core.entity.JsEntity;
import com.draroren.nongfutong.ui.widget.WaitDialog;
import com.draroren.nongfutong.utils.ShareSdkTools;
import com.draroren.nongfutong.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewFragment extends BaseFragment {


    /**
     * Intent extras filled by getValue; url is the page loadPage opens, and the share fields feed
     * rightImgBtnOnclick and share.
     */
    private String titleMsg;
    private String name;
    private String summary;
    private String shareUrl;
    private String flag;
    private String url;
    private String webShareUrl;

    private Intent intent;
    private LinearLayout noNetworkLayout;
    private TextView noNetworkLayoutRefresh;
    /**
     * 加载进度框
     */
    private WaitDialog dialog;
    /**
     * 进度条
     */
    private ProgressBar progressBar;

    private BridgeWebView webView;
    /**
     * Guards the wait dialog so it is shown only on the first progress report below 100 in the
     * fragment's life; later loads only show the progress bar.
     */
    private boolean first = true;

    public WebViewFragment() {
    }

    /**
     * Stores the activity used later as the context for dialogs, intents and share calls; the
     * no-argument constructor does not set it here.
     */
    public WebViewFragment(Activity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with no parent, so the container's layout parameters are not applied; views are
        // looked up later through getView in onActivityCreated.
        return inflater.inflate(R.layout.webview_layout, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: getValue must fill url before initView, which ends with loadPage, and
        // initHandle needs the webView that initView finds.
        getValue();
        initView();
        initHandle();
        setLeftBtnVisible();
        // Titles of up to 10 characters are shown whole; longer ones are cut to their first 9
        // characters plus "...", e.g. a 12-character title shows 9 characters and the ellipsis.
        if (StringUtils.isEmpty(titleMsg) || titleMsg.length() <= 10) {
            setTitle(titleMsg);
        } else {
            setTitle(titleMsg.substring(0, 9) + "...");
        }
        // Only the "share" flag makes the right button visible here, although rightImgBtnOnclick
        // also handles "shareActivity".
        if ("share".equals(flag)) {
            setRightImgBtnBg(R.mipmap.ic_launcher);
            setRightImgBtnVisible();
        }
    }

    @Override
    public void rightImgBtnOnclick() {
        super.rightImgBtnOnclick();
        // "share" passes the loaded url to share, which may append a suffix; "shareActivity"
        // shares web_share_url when present, otherwise share_url, with the title as heading
        // instead of name.
        if ("share".equals(flag)) {
            share(name, summary, url);
        } else if ("shareActivity".equals(flag)) {
            if (StringUtils.isEmpty(webShareUrl)) {
                ShareSdkTools.shareInfo(activity, titleMsg, summary, "http://img.share.example/Uploads/Picture/share_logo.png", shareUrl, getString(R.string.app_name), shareUrl);
            } else {
                ShareSdkTools.shareInfo(activity, titleMsg, summary, "http://img.share.example/Uploads/Picture/share_logo.png", webShareUrl, getString(R.string.app_name), webShareUrl);

            }
        }
    }

    private void initView() {
        noNetworkLayout = (LinearLayout) getView().findViewById(R.id.no_network_layout);
        noNetworkLayoutRefresh = (TextView) getView().findViewById(R.id.no_network_layout_refresh);
        noNetworkLayoutRefresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadPage();
            }
        });
        // 加载框
        dialog = new WaitDialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setWaitText("加载中...");
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                webView.loadUrl("file:///android_asset/reload.html");
            }
        });
        webView = (BridgeWebView) getView().findViewById(R.id.web_view);
        progressBar = (ProgressBar) getView().findViewById(R.id.progressBar1);
        WebSettings webSettings = webView.getSettings();
        // File access lets the WebView open file URLs such as that asset.
        webSettings.setAllowFileAccess(true);
        webSettings.setBlockNetworkImage(false);
        // 5.0解决无法加载混合页面（只放行图片等被动内容，http脚本仍被拦截）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // Exposes this fragment to page JavaScript as "jstojava"; only methods marked
        // @JavascriptInterface, here javascriptCallFinished, can be called from the page.
        webView.addJavascriptInterface(this, "jstojava");
        // 对webView的进度监听
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // At 100 the load is complete, so the bar is hidden and the dialog dismissed; any
                // lower value shows the bar at that percentage.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);// 加载完网页进度条消失
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } else {
                    if (first) {
                        first = false;
                        dialog.show();
                    }

                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);// 设置进度值
                }
            }


        });
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Downloads are handed to whichever app handles ACTION_VIEW for the URL rather
                // than being saved by the WebView.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        loadPage();

    }

    public void initHandle() {
        // Answers bridge messages that name no registered handler, logging the data and replying
        // with a fixed acknowledgement.
        webView.setDefaultHandler(new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, "DefaultHandler接收全部来自web的数据：" + data);
                function.onCallBack("DefaultHandler收到Web发来的数据，回传数据给你");
            }

        });
        //跳合同接口
        webView.registerHandler("gotoContract", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                //String 转 json 并且获取数据
                ContractManagementEntity contractbean = JSON.parseObject(data, ContractManagementEntity.class);
                Intent intent = new Intent(activity, ContractAddActivity.class);
                intent.putExtra("contract", contractbean);
                intent.putExtra("type", "1");
                startActivity(intent);
                Log.i(TAG, "gotoContract数据：" + data);
                function.onCallBack("gotoContract");
            }

        });
        //跳实名认证接口
        webView.registerHandler("gotoIdentify", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Intent intent = new Intent(activity, IdentityAuthenticationActivity.class);
                startActivity(intent);
                Log.i(TAG, "gotoIdentify数据：" + data);
                function.onCallBack("gotoIdentify");
            }

        });
        //跳登录接口
        webView.registerHandler("gotoLogin", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Clears stored user info before opening LoginActivity; the cast requires the host
                // activity to be a BaseActivity.
                showToast("该账号在其他地方登录，您已下线!", activity);
                ((BaseActivity) activity).clearUserInfo();
                Intent intent = new Intent(activity, LoginActivity.class);
                startActivity(intent);
                Log.i(TAG, "gotoLogin数据：" + data);
                function.onCallBack("gotoLogin");
            }

        });
        //跳拨打电话接口
        webView.registerHandler("gotoTel", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Expects a payload like {"phone":"..."}; if parsing fails or the key is missing,
                // the JSONException is printed, no call is placed, and the page still gets the
                // "gotoTel" reply.
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    String phone = jsonObject.getString("phone");
                    com.draroren.nongfutong.utils.Log.i("呵呵" + phone);
                    call(phone, activity);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "gotoTel数据：" + data);
                function.onCallBack("gotoTel");
            }

        });
        //返回接口
        webView.registerHandler("toNext", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {

                // View changes are posted with runOnUiThread so they run on the main thread
                // whichever thread delivers the handler.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // When isHideHead is true the title layout is shown, otherwise it is
                        // hidden; headTex becomes the title and isReBtn shows or hides the left
                        // button.
                        JsEntity jsEntity = JSON.parseObject(data, JsEntity.class);
                        if (jsEntity.isHideHead()) {
                            getView().findViewById(R.id.title_layout).setVisibility(View.VISIBLE);
                        } else {
                            getView().findViewById(R.id.title_layout).setVisibility(View.GONE);
                        }
                        setTitle(jsEntity.getHeadTex());
                        if (jsEntity.isReBtn()) {
                            setLeftBtnVisible();
                        } else {
                            setLeftBtnInVisible();
                        }
                    }
                });

                Log.i(TAG, "toNext数据：" + data);
                function.onCallBack("toNext");
            }

        });
        //拼接版本号，手机型号，系统版本
        String userPhoneInfo = "{\"version\":\"" + getVersion(activity).getLocalVersion() + "\",\"phone_model\":\"" + android.os.Build.MODEL + "\",\"system_version\":\"" + android.os.Build.VERSION.RELEASE + "\"}";
        //get手机后台信息 版本号，型号，系统版本
        webView.registerHandler("getUserPhoneInfo", new BridgeHandler() {
            //return:{"version":版本,"phone_model":手机型号名称,"system_version":系统版本号},

            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, "getUserPhoneInfo数据：" + data);
                function.onCallBack(userPhoneInfo);
            }
        });
        //拼接id和token
        String userIdToken = "{\"user_id\":\"" + getUser(activity).getUser_id() + "\",\"user_token\":\"" + getUser(activity).getUser_token() + "\"}";
        webView.registerHandler("getUserIdToken", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, "getUserIdToken数据：" + data);
                function.onCallBack(userIdToken);
            }
        });

    }

    /**
     * 加载地址
     */
    public void loadPage() {
        // With no connection the current page is left as it is and the no-network panel is shown;
        // its refresh text calls loadPage again.
        if (isNetworkConnected(activity)) {
            noNetworkLayout.setVisibility(View.GONE);
            webView.loadUrl(url);
        } else {
            com.draroren.nongfutong.utils.Log.i("网络不可以");
            noNetworkLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Page JavaScript calls this on a WebView background thread, so the work is posted to the
     * WebView to run loadPage on the UI thread.
     */
    @JavascriptInterface
    public void javascriptCallFinished() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                loadPage();
            }
        });
    }


    @Override
    public void onPause() {
        // Reloads the current page every time the fragment pauses, before the superclass pause
        // runs.
        webView.reload();
        super.onPause();
    }

    private void getValue() {
        intent = getActivity().getIntent();
        titleMsg = intent.getStringExtra("title");
        flag = intent.getStringExtra("flag");
        name = intent.getStringExtra("name");
        // A missing or empty summary falls back to a fixed default share text.
        summary = StringUtils.isEmpty(intent.getStringExtra("summary")) ? "来自农服通的分享~~" : intent.getStringExtra("summary");
        shareUrl = intent.getStringExtra("share_url");
        url = intent.getStringExtra("url");
        webShareUrl = intent.getStringExtra("web_share_url");
        url = intent.getStringExtra("url");
    }

    private void share(String name, String content, String url) {
        // Without web_share_url the url argument gets "/is_share/1" appended, e.g. ".../item/5"
        // becomes ".../item/5/is_share/1"; only the local copy changes, not the url field.
        if (StringUtils.isEmpty(webShareUrl)) {
            url += "/is_share/1";
            ShareSdkTools.shareInfo(activity, name, content, "http://img.share.example/Uploads/Picture/share_logo.png", url, getString(R.string.app_name), url);
        } else {
            ShareSdkTools.shareInfo(activity, name, content, "http://img.share.example/Uploads/Picture/share_logo.png", webShareUrl, getString(R.string.app_name), webShareUrl);
        }
    }
}
