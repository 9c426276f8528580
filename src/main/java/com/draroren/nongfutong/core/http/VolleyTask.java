/*
 * Wraps Volley string requests so that a subclass only has to turn a JSON reply into T and handle
 * success or failure. The caller picks a method by HTTP verb. PUT and POST send the parameter map
 * as a UTF-8 JSON body, GET and DELETE append each pair to the URL as /key/value, and postFile
 * sends files plus string fields as multipart. Each request method first checks connectivity and
 * may show a WaitDialog, then queues the request with a tag on the application's shared queue.
 * Replies go through a listener that checks the status with parsingJson before calling parJson and
 * onSuccess, and errors end in onFailed.
 */
package com.draroren.nongfutong.core.http;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.MultiPartStringRequest;
import com.android.volley.toolbox.StringRequest;
import com.draroren.nongfutong.NFTApplication;
import com.draroren.nongfutong.core.entity.VersionEntity;
import com.draroren.nongfutong.ui.view.LoginActivity;
import com.draroren.nongfutong.ui.widget.WaitDialog;
import com.draroren.nongfutong.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class VolleyTask<T> implements DialogInterface.OnCancelListener {
    /**
     * PUT, POST and the Wx GET are queued under TAG_JSON_OBJ; GET, DELETE and postFile use
     * TAG_FILE_OBJ. onCancel cancels both tags together, so the split does not narrow a cancel.
     */
    String TAG_JSON_OBJ = "json_obj_req";
    String TAG_FILE_OBJ = "file_obj_req";

    /**
     * Holds the last failure handed to onFailed by the listeners; it is never reset before a new
     * request.
     */
    protected VolleyError volleyError = null;
    /**
     * When true, Back closes the dialog, and onCancel then cancels TAG_JSON_OBJ and TAG_FILE_OBJ
     * requests.
     */
    protected boolean mCancelable = true;
    protected boolean mInterrupt = false;
    // 提示信息的内容
    protected String mMessage;
    /**
     * Only the four- and six-argument constructors set this, so tasks built with the other two
     * never show a progress dialog.
     */
    protected boolean mShowDialog = false;

    //控制刷新和下拉方法

    protected boolean refresh;
    /**
     * Both flags are only stored by the six-argument constructor; nothing in this class reads
     * them.
     */
    protected boolean loadMore;

    protected Activity activity;
    /**
     * Replaced by each showDialog or postFile call when mShowDialog is set; the listeners dismiss
     * whichever dialog is current.
     */
    protected WaitDialog progress;

    private static final String TAG = "VolleyTask";


    /**
     * Leaves mMessage null, mCancelable true and mShowDialog false.
     */
    public VolleyTask(Activity activity) {
        super();
        this.activity = activity;

    }

    public VolleyTask(Activity activity, String mMessage, boolean mCancelable) {
        this.activity = activity;
        this.mMessage = mMessage;
        this.mCancelable = mCancelable;
    }


    public VolleyTask(Activity activity, String mMessage, boolean mCancelable, boolean mShowDialog) {
        this.activity = activity;
        this.mMessage = mMessage;
        this.mCancelable = mCancelable;
        this.mShowDialog = mShowDialog;
    }

    public VolleyTask(Activity activity, String mMessage, boolean mCancelable, boolean mShowDialog, boolean refresh, boolean loadMore) {
        this.activity = activity;
        this.mMessage = mMessage;
        this.mCancelable = mCancelable;
        this.mShowDialog = mShowDialog;
        this.loadMore = loadMore;
        this.refresh = refresh;
    }

    /**
     * get post put delete 请求
     *
     * @param url
     * @param param
     * @param type
     */
    public void getJsonObjectRequest(String url, final Map<String, String> param, int type) {
        // Any type other than these four does nothing at all: no dialog, no request and no
        // callback.
        if (type == Method.PUT) {
            jsonPutObjectRequest(url, param);
        } else if (type == Method.POST) {
            jsonPostObjectRequest(url, param);
        } else if (type == Method.GET) {
            jsonGetObjectRequest(url, param);
        } else if (type == Method.DELETE) {
            jsonDeleteObjectRequest(url, param);
        }
    }

    /**
     * put请求
     *
     * @param url
     * @param mapParams
     */
    public void jsonPutObjectRequest(final String url, final Map<String, String> mapParams) {
        // An offline showDialog only shows a toast and returns; this method still builds and
        // queues the request below.
        showDialog();

        StringRequest jsonreq = new StringRequest(Method.PUT, url, mResponseListenerString, mErrorListener) {

            public String getBodyContentType() { return "application/json; charset=utf-8"; }
            // Volley calls getBody when it sends the request, so mapParams is read then, not when
            // this method runs. For example, {a=1, b=x y} becomes the body {"a":"1","b":"x y"}.
            public byte[] getBody() throws AuthFailureError {
                JSONObject json = new JSONObject();
                try {
                    Set<Entry<String, String>> set = mapParams.entrySet();
                    for (Entry<String, String> entry : set) {
                        json.put(entry.getKey(), entry.getValue());
                    }
                    // Removing every backslash affects only the log text, so a value shown as a\/b
                    // is logged as a/b while the bytes sent keep the escape.
                    Log.i(TAG, url + "   " + json.toString().replaceAll("\\\\", ""));
                    return json.toString().getBytes(java.nio.charset.Charset.forName("UTF-8"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailed(new VolleyError("参数错误"));
                    return null;
                }

            }
        };
        Log.d(TAG, url);
        // 设置tag方便取消请求
        NFTApplication.getInstance().addToRequestQueue(jsonreq, TAG_JSON_OBJ);
    }

    /**
     * post请求
     *
     * @param url
     * @param mapParams
     */
    public void jsonPostObjectRequest(final String url, final Map<String, String> mapParams) {
        showDialog();
        // Same as the PUT path except for the verb.
        StringRequest jsonreq = new StringRequest(Method.POST, url, mResponseListenerString, mErrorListener) {

            public String getBodyContentType() { return "application/json; charset=utf-8"; }
            public byte[] getBody() throws AuthFailureError {
                JSONObject json = new JSONObject();
                try {
                    Set<Entry<String, String>> set = mapParams.entrySet();
                    for (Entry<String, String> entry : set) {
                        json.put(entry.getKey(), entry.getValue());
                    }
                    Log.i(TAG, url + "   " + json.toString().replaceAll("\\\\", ""));
                    return json.toString().getBytes(java.nio.charset.Charset.forName("UTF-8"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailed(new VolleyError("参数错误"));
                    return null;
                }

            }
        };
        Log.d(TAG, url);
        // 设置tag方便取消请求
        NFTApplication.getInstance().addToRequestQueue(jsonreq, TAG_JSON_OBJ);
    }

    /**
     * 删除
     */
    public void jsonDeleteObjectRequest(String url, Map<String, String> mapParams) {
        showDialog();
        JSONObject json = new JSONObject();
        try {
            Set<Entry<String, String>> set = mapParams.entrySet();
            for (Entry<String, String> entry : set) {
                json.put(entry.getKey(), entry.getValue());
                // 参数以 /key/value 的形式拼接到地址后
                url += "/" + entry.getKey() + "/" + Uri.encode(entry.getValue());
            }
            Log.i(TAG, url);
        } catch (JSONException e) {
            e.printStackTrace();
            onFailed(new VolleyError("参数错误"));
        }
        // getStringUploads returns null, so the parameters travel only in the URL path built
        // above.
        MultiPartStringRequest jsonreq = new MultiPartStringRequest(Method.DELETE, url, mResponseListenerString, mErrorListener) {

            @Override
            public Map<String, String> getStringUploads() {
                return null;
            }
        };
        Log.d(TAG, url);
        // 设置tag方便取消请求
        NFTApplication.getInstance().addToRequestQueue(jsonreq, TAG_FILE_OBJ);
    }

    /**
     * get请求
     *
     * @param url
     * @param mapParams
     */
    public void jsonGetObjectRequest(String url, Map<String, String> mapParams) {

        showDialog();
        JSONObject json = new JSONObject();
        try {
            Set<Entry<String, String>> set = mapParams.entrySet();
            // Same path building as DELETE: each entry adds /key/value with the value Uri-encoded.
            for (Entry<String, String> entry : set) {
                json.put(entry.getKey(), entry.getValue());
                // 参数以 /key/value 的形式拼接到地址后
                url += "/" + entry.getKey() + "/" + Uri.encode(entry.getValue());
            }

            Log.i(TAG, url);
        } catch (JSONException e) {
            e.printStackTrace();
            onFailed(new VolleyError("参数错误"));
        }
        // Sent as a multipart request with no string fields and tagged TAG_FILE_OBJ, unlike PUT
        // and POST.
        MultiPartStringRequest jsonreq = new MultiPartStringRequest(Method.GET, url, mResponseListenerString, mErrorListener) {

            @Override
            public Map<String, String> getStringUploads() {
                return null;
            }
        };
        Log.d(TAG, url);
        // 设置tag方便取消请求
        NFTApplication.getInstance().addToRequestQueue(jsonreq, TAG_FILE_OBJ);
    }

    public void showDialog() {
        // This runs before the connectivity check, so it happens even when the call then ends with
        // the offline toast.
        VolleyError.loadMessageData(activity);
        // 检查网络是否可用
        if (!networkIsAvailable(activity)) {
            Toast.makeText(activity, "网络异常，请检查网络连接！", Toast.LENGTH_LONG).show();
            return;
        }
        // 显示进度对话框
        if (mShowDialog) {
            progress = new WaitDialog(activity,
                    android.R.style.Theme_Translucent_NoTitleBar);
            // When mCancelable is false, Back cannot dismiss the dialog, so it stays until a
            // listener dismisses it after a reply or an error.
            progress.setCancelable(mCancelable);

            progress.setOnCancelListener(this);

            progress.show();
        }

    }

    /**
     * Repeats showDialog's steps inline, but here the offline return leaves postFile itself, so no
     * request is queued.
     */
    public void postFile(final String url, final List<String> fileList, final Map<String, String> stringParams) {
        VolleyError.loadMessageData(activity);
        // 检查网络是否可用
        if (!networkIsAvailable(activity)) {
            Toast.makeText(activity, "网络异常，请检查网络连接！", Toast.LENGTH_LONG).show();
            return;
        }
        // 显示进度对话框
        if (mShowDialog) {
            progress = new WaitDialog(activity,
                    android.R.style.Theme_Translucent_NoTitleBar);
            progress.setCancelable(mCancelable);

            progress.setOnCancelListener(this);

            progress.show();
        }


        MultiPartStringRequest jsonreq = new MultiPartStringRequest(Method.POST, url, mResponseListenerString, mErrorListener) {

            @Override
            public List<String> getFileUploads() {
                // Returns the caller's list as given.
                return fileList;
            }

            @Override
            public Map<String, String> getStringUploads() {
                // The JSON object only feeds the log line and the onFailed path; the method
                // returns stringParams itself.
                JSONObject json = new JSONObject();
                try {
                    Set<Entry<String, String>> set = stringParams.entrySet();
                    for (Entry<String, String> entry : set) {
                        json.put(entry.getKey(), entry.getValue());
                    }
                    Log.i(TAG, url + "   " + json.toString().replaceAll("\\\\", ""));
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailed(new VolleyError("参数错误"));
                    return null;
                }

                return stringParams;
            }
        };

        Log.d(TAG, url);
        // 设置tag方便取消请求
        NFTApplication.getInstance().addToRequestQueue(jsonreq, TAG_FILE_OBJ);
    }

    /**
     * Reads the "version_info" preferences; keys that are missing give empty strings for both
     * versions.
     */
    public VersionEntity getVersion(Activity act) {
        SharedPreferences sp = act.getSharedPreferences("version_info", Activity.MODE_PRIVATE);
        VersionEntity vEntity = new VersionEntity();
        vEntity.setLocalVersion("" + sp.getString("localVersion", ""));
        vEntity.setVersion("" + sp.getString("serverVersion", ""));
        return vEntity;
    }


    /**
     * 成功回调函数，子类实现
     *
     * @param data
     */
    public abstract void onSuccess(T data);

    /**
     * 失败回调函数，子类实现
     *
     * @param volleyError
     */
    public abstract void onFailed(VolleyError volleyError);

    /**
     * 解析JSON数据，子类实现
     *
     * @param json
     * @return
     */
    public abstract T parJson(JSONObject json);

    /**
     * 请求结果监听器
     */
    Response.Listener<JSONObject> mResponseListener = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject json) {
            Log.i(TAG, " on response json" + json.toString());
        }
    };

    /**
     * 请求结果监听器
     */
    Response.Listener<String> mResponseListenerString = new Response.Listener<String>() {

        @Override
        public void onResponse(String result) {
            Log.i(TAG, "result" + result.toString());

            // parsingJson either returns true or throws, so parJson and onSuccess run only for
            // status "1". The dialog is dismissed before onSuccess, and the finally block
            // dismisses it again on the error paths.
            try {
                JSONObject json = new JSONObject(result);
                if (parsingJson(json)) {
                    // 回调给子类处理
                    T data = parJson(json);
                    // 关闭进度框
                    if (progress != null && progress.isShowing()) {
                        progress.dismiss();
                    }
                    VolleyTask.this.onSuccess(data);
                }
            } catch (VolleyError e) {
                e.printStackTrace();
                volleyError = e;
                onFailed(volleyError);
            } catch (JSONException e) {
                e.printStackTrace();
                volleyError = new VolleyError("JSON数据格式错误");
                onFailed(volleyError);
            } finally {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
            }

        }
    };

    /**
     * Unlike mResponseListenerString, this skips parsingJson, so parJson gets the whole body
     * whatever its status.
     */
    Response.Listener<String> mResponseListenerStringWX = new Response.Listener<String>() {

        @Override
        public void onResponse(String result) {
            // The only caught failure is bad JSON, since parsingJson, the source of VolleyError,
            // is not called here.
            Log.i(TAG, "result" + result.toString());

            try {
                JSONObject json = new JSONObject(result);
                // 回调给子类处理
                T data = parJson(json);
                // 关闭进度框
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                VolleyTask.this.onSuccess(data);

            } catch (JSONException e) {
                e.printStackTrace();
                volleyError = new VolleyError("JSON数据格式错误");
                onFailed(volleyError);
            } finally {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
            }

        }
    };


    /**
     * 网络异常监听器
     */
    Response.ErrorListener mErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            // Wraps the original error in a new VolleyError, so onFailed gets the wrapper rather
            // than error itself. new String(data) uses the platform default charset.
            error.printStackTrace();
            if (error != null && error.networkResponse != null) {
                Log.i(TAG, " error " + new String(error.networkResponse.data));
            }

            // 关闭进度框
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            volleyError = new VolleyError(error);

            onFailed(volleyError);

        }
    };

    @Override
    public void onCancel(DialogInterface dialog) {
        NFTApplication.getInstance().cancelPendingRequests(TAG_JSON_OBJ);
        NFTApplication.getInstance().cancelPendingRequests(TAG_FILE_OBJ);

    }

    /**
     * 解析网络回传过来的数据<br>
     * status : 1成功,非1失败
     *
     * @param jsonObject
     * @return 成功时返回true,失败时抛出VolleyError
     * @throws JSONException
     */
    public boolean parsingJson(JSONObject jsonObject) throws JSONException, VolleyError {
        // Statuses are tested in order. "1" returns true. "1001" throws with code 1001 and info.
        // "0" with non-empty data reads data.code, so {"code":"205"} throws VolleyError(205). "2"
        // clears the login, then throws info. Anything else, including "0" with empty data, throws
        // info.
        Log.d("result", jsonObject.getString("data"));

        if ("1".equals(jsonObject.getString("status"))) {
            return true;
        } else if ("1001".equals(jsonObject.getString("status"))) {
            throw new VolleyError(1001, jsonObject.getString("info"));
        } else if ("0".equals(jsonObject.getString("status")) && !StringUtils.isEmpty(jsonObject.getString("data"))) {
            throw new VolleyError(Integer.parseInt(jsonObject.getJSONObject("data").getString("code")));

        } else if ("2".equals(jsonObject.getString("status"))) {
            onOtherLogin();
            throw new VolleyError(jsonObject.getString("info"));
        }
        throw new VolleyError(jsonObject.getString("info"));
    }

    /**
     * 跳转到登录页面
     */
    public void onOtherLogin() {
        // Acts only while a token is stored, so a later status-2 reply after the preferences were
        // cleared does not open the login screen again.
        Log.i(TAG, "呵呵volley跳转登录");
        SharedPreferences sp_user = activity.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        if (StringUtils.isEmpty(sp_user.getString("user_token", ""))) {
            return;
        }
        // tel is read before clearUserInfo wipes the "user_info" preferences, since afterwards it
        // would be lost; it is then passed to LoginActivity as an extra.
        String tel = sp_user.getString("tel", "");
        clearUserInfo();
        Intent intent = new Intent(activity, LoginActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets the start work from whatever context the activity is in when
        // a reply arrives.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("tel", tel);
        intent.putExtra("otherlogin", "yes");
        activity.startActivity(intent);

        //清除登录信息
        sp_user.edit().clear().commit();
    }

    /**
     * 清除登录信息
     */
    public void clearUserInfo() {
        // Sets the push alias to an empty string before the stored login data is cleared.
        JPushInterface.setAlias(activity, "", null);
        SharedPreferences sp_user = activity.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        sp_user.edit().clear().commit();
    }

    /**
     * Returns true only when a context exists, an active network is reported and that network is
     * connected.
     */
    private boolean networkIsAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = mgr.getActiveNetworkInfo();
        if (networkInfo == null) {
            return false;
        } else {
            if (networkInfo.isConnected()) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 字段校验
     *
     * @param jsonObj
     * @return
     */
    public String getSig(JSONObject jsonObj) {
        // Sorts the keys, joins them as key=value with &, appends a fixed &sig= suffix and hashes
        // the result with StringUtils.md5. For example, {"b":"2","a":"1"} hashes "a=1&b=2&sig=…".
        // Sorting uses String order, so "Z" sorts before "a". An empty object hashes only the
        // suffix, which starts with &. A failed lookup returns "".
        String sig = "";

        try {
            Iterator<String> its = jsonObj.keys();
            List<String> nameList = new ArrayList<String>();
            while (its.hasNext()) {
                nameList.add(its.next().toString());
            }
            Collections.sort(nameList);
            for (int i = 0; i < nameList.size(); i++) {

                if (i == 0) {
                    sig += nameList.get(i).toString() + "=" + jsonObj.getString(nameList.get(i));
                } else {
                    sig += "&" + nameList.get(i).toString() + "=" + jsonObj.getString(nameList.get(i));
                }
            }
            sig += "&sig=SIG_SALT_PLACEHOLDER";
            sig = StringUtils.md5(sig);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sig;
    }

    /**
     * Checks the network like the other paths but shows no dialog, so the dismiss calls in the Wx
     * listener only touch a dialog left from an earlier call. Replies go to
     * mResponseListenerStringWX, which skips the status check.
     */
    public void getJsonObjectRequestForWx(final String url, final Map<String, String> mapParams) {
        VolleyError.loadMessageData(activity);
        // 检查网络是否可用
        if (!networkIsAvailable(activity)) {
            Toast.makeText(activity, "网络异常，请检查网络连接！", Toast.LENGTH_LONG).show();
            return;
        }

        StringRequest jsonreq = new StringRequest(Method.GET, url, mResponseListenerStringWX, mErrorListener) {

            public String getBodyContentType() { return "application/json; charset=utf-8"; }
            public byte[] getBody() throws AuthFailureError {
                JSONObject json = new JSONObject();
                try {
                    Set<Entry<String, String>> set = mapParams.entrySet();
                    for (Entry<String, String> entry : set) {
                        json.put(entry.getKey(), entry.getValue());
                    }
                    Log.i(TAG, url + "   " + json.toString().replaceAll("\\\\", ""));
                    return json.toString().getBytes(java.nio.charset.Charset.forName("UTF-8"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailed(new VolleyError("参数错误"));
                    return null;
                }

            }
        };
        Log.d(TAG, url);
        // 设置tag方便取消请求
        NFTApplication.getInstance().addToRequestQueue(jsonreq, TAG_JSON_OBJ);
    }
}
