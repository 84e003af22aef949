/*
 * Serves bus timetables stored in SQLite through a ContentProvider, with one table per
 * ContractBusTime constant. The static block registers two URI patterns per table, one for the
 * whole table and one for a single row. query, insert, update and delete all call checkUri first
 * and take the table name from the first path segment. For a single-row URI they rewrite the WHERE
 * clause and its arguments so that the row ID comes first. The database helper is built in
 * onCreate and rebuilt by resetDatabase, and every write notifies observers of the URI it touched.
 */
package jp.braretix.android.kpku.databases;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.braretix.android.kpku.util.SharedPreferenceFactory;

/**
 * Implementing BaseColumns gives the class the _ID constant that appendSelection uses as the
 * row-ID column name.
 */
public class SQLiteProviderBusTime extends ContentProvider implements BaseColumns {
    /**
     * Lowest schema version onCreate accepts; a smaller stored version is raised to this value
     * before the helper is built.
     */
    private static final int SQLITE_VERSION = 1;

    /**
     * Prefix of every contentUri and of every pattern registered in sUriMatcher, so changing it
     * moves every URI together.
     */
    private static final String AUTHORITY = "jp.braretix.knowledgeportal.database.sqliteproviderbustimeRU";

    /**
     * match returns NO_MATCH for a URI with no registered pattern. That value is -1 and equals no
     * table code, because all codes are ordinal*10 or ordinal*10+1 and so are at least 0.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Database name passed to DBHelperBusTime in both onCreate and resetDatabase.
     */
    public static final String SQLITE_FILENAME = "BusTimeDB";

    /**
     * Each constant is one table, and the constant's name is the table name. Its arguments are
     * that table's column names. Request codes come from ordinal(), so reordering or inserting
     * constants renumbers the codes. Lookups stay consistent because registration and checking
     * read the same fields.
     */
    public enum ContractBusTime {
        SCHOOL_FUKtoOMI_SATURDAY("_id", "origin", "departure", "destination"),

        SCHOOL_FUKtoOMI_WEEKDAY("_id", "origin", "departure", "destination"),

        SCHOOL_FUKtoSET_SATURDAY("_id", "origin", "departure", "destination"),

        SCHOOL_FUKtoSET_WEEKDAY("_id", "origin", "departure", "destination"),

        SCHOOL_OMItoFUK_SATURDAY("_id", "origin", "departure", "destination"),

        SCHOOL_OMItoFUK_WEEKDAY("_id", "origin", "departure", "destination"),

        SCHOOL_SETtoFUK_SATURDAY("_id", "origin", "departure", "destination"),

        SCHOOL_SETtoFUK_WEEKDAY("_id", "origin", "departure", "destination"),

        /**
         * TEISAN tables carry a fifth column, "arrival", which the SCHOOL tables above do not
         * have.
         */
        TEISAN_ISH_STAtoSET_SATURDAY("_id", "origin", "departure", "destination", "arrival"),

        TEISAN_ISH_STAtoSET_WEEKDAY("_id", "origin", "departure", "destination", "arrival"),

        TEISAN_MIN_STAtoSET_WEEKDAY("_id", "origin", "departure", "destination", "arrival"),

        TEISAN_SETtoISH_STA_SATURDAY("_id", "origin", "departure", "destination", "arrival"),

        TEISAN_SETtoISH_STA_WEEKDAY("_id", "origin", "departure", "destination", "arrival"),

        TEISAN_SETtoMIN_STA_WEEKDAY("_id", "origin", "departure", "destination", "arrival"),

        TEISAN_SETtoSET_STA_SATURDAY("_id", "origin", "departure", "destination", "arrival"),

        TEISAN_SETtoSET_STA_SUNDAY("_id", "origin", "departure", "destination", "arrival"),

        TEISAN_SETtoSET_STA_WEEKDAY("_id", "origin", "departure", "destination", "arrival"),

        TEISAN_SET_STAtoSET_SATURDAY("_id", "origin", "departure", "destination", "arrival"),

