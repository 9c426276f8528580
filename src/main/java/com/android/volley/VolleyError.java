/*
 * An exception type that carries an optional network response, a numeric status code and a display
 * message for a failed request. The message comes from a static table that maps codes to text,
 * which loadMessageData fills, and exceptionToStatusCode maps common network and parsing
 * exceptions onto the codes 903 to 909. The int and Exception constructors look up the table when
 * they run, so loadMessageData has to be called before them, or the message falls back to null.
 */
package com.android.volley;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 自定义异常类
 */
public class VolleyError extends Exception {

    public NetworkResponse networkResponse;
    private long networkTimeMs;
    private int statusCode;
    private String message;
    /**
     * Shared by all instances and keyed by the code's decimal string, such as "905"; it stays
     * empty until loadMessageData runs.
     */
    private static final Map<String, String> mHttpStatusCodeMap = new HashMap<String, String>();
    private static final long serialVersionUID = 1L;

    public VolleyError() {
    }

    public VolleyError(final NetworkResponse response) {
        networkResponse = response;
    }

    public VolleyError(final String exceptionMessage) {
        super(exceptionMessage);
        message=exceptionMessage;
    }

    public VolleyError(final String exceptionMessage, final Throwable reason) {
        super(exceptionMessage, reason);
    }

    public VolleyError (final int error){
        // The text is looked up once, here; loading the table later does not update errors that
        // already exist.
        this(error, getMessage(error));
    }

    public VolleyError(final Exception exception) {
        super(exception);
        // For example, a SocketTimeoutException maps to 905, and the message becomes the table
        // text stored for 905.
        statusCode = exceptionToStatusCode(exception);
        message = getMessage(statusCode);
    }

    /**
     * No superclass message is set, so getMessage depends entirely on errorMsg, and null there
     * gives null.
     */
    public VolleyError(int errorCode, String errorMsg) {
        statusCode = errorCode;
        message = errorMsg;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setMessage(String message){
        this.message=message;
    }

    /**
     * Returns the field, or the superclass message while the field is null, so an error built from
     * only a response returns null until setMessage is called.
     */
    @Override
    public String getMessage() {
        return message != null ? message : super.getMessage();
    }

    public VolleyError(final Throwable cause) {
        super(cause);
    }

    void setNetworkTimeMs(long networkTimeMs) {
        this.networkTimeMs = networkTimeMs;
    }

    public long getNetworkTimeMs() {
        return networkTimeMs;
    }

    /**
     * Each array entry is read as "code=text"; an entry that does not split into exactly two
     * parts, such as one with no '=' or with two of them, is skipped.
     */
    protected static void loadData(Context cxt, int resId, Map<String, String> data) {
        String[] datas = cxt.getResources().getStringArray(resId);
        for (String text : datas) {
            String[] result = TextUtils.split(text, "=");
            if (result != null && result.length == 2) {
                data.put(result[0], result[1]);
            }
        }
    }

    /**
     * An unknown code such as 907, which the table lacks, falls back to the entry for 0; before
     * the table is loaded both lookups give null.
     */
    public static synchronized String getMessage(int statusCode) {
        String key = String.valueOf(statusCode);
        Map<String , String> data = mHttpStatusCodeMap;
        if (data.containsKey(key)) {
            return data.get(key);
        } else {
            return data.get(String.valueOf(0));
        }
    }

    /**
     * The order of checks matters: UnknownHostException, the timeout types, SocketException and
     * UnsupportedEncodingException are all IOExceptions, so they must be tested before the generic
     * IOException branch. A wrapped VolleyError keeps its own code, and anything unmatched gives
     * 0.
     */
    protected static int exceptionToStatusCode(Exception e) {
        int errorCode = 0;
        if (e instanceof UnknownHostException) {
            errorCode = 907; //网络异常
        } else if (e instanceof IllegalArgumentException) {
            errorCode = 909; //非法地址
        } else if (e instanceof IllegalStateException) {
            errorCode = 908; //非法状态
        } else if (e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException) {
            errorCode = 905; //操作超时
        } else if (e instanceof SocketException) {
            errorCode = 904; //网络错误
        } else if (e instanceof JSONException ||
                e instanceof XmlPullParserException ||
                e instanceof UnsupportedEncodingException) {
            errorCode = 903; //内部数据解析异常
        } else if (e instanceof IOException) {
            errorCode = 906; //IO异常
        } else if (e instanceof VolleyError) {
            errorCode = ((VolleyError) e).getStatusCode();
        }
        return errorCode;
    }

    public static void loadMessageData(Context cxt) {
        loadData(cxt, mHttpStatusCodeMap);
    }

    /**
     * Each put overwrites any earlier entry for the same key, so calling this again resets those
     * codes to these texts.
     */
    protected static void loadData(Context ctx, Map<String, String> data) {
        data.put(String.valueOf(0), "未知异常.");
        data.put(String.valueOf(500), "操作失败！");
        data.put(String.valueOf(400), "网络错误，请重试！");
        data.put(String.valueOf(401), "待机时间过长，重新登录！");
        data.put(String.valueOf(403), "网络错误，请重试！");
        data.put(String.valueOf(407), "用户名或密码错误！");

        data.put(String.valueOf(903), "服务器异常！");
        data.put(String.valueOf(904), "网络错误，请重试！");
        data.put(String.valueOf(905), "网络错误，请检查网络连接！");
        data.put(String.valueOf(906), "网络异常，请检查网络连接！");
        data.put(String.valueOf(909), "输入非法地址，请检查地址是否正确！");
        data.put(String.valueOf(408), "当前用户没有权限访问系统！");
    }
}
