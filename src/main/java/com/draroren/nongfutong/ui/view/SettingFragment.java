/*
 * Builds the settings screen. It shows the app version, coloured by comparing the local version
 * with the version from getVersion. It then routes taps on each row to password change, sharing,
 * version checking, logout, or WebViewActivity pages. The fragment itself is the click listener:
 * setListener attaches it to every row, and onClick dispatches on the view id. onActivityCreated
 * calls initView before setListener because the listeners need the views that initView finds.
 */
package com.draroren.nongfutong.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draroren.nongfutong.R;
import com.draroren.nongfutong.utils.ShareSdkTools;

public class SettingFragment extends BaseFragment {

	private RelativeLayout updatePass,suggest,agreement,aboutUs;//修改密码
	private RelativeLayout shareLayout;//跳转分享
	private RelativeLayout updateVersion;//检测版本更新
	private TextView version;
	private TextView logout;//注销
	/**
	 * Never assigned in this class; the feedback, agreement and about pages use literal URLs in
	 * onClick.
	 */
	private String url;
	public SettingFragment() {}
	
	public SettingFragment(Activity activity) {
		this.activity=activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.setting_layout,null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle("设置");
		setLeftBtnVisible();
		initView();
		setListener();
	}
	
	private void initView() {
		View v = getView();
		updatePass=(RelativeLayout) v.findViewById(R.id.setting_layout_update_pass);
		shareLayout=(RelativeLayout) v.findViewById(R.id.setting_layout_share);
		updateVersion=(RelativeLayout) v.findViewById(R.id.setting_layout_update_version);
		version=(TextView) v.findViewById(R.id.setting_layout_version_txt);
		logout=(TextView) v.findViewById(R.id.logout);
		suggest=(RelativeLayout) v.findViewById(R.id.setting_layout_suggest);
		agreement=(RelativeLayout) v.findViewById(R.id.setting_layout_agreement);
		aboutUs=(RelativeLayout) v.findViewById(R.id.setting_layout_about_us);
		// Shows the version returned by getVersion with a "v" prefix. It turns red when
		// compare(localVersion, version) returns true and green otherwise.
		version.setText("v"+getVersion(activity).getVersion());
		if(compare(getVersion(activity).getLocalVersion(), getVersion(activity).getVersion())){
			version.setTextColor(activity.getResources().getColor(R.color.red));
		}else{
			version.setTextColor(activity.getResources().getColor(R.color.green_txt));
		}
	}

	private void setListener() {
		updatePass.setOnClickListener(this);
		shareLayout.setOnClickListener(this);
		updateVersion.setOnClickListener(this);
		logout.setOnClickListener(this);
		suggest.setOnClickListener(this);
		agreement.setOnClickListener(this);
		aboutUs.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// The base class handles the click first, then the id decides which screen to open;
		// unlisted ids fall through to the default case and do nothing.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.setting_layout_update_pass:
			startActivity(new Intent(activity, UpdatePassActivity.class));
			break;
		case R.id.setting_layout_share:	
			// Every share argument is a fixed literal or the app name resource, so the shared
			// content does not depend on the user.
			ShareSdkTools.shareInfo(activity, "农服通|农业O2O|互联网+土地、农资、农机、农业金融|",
					"一款能申请、领取农业补贴、提供全方位农业服务的App。速来下载！！！还等什么。",
					"http://www.site.example/nongfutong/Uploads/Picture/2017-09-22/59c47405e4ac2.png", 
					"https://site.example/nongfutong/index.php?s=/Jmobile/DownloadPage/index.html", getString(R.string.app_name),
					"https://site.example/nongfutong/index.php?s=/Jmobile/DownloadPage/index.html");		
			break;
		case R.id.setting_layout_update_version:
			// The "setting" tag is passed so checkVersion knows the check was started from this
			// screen.
			checkVersion("setting",activity);
			break;
		case R.id.logout:
			//注销
			logout();			
			break;
		case R.id.setting_layout_suggest://建议意见反馈
			Intent intent=new Intent(activity,WebViewActivity.class);
			intent.putExtra("url", "https://h5.example/#/FeedBack/Index");
			intent.putExtra("title", "建议、意见反馈");
			startActivity(intent);
			
			break;
		case R.id.setting_layout_agreement://用户协议及隐私政策
			Intent agreementIntent=new Intent(activity,WebViewActivity.class);
			agreementIntent.putExtra("url", "https://h5.example/#/FeedBack/agreement");
			agreementIntent.putExtra("title", "用户协议及隐私政策");
			startActivity(agreementIntent);
			break;
		case R.id.setting_layout_about_us://关于我们
			Intent aboutUsIntent=new Intent(activity,WebViewActivity.class);
			aboutUsIntent.putExtra("url", "https://h5.example/#/FeedBack/aboutus");
			aboutUsIntent.putExtra("title", "关于我们");
			startActivity(aboutUsIntent);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Nothing is cleared until the user confirms. Cancel only closes the dialog, while confirm
	 * clears stored user data and opens LoginActivity.
	 */
	private void logout(){
		//弹出确认窗口
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);  
        builder.setTitle("注销登录");  
        builder.setMessage("您确定要注销登录吗？");  
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int which) {  
                dialog.dismiss(); 
            }  
        });  
  
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int which) {  
            	((BaseActivity) activity).clearUserInfo();
            	Intent intent=new Intent(activity,LoginActivity.class);
        		startActivity(intent);
        		// Finishing the host activity removes the settings screen from the back stack, so
        		// Back from the login screen does not return here.
        		activity.finish();
            }  
        });  
  
        builder.create().show();
	}
}