        TEISAN_SET_STAtoSET_SUNDAY("_id", "origin", "departure", "destination", "arrival"),

        TEISAN_SET_STAtoSET_WEEKDAY("_id", "origin", "departure", "destination", "arrival"),

        /**
         * The KEIHAN tables return to the four-column shape without "arrival".
         */
        KEIHAN_CHU_STAtoSET_WEEKDAY("_id", "origin", "departure", "destination"),

        KEIHAN_SETtoCHU_STA_WEEKDAY("_id", "origin", "departure", "destination")
        ;

        /**
         * Because name() is both the SQL table name and the URI path segment, renaming a constant
         * changes the table it addresses.
         */
        private final String tableName = name();
        public final Uri contentUri = Uri.parse("content://" + AUTHORITY + "/" + tableName);
        /**
         * getType returns this for single-row URIs and mimeTypeForMany for table URIs.
         */
        public final String mimeTypeForOne = "vnd.android.cursor.item/vnd.kgp." + tableName;
        public final String mimeTypeForMany = "vnd.android.cursor.dir/vnd.kgp." + tableName;
        /** uriMatcherが使う、uriから割り出されたテーブル識別コード */
        private final int allCode = ordinal() * 10;
        /**
         * Worked example: SCHOOL_FUKtoSET_WEEKDAY has ordinal 3, so its allCode is 30 and its
         * byIdCode is 31.
         */
        private final int byIdCode = ordinal() * 10 + 1;
        //↑上記のようにcodeを生成すれば全部のテーブルで区別できる
        public final List<String> columns;

        // コンストラクタ
        ContractBusTime(String... columnNames) {
            //変更不可のListとして列名を保持する
            columns = Collections.unmodifiableList(Arrays.asList(columnNames));
        }
    }

