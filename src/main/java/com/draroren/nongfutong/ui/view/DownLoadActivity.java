/*
 * Downloads the file named by the url extra on a background thread and writes it into a fixed
 * subfolder: external storage below Android 7.0, the app's files directory otherwise. Progress
 * reaches the main-thread handler through message codes 0 (start), 1 (chunk written), 2 (done) and
 * -1 (failure). The handler reads the fields the thread updates. On completion it opens the saved
 * file with the package installer, using a file URI or a FileProvider URI depending on the
 * platform version.
 */
package com.draroren.nongfutong.ui.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.draroren.nongfutong.R;
import com.draroren.nongfutong.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownLoadActivity extends BaseActivity {

	private TextView tv; // 下载进度文字
	ProgressBar pb; // 进度条
	/**
	 * Written by the download thread and read by the handler for the progress bar.
	 */
	int downLoadFileSize;// 已下载大小
	int fileSize;
	/**
	 * The last path segment of the URL; the handler rebuilds the saved file's path from it.
	 */
	String filename;
	String fileNa;
	String fileEx;
	private String appName;

	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.down_load_layout);

		appName = getIntent().getStringExtra("app_name");
		url = getIntent().getStringExtra("url");

		tv = (TextView) findViewById(R.id.down_load_layout_txt);
		pb = (ProgressBar) findViewById(R.id.progressBar);
		// The network read runs off the main thread. Any IOException becomes a -1 message that
		// shows a toast.
		new Thread() { // 子线程中访问网络
			@Override
			public void run() {
				try {

					// 7.0以下的安装器只收file:链接，读不到应用私有目录
					downloadFile(url, (Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Environment.getExternalStorageDirectory() : getFilesDir())
							+ File.separator + "/nongfutong/");

				} catch (IOException e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = -1;
					msg.getData().putString("error", "下载失败");
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 *
	 * @param fileUrl
	 *            URL
	 * @param path
	 *            存储到本地的路径
	 * @throws IOException
	 */
	public void downloadFile(String fileUrl, String path) throws IOException {
		// Takes the text after the final slash, so ".../dir/app.apk" gives "app.apk".
		filename = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
		URL url;
		url = new URL(fileUrl);

		URLConnection conn = url.openConnection();
		conn.connect();
		InputStream inputStream = conn.getInputStream();
		fileSize = conn.getContentLength();// 根据响应获取文件大小
		// A non-positive Content-Length, such as -1 when unknown, aborts the download. This also
		// keeps the handler's percentage division from dividing by zero.
		if (fileSize <= 0)
			throw new IOException("无法获知文件大小 ");
		if (inputStream == null)
			throw new RuntimeException("stream is null");

		File dir = new File(path);
		File apkFile = new File(path + filename);
		// The directory must exist before the file inside it can be created.
		if (!dir.exists()) {
			dir.mkdirs();
		}

		if (!apkFile.exists()) {
			apkFile.createNewFile();
		}

		// 把数据存入路径+文件名
		FileOutputStream out = new FileOutputStream(path + filename);
		// Reads 1024-byte chunks and posts a progress message after each write.
		byte[] buf = new byte[1024];
		int byteread = 0;
		downLoadFileSize = 0;
		sendMsg(0);
		try {
			while ((byteread = inputStream.read(buf)) != -1) {

				out.write(buf, 0, byteread);
				downLoadFileSize += byteread;
				sendMsg(1);
			}
		} finally {
			// An input-close failure is only logged, so out.close still runs.
			try {
				inputStream.close();
			} catch (Exception e) {
				Log.e("tag", "error: " + e.getMessage(), e);
			}
			out.close();
		}

		// Sent only when the loop finishes without an exception, so the installer never opens a
		// partial file from a failed read.
		sendMsg(2);
	}

	/**
	 * 更新UI
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Handles the thread's messages on the main thread. The bar's maximum is the byte
			// count, so progress is set in bytes directly.
			if (!Thread.currentThread().isInterrupted())
				switch (msg.what) {
					case -1:
						String error = msg.getData().getString("error");
						Toast.makeText(DownLoadActivity.this, error, Toast.LENGTH_SHORT)
								.show();
						break;
					case 0:
						pb.setMax(fileSize);
						pb.setProgress(downLoadFileSize);
						int result = downLoadFileSize * 100 / fileSize;
						break;
					case 1:
						pb.setProgress(downLoadFileSize);
						int result1 = downLoadFileSize * 100 / fileSize;
						break;
					case 2:
						tv.setText("下载完成");
						Toast.makeText(DownLoadActivity.this, "文件下载完成", Toast.LENGTH_SHORT)
								.show();
						// Rebuilds the same path expression used in onCreate; the two must stay in
						// sync or the installer gets a missing file.
						File apk = new File((Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Environment.getExternalStorageDirectory() : getFilesDir())
								+ File.separator
								+ "/nongfutong/"+filename);
						// The FileProvider authority is the package name plus ".fileprovider",
						// which must match a declared provider.
						Uri fileUri = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Uri.fromFile(apk)
								: FileProvider.getUriForFile(DownLoadActivity.this, getPackageName() + ".fileprovider", apk);

						Intent intent = new Intent();
						// The read grant lets the installer open the content URI. NEW_TASK is set
						// on the install intent.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.setAction(Intent.ACTION_VIEW);

						intent.setDataAndType(fileUri,
								"application/vnd.android.package-archive");
						startActivity(intent);
						break;
				}
			super.handleMessage(msg);
		}
	};

	/**
	 *
	 * @param what
	 *            0,1,2
	 */
	private void sendMsg(int what) {
		Message msg = new Message();
		msg.what = what;
		handler.sendMessage(msg);
	}

	@Override
	public void onBackPressed() {
		// Leaving this screen also calls exitApp after the normal back handling.
		super.onBackPressed();
		exitApp();
	}
}
