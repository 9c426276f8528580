/*
 * A HurlStack subclass that sends MultiPartRequest instances through Apache HttpClient and passes
 * every other request to the parent stack. For a multipart request, performMultiPartRequest builds
 * a method-specific HttpUriRequest with createMultiPartRequest, which attaches a multipart body
 * for POST and PUT through setMultiPartBody. It then copies the headers, sets the timeouts and
 * executes the request on a new DefaultHttpClient.
 */
package com.android.volley.toolbox;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MultiPartStack extends HurlStack {

    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String TAG = "MultiPartStack";

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        if (request instanceof MultiPartRequest) {
            return performMultiPartRequest(request, additionalHeaders);
        } else {
            return super.performRequest(request, additionalHeaders);
        }
    }

    /**
     * setHeader replaces any earlier value for the same name, so the last map applied wins.
     */
    private static void addHeaders(HttpUriRequest httpRequest, Map<String, String> headers) {
        for (String key : headers.keySet()) {
            httpRequest.setHeader(key, headers.get(key));
        }
    }

    public HttpResponse performMultiPartRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        HttpUriRequest httpRequest = createMultiPartRequest(request, additionalHeaders);
        addHeaders(httpRequest, additionalHeaders);
        // Applied after additionalHeaders, so the request's own headers override extra headers
        // that have the same name.
        addHeaders(httpRequest, request.getHeaders());
        HttpParams httpParams = httpRequest.getParams();
        int timeOut = request.getTimeoutMs();
        // The connect timeout is fixed at 5000 ms, and only the socket read timeout follows the
        // request's getTimeoutMs.
        HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
        HttpConnectionParams.setSoTimeout(httpParams, timeOut);
        // A new client is built for each call and configured with the parameters set above.
        return new DefaultHttpClient(httpParams).execute(httpRequest);
    }

    @SuppressWarnings("deprecation")
    static HttpUriRequest createMultiPartRequest(Request<?> request,
                                                 Map<String, String> additionalHeaders) throws AuthFailureError {
        // Only POST and PUT get a multipart body. GET and DELETE carry none, PATCH gets just a
        // Content-Type header with no entity, and the deprecated mode sends the raw byte body as
        // POST when there is one.
        switch (request.getMethod()) {
            case Request.Method.DEPRECATED_GET_OR_POST:
                byte[] postBody = request.getBody();
                if (postBody != null) {
                    HttpPost postRequest = new HttpPost(request.getUrl());
                    if (request.getBodyContentType() != null) {
                        postRequest.addHeader(HEADER_CONTENT_TYPE, request.getBodyContentType());
                    }
                    HttpEntity postEntity = new ByteArrayEntity(postBody);
                    postRequest.setEntity(postEntity);
                    return postRequest;
                } else {
                    return new HttpGet(request.getUrl());
                }
            case Request.Method.GET:
                return new HttpGet(request.getUrl());
            case Request.Method.DELETE:
                return new HttpDelete(request.getUrl());
            case Request.Method.POST:
                HttpPost httpPost = new HttpPost(request.getUrl());
                // The cast holds because setMultiPartBody returns the same object it was given.
                httpPost = (HttpPost) setMultiPartBody(httpPost, request);
                Log.d(TAG, httpPost.getEntity() + "");
                return httpPost;
            case Request.Method.PUT:
                HttpPut putRequest = new HttpPut(request.getUrl());
                return setMultiPartBody(putRequest, request);
            case Request.Method.PATCH:
                HttpClientStack.HttpPatch patch = new HttpClientStack.HttpPatch(request.getUrl());
                if (request.getBodyContentType() != null) {
                    patch.addHeader(HEADER_CONTENT_TYPE, request.getBodyContentType());
                }
                return patch;
            default:
                throw new IllegalStateException("Unknown request method.");
        }
    }

    private static HttpUriRequest setMultiPartBody(
            HttpEntityEnclosingRequestBase httpEntityRequest,
            Request<?> request) throws AuthFailureError {
        MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();
        multipartEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // This cast throws ClassCastException for any request that is not a MultiPartRequest;
        // performRequest only routes here after an instanceof check.
        MultiPartRequest multiPartRequest = (MultiPartRequest) request;

        List<String> files = multiPartRequest.getFileUploads();

        ContentType textPlain = ContentType.create("text/plain", "UTF-8");

        // Assign a part name to each file that will be uploaded using multipart;
        // .mp3 files use the plain name "file", others get their index appended.
        for (int i = 0; i < files.size(); i++) {
            // Entries with these two names are placeholders and are not uploaded.
            if ("default".equals(files.get(i)) || "camera_default".equals(files.get(i))) {
                continue;
            }
            File file = new File(files.get(i));
            // Paths that do not exist on disk are skipped without any error.
            if (file.exists()) {
                FileBody fileBody = new FileBody(file);
                // This takes the last four characters; for example, "/sdcard/song.mp3" becomes
                // part "file", while "/sdcard/a.jpg" at index 2 becomes "file2". Because the index
                // counts skipped entries too, part numbers can have gaps, and several .mp3 files
                // all share the name "file".
                String fileType = files.get(i).substring(files.get(i).length() - 4, files.get(i).length());
                if (".mp3".equals(fileType)) {
                    multipartEntity.addPart("file", fileBody);
                } else {
                    multipartEntity.addPart("file" + i, fileBody);
                }
            }
        }

        // On below line we are getting map of string params that will be uploaded using multipart.
        Map<String, String> stringParts = multiPartRequest.getStringUploads();
        // We are iterating through each item in the map and adding it to multipart.
        for (Map.Entry<String, String> entry : stringParts.entrySet()) {
            try {
                // Each value is sent as a text/plain UTF-8 part named by its key; if adding a part
                // fails, the stack trace is printed and that part is dropped while the others
                // continue.
                multipartEntity.addPart(entry.getKey(), new StringBody(entry.getValue(), textPlain));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // On below line we are setting entity and returning request.
        httpEntityRequest.setEntity(multipartEntity.build());
        // The returned object is the one passed in, now holding the built multipart entity.
        return httpEntityRequest;
    }
}
