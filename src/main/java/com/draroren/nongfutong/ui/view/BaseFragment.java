/*
 * Shared base for screen fragments. It binds the title-bar views lazily from the fragment's own
 * view and sends their clicks to hooks that subclasses override. It keeps the logged-in user in
 * the user_info preferences and reads stored version info. Its photo chain runs in order:
 * choisePhoto opens the picker, a caller passes a path to selectPhotoOk, compression runs off the
 * main thread and ends in compressOk, and submitImgTask posts the file and ends in uploadImageOk
 * or uploadImageFailed. Most helpers use activity, so they need either the activity constructor or
 * an attached fragment.
 */
package com.draroren.nongfutong.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.VolleyError;
import com.draroren.nongfutong.NFTApplication;
import com.draroren.nongfutong.R;
import com.draroren.nongfutong.core.entity.ImageEntity;
import com.draroren.nongfutong.core.entity.UserEntity;
import com.draroren.nongfutong.core.entity.VersionEntity;
import com.draroren.nongfutong.core.http.VolleyTask;
import com.draroren.nongfutong.photopicker.PhotoPickerActivity;
import com.draroren.nongfutong.utils.Log;
import com.draroren.nongfutong.utils.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every screen fragment: the title bar (left button, title, right text or image button),
 * the stored user, and the photo pipeline pick → compress → upload.
 */
public class BaseFragment extends Fragment implements View.OnClickListener {
	/**
	 * Built from the runtime class, so each subclass logs under its own tag.
	 */
	public final String TAG = Log.getTag(getClass());

	/** Picker request code; the picker returns its paths in "picker_result". */
	public static final int REQUEST_PICK_PHOTO = 2017;
	/** System crop request code; the crop writes IMAGE_PATH/userPhoto.jpg. */
	public static final int REQUEST_CROP_PHOTO = 2018;

	/**
	 * Endpoint that submitImgTask posts to, with user_id and user_token sent as form fields next
	 * to the file.
	 */
	private static final String UPLOAD_IMAGE_URL = "https://api.example/nongfutong/index.php?s=/Jmobile/Upload/picture";
	/**
	 * All user getters and setters share this preferences file. saveUser writes only id, token and
	 * tel, so nickname, url, sex and password stored by the single-field savers survive a later
	 * saveUser.
	 */
	private static final String USER_INFO = "user_info";

	/**
	 * Comes from the second constructor or from onAttach. With the no-argument constructor it
	 * stays null until attach, so helpers that use it must wait until then.
	 */
	protected Activity activity;
	/** Read by setStatusBar: true paints the status bar in the title colour, false makes it transparent. */
	protected boolean useThemestatusBarColor = false;

	/** Folder for the app's pictures, and the folder inside it for compressed and cropped ones. */
	public String IMG_DIR = getImgDir();
	/**
	 * Computed during construction, so each instance fixes its folders once. If the external files
	 * folder is X, IMG_DIR is X/nongfutong and this is X/nongfutong/image.
	 */
	public String IMAGE_PATH = IMG_DIR + File.separator + "image";

	/**
	 * Filled in by bindTitle. Each of the four views stays null when the layout does not contain
	 * it.
	 */
	private ImageView titleLeftBtn;
	private TextView titleText;
	private TextView titleRightBtn;
	private ImageView titleRightImgBtn;

	/**
	 * Needed when the framework recreates the fragment; activity then comes from onAttach.
	 */
	public BaseFragment() {
	}

