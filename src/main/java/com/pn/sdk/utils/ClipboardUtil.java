/*
 * Reads and writes plain text on the system clipboard, always switching to the given Activity's UI
 * thread first. Reads hand back their result through ClipboardCallback instead of a return value.
 */
package com.pn.sdk.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * 剪贴板读写，在主线程操作
 */
public class ClipboardUtil {

    private static final String TAG = "PnSDK ClipboardUtil";

    public interface ClipboardCallback {
        void invoke(String text);
    }

    /**
     * 读取剪贴板文本，没有内容时回调空字符串
     */
    public static void getClipboardText(final Activity activity, final ClipboardCallback callback) {
        // runOnUiThread runs at once when already on the UI thread and otherwise posts, so the
        // callback always runs on the UI thread, possibly after this method returns.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String text = "";
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null && clipboard.hasPrimaryClip()) {
                    ClipData clipData = clipboard.getPrimaryClip();
                    if (clipData != null && clipData.getItemCount() > 0) {
                        // Only the first item is read. coerceToText turns URI or intent items into
                        // text, so non-text clips still give a string.
                        CharSequence charSequence = clipData.getItemAt(0).coerceToText(activity);
                        if (charSequence != null) {
                            text = charSequence.toString();
                        }
                    }
                }
                PnLog.d(TAG, "读取剪贴板: " + text);
                // Always called, with an empty string when the service, clip or text is absent.
                callback.invoke(text);
            }
        });
    }

    /**
     * 写入剪贴板
     */
    public static void setClipboardText(final Activity activity, final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    // The clip label is PnSDK. If the clipboard service is unavailable, nothing is
                    // written and nothing is logged.
                    clipboard.setPrimaryClip(ClipData.newPlainText("PnSDK", text));
                    PnLog.d(TAG, "写入剪贴板: " + text);
                }
            }
        });
    }
}
