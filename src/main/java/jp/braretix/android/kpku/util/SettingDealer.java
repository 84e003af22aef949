/*
 * Resets stored app data. totalInitialize empties three timetable tables through the curriculum
 * content provider and clears the default shared preferences, keeping the bus-time version and the
 * two Firebase values. dataInitialize blanks the user id and the timetable update time.
 * resetCustomTimetable blanks the custom title and note on every base timetable row.
 */
package jp.braretix.android.kpku.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.braretix.android.kpku.databases.SQLiteProviderCurriculum;

//初期化設定クラス
public class SettingDealer {

    /**
     * The order matters. The tables are deleted first, and the three kept values are read before
     * clear() and written back afterwards, so they survive the wipe.
     */
    public static void totalInitialize(Context context) {
        delete(context);
        int load_Version = SharedPreferenceFactory.getBustimeVersion(context);
        String token = SharedPreferenceFactory.getMyFireBaseToken(context);
        String id = SharedPreferenceFactory.getMyFireBaseInstanceId(context);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().clear().apply();
        SharedPreferenceFactory.setBustimeVersion(context, load_Version);
        SharedPreferenceFactory.setMyFireBaseToken(context, token);
        SharedPreferenceFactory.setMyFireBaseInstanceId(context, id);
    }
    public static void dataInitialize(Context context) {
        // Stores empty strings rather than removing the keys.
        SharedPreferenceFactory.setUserId(context, "");
        SharedPreferenceFactory.setTimeTableUpdateTime(context,"");
    }

    public static void resetCustomTimetable(Context context){
        ContentValues cv = new ContentValues();
        cv.put("customtitle","");
        cv.put("customnote","");
        // A null selection updates every row of the base timetable.
        context.getContentResolver().update(SQLiteProviderCurriculum.Contract.NORMAL_TIMETABLE_BASE.contentUri, cv, null, null);
    }

    /**
     * Each delete has a null selection, so every row of each table is removed. Content rows are
     * deleted before base rows.
     */
    private static void delete(Context context) {
        context.getContentResolver().delete(SQLiteProviderCurriculum.Contract.NORMAL_TIMETABLE_CONTENT.contentUri, null, null);
        context.getContentResolver().delete(SQLiteProviderCurriculum.Contract.NORMAL_TIMETABLE_BASE.contentUri, null, null);
        context.getContentResolver().delete(SQLiteProviderCurriculum.Contract.SPECIAL_TIMETABLE.contentUri, null, null);
    }
}
