package jp.braretix.android.kpku.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * URIからファイルパスを取得する
 */
public class ImageFilePath {

    /**
     * A file: URI gives its path, a content: URI the provider's _data column. Anything else, or a
     * provider without that column, gives null.
     */
    public static String getPath(Context context, Uri uri) {
        try {
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                return uri.getPath();
            }
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null) {
                    try {
                        int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                        if (index >= 0 && cursor.moveToFirst()) {
                            return cursor.getString(index);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        } catch (Exception e) {
            // パスを取得できないURIはnullとして扱う
        }
        return null;
    }
}
