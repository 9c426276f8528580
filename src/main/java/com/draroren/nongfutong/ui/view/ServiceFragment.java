/*
 * Hosts the service page in a BridgeWebView and connects it to native screens. The page can reach
 * native code in two ways: the bridge handlers registered in initHandle, which reply through a
 * CallBackFunction, and the @JavascriptInterface methods exposed under the name "jstojava".
 * loadPage either shows the no-network layout or loads url, and it sets the title bar and the
 * `show` flag. onResume and onHiddenChanged read `show` to reapply the status-bar style.
 * onActivityCreated must assign url before initView, because initView ends by calling loadPage,
 * and initHandle needs the webView that initView finds.
 */
package com.draroren.nongfutong.ui.view;

import android.annotation.SuppressLint;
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
import com.draroren.nongfutong.core.entity.JsEntity;
import com.draroren.nongfutong.ui.widget.WaitDialog;
import com.draroren.nongfutong.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ServiceFragment extends BaseFragment {
	
	private BridgeWebView webView;
	private String url;
	private LinearLayout noNetworkLayout;
	private TextView noNetworkLayoutRefresh;
	/**
	 * Remembers whether the title bar is currently shown, so that resume and unhide restore the
	 * matching status-bar style.
	 */
	private boolean show=true;

	private ProgressBar progressBar;
	/**
	 * True until the first progress report below 100; it makes the wait dialog appear only once,
	 * on the first load.
	 */
	private boolean first=true;
	private LinearLayout homeTitle;
	private WaitDialog dialog;
	public boolean firstShow;
	
	public ServiceFragment() {}
	public ServiceFragment(Activity activity) {
		this.activity=activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.service_layout,null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		firstShow=true;
		// The origin of this URL (scheme, host, port) is also what isPageFromServiceOrigin
		// compares against before the page gets the user token.
		url="https://h5.example/#/service";
		setTitle("服务");
		initView();
		setListener();
		initHandle();
		useThemestatusBarColor=true;
		setStatusBar();
	}
	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {
		noNetworkLayout=(LinearLayout) getView().findViewById(R.id.no_network_layout);
		noNetworkLayoutRefresh=(TextView) getView().findViewById(R.id.no_network_layout_refresh);
		// Retry from the no-network screen runs the same network check again before loading.
		noNetworkLayoutRefresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadPage();
			}
		});
		// Created before loadPage runs, so the progress callback never sees a null dialog when it
		// calls show().
		dialog = new WaitDialog(activity,
				android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setWaitText("加载中...");
		dialog.setCancelable(false);
		homeTitle=(LinearLayout) getView().findViewById(R.id.home_layout_title);
		progressBar=(ProgressBar) getView().findViewById(R.id.progressBar1);
		webView = (BridgeWebView) getView().findViewById(R.id.web_view);
		WebSettings websettings = webView.getSettings();
		websettings.setAllowFileAccess(true);
		websettings.setBlockNetworkImage(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(
					WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		// Every @JavascriptInterface method of this fragment becomes callable from page script as
		// jstojava.<method>(...), chosen by argument count among the toActivity overloads.
		webView.addJavascriptInterface(this, "jstojava");
		webView.setWebChromeClient(new WebChromeClient() {
	        @Override
	        public void onProgressChanged(WebView view, int newProgress) {
	            super.onProgressChanged(view, newProgress);
	            // At 100 the bar hides and the wait dialog closes; any lower value keeps the bar
	            // visible with that percentage, e.g. 40 shows a 40% bar.
	            if(newProgress==100){
	            	progressBar.setVisibility(View.GONE);//加载完网页进度条消失
	            	if(dialog!=null&&dialog.isShowing()){
	            		dialog.dismiss();
	            	}
	            	
	            }else{
	            	if(first){
	            		first=false;
	            		dialog.show();
	            	}
	            	progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(newProgress);//设置进度值
	     
	            }
	           
	          }
	    });
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype, long contentLength) {
				// Downloads are not handled inside the WebView: the link goes to whatever app
				// handles ACTION_VIEW, and startActivity throws ActivityNotFoundException if none
				// does.
				Uri uri = Uri.parse(url);
		        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		        startActivity(intent);
		        
			}
		});
		
		loadPage();
	}

	@SuppressLint({ "NewApi", "NewApi", "NewApi" })
	public void initHandle() {
		webView.setDefaultHandler(new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction function) {
				Log.i(TAG, "DefaultHandler接收全部来自web的数据：" + data);
				// Messages sent without a handler name land here; they are only logged and
				// acknowledged.
				function.onCallBack("DefaultHandler收到Web发来的数据，回传数据给你");
			}

		});
		
		webView.registerHandler("gotoContract", new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction function) {
				// The bridge payload is parsed with fastjson into the entity and passed as the
				// "contract" extra, with type "1", to ContractAddActivity.
				ContractManagementEntity contract=JSON.parseObject(data, ContractManagementEntity.class);//数据转成JSON对象
				Intent intent = new Intent(activity,ContractAddActivity.class);
				intent.putExtra("contract", contract);
				intent.putExtra("type", "1");
				startActivity(intent);
				Log.i(TAG, "gotoContract数据：" + data);
				function.onCallBack("gotoContract");
			}

		});
		
		webView.registerHandler("gotoIdentify", new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction function) {
				Intent intent = new Intent(activity,IdentityAuthenticationActivity.class);
				startActivity(intent);
				Log.i(TAG, "gotoIdentify数据：" + data);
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
				Log.i(TAG, "gotoLogin数据：" + data);
				function.onCallBack("gotoLogin");
			}

		});
		
		webView.registerHandler("toNext", new BridgeHandler() {

			@Override
			public void handler(final String data, CallBackFunction function) {
				activity.runOnUiThread(new Runnable() {
			          @Override
			          public void run() {
			        	  // A true isHideHead() shows the title bar with getHeadTex() and the
			        	  // themed status bar; false hides them, and `show` records the choice.
			        	  // isHideTab() and isReBtn() likewise switch the bottom bar of
			        	  // MainActivity and the left title button.
			        	  JsEntity jsEntity=JSON.parseObject(data, JsEntity.class);//数据转成JSON对象
			  			  String state="";
			  			  //是否隐藏头部
			  			  if(jsEntity.isHideHead()){
			  				  state=state+"显示";
			  				  homeTitle.setVisibility(View.VISIBLE);
			  				  setTitle(jsEntity.getHeadTex());
			  				show=true;
			  				useThemestatusBarColor=true;
			  				setStatusBar();
			  			  }else{
			  				  state=state+"隐藏";
			  				  homeTitle.setVisibility(View.GONE);
			  				  setTitle(jsEntity.getHeadTex());
			  				show=false;
			  				useThemestatusBarColor=false;
			  				setStatusBar();
			  			  }
			  			  
			  			  //是否隐藏底部
			  			  if(jsEntity.isHideTab()){
			  				  state=state+"显示";
			  				((MainActivity) activity).showBottom();
			  			  }else{
			  				  state=state+"隐藏";
			  				((MainActivity) activity).hiddenBottom();
			  			  }
			  			  
			  			//是否改变顶部按钮
			  			  if(jsEntity.isReBtn()){
			  				  state=state+"显示";
			  				  setLeftBtnVisible();
			  			  }else{
			  				  state=state+"隐藏";
			  				  setLeftBtnInVisible();
			  			  }
			          }
			    });
				
				Log.i(TAG, "toNext数据：" + data);
				function.onCallBack("toNext");
				
			}

		});
		
		webView.registerHandler("gotoTel", new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction function) {
				JSONObject jsonObject;
				try {
					// Expects a payload such as {"phone":"..."}; if it is not valid JSON or has no
					// "phone" key, no call is made but the page still gets the "gotoTel" reply.
					jsonObject = new JSONObject(data);
					String phone = jsonObject.getString("phone");
					call(phone, activity);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.i(TAG, "gotoTel数据：" + data);
				function.onCallBack("gotoTel");
			}

		});
		
		//给web端传递手机版本参数
		final String userPhoneInfo="{\"version\":\""
				+getVersion(activity).getLocalVersion()+
				"\",\"phone_model\":\""+Build.MODEL+
				"\",\"system_version\":\""+Build.VERSION.RELEASE+
				"\"}";
		webView.registerHandler("getUserPhoneInfo", new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction function) {
				Log.i(TAG, "getUserPhoneInfo数据：" + data);
				function.onCallBack(userPhoneInfo);
				
			}
			
		});
		
		// Captured at registration time, so a user id or token that changes afterwards is not
		// reflected until initHandle runs again.
		final String userIdToken="{\"user_id\":\""
				+getUser(activity).getUser_id()+
				"\",\"user_token\":\""+getUser(activity).getUser_token()+
				"\"}";
		webView.registerHandler("getUserIdToken", new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction function) {
				Log.i(TAG, "getUserIdToken数据：" + data);
				// When the current page is not on the service origin, the handler returns without
				// calling function, so the page gets no reply at all.
				if (isPageFromServiceOrigin()) {
					function.onCallBack(userIdToken);
				}
			}
			
		});
	}

	private boolean isPageFromServiceOrigin() {
		String current = webView.getUrl();
		if (current == null) {
			return false;
		}
		Uri page = Uri.parse(current);
		Uri base = Uri.parse(url);
		String scheme = page.getScheme();
		String host = page.getHost();
		return scheme != null && host != null
				&& scheme.equalsIgnoreCase(base.getScheme())
				&& host.equalsIgnoreCase(base.getHost())
				&& page.getPort() == base.getPort();
	}
	

	public void setListener() {
	}
	
	@SuppressLint("NewApi")
	@JavascriptInterface
	public void toActivity(String url,String title,String flag){
		Intent intent=new Intent(activity,WebViewActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		intent.putExtra("flag", flag);
		// Request code 1 is used by the three result-returning overloads; the two-argument
		// overload starts WebViewActivity without waiting for a result.
		startActivityForResult(intent,1);
	}
	
	@SuppressLint("NewApi")
	@JavascriptInterface
	public void toActivity(String url,String title,String name,String summary){
		Intent intent=new Intent(activity,WebViewActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		startActivityForResult(intent,1);
	}
	
	@JavascriptInterface
	public void toActivity(String url,String title,String name,String summary,String flag){
		Intent intent=new Intent(activity,WebViewActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		intent.putExtra("name", name);
		intent.putExtra("summary", summary);
		intent.putExtra("flag", flag);
		startActivityForResult(intent,1);
	}
	
	@JavascriptInterface
	public void toActivity(String url,String title){
		Intent intent=new Intent(activity,WebViewActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		startActivity(intent);
	}
	
	@JavascriptInterface
	public void toCall(String phone){
		// An empty or missing number shows a toast instead of dialing.
		if(!StringUtils.isEmpty(phone)){
			((BaseActivity)activity).call(phone);	
		}else{
			Toast.makeText(activity, "亲！没有号码",Toast.LENGTH_SHORT).show();
		}
	}
	
	@JavascriptInterface
	public void showPosition(String title,String lat, String lng){
		// lat and lng must be numeric strings; Double.parseDouble throws NumberFormatException for
		// text and NullPointerException for null.
		double latd=Double.parseDouble(lat);
		double lngd=Double.parseDouble(lng);
		Intent intent=new Intent(activity,PositionMapviewActivity.class);
		intent.putExtra("position_name", title);
		intent.putExtra("lat", latd);
		intent.putExtra("lng", lngd);
		startActivityForResult(intent,2014);
	}
	
	@JavascriptInterface
	public void showToastToWeb(String msg){
		showToast(msg, activity);
	}
	
	@JavascriptInterface
	public void javascriptCallFinished(){
		// JavascriptInterface methods are called off the main thread, so loadPage, which touches
		// views and the WebView, is posted to the WebView's thread.
		webView.post(new Runnable() {
			
			@Override
			public void run() {
				loadPage();
			}
		});
	}
	
	public void loadPage() {
		com.draroren.nongfutong.utils.Log.i("呵呵呵111");
		// Offline: the no-network layout and the title bar show with the themed status bar.
		// Online: both are hidden before url loads, so the page supplies its own header until a
		// toNext message changes that.
		if(!isNetworkConnected(activity)){
			com.draroren.nongfutong.utils.Log.i("网络不可以");
			noNetworkLayout.setVisibility(View.VISIBLE);
			homeTitle.setVisibility(View.VISIBLE);
			setTitle("服务");
			show=true;
			useThemestatusBarColor=true;
			setStatusBar();
		}else{
			noNetworkLayout.setVisibility(View.GONE);
			homeTitle.setVisibility(View.GONE);
			setTitle("服务");
			show=false;
			useThemestatusBarColor=false;
			setStatusBar();
			webView.loadUrl(url);
		}
	}
	@Override
	public void onPause() {
		webView.reload();
		super.onPause();
	}
	
	@JavascriptInterface
	public void toNavugation(String lng,String lat){
		// Arguments arrive as (lng, lat) but toPosition takes latitude before longitude, so the
		// order is swapped here.
		toPosition(activity,"",Double.parseDouble(lat),Double.parseDouble(lng));
	}
	
	@Override
	public void leftBtnOnclick() {
		// The back button is forwarded to the page's "goBack" bridge handler; the page decides
		// what going back means, and its reply is only logged.
		webView.callHandler("goBack", "", new CallBackFunction() {
			
			@Override
			public void onCallBack(String data) {
				com.draroren.nongfutong.utils.Log.i("goBack返回数据："+data);
			}
		});
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// The status-bar style is re-derived from `show` because another fragment may have changed
		// it while this one was hidden.
		if(show){
			useThemestatusBarColor=true;
			setStatusBar();
		}else{
			useThemestatusBarColor=false;
			setStatusBar();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Applies the same status-bar restoration as onHiddenChanged when the host activity
		// resumes.
		if(show){
			useThemestatusBarColor=true;
			setStatusBar();
		}else{
			useThemestatusBarColor=false;
			setStatusBar();
		}
	}
}
