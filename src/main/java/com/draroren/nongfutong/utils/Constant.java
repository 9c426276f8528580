/*
 * Shared request codes for QR scanning and camera or storage permission prompts, plus the intent
 * extra key carrying scan results.
 */
package com.draroren.nongfutong.utils;

public class Constant {
    public static final int REQ_QR_CODE = 11002;
    public static final int REQ_PERM_CAMERA = 11003;
    public static final int REQ_PERM_EXTERNAL_STORAGE = 11004;
    public static final String INTENT_EXTRA_KEY_QR_SCAN = "qr_scan_result";
}