	/**
	 * Sets activity at once, so helpers can run before attach. onAttach leaves a value set here
	 * untouched.
	 */
	public BaseFragment(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Uses the first folder available: the app's external files folder, then its cache folder,
	 * then the JVM temp folder when there is no application instance. It is static so that a field
	 * initialiser can call it.
	 */
	private static String getImgDir() {
		NFTApplication app = NFTApplication.getInstance();
		File dir = null;
		if (app != null) {
			dir = app.getExternalFilesDir(null);
			if (dir == null) {
				dir = app.getCacheDir();
			}
		}
		if (dir == null) {
			dir = new File(System.getProperty("java.io.tmpdir"));
		}
		return dir.getPath() + File.separator + "nongfutong";
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Fills activity only when no constructor supplied one, so a passed-in activity takes
		// precedence.
		if (activity == null && context instanceof Activity) {
			activity = (Activity) context;
		}
	}

	/**
	 * Subclasses supply the layout. The title bar is looked up later, once the view exists.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The view exists at this point, so the title bar can be bound. Setters called earlier
		// retry the binding themselves.
		bindTitle();
	}

	/**
	 * Finds the title-bar views in this fragment's view the first time they are needed. Layouts
	 * without a title bar leave them null, and the title setters then do nothing.
	 */
	private void bindTitle() {
		View view = getView();
		// A non-null titleText marks a finished binding. If the layout has no title_text view, it
		// stays null and every setter repeats the lookup.
		if (view == null || titleText != null) {
			return;
		}
		titleLeftBtn = (ImageView) view.findViewById(R.id.title_left_btn);
		titleText = (TextView) view.findViewById(R.id.title_text);
		titleRightBtn = (TextView) view.findViewById(R.id.title_right_btn);
		titleRightImgBtn = (ImageView) view.findViewById(R.id.title_right_img_btn);
		if (titleLeftBtn != null) {
			titleLeftBtn.setOnClickListener(this);
		}
		if (titleRightBtn != null) {
			titleRightBtn.setOnClickListener(this);
		}
		if (titleRightImgBtn != null) {
			titleRightImgBtn.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		// Sends the click to one of three hooks, chosen by view id. Clicks from any other view
		// routed here are ignored.
		int id = v.getId();
		if (id == R.id.title_left_btn) {
			leftBtnOnclick();
		} else if (id == R.id.title_right_btn) {
			rightBtnOnclick();
		} else if (id == R.id.title_right_img_btn) {
			rightImgBtnOnclick();
		}
	}

	/**
	 * By default, the back button closes the hosting activity.
	 */
	public void leftBtnOnclick() {
		if (activity != null) {
			activity.finish();
		}
	}

	/**
	 * By default this only logs. Screens that show a right button override it.
	 */
	public void rightBtnOnclick() {
		Log.i(TAG, "rightBtnOnclick");
	}

	public void rightImgBtnOnclick() {
		Log.i(TAG, "rightImgBtnOnclick");
	}

	/**
	 * Every setter binds first, so it works before onActivityCreated as long as the view already
	 * exists. Before that, it does nothing.
	 */
	public void setTitle(String title) {
		bindTitle();
		if (titleText != null) {
			titleText.setText(title);
		}
	}

	public void setTitle(int resId) {
		bindTitle();
		if (titleText != null) {
			titleText.setText(resId);
		}
	}

	public void setLeftBtnVisible() {
		bindTitle();
		if (titleLeftBtn != null) {
			titleLeftBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Uses GONE, so the button also gives up its space in the bar.
	 */
	public void setLeftBtnInVisible() {
		bindTitle();
		if (titleLeftBtn != null) {
			titleLeftBtn.setVisibility(View.GONE);
		}
	}

	public void setRightBtnText(String text) {
		bindTitle();
		if (titleRightBtn != null) {
			titleRightBtn.setText(text);
		}
	}

	public void setRightBtnVisible() {
		bindTitle();
		if (titleRightBtn != null) {
			titleRightBtn.setVisibility(View.VISIBLE);
		}
	}

	public void setRightBtnInVisible() {
		bindTitle();
		if (titleRightBtn != null) {
			titleRightBtn.setVisibility(View.GONE);
		}
	}

	public void setRightImgBtnBg(int resId) {
		bindTitle();
		if (titleRightImgBtn != null) {
			titleRightImgBtn.setImageResource(resId);
		}
	}

	public void setRightImgBtnVisible() {
		bindTitle();
		if (titleRightImgBtn != null) {
			titleRightImgBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * From Lollipop on: the title colour under the status bar when useThemestatusBarColor is set,
	 * otherwise a transparent status bar with the content drawn beneath it.
	 */
	protected void setStatusBar() {
		// Needs an activity window and API 21, the first level with setStatusBarColor. Older
		// devices keep their default bar.
		if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return;
		}
		Window window = activity.getWindow();
		// setStatusBarColor only takes effect with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and
		// FLAG_TRANSLUCENT_STATUS cleared, so these two lines must come first.
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		if (useThemestatusBarColor) {
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			window.setStatusBarColor(activity.getResources().getColor(R.color.core_status_bar));
		} else {
			// LAYOUT_FULLSCREEN lets content extend under the transparent bar, so screens in this
			// mode must pad their own top.
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			window.setStatusBarColor(Color.TRANSPARENT);
		}
	}

	/**
	 * Uses the application context, so the toast is not tied to the activity's window. A null
	 * activity or empty text shows nothing.
	 */
	public void showToast(String text, Activity activity) {
		if (activity != null && !StringUtils.isEmpty(text)) {
			Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Falls back to the decor view when nothing has focus, so there is always a window token to
	 * pass.
	 */
	public void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = activity.getCurrentFocus();
		if (view == null) {
			view = activity.getWindow().getDecorView();
		}
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Asks first, then dials with ACTION_CALL.
	 */
	public void call(final String tel, final Activity activity) {
		// The number is checked only after the user confirms, so an empty number still shows the
		// dialog and then the toast. ACTION_CALL dials at once and needs the CALL_PHONE
		// permission.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("拨打电话");
		builder.setMessage("您确定要拨打电话：" + tel + " 吗？");
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (!StringUtils.isEmpty(tel)) {
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
					activity.startActivity(intent);
				} else {
					showToast("亲！没有电话号哦！", activity);
				}
			}
		});
		builder.create().show();
	}

	/**
	 * Returns false for a null context, when there is no active network, and when the active
	 * network is not connected.
	 */
	public boolean isNetworkConnected(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = mgr.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Opens the map screen on the given point with a marker named name.
	 */
	public void toPosition(Activity activity, String name, double lat, double lng) {
		// Passes the point and the marker name as the extras position_name, lat and lng.
		Intent intent = new Intent(activity, PositionMapviewActivity.class);
		intent.putExtra("position_name", name);
		intent.putExtra("lat", lat);
		intent.putExtra("lng", lng);
		activity.startActivity(intent);
	}

	/**
	 * Offers to open the system page where this app's notifications are switched on.
	 */
	public void openSetDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("通知权限");
		builder.setMessage("通知权限未开启，是否前往设置开启？");
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent();
				// API 26 and later have a per-app notification page, addressed by the package
				// extra. Older systems open the app's details page, addressed by a package: uri.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
					intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
				} else {
					intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
				}
				// NEW_TASK opens the settings screen in its own task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
			}
		});
		builder.create().show();
	}

