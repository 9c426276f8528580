/*
 * A Volley request that carries its parts through the MultiPartRequest getters and turns the raw
 * reply bytes into a string, which is handed to the listener on success. The reply's cache headers
 * go along with the parsed string, so the queue can cache the reply like any string request.
 */
package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A multipart request whose reply is read as a UTF-8 string. Subclasses supply the parts by
 * overriding getFileUploads and getStringUploads; both are empty by default.
 */
public class MultiPartStringRequest extends Request<String> implements MultiPartRequest {

    private final Response.Listener<String> mListener;
    /**
     * These start as new empty collections, so the getters never return null even when a subclass
     * adds no parts.
     */
    private List<String> mFileUploads = new ArrayList<String>();
    private Map<String, String> mStringUploads = new HashMap<String, String>();

    public MultiPartStringRequest(int method, String url, Response.Listener<String> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    @Override
    public List<String> getFileUploads() {
        return mFileUploads;
    }

    @Override
    public Map<String, String> getStringUploads() {
        return mStringUploads;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // The reply is decoded as UTF-8. The fallback below uses the platform default charset
            // and runs only if UTF-8 were unsupported.
            parsed = new String(response.data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        // A null listener is allowed: the reply is still parsed, then dropped.
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }
}
