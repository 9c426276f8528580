/*
 * Two getters a request exposes so the stack can tell the parts read from files apart from the
 * plain text parts.
 */
package com.android.volley.toolbox;

import java.util.List;
import java.util.Map;

/**
 * A request MultiPartStack sends as a multipart body: file paths become file parts and the map
 * entries become text parts.
 */
public interface MultiPartRequest {

    List<String> getFileUploads();

    Map<String, String> getStringUploads();
}