	/**
	 * The versions BaseActivity.checkVersion stored; missing ones come back as "".
	 */
	public VersionEntity getVersion(Activity act) {
		// Reads the localVersion and serverVersion keys from version_info. Keys that were never
		// stored come back as two empty strings.
		SharedPreferences sp = act.getSharedPreferences("version_info", Activity.MODE_PRIVATE);
		VersionEntity vEntity = new VersionEntity();
		vEntity.setLocalVersion("" + sp.getString("localVersion", ""));
		vEntity.setVersion("" + sp.getString("serverVersion", ""));
		return vEntity;
	}

	/**
	 * BaseActivity.compare: true when the server version is newer. Versions that are not
	 * numbers (none stored yet) count as not newer.
	 */
	public boolean compare(String localVersion, String serverVersion) {
		try {
			// The host must be a BaseActivity for this cast to work. Only NumberFormatException is
			// turned into false; any other exception from compare passes through.
			return ((BaseActivity) activity).compare(localVersion, serverVersion);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Passes the origin tag from to the host, which must be a BaseActivity.
	 */
	public void checkVersion(String from, Activity activity) {
		((BaseActivity) activity).checkVersion(from);
	}

	/**
	 * Registers userId as this device's push alias; no callback is given, so the result is not
	 * reported here.
	 */
	public void setAlias(String userId) {
		JPushInterface.setAlias(activity, userId, null);
	}

	/**
	 * commit writes synchronously, so getUser sees the new values right after this returns.
	 */
	public void saveUser(UserEntity user, Activity activity) {
		activity.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE).edit()
				.putString("user_id", user.getUser_id())
				.putString("user_token", user.getUser_token())
				.putString("tel", user.getTel())
				.commit();
	}

	/**
	 * Never null; fields are null when nothing is stored under them.
	 */
	public UserEntity getUser(Activity activity) {
		// nickname, url and sex are set only by the single-field savers, so after a plain saveUser
		// they are still null.
		SharedPreferences sp = activity.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE);
		UserEntity user = new UserEntity();
		user.setUser_id(sp.getString("user_id", null));
		user.setUser_token(sp.getString("user_token", null));
		user.setTel(sp.getString("tel", null));
		user.setNickname(sp.getString("nickname", null));
		user.setUrl(sp.getString("url", null));
		user.setSex(sp.getString("sex", null));
		return user;
	}