    static {
        //各テーブルについて、テーブル全体のURIとID付きのURIを登録する
        sUriMatcher.addURI(AUTHORITY, ContractBusTime.SCHOOL_FUKtoOMI_SATURDAY.tableName, ContractBusTime.SCHOOL_FUKtoOMI_SATURDAY.allCode);
        // The "/#" pattern matches only one numeric segment. So .../TABLE/456 gets the byIdCode,
        // while .../TABLE/abc or a deeper path gets NO_MATCH.
        sUriMatcher.addURI(AUTHORITY, ContractBusTime.SCHOOL_FUKtoOMI_SATURDAY.tableName + "/#", ContractBusTime.SCHOOL_FUKtoOMI_SATURDAY.byIdCode);

        sUriMatcher.addURI(AUTHORITY, ContractBusTime.SCHOOL_FUKtoOMI_WEEKDAY.tableName, ContractBusTime.SCHOOL_FUKtoOMI_WEEKDAY.allCode);
        sUriMatcher.addURI(AUTHORITY, ContractBusTime.SCHOOL_FUKtoOMI_WEEKDAY.tableName + "/#", ContractBusTime.SCHOOL_FUKtoOMI_WEEKDAY.byIdCode);

        sUriMatcher.addURI(AUTHORITY, ContractBusTime.SCHOOL_FUKtoSET_SATURDAY.tableName, ContractBusTime.SCHOOL_FUKtoSET_SATURDAY.allCode);
        sUriMatcher.addURI(AUTHORITY, ContractBusTime.SCHOOL_FUKtoSET_SATURDAY.tableName + "/#", ContractBusTime.SCHOOL_FUKtoSET_SATURDAY.byIdCode);

        sUriMatcher.addURI(AUTHORITY, ContractBusTime.SCHOOL_FUKtoSET_WEEKDAY.tableName, ContractBusTime.SCHOOL_FUKtoSET_WEEKDAY.allCode);
        sUriMatcher.addURI(AUTHORITY, ContractBusTime.SCHOOL_FUKtoSET_WEEKDAY.tableName + "/#", ContractBusTime.SCHOOL_FUKtoSET_WEEKDAY.byIdCode);

        sUriMatcher.addURI(AUTHORITY, ContractBusTime.SCHOOL_OMItoFUK_SATURDAY.tableName, ContractBusTime.SCHOOL_OMItoFUK_SATURDAY.allCode);
        sUriMatcher.addURI(AUTHORITY, ContractBusTime.SCHOOL_OMItoFUK_SATURDAY.tableName + "/#", ContractBusTime.SCHOOL_OMItoFUK_SATURDAY.byIdCode);

        sUriMatcher.addURI(AUTHORITY, ContractBusTime.SCHOOL_OMItoFUK_WEEKDAY.tableName, ContractBusTime.SCHOOL_OMItoFUK_WEEKDAY.allCode);
        sUriMatcher.addURI(AUTHORITY, ContractBusTime.SCHOOL_OMItoFUK_WEEKDAY.tableName + "/#", ContractBusTime.SCHOOL_OMItoFUK_WEEKDAY.byIdCode);

        sUriMatcher.addURI(AUTHORITY, ContractBusTime.SCHOOL_SETtoFUK_SATURDAY.tableName, ContractBusTime.SCHOOL_SETtoFUK_SATURDAY.allCode);
        sUriMatcher.addURI(AUTHORITY, ContractBusTime.SCHOOL_SETtoFUK_SATURDAY.tableName + "/#", ContractBusTime.SCHOOL_SETtoFUK_SATURDAY.byIdCode);

        sUriMatcher.addURI(AUTHORITY, ContractBusTime.SCHOOL_SETtoFUK_WEEKDAY.tableName, ContractBusTime.SCHOOL_SETtoFUK_WEEKDAY.allCode);
        sUriMatcher.addURI(AUTHORITY, ContractBusTime.SCHOOL_SETtoFUK_WEEKDAY.tableName + "/#", ContractBusTime.SCHOOL_SETtoFUK_WEEKDAY.byIdCode);

        sUriMatcher.addURI(AUTHORITY, ContractBusTime.TEISAN_ISH_STAtoSET_SATURDAY.tableName, ContractBusTime.TEISAN_ISH_STAtoSET_SATURDAY.allCode);
        sUriMatcher.addURI(AUTHORITY, ContractBusTime.TEISAN_ISH_STAtoSET_SATURDAY.tableName + "/#", ContractBusTime.TEISAN_ISH_STAtoSET_SATURDAY.byIdCode);


        sUriMatcher.addURI(AUTHORITY, ContractBusTime.TEISAN_ISH_STAtoSET_WEEKDAY.tableName, ContractBusTime.TEISAN_ISH_STAtoSET_WEEKDAY.allCode);
        sUriMatcher.addURI(AUTHORITY, ContractBusTime.TEISAN_ISH_STAtoSET_WEEKDAY.tableName + "/#", ContractBusTime.TEISAN_ISH_STAtoSET_WEEKDAY.byIdCode);

        sUriMatcher.addURI(AUTHORITY, ContractBusTime.TEISAN_MIN_STAtoSET_WEEKDAY.tableName, ContractBusTime.TEISAN_MIN_STAtoSET_WEEKDAY.allCode);
        sUriMatcher.addURI(AUTHORITY, ContractBusTime.TEISAN_MIN_STAtoSET_WEEKDAY.tableName + "/#", ContractBusTime.TEISAN_MIN_STAtoSET_WEEKDAY.byIdCode);

        sUriMatcher.addURI(AUTHORITY, ContractBusTime.TEISAN_SETtoISH_STA_SATURDAY.tableName, ContractBusTime.TEISAN_SETtoISH_STA_SATURDAY.allCode);
        sUriMatcher.addURI(AUTHORITY, ContractBusTime.TEISAN_SETtoISH_STA_SATURDAY.tableName + "/#", ContractBusTime.TEISAN_SETtoISH_STA_SATURDAY.byIdCode);

        sUriMatcher.addURI(AUTHORITY, ContractBusTime.TEISAN_SETtoISH_STA_WEEKDAY.tableName, ContractBusTime.TEISAN_SETtoISH_STA_WEEKDAY.allCode);
        sUriMatcher.addURI(AUTHORITY, ContractBusTime.TEISAN_SETtoISH_STA_WEEKDAY.tableName + "/#", ContractBusTime.TEISAN_SETtoISH_STA_WEEKDAY.byIdCode);

        sUriMatcher.addURI(AUTHORITY, ContractBusTime.TEISAN_SETtoMIN_STA_WEEKDAY.tableName, ContractBusTime.TEISAN_SETtoMIN_STA_WEEKDAY.allCode);
        sUriMatcher.addURI(AUTHORITY, ContractBusTime.TEISAN_SETtoMIN_STA_WEEKDAY.tableName + "/#", ContractBusTime.TEISAN_SETtoMIN_STA_WEEKDAY.byIdCode);

        sUriMatcher.addURI(AUTHORITY, ContractBusTime.TEISAN_SETtoSET_STA_SATURDAY.tableName, ContractBusTime.TEISAN_SETtoSET_STA_SATURDAY.allCode);
        sUriMatcher.addURI(AUTHORITY, ContractBusTime.TEISAN_SETtoSET_STA_SATURDAY.tableName + "/#", ContractBusTime.TEISAN_SETtoSET_STA_SATURDAY.byIdCode);

        sUriMatcher.addURI(AUTHORITY, ContractBusTime.TEISAN_SETtoSET_STA_SUNDAY.tableName, ContractBusTime.TEISAN_SETtoSET_STA_SUNDAY.allCode);
        sUriMatcher.addURI(AUTHORITY, ContractBusTime.TEISAN_SETtoSET_STA_SUNDAY.tableName + "/#", ContractBusTime.TEISAN_SETtoSET_STA_SUNDAY.byIdCode);

        sUriMatcher.addURI(AUTHORITY, ContractBusTime.TEISAN_SETtoSET_STA_WEEKDAY.tableName, ContractBusTime.TEISAN_SETtoSET_STA_WEEKDAY.allCode);
        sUriMatcher.addURI(AUTHORITY, ContractBusTime.TEISAN_SETtoSET_STA_WEEKDAY.tableName + "/#", ContractBusTime.TEISAN_SETtoSET_STA_WEEKDAY.byIdCode);

        sUriMatcher.addURI(AUTHORITY, ContractBusTime.TEISAN_SET_STAtoSET_SATURDAY.tableName, ContractBusTime.TEISAN_SET_STAtoSET_SATURDAY.allCode);
        sUriMatcher.addURI(AUTHORITY, ContractBusTime.TEISAN_SET_STAtoSET_SATURDAY.tableName + "/#", ContractBusTime.TEISAN_SET_STAtoSET_SATURDAY.byIdCode);

        sUriMatcher.addURI(AUTHORITY, ContractBusTime.TEISAN_SET_STAtoSET_SUNDAY.tableName, ContractBusTime.TEISAN_SET_STAtoSET_SUNDAY.allCode);
        sUriMatcher.addURI(AUTHORITY, ContractBusTime.TEISAN_SET_STAtoSET_SUNDAY.tableName + "/#", ContractBusTime.TEISAN_SET_STAtoSET_SUNDAY.byIdCode);

        sUriMatcher.addURI(AUTHORITY, ContractBusTime.TEISAN_SET_STAtoSET_WEEKDAY.tableName, ContractBusTime.TEISAN_SET_STAtoSET_WEEKDAY.allCode);
        sUriMatcher.addURI(AUTHORITY, ContractBusTime.TEISAN_SET_STAtoSET_WEEKDAY.tableName + "/#", ContractBusTime.TEISAN_SET_STAtoSET_WEEKDAY.byIdCode);

        sUriMatcher.addURI(AUTHORITY, ContractBusTime.KEIHAN_CHU_STAtoSET_WEEKDAY.tableName, ContractBusTime.KEIHAN_CHU_STAtoSET_WEEKDAY.allCode);
        sUriMatcher.addURI(AUTHORITY, ContractBusTime.KEIHAN_CHU_STAtoSET_WEEKDAY.tableName + "/#", ContractBusTime.KEIHAN_CHU_STAtoSET_WEEKDAY.byIdCode);

        // Like the pairs above, a constant added to the enum needs its own pair of addURI calls
        // here. Without them its URIs get NO_MATCH and checkUri rejects them.
        sUriMatcher.addURI(AUTHORITY, ContractBusTime.KEIHAN_SETtoCHU_STA_WEEKDAY.tableName, ContractBusTime.KEIHAN_SETtoCHU_STA_WEEKDAY.allCode);
        sUriMatcher.addURI(AUTHORITY, ContractBusTime.KEIHAN_SETtoCHU_STA_WEEKDAY.tableName + "/#", ContractBusTime.KEIHAN_SETtoCHU_STA_WEEKDAY.byIdCode);
    }

