/*
 * Base screen for activities that show one fragment inside a shared layout with a bottom
 * radio-button bar. Subclasses call super.onCreate, which sets up the layout and bar views, then
 * pass their fragment to switchContent. The class also holds shared helpers: dialogs to call or
 * text a number, and reading or clearing stored user data in SharedPreferences. It also runs an
 * update check: checkVersion sends a Volley request, the parsed VersionEntity goes to
 * compareVersion, which stores both versions, asks compare whether the server is newer, and shows
 * an update dialog. Pause and resume are forwarded to the push and analytics SDKs.
 */
package com.draroren.nongfutong.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import cn.jpush.android.api.JPushInterface;
import cn.smssdk.SMSSDK;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.draroren.nongfutong.NFTApplication;
import com.draroren.nongfutong.R;
import com.draroren.nongfutong.core.entity.UserEntity;
import com.draroren.nongfutong.core.entity.VersionEntity;
import com.draroren.nongfutong.core.http.VolleyTask;
import com.draroren.nongfutong.utils.Log;
import com.draroren.nongfutong.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends FragmentActivity  implements Handler.Callback {
	/**
	 * Built from the runtime class, so a subclass passes its own class rather than BaseActivity.
	 */
	public final String TAG = Log.getTag(getClass());
	/**
	 * The bar views below are looked up in initView, so they are null until onCreate has run;
	 * setBottomBackground, showBottom and hiddenBottom need them.
	 */
	public RadioGroup rbGroup;
	protected RadioButton home;
	protected RadioButton service;
	protected RadioButton mine;
	protected RelativeLayout bottomLayout;
	/**
	 * Created in onCreate with this activity as its argument.
	 */
	public BaseFragment baseFragment;
	public Fragment homeFragment;
	public Fragment serviceFragment;
	public Fragment mineFragment;
	/**
	 * The fragment now shown in R.id.content; switchContent hides it before showing the next one,
	 * then replaces it.
	 */
	private Fragment mContent;
	/**
	 * Set by checkVersion; when it is "main", the up-to-date toast and the request-error toast are
	 * not shown.
	 */
	private String from;

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		return super.dispatchTouchEvent(event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Drops the saved fragment state so the fragment manager does not re-create old fragments;
		// each subclass adds a fresh fragment in onCreate, and restored copies would otherwise sit
		// underneath it. The state sits in the saved-state registry's bundle, which super.onCreate
		// reads, so it must go first.
		if (savedInstanceState != null) {
			savedInstanceState.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key").remove("android:support:fragments");
		}
		super.onCreate(savedInstanceState);
		// Locks every subclass to portrait.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.main_layout);
		((NFTApplication) getApplication()).addActivity(this);
		baseFragment = new BaseFragment(this);
		// Must follow setContentView, because initView looks up views inside main_layout.
		initView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void initView() {
		rbGroup = (RadioGroup) findViewById(R.id.bottom);
		home = (RadioButton) findViewById(R.id.home);
		service = (RadioButton) findViewById(R.id.service);
		mine = (RadioButton) findViewById(R.id.mine);
		bottomLayout = (RelativeLayout) findViewById(R.id.bottom_layout);
	}
	
	@Override
	public Resources getResources() {
		Resources res = super.getResources();
		Configuration config = new Configuration();  
		config.setToDefaults();  
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}
	
	/**
	 * 设置底部按钮的背景图片
	 * 
	 * @param background
	 */
	protected void setBottomBackground(int background) {
		bottomLayout.setBackgroundResource(background);
	}

	/**
	 * 设置底部按钮的背景颜色
	 * 
	 * @param background
	 */
	protected void setBottomBackgroundColor(int background) {
		bottomLayout.setBackgroundColor(background);
	}

	/**
	 * 转换fragment
	 *
	 * @param fragment
	 */
	public void switchContent(Fragment fragment) {
		// 创建事务
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();

		// 判断要添加的Fragment是否已经Add到了Activity
		if (!fragment.isAdded()) {
			// 若没有Add，则隐藏当前Fragment，同时添加要显示的Fragment
			if (mContent != null) {
				transaction.hide(mContent).add(R.id.content, fragment).commit();
			} else {
				transaction.add(R.id.content, fragment).commit();
			}
		}
		// 否则Fragment已经添加过了，直接隐藏当前，显示要显示的
		else {
			transaction
					.hide(mContent)
					.show(fragment).commit();
		}
		mContent = fragment;
	}

	public void showBottom() {
		// Both the radio group and its container are toggled; GONE also frees their layout space.
		rbGroup.setVisibility(View.VISIBLE);
		bottomLayout.setVisibility(View.VISIBLE);
	}

	public void hiddenBottom() {
		rbGroup.setVisibility(View.GONE);
		bottomLayout.setVisibility(View.GONE);
	}

	/**
	 * 向指定电话号码发短信
	 * 
	 * @param mobile
	 */
	public void smsDialog(final String mobile) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请输入短信内容");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		final EditText smsInfo = new EditText(this);
		smsInfo.setHint("此处是默认输入内容");
		builder.setView(smsInfo);
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String info = smsInfo.getText().toString();
				postSMSInfo(mobile, info);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create();
		builder.show();

	}

	/**
	 * divideMessage splits long text into SMS-sized parts, and each part is sent on its own. The
	 * sent and delivery intents are null, so no result comes back, and the toast shows as soon as
	 * the loop ends.
	 */
	public void postSMSInfo(String mobile, String info) {
		Log.i("BaseActivity", "mobile------------>"+mobile);
		Log.i("BaseActivity", "info------------>"+info);
		SmsManager smsManager = SmsManager.getDefault();
		List<String> msgs = smsManager.divideMessage(info);
		
		for (String msg : msgs) {
    		smsManager.sendTextMessage(mobile, null, msg, null, null);
    	}
		
		Toast.makeText(this, "发送成功", Toast.LENGTH_SHORT).show();
	}

	public void call(final String tel) {
		// Numbers shorter than 3 characters are ignored without a dialog; for example "12" shows
		// nothing.
		if (tel.length() < 3) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("拨打电话");
		builder.setMessage("您确定要拨打电话：" + tel + " 吗？");
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!StringUtils.isEmpty(tel)) {
							// ACTION_CALL dials at once without the dialer's own confirmation and
							// needs the CALL_PHONE permission.
							Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
							startActivity(intent);
						} else {
							Toast.makeText(BaseActivity.this, "亲！没有电话号哦！",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
		builder.create().show();

	}

	/**
	 * Resets the push alias to empty, then removes every key in user_info, including user_id and
	 * user_token. After this, getStoredUser returns null fields.
	 */
	public void clearUserInfo() {
		JPushInterface.setAlias(this, "", null);
		getSharedPreferences("user_info", Context.MODE_PRIVATE).edit().clear()
				.commit();

	}
	
	/**
	 * Clears the same user_info file as clearUserInfo but leaves the push alias as it is.
	 */
	public void clearVillageInfo() {
		getSharedPreferences("user_info", Context.MODE_PRIVATE).edit().clear()
		.commit();
	}
	
	/**
	 * Same flow as call(tel), except message is inserted into the toast for an empty number.
	 */
	public void call(final String tel, final String message) {
		if (tel.length() < 3) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("拨打电话");
		builder.setMessage("您确定要拨打电话：" + tel + " 吗？");
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!StringUtils.isEmpty(tel)) {
							Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
							startActivity(intent);
						} else {
							Toast.makeText(BaseActivity.this, "亲！没有" + message + "电话号哦！",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
		builder.create().show();

	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Done in the base class so each subclass reports its push and analytics sessions without
		// extra code.
		JPushInterface.onPause(this);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
		MobclickAgent.onResume(this);
	}

	/**
	 * Stores "0.0" as the server version before the request, so the saved pair shows a pending
	 * check until compareVersion or onFailed overwrites it.
	 */
	public void checkVersion(String from) {
		this.from = from;
		saveVersion(getLocalVersion(), "0.0");
		checkVersionTask(BaseActivity.this);
	}

	/**
	 * Returns the versionName from the package manager, or null if the package lookup fails.
	 */
	public String getLocalVersion() {
		PackageInfo info = null;
		try {
			info = getApplication().getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		return info.versionName;
	}
	
	
	private void compareVersion(final VersionEntity version) {
		try {
			String localVersion = getLocalVersion();
			String serverVersion = version.getVersion();
			// Stores the server version whether or not it turns out to be newer.
			saveVersion(localVersion, serverVersion);
			if (compare(localVersion, serverVersion)) {
				final Dialog dialog = new Dialog(this, R.style.Theme_Light_Dialog);
				View view = LayoutInflater.from(this).inflate(R.layout.update_version_layout, null);
				TextView title = (TextView) view.findViewById(R.id.update_version_layout_title);
				TextView msg = (TextView) view.findViewById(R.id.update_version_layout_msg);
				TextView update = (TextView) view.findViewById(R.id.update_version_layout_update);
				TextView cancel = (TextView) view.findViewById(R.id.update_version_layout_cancel);

				// For a mandatory update the cancel button is hidden; together with
				// setCancelable(false), the update button is then the only way out of the dialog.
				if("1".equals(version.getMust_update())){
					cancel.setVisibility(View.GONE);
				}else{
					cancel.setVisibility(View.VISIBLE);
				}

				title.setText("v" + serverVersion);
				msg.setText(version.getContent());

				update.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A mandatory update opens DownLoadActivity in the foreground. An optional
						// one starts UpdateService in the background. Both receive the app name
						// and the download path.
						if("1".equals(version.getMust_update())){
							Intent intent = new Intent(BaseActivity.this, DownLoadActivity.class);
							intent.putExtra("app_name", getResources().getString(R.string.app_name));
							intent.putExtra("url", version.getPath());
							startActivity(intent);
						}else{
							Intent intent = new Intent(BaseActivity.this, UpdateService.class);
							intent.putExtra("app_name", getResources().getString(R.string.app_name));
							intent.putExtra("url", version.getPath());
							startService(intent);
						}

						dialog.dismiss();
					}
				});

				cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				// Centers the dialog and removes the decor padding so the window spans the full
				// width.
				Window window = dialog.getWindow();
				window.setGravity(Gravity.CENTER);
				window.getDecorView().setPadding(0, 0, 0, 0);

				WindowManager.LayoutParams wl = window.getAttributes();
				wl.width = WindowManager.LayoutParams.MATCH_PARENT;
				wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
				window.setAttributes(wl);
				dialog.setContentView(view);
				dialog.setCancelable(false);
				dialog.show();


			} else {
				// Silent when the check came from "main"; other callers get an up-to-date toast.
				if (!"main".equals(from)) {
					Toast.makeText(getApplicationContext(), getString(R.string.newest_version), Toast.LENGTH_SHORT).show();
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.check_version_error), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns every entry in the currentPay file; the cast assumes all stored values are strings.
	 */
	protected Map<String, String> getCurrentOrder() {
		SharedPreferences sp = getSharedPreferences("currentPay", Context.MODE_PRIVATE);
		return (Map<String, String>) sp.getAll();
	}

	public void exitApp() {
		// 结束Activity&从栈中移除该Activity
		((NFTApplication) getApplication()).clearActivity();
	}

	private void saveVersion(String localVersion, String serverVersion) {
		SharedPreferences sp = getSharedPreferences("version_info", Context.MODE_PRIVATE);
		// Two separate edits, each written to disk at once by commit.
		sp.edit().putString("localVersion", localVersion).commit();// 本地版本
		sp.edit().putString("serverVersion", serverVersion).commit();// 服务端版本

	}

	private void checkVersionTask(Activity activity) {
		String url = "https://api.example/nongfutong/index.php?s=/Jmobile/VersionUpdate/index";
		Map<String, String> params = new HashMap<String, String>();
		// The token comes from getStoredUser and is null when no user is stored.
		params.put("user_token", getStoredUser().getUser_token());
		CheckVersionTask task = new CheckVersionTask(activity, getResources().getString(
				R.string.please_wait_a_latter), true, false);
		task.getJsonObjectRequest(url, params, Method.PUT);
	}

	/**
	 * parJson reads the four string fields of "data" into a VersionEntity. If any is missing, it
	 * sets volleyError and returns null, and onSuccess checks that.
	 */
	private class CheckVersionTask extends VolleyTask<VersionEntity> {

		public CheckVersionTask(Activity activity, String loadText, boolean cancelable, boolean showDialog) {
			super(activity, loadText, cancelable, showDialog);
		}

		@Override
		public VersionEntity parJson(JSONObject jsonObject) {

			try {
				JSONObject data = jsonObject.getJSONObject("data");
				VersionEntity version = new VersionEntity();
				version.setContent(data.getString("content"));
				version.setMust_update(data.getString("must_update"));
				version.setPath(data.getString("path"));
				version.setVersion(data.getString("version"));
				return version;
			} catch (JSONException e) {
				e.printStackTrace();
				volleyError = new VolleyError("JSON解析错误");
			}
			return null;
		}

		@Override
		public void onSuccess(VersionEntity version) {
			// A set volleyError means parsing failed; the message is shown and no comparison is
			// made.
			if (volleyError != null) {
				BaseActivity.this.showToast(volleyError.getMessage(), BaseActivity.this);
				return;
			}
			if (version != null) {
				compareVersion(version);
			}
		}

		@Override
		public void onFailed(VolleyError error) {
			// On failure the local version is stored as both values, so the saved pair shows no
			// pending update.
			saveVersion(getLocalVersion(), getLocalVersion());
			if (!"main".equals(from)) {
				Toast.makeText(BaseActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * Does nothing for a null activity or empty text; uses the application context so the toast
	 * does not hold the activity.
	 */
	public void showToast(String text, Activity activity) {
		if (activity != null && !StringUtils.isEmpty(text)) {
			Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		int event = msg.arg1;
		int result = msg.arg2;
		Object data = msg.obj;
		// result -1: completed; event 5: user info submitted
		if (result == SMSSDK.RESULT_COMPLETE) {
			if (event == 5) {
				Toast.makeText(this, R.string.smssdk_user_info_submited, Toast.LENGTH_SHORT).show();
			}
		} else {
			((Throwable) data).printStackTrace();
		}
		return false;
	}

	/**
	 * Returns true when serverVersion is newer. Segments are compared as integers up to the
	 * shorter length, and the first one that differs decides. If all of them are equal, the server
	 * wins only when it has more segments. For example: "1.2" vs "1.3" gives true, "1.10" vs "1.9"
	 * gives false, "1.2.0" vs "1.2" gives false, and "1.2" vs "1.2.0" gives true.
	 */
	public boolean compare(String localVersion, String serverVersion) {
		String[] subLocal = localVersion.split("\\.");
		String[] subServer = serverVersion.split("\\.");
		int localLength = subLocal.length, serverLenght = subServer.length, localSub, serverSub;
		if (localLength >= serverLenght) {
			for (int i = 0; i < serverLenght; i++) {
				localSub = Integer.parseInt(subLocal[i]);
				serverSub = Integer.parseInt(subServer[i]);
				if (serverSub > localSub) {
					return true;
				} else if (serverSub == localSub) {
					continue;
				} else {
					return false;
				}
			}
			return false;
		} else {
			for (int i = 0; i < localLength; i++) {
				localSub = Integer.parseInt(subLocal[i]);
				serverSub = Integer.parseInt(subServer[i]);
				if (serverSub > localSub) {
					return true;
				} else if (serverSub == localSub) {
					continue;
				} else {
					return false;
				}
			}
			return true;
		}

	}

	/**
	 * Always returns a new entity; user_id and user_token are null when the keys are absent.
	 */
	public UserEntity getStoredUser() {
		SharedPreferences sp = getSharedPreferences("user_info", Context.MODE_PRIVATE);
		UserEntity user =  new UserEntity();
		user.setUser_id(sp.getString("user_id", null));
		user.setUser_token(sp.getString("user_token", null));
		return user;
	}

	@Override
	public void onBackPressed() {
		// Finishes directly, without the default back handling.
		finish();
	}

	/**
	 * The dialog cannot be cancelled; OK dismisses it and finishes the given activity, which may
	 * differ from this one.
	 */
	public void tell(final Activity activity, String info){
		AlertDialog.Builder ab = new AlertDialog.Builder(activity);
		ab.setTitle("提示");
		ab.setMessage(info);
		ab.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				activity.finish();
			}
		});
		ab.setCancelable(false);
		ab.create();
		ab.show();
	}

	public void saveFirstOpen(Activity activity){
		activity.getSharedPreferences("open_info", Context.MODE_PRIVATE)
				.edit().putBoolean("open", true).commit();
	}

	/**
	 * Returns false until saveFirstOpen has written the flag.
	 */
	public Boolean getFirstOpen(Activity activity){
		return activity.getSharedPreferences("open_info", Context.MODE_PRIVATE)
				.getBoolean("open", false);
	}
}