	/** Stores the password's md5, which getPass gives back. */
	public void savePass(String pass, Activity activity) {
		// Stores the string exactly as passed, under the key password. No hashing happens here.
		activity.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE).edit()
				.putString("password", pass).commit();
	}

	public String getPass(Activity activity) {
		return activity.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE)
				.getString("password", null);
	}

	public void saveUserTel(String tel, Activity activity) {
		activity.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE).edit()
				.putString("tel", tel).commit();
	}

	public void saveUserName(String nickname, Activity activity) {
		activity.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE).edit()
				.putString("nickname", nickname).commit();
	}

	public void saveUserPhoto(String url, Activity activity) {
		activity.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE).edit()
				.putString("url", url).commit();
	}

	public void saveSex(String sex, Activity activity) {
		activity.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE).edit()
				.putString("sex", sex).commit();
	}

	/**
	 * Creates IMAGE_PATH and any missing parents. Every writer below calls it first. The mkdirs
	 * result is ignored, so a folder that cannot be made only shows up later as a failed write.
	 */
	private void makeImageDirs() {
		File dir = new File(IMAGE_PATH);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * Same as choisePhoto.
	 */
	public void selectPhoto() {
		choisePhoto();
	}

	/**
	 * Opens the picker for one photo; the result comes back to this fragment's
	 * onActivityResult with request code 2017.
	 */
	public void choisePhoto() {
		makeImageDirs();
		Intent intent = new Intent(activity, PhotoPickerActivity.class);
		// Picker options: the camera tile is shown, select_mode is 0, and at most one picture can
		// be chosen.
		intent.putExtra("is_show_camera", true);
		intent.putExtra("select_mode", 0);
		intent.putExtra("max_num", 1);
		startActivityForResult(intent, REQUEST_PICK_PHOTO);
	}

	/**
	 * Scales the picture at path down to at most 1280 pixels a side and writes it as a JPEG into
	 * IMAGE_PATH on a worker thread, then calls compressOk on the main thread with the new file,
	 * or with path itself when it cannot be decoded.
	 */
	public void selectPhotoOk(final String path) {
		makeImageDirs();
		// Decoding and the JPEG write run on a plain thread so the main thread stays free. The
		// result is posted back with runOnUiThread so compressOk can touch views. activity must
		// still be set when the thread finishes.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String outPath = compressImage(path);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						compressOk(outPath);
					}
				});
			}
		}).start();
	}

	/**
	 * Works in two passes. The first reads only the size; the second decodes with a power-of-two
	 * sample size. Example: a 4000x3000 picture has longest side 4000. 4000/1 and 4000/2 are above
	 * 1280, but 4000/4 is 1000, so the picture decodes at 1000x750.
	 */
	private String compressImage(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		int longest = Math.max(options.outWidth, options.outHeight);
		while (longest / sampleSize > 1280) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		// A picture that cannot be decoded writes no file, and its original path is returned
		// unchanged.
		if (bitmap == null) {
			return path;
		}
		// The timestamp in the name keeps successive compressions from overwriting each other.
		// Nothing here deletes old files.
		File out = new File(IMAGE_PATH, "thumb_" + System.currentTimeMillis() + ".jpg");
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(out);
			// Always written as JPEG at quality 80, whatever the source format.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.flush();
			return out.getPath();
		} catch (IOException e) {
			e.printStackTrace();
			return path;
		} finally {
			// Recycled in finally, so the pixels are freed after both success and failure. The
			// bitmap is not used after this point.
			bitmap.recycle();
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Hook for subclasses. It is called on the main thread with either the compressed path or the
	 * original path.
	 */
	public void compressOk(String path) {
		Log.i(TAG, "compressOk " + path);
	}

	/**
	 * Uploads one image; the reply's data {img_id, url} goes to uploadImageOk, any failure's
	 * message to uploadImageFailed.
	 */
	public void submitImgTask(String path) {
		List<String> files = new ArrayList<String>();
		files.add(path);
		Map<String, String> params = new HashMap<String, String>();
		// The credentials come from the stored user and are null if no user was saved.
		params.put("user_id", getUser(activity).getUser_id());
		params.put("user_token", getUser(activity).getUser_token());
		UploadImageTask task = new UploadImageTask(activity, getResources().getString(R.string.core_wait_text), false, true);
		task.postFile(UPLOAD_IMAGE_URL, files, params);
	}

	/**
	 * An inner class, so its callbacks call this fragment's hooks directly. A parse error recorded
	 * by parJson goes to uploadImageFailed through onSuccess, not onFailed.
	 */
	private class UploadImageTask extends VolleyTask<ImageEntity> {

		public UploadImageTask(Activity activity, String message, boolean cancelable, boolean showDialog) {
			super(activity, message, cancelable, showDialog);
		}

		@Override
		public ImageEntity parJson(JSONObject json) {
			try {
				// Expects a data object with string fields img_id and url. If any of them is
				// missing, volleyError is set to the JSON error message and null is returned.
				JSONObject data = json.getJSONObject("data");
				ImageEntity entity = new ImageEntity();
				entity.setImg_id(data.getString("img_id"));
				entity.setUrl(data.getString("url"));
				return entity;
			} catch (JSONException e) {
				e.printStackTrace();
				volleyError = new VolleyError("JSON解析错误");
			}
			return null;
		}

		@Override
		public void onSuccess(ImageEntity entity) {
			if (volleyError != null) {
				uploadImageFailed(volleyError.getMessage());
				return;
			}
			// A null entity with no recorded error produces no callback.
			if (entity != null) {
				uploadImageOk(entity);
			}
		}

		@Override
		public void onFailed(VolleyError volleyError) {
			uploadImageFailed(volleyError.getMessage());
		}
	}

	public void uploadImageOk(ImageEntity entity) {
		Log.i(TAG, "uploadImageOk " + entity.getImg_id());
	}

	/**
	 * The default shows the message as a toast. An empty or null message shows nothing, because
	 * showToast skips it.
	 */
	public void uploadImageFailed(String msg) {
		showToast(msg, activity);
	}

	/**
	 * Hands uri to the system crop screen for a square picture written to
	 * IMAGE_PATH/userPhoto.jpg; the result comes back with request code 2018.
	 */
	public void cropImageUriAfterKikat(Uri uri) {
		makeImageDirs();
		// Every crop writes the same file, so each new crop replaces the previous picture. With
		// return-data false, the crop writes to EXTRA_OUTPUT instead of returning a bitmap in the
		// result intent.
		File out = new File(IMAGE_PATH, "userPhoto.jpg");
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, REQUEST_CROP_PHOTO);
	}

	/**
	 * Null when the picture cannot be read.
	 */
	public Bitmap decodeUriAsBitmap(Uri uri) {
		// Decodes at full size, with no sampling. A missing file gives null, and data that
		// decodeStream cannot read also gives null.
		InputStream in = null;
		try {
			in = activity.getContentResolver().openInputStream(uri);
			return BitmapFactory.decodeStream(in);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
