/*
 * Reuses the PDF preview unchanged, except Xiaomi share redirection is skipped.
 */
package com.garvefen.hp.app.ecg;

public class sharePdqPortraitPreviewActivity extends sharePdqPreviewActivity {
}