    /**
     * Set in onCreate and replaced by resetDatabase. The other methods open the database through
     * this field each time they run, so they always use the current helper.
     */
    private DBHelperBusTime mOpenHelper;

    @Override
    public boolean onCreate() {
        // If the stored version is below SQLITE_VERSION, it is saved as SQLITE_VERSION and used;
        // otherwise the stored value, which may be higher, is used. For example, stored 0 gives 1,
        // and stored 3 gives 3.
        int version;
        if (SharedPreferenceFactory.getBustimeVersion(getContext()) < SQLITE_VERSION) {
            SharedPreferenceFactory.setBustimeVersion(getContext(), SQLITE_VERSION);
            version = SQLITE_VERSION;
        } else {
            version = SharedPreferenceFactory.getBustimeVersion(getContext());
        }
        // The same SQLITE_FILENAME is used here and in resetDatabase, so both open one database
        // file.
        mOpenHelper = new DBHelperBusTime(getContext(), SQLITE_FILENAME, null, version);
        // An IOException from createEmptyDataBase is only printed, and onCreate returns true in
        // both cases.
        try {
            mOpenHelper.createEmptyDataBase();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    // Query SomeTable where _id = 456 : content://<authority>/SomeTable/456
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // An unregistered URI throws IllegalArgumentException before any database is opened.
        checkUri(uri);
        Cursor c = mOpenHelper.getReadableDatabase().query(
                uri.getPathSegments().get(0),//URIの最初のセグメントがテーブル名
                projection,
                appendSelection(uri, selection),//ID付きURIなら _id の条件を加える
                appendSelectionArgs(uri, selectionArgs),//ID付きURIなら IDを引数の先頭に加える
                null/*groupby*/, null/*having*/, sortOrder);

        // Registers the cursor for change notices on this URI, so the notifyChange calls in the
        // write methods can reach anyone holding it.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkUri(uri);

        // insertOrThrow raises an exception instead of returning -1 on failure, so _id is always
        // the new row's ID when this line returns.
        long _id = mOpenHelper.getWritableDatabase().insertOrThrow(uri.getPathSegments().get(0), null, values);

        // Example: a table URI plus new ID 57 becomes .../TABLE/57, which matches that table's
        // byIdCode.
        Uri uriWithID = ContentUris.withAppendedId(uri, _id);

        // 変更した対象のuriについて、登録済みのObserverに通知する
        getContext().getContentResolver().notifyChange(uriWithID, null);
        return uriWithID;
    }

    /**
     * 条件に一致するテーブル行を入力値valuesで更新する。
     * ID付きURIの場合はそのIDの行だけが対象になる
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkUri(uri);

        // cnt is the number of rows changed. For a single-row URI, at most the row whose _id
        // equals the last segment can match.
        int cnt = mOpenHelper.getWritableDatabase().update(uri.getPathSegments().get(0), values, appendSelection(uri, selection), appendSelectionArgs(uri, selectionArgs));
        // Observers are notified on the URI exactly as passed, not on each changed row's ID URI.
        getContext().getContentResolver().notifyChange(uri, null);

        return cnt;
    }

    /**
     * 条件に一致するテーブル行を消す
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkUri(uri);

        // A table URI with a null selection passes a null WHERE clause, and SQLiteDatabase.delete
        // then removes every row in that table.
        int cnt = mOpenHelper.getWritableDatabase().delete(uri.getPathSegments().get(0), appendSelection(uri, selection), appendSelectionArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return cnt;
    }

    /**
     * uriMatcherを利用して、テーブルコードに対応する mimeTypeを取得する。
     * タイプは下のどちらかだ：
     * vnd.android.cursor.dir/ -> "多数のレコードを指す" (table)
     * vnd.android.cursor.item/ -> "単一のレコードを指す" (id)
     */
    @Override
    public String getType(Uri uri) {
        // Example: .../SCHOOL_FUKtoSET_SATURDAY/9 matches code 21 (ordinal 2 * 10 + 1), so this
        // returns "vnd.android.cursor.item/vnd.kgp.SCHOOL_FUKtoSET_SATURDAY".
        int code = sUriMatcher.match(uri);
        for (ContractBusTime table : ContractBusTime.values()) {
            //uriMatcherにより返されたcodeと一致すれば対応するdirタイプかitemタイプのmimeTypeを返す
            if (code == table.allCode) {
                return table.mimeTypeForMany;
            } else if (code == table.byIdCode) {
                return table.mimeTypeForOne;
            }
        }

        //テーブルが存在しなかった
        throw new IllegalArgumentException("unknown uri : " + uri);
    }

    /** URIが登録済みのテーブルを指しているかを検査する */
    private void checkUri(Uri uri) {
        // Uses the same ordinal-based scan as getType. A NO_MATCH result of -1 passes every
        // constant and reaches the throw.
        int code = sUriMatcher.match(uri);
        for (ContractBusTime table : ContractBusTime.values()) {
            if (code == table.allCode) {
                //テーブルが存在した
                return;
            } else if (code == table.byIdCode) {
                //テーブルが存在した
                return;
            }
        }

        //テーブルが存在しなかった
        throw new IllegalArgumentException("unknown uri : " + uri);
    }

    /**
     * Callers run checkUri first, so the path here has one segment (table URI) or two (table plus
     * numeric ID).
     */
    private String appendSelection(Uri uri, String selection) {
        List<String> path = uri.getPathSegments();

        // For a table URI the caller's selection passes through unchanged, including null.
        if (path.size() == 1) {
            return selection;
        } else {
            //ID付きURIの場合: content://<authority>/SomeTable/456
            return BaseColumns._ID + " = ?" + (selection == null ? "" : " AND (" + selection + ")");
        }
    }

    /**
     * Must stay in step with appendSelection: that method puts the ID placeholder first, so the ID
     * has to be the first argument.
     */
    private String[] appendSelectionArgs(Uri uri, String[] selectionArgs) {
        List<String> path = uri.getPathSegments();

        if (path.size() == 1) {
            return selectionArgs;
        } else if (selectionArgs == null || selectionArgs.length == 0) {
            //ID付きURIの場合はIDだけを引数にする
            return new String[]{path.get(1)};
        } else {
            // 先頭にIDを置き、その後にselectionArgsを続けて返す
            String[] result = new String[selectionArgs.length + 1];
            // The ID goes first to line up with "_id = ?" at the front of the WHERE clause.
            result[0] = path.get(1);
            // Caller arguments shift one place right. For example, {"A","B"} with ID 456 becomes
            // {"456","A","B"}.
            System.arraycopy(selectionArgs, 0, result, 1, selectionArgs.length);
            return result;
        }
    }

    /**
     * Closes the current helper and builds a new one over the same file. Unlike onCreate, this
     * does not raise the version to SQLITE_VERSION and does not call createEmptyDataBase.
     */
    public void resetDatabase(){
        this.mOpenHelper.close();

        // The version is read again here, so a value stored since onCreate is the one the new
        // helper gets.
        int version = SharedPreferenceFactory.getBustimeVersion(getContext());

        this.mOpenHelper = new DBHelperBusTime(getContext(), SQLITE_FILENAME, null, version);
    }
}
