package jp.braretix.android.kpku.util;

import android.util.Log;

/**
 * ログ出力
 */
public class Logger {

    private static final String TAG = "kpku";

    public static void e(String msg) {
        // Log.e throws on a null message, so null is logged as the text "null".
        Log.e(TAG, String.valueOf(msg));
    }
}
