/*
 * Hosts the main web page in a bridged WebView and links it to native screens. The page reaches
 * Java in two ways: named bridge handlers registered in initHandle, which reply through a
 * callback, and @JavascriptInterface methods exposed under the name jstojava. loadPage chooses
 * between the offline layout and loading the page. The show flag records whether the native title
 * bar is visible, so onResume and onHiddenChanged can restore the matching status bar. A photo
 * request runs through getPic, then the picker, then one upload per chosen path in order, and the
 * result goes back to the page through callBackPic.
 */
package com.draroren.nongfutong.ui.view;

import android.app.Activity;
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
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.draroren.nongfutong.R;
import com.draroren.nongfutong.core.entity.ContractManagementEntity;
import com.draroren.nongfutong.core.entity.ImageEntity;
import com.draroren.nongfutong.core.entity.JsEntity;
import com.draroren.nongfutong.photopicker.PhotoPickerActivity;
import com.draroren.nongfutong.ui.widget.WaitDialog;
import com.draroren.nongfutong.utils.NotificationUtil;
import com.draroren.nongfutong.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment {

    private LinearLayout noNetworkLayout;//没有网络布局
    private TextView noNetworkLayoutRefresh;//没有网络布局的刷新按钮
    private BridgeWebView webView;
    private LinearLayout homeTitle;
    public boolean firstShow;

    private String url;
    private WaitDialog dialog;
    private ProgressBar progressBar;
    private ArrayList<ImageEntity> photoIdList;
    private ArrayList<String> photoUrlList;
    private int uploadImagePosi;


    /**
     * Mirrors whether homeTitle is visible; loadPage and the toNext handler keep it in step with
     * the status bar colour.
     */
    private boolean show=false;
    /**
     * Makes the wait dialog appear only for the first load in this fragment's life; later loads
     * show just the progress bar.
     */
    private boolean first=true;
    private String type;
    /**
     * Upper limit passed to the picker; getPic replaces it, and its default of 6 matches getPic's
     * default picCount.
     */
    private int maxNum=6;

    /**
     * When the framework recreates the fragment it uses this constructor, which does not assign
     * activity itself.
     */
    public HomeFragment(){}

    public HomeFragment(Activity context){
        activity=context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.home_layout, null);
        return view;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        firstShow=true;
        // url must be set before initView, because initView ends by calling loadPage, which loads
        // it.
        url="https://subsidy.app.example/#/";
        initView();
        // initHandle runs after initView because it registers handlers on the webView that
        // initView assigns.
        initHandle();
        useThemestatusBarColor = false;
        setStatusBar();
        if(!NotificationUtil.isNotifyEnabled(activity)){
            openSetDialog();
        }
    }

    private void initView() {
        noNetworkLayout=(LinearLayout)getView().findViewById(R.id.no_network_layout);
        noNetworkLayoutRefresh=(TextView)getView().findViewById(R.id.no_network_layout_refresh);
        noNetworkLayoutRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadPage();
            }});
        dialog=new WaitDialog(activity,android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setWaitText("加载中...");
        dialog.setCancelable(false);
        homeTitle=(LinearLayout)getView().findViewById(R.id.home_layout_title);
        progressBar = (ProgressBar)getView().findViewById(R.id.progressBar1);
        webView=(BridgeWebView)getView().findViewById(R.id.web_view);
        final WebSettings settings = webView.getSettings();
        settings.setAllowFileAccess(true);
        settings.setBlockNetworkImage(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // Every @JavascriptInterface method of this fragment becomes callable from the page as
        // methods of the object jstojava.
        webView.addJavascriptInterface(this, "jstojava");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // At 100 the load is complete, so the bar is hidden and any open wait dialog is
                // dismissed; lower values update the bar.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                    if(dialog!=null&&dialog.isShowing()){
                        dialog.dismiss();
                    }
                } else {
                    if(first){
                        first=false;
                        dialog.show();
                    }
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }
        });
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Downloads are not saved here; the link is handed to whatever app handles
                // ACTION_VIEW for it.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }

        });

        loadPage();
    }

    public void initHandle() {

        // Receives bridge messages sent without a handler name and answers with a fixed text.
        webView.setDefaultHandler(new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG,"DefaultHandler接收全部来自web的数据：" + data);
                function.onCallBack("DefaultHandler收到Web发来的数据，回传数据给你");
            }

        });

        webView.registerHandler("getPic", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                try {
                    JSONObject jsonObject=new JSONObject(data);

                    // A missing picCount falls back to "6", so for {"picCount":"3","type":"x"}
                    // maxNum becomes 3 and type becomes "x"; a missing type becomes the empty
                    // string.
                    String picCount=jsonObject.isNull("picCount")?"6":jsonObject.getString("picCount");
                    maxNum=Integer.valueOf(picCount);
                    type=jsonObject.isNull("type")?"":jsonObject.getString("type");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The picker opens even when parsing failed, in which case maxNum and type keep
                // their earlier values.
                selectPhoto();
                Log.i(TAG,"getPic数据：" + data);
                function.onCallBack("getPic");
            }

        });
        webView.registerHandler("gotoContract", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                ContractManagementEntity contractManagementEntity= JSON.parseObject(data,ContractManagementEntity.class);
                Intent intent=new Intent(activity,ContractAddActivity.class);
                // The extra name "contract" and type "1" are what ContractAddActivity receives
                // with the parsed entity.
                intent.putExtra("contract",contractManagementEntity);
                intent.putExtra("type","1");
                startActivity(intent);
                Log.i(TAG,"gotoContract数据：" + data);
                function.onCallBack("gotoContract");
            }

        });
        webView.registerHandler("gotoIdentify", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Intent intent=new Intent(activity,IdentityAuthenticationActivity.class);
                startActivity(intent);
                Log.i(TAG,"gotoIdentify数据：" + data);
                function.onCallBack("gotoIdentify");
            }

        });
        webView.registerHandler("gotoLogin", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                showToast("该账号在其他地方登录，您已下线!", activity);
                ((BaseActivity)activity).clearUserInfo();
                Intent intent=new Intent(activity,LoginActivity.class);
                startActivity(intent);
                Log.i(TAG,"gotoLogin数据：" + data);
                function.onCallBack("gotoLogin");
            }

        });
        webView.registerHandler("toNext", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                // The title bar, bottom tabs and left button are views, so the changes run on the
                // UI thread rather than on the bridge callback.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JsEntity jsEntity= JSON.parseObject(data,JsEntity.class);
                        String state="";
                        // When isHideHead returns true the title bar is shown with a themed status
                        // bar and show becomes true; when it returns false both are hidden.
                        if(jsEntity.isHideHead()){
                            state+="显示";
                            homeTitle.setVisibility(View.VISIBLE);
                            setTitle(jsEntity.getHeadTex());
                            show=true;
                            useThemestatusBarColor = true;
                            setStatusBar();
                        }else{
                            state+="隐藏";
                            homeTitle.setVisibility(View.GONE);
                            setTitle(jsEntity.getHeadTex());
                            show=false;
                            useThemestatusBarColor = false;
                            setStatusBar();
                        }
                        // isHideTab true shows the activity's bottom tabs, false hides them; the
                        // activity must be a MainActivity.
                        if(jsEntity.isHideTab()){
                            state+="显示";
                            ((MainActivity)activity).showBottom();
                        }else{
                            state+="隐藏";
                            ((MainActivity)activity).hiddenBottom();
                        }
                        if(jsEntity.isReBtn()){
                            state+="显示";
                            setLeftBtnVisible();
                        }else{
                            state+="隐藏";
                            setLeftBtnInVisible();

                        }

                    }
                });

                Log.i(TAG,"toNext数据：" + data);

                function.onCallBack("toNext");
            }

        });
        webView.registerHandler("gotoTel", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                try {
                    JSONObject jsonObject=new JSONObject(data);

                    // A missing phone key throws JSONException, so no call is made, but the page
                    // still gets its callback.
                    String phone=jsonObject.getString("phone");
                    com.draroren.nongfutong.utils.Log.i("呵呵"+phone);
                    call(phone,activity);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.i(TAG,"gotoTel数据：" + data);
                function.onCallBack("gotoTel");
            }

        });
        // Built once when the handlers are registered, so every getUserPhoneInfo reply carries the
        // values read at that moment.
        final String userPhoneInfo="{\"version\":\""+getVersion(activity).getLocalVersion()+
                "\",\"phone_model\":\""+ Build.MODEL +"\",\"system_version\":\""+android.os.Build.VERSION.RELEASE +"\"}";
        webView.registerHandler("getUserPhoneInfo", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG,"getUserPhoneInfo数据：" + data);
                function.onCallBack(userPhoneInfo);
            }

        });
        // Also fixed at registration: a user change after initHandle does not show up in replies
        // until initHandle runs again.
        final String userIdToken="{\"user_id\":\""+getUser(activity).getUser_id()+
                "\",\"user_token\":\""+ getUser(activity).getUser_token() +"\"}";
        webView.registerHandler("getUserIdToken", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG,"getUserIdToken数据：" + data);
                function.onCallBack(userIdToken);
            }

        });




    }
    public void webGoBack(){
        // Back navigation is handed to the page's goBack handler instead of going through WebView
        // history.
        webView.callHandler("goBack", "", new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                com.draroren.nongfutong.utils.Log.i("goBack返回数据："+data);

            }
        });
    }
    /**
     *  跳转到外部H5
     */
    @JavascriptInterface
    public void toActivity(String url, String title,String flag){
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("flag", flag);
        // Request code 1 is not handled in onActivityResult here, so only the superclass sees that
        // result.
        startActivityForResult(intent, 1);
    }
    /**
     *  跳转到外部H5
     */
    @JavascriptInterface
    public void toActivity(String url, String title,String userId, String userToken){
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        startActivityForResult(intent, 1);
    }
    /**
     *  跳转到外部H5 分享层
     */
    @JavascriptInterface
    public void toActivity(String url, String title, String name,String summary,String flag){
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("name", name);
        intent.putExtra("summary", summary);
        intent.putExtra("flag", flag);
        startActivityForResult(intent, 1);
    }
    @JavascriptInterface
    public void toActivity(String url, String title){
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        startActivity(intent);
    }
    @JavascriptInterface
    public void toCall(String number){
        // With an empty number a toast is shown instead of dialling.
        if(!StringUtils.isEmpty(number)){
            ((BaseActivity)activity).call(number);
        }else{
            Toast.makeText(activity, "亲！没有号码", Toast.LENGTH_SHORT).show();
        }

    }
    /**
     *  在地图上显示经纬度所在位置
     */
    @JavascriptInterface
    public void showPosition(String address, String latText, String lngText){

        // Both texts must be numeric; Double.parseDouble throws on anything else before the map
        // screen opens.
        double lat = Double.parseDouble(latText);
        double lng =Double.parseDouble(lngText);
        Intent intent = new Intent(activity, PositionMapviewActivity.class);
        intent.putExtra("position_name", address);
        intent.putExtra("lat", lat);
        intent.putExtra("lng", lng);
        startActivityForResult(intent, 2014);
    }

    @JavascriptInterface
    public void showToastToWeb(String message) {
        showToast(message, activity);
    }
    /**
     * Offline, the no-network layout and the "首页" title bar are shown with a themed status bar;
     * online, both are hidden and the page is loaded.
     */
    public void loadPage(){
        com.draroren.nongfutong.utils.Log.i("呵呵呵111");
        if(!isNetworkConnected(activity)){
            com.draroren.nongfutong.utils.Log.i("网络不可以");
            noNetworkLayout.setVisibility(View.VISIBLE);//无网络布局
            homeTitle.setVisibility(View.VISIBLE);
            setTitle("首页");
            show=true;
            useThemestatusBarColor = true;
            setStatusBar();

        }else{
            noNetworkLayout.setVisibility(View.GONE);//无网络布局
            homeTitle.setVisibility(View.GONE);
            setTitle("首页");
            show=false;
            useThemestatusBarColor = false;
            setStatusBar();
            webView.loadUrl(url);
        }
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    @JavascriptInterface
    public void javascriptCallFinished(){
        // JavascriptInterface methods run off the UI thread, so the reload is posted to the
        // WebView's thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                loadPage();
            }
        });
    }
    /**
     * 查看导航
     * @param lng
     * @param lat
     */
    @JavascriptInterface
    public void toNavugation(String lng,String lat){
        // The page passes longitude first, but toPosition receives latitude before longitude.
        toPosition( activity, "", Double.parseDouble(lat), Double.parseDouble(lng));
    }
    /**
     * 页面返回上一级
     */
    @Override
    public void leftBtnOnclick() {
        webGoBack();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reapplies the status bar that matches the title bar state, since another screen may have
        // changed it while this one was hidden.
        if(show){
            useThemestatusBarColor = true;
            setStatusBar();
        }else{
            useThemestatusBarColor = false;
            setStatusBar();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same restore as in onHiddenChanged, for the return from another activity.
        if(show){
            useThemestatusBarColor = true;
            setStatusBar();
        }else{
            useThemestatusBarColor = false;
            setStatusBar();
        }
    }
    @Override
    public void choisePhoto() {
        // mkdir creates only the last path level, so each parent folder must already exist.
        File imgDir = new File(IMG_DIR);
        File imageDir=new File(IMAGE_PATH);
        if (!imgDir.exists()) {
            imgDir.mkdir();
        }
        if (!imageDir.exists()) {
            imageDir.mkdir();
        }
        Intent intent = new Intent(activity, PhotoPickerActivity.class);
        intent.putExtra("is_show_camera", true);
        // The picker opens with the camera option and at most maxNum selections.
        intent.putExtra("select_mode", 1);
        intent.putExtra("max_num", maxNum);
        startActivityForResult(intent, REQUEST_PICK_PHOTO);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==REQUEST_PICK_PHOTO&&resultCode == Activity.RESULT_OK&&data!=null){
            // A new selection resets the id list and the index, so earlier uploads never mix into
            // this batch's reply.
            photoUrlList=data.getStringArrayListExtra("picker_result");
            photoIdList=new ArrayList<>();
            uploadImagePosi=0;
            // Only the first path is started here; each success in uploadImageOk starts the next.
            selectPhotoOk(photoUrlList.get(0));
        }
    }

    @Override
    public void compressOk(String url) {
        super.compressOk(url);
        // Each compressed path is handed to submitImgTask, one at a time.
        submitImgTask(url);
    }

    @Override
    public void uploadImageOk(ImageEntity image) {
        super.uploadImageOk(image);
        this.photoIdList.add(image);
        // uploadImagePosi now counts finished uploads; with 3 paths the first success gives 1, and
        // 1 < 3 starts path 1, while the third success gives 3 and sends the batch.
        uploadImagePosi++;
        if(photoUrlList==null||uploadImagePosi>=photoUrlList.size()){
            showToast("图片上传成功",activity);
            // Reply shape is {"type":type,"list":[{"img_id":..,"url":..},...]}, in the order the
            // uploads finished.
            JSONObject jsonObject=new JSONObject();
            try {
                jsonObject.put("type",type);
                JSONArray jsonArray=new JSONArray();
                int size=photoIdList!=null?photoIdList.size():0;
                for (int i = 0; i < size; i++) {
                    JSONObject photoJson=new JSONObject();
                    photoJson.put("img_id",photoIdList.get(i).getImg_id());
                    photoJson.put("url",photoIdList.get(i).getUrl());
                    jsonArray.put(photoJson);
                }
                jsonObject.put("list",jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String data = jsonObject.toString();
            com.draroren.nongfutong.utils.Log.i("hehe  "+data);
            webView.callHandler("callBackPic", data, new CallBackFunction() {
                @Override
                public void onCallBack(String data) {
                    com.draroren.nongfutong.utils.Log.i("callBackPic返回数据："+data);

                }
            });
        }else{
            selectPhotoOk(photoUrlList.get(uploadImagePosi));
        }

    }

    @Override
    public void uploadImageFailed(String code) {
        // The position is shown counting from 1; nothing here starts the next upload, so the batch
        // stops at the failed image.
        showToast("第"+(uploadImagePosi+1)+"张图片上传失败",activity);
    }
}
