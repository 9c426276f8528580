/*
 * Downloads an APK from the "url" extra, shows its progress in an ongoing notification and opens
 * the package installer when the download finishes. onStartCommand picks a storage directory,
 * builds the file path from the "app_name" extra, posts the notification and starts a worker
 * thread. That thread streams the file, updates the shared RemoteViews and re-posts notification 0
 * directly. When it is done it posts DOWN_OK or DOWN_ERROR to handler, which runs on the main
 * thread, cancels the notification and stops the service. Each start command overwrites url,
 * updateFile, contentView and notification, which the running thread reads.
 */
package com.draroren.nongfutong.ui.view;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.draroren.nongfutong.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateService extends Service {

    private static final int DOWN_ERROR = 0;
    private static final int DOWN_OK = 1;
    private File updateDir = null;
    private File updateFile = null;
    private String appName;
    private String url;
    private NotificationManager notificationManager = null;
    private Notification notification = null;
    private Intent updateIntent = null;
    private PendingIntent pendingIntent = null;

    private RemoteViews contentView;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // A null intent, as when the system restarts a sticky service, leaves nothing to
            // download, so the method returns at once without starting a thread.
            return 0;

        }
        appName = intent.getStringExtra("app_name");
        url = intent.getStringExtra("url");
        // 7.0以下的安装器只收file:链接，读不到应用私有目录；7.0起安装包留在私有目录，经FileProvider交给安装器
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // On older versions, the private-directory branch is also taken when external storage
            // is not mounted.
            updateDir = new File(Environment.getExternalStorageDirectory(), "nongfutong/Download/");
        } else {
            updateDir = new File(this.getFilesDir().getAbsolutePath(), "nongfutong/Download/");
        }
        //创建一个存贮网络apk的目录
        if (!updateDir.exists()) {
            // The mkdirs result is not checked; if the directory cannot be made, opening the
            // output stream throws in the worker thread, which leads to DOWN_ERROR.
            updateDir.mkdirs();
        }
        //创建一个apk路径
        updateFile = new File(updateDir.getPath(), appName+".apk");
        Log.d("updateFile",updateFile.toString());
        // The notification has to exist before the thread starts, because downloadUpdateFile
        // writes into contentView and notification straight away.
        createDownloadNotification();
        createThread();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 下载完成或者失败处理消息
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWN_ERROR:
                    Toast.makeText(UpdateService.this, "下载失败", Toast.LENGTH_SHORT).show();
                    // Id 0 matches the id used for every notify call, so this removes the progress
                    // notification.
                    notificationManager.cancel(0);
                    stopSelf();
                    break;
                case DOWN_OK:
                    //下载apk完成，安装apk
                    notificationManager.cancel(0);
                    // Android N and later need a content URI from FileProvider; its authority,
                    // package name plus ".fileprovider", must match a provider declared with that
                    // authority.
                    Uri uri = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Uri.fromFile(updateFile)
                            : FileProvider.getUriForFile(UpdateService.this, getPackageName() + ".fileprovider", updateFile);
                    Intent intent = new Intent();
                    // NEW_TASK is needed to start an activity from a Service context, and
                    // READ_URI_PERMISSION lets the installer open the content URI.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    startActivity(intent);
                    stopSelf();
                    break;
                default:
                    stopSelf();
            }
        }
    };

    /**
     * 创建通知
     */
    public void createNotification() {
        //获取一个通知管理器对象
        notificationManager = (NotificationManager) getSystemService(android.app.Service.NOTIFICATION_SERVICE);
        //创建一个状态栏通知
        notification = new Notification();
        //为通知设置一个图标
        notification.icon = R.mipmap.ic_launcher;
        notification.tickerText = "开始下载";

        //为通知设置布局文件的view
        contentView = new RemoteViews(getPackageName(), R.layout.notification_item_layout);
        //第一个参数，指定设置标题的控件的id
        contentView.setTextViewText(R.id.notificationTitle, "正在下载");
        //指定设置百分比的控件id
        contentView.setTextViewText(R.id.notificationPercent, "0%");
        /*指定进度条的进度（子控件的id，总长度，当前长度，是否使用默认计算方案）*/
        contentView.setProgressBar(R.id.notificationProgress, 100, 0, false);
        notification.contentView = contentView;
        updateIntent = new Intent(this, MainActivity.class);
        //在栈顶执行的新意图，不重新生成新的意图
        updateIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        pendingIntent = PendingIntent.getActivity(this, 0, updateIntent, 0);
        notification.contentIntent = pendingIntent;
        // Uses the same id 0 as the download notification, so posting this replaces that one.
        notificationManager.notify(0, notification);
    }

    /**
     * Builds the progress notification with a custom RemoteViews layout that starts at 0% and a
     * tap intent that opens MainActivity. The worker thread later changes this same contentView
     * and re-posts it.
     */
    @SuppressWarnings("deprecation")
    private void createDownloadNotification() {

        notificationManager = (NotificationManager) getSystemService(android.app.Service.NOTIFICATION_SERVICE);

        Notification.Builder notificationBuilder = new Notification.Builder(this);

        contentView = new RemoteViews(getPackageName(), R.layout.notification_item_layout);
        contentView.setImageViewResource(R.id.image, R.mipmap.ic_launcher);
        contentView.setTextViewText(R.id.notificationTitle, "正在下载");
        //指定设置百分比的控件id
        contentView.setTextViewText(R.id.notificationPercent, "0%");
        /*指定进度条的进度（子控件的id，总长度，当前长度，是否使用默认计算方案）*/
        contentView.setProgressBar(R.id.notificationProgress, 100, 0, false);

        updateIntent = new Intent(this, MainActivity.class);
        //在栈顶执行的新意图，不重新生成新的意图
        updateIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        pendingIntent = PendingIntent.getActivity(this, 0, updateIntent, 0);
        notificationBuilder
                .setContent(contentView)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .setTicker("开始下载")
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setOngoing(true)
                .setSmallIcon(R.mipmap.ic_launcher);
        notification = notificationBuilder.build();
        //FLAG_ONGOING_EVENT ：下载时的通知必须加入；FLAG_NO_CLEAR：通知不可被清除；
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        // Assigning contentView after build makes sure the posted notification holds the very
        // RemoteViews object that downloadUpdateFile changes.
        notification.contentView = contentView;
        notificationManager.notify(0, notification);
    }

    /*
     * 创建线程下载
     */
    public void createThread() {
        //开启一个线程下载
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                try {
                    // Any failure, such as a malformed URL, a 404 or an I/O error, lands in the
                    // catch block and posts DOWN_ERROR.
                    long downloadSize = downloadUpdateFile(url, updateFile.toString());
                    // A zero-byte download posts no message, so the notification stays up and the
                    // service does not stop.
                    if (downloadSize > 0) {
                        //下载成功
                        message.what = DOWN_OK;
                        handler.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    message.what = DOWN_ERROR;
                    //下载失败
                    handler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * 从服务器中下载APK
     */
    public long downloadUpdateFile(String downloadUrl, String file) throws Exception {
        int totalSize = 0;// 总大小
        int downloadCount = 0;// 已经下载好的大小
        int updateCount = 0;// 已显示的下载百分比
        URL url = new URL(downloadUrl);
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        httpURLConnection.setConnectTimeout(30 * 1000);
        httpURLConnection.setReadTimeout(2 * 60 * 1000);
        // getContentLength gives -1 when the length is unknown. The percentage formula then goes
        // negative, and only the first chunk moves the progress.
        totalSize = httpURLConnection.getContentLength();
        // Only 404 is rejected here; other error codes throw from getInputStream, and both paths
        // end in DOWN_ERROR.
        if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
            throw new Exception("fail!");
        }
        InputStream inputStream = httpURLConnection.getInputStream();
        OutputStream outputStream = null;
        try {
            // Passing false truncates any earlier file with the same name instead of appending to
            // it.
            outputStream = new FileOutputStream(file, false);
            byte buffer[] = new byte[1024];
            int readSize = 0;
            while ((readSize = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, readSize);
                downloadCount += readSize;// 时时获取下载到的大小
                /*每次增加1%*/
                if (updateCount == 0 || (downloadCount * 100L / totalSize - 1) >= updateCount) {
                    // The shown percentage rises by at most one per 1024-byte read and trails the
                    // real value by one. For a 102400-byte file, the first read shows 1%; at 2048
                    // bytes 2*1 - 1 = 1 reaches 1, so it shows 2%; the last read shows 100%.
                    updateCount++;
                    //设置进度条的进度,更新界面
                    contentView.setTextViewText(R.id.notificationPercent, updateCount + "%");
                    contentView.setProgressBar(R.id.notificationProgress, 100, updateCount, false);
                    // Re-posting notification 0 from the worker thread makes the system redraw it
                    // with the changed RemoteViews.
                    notificationManager.notify(0, notification);
                }
            }
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
            // Closing in finally releases the connection and both streams even when a read or
            // write throws.
            inputStream.close();
            if (outputStream != null) {
                outputStream.close();
            }
        }
        // The byte count is the success signal createThread checks: any value above zero means the
        // download finished.
        return downloadCount;
    }
}
