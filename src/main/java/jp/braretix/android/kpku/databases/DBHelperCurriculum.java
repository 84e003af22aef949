/*
 * Creates the app's local timetable database through SQLiteOpenHelper. The framework runs onCreate
 * when the file is first created and hands its database to createDB, which runs three create-table
 * statements; onUpgrade leaves existing tables as they are.
 */
package jp.braretix.android.kpku.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelperCurriculum extends SQLiteOpenHelper {

	/**
	 * Public and stored, but not read inside this class.
	 */
	public Context context;

	public DBHelperCurriculum(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// createDB is public and uses "if not exists", so calling it again on an existing database
		// adds only missing tables and keeps existing rows.
		createDB(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * 内部データベースの作成
	 * 
	 * @param db
	 */
	public void createDB(SQLiteDatabase db) {

		// ---- 通常時間割基本テーブル ----
		String table1 = "";
		// One row per weekday and period slot with its from and to times and a custom title and
		// note; day and period are stored as text.
		table1 += "create table if not exists normal_timetable_base (";
		table1 += " _id integer primary key autoincrement";
		table1 += ", day_of_week text";
		table1 += ", time_number text";
		table1 += ", time_from text";
		table1 += ", time_to text";
		table1 += ", customtitle text";
		table1 += ", customnote text";
		table1 += ")";
		db.execSQL(table1);

		// ---- 通常時間割コンテンツテーブル ----
		String table2 = "";
		// Classes in each slot, linked to the base table only by matching day_of_week and
		// time_number text, since no foreign key is declared.
		table2 += "create table if not exists normal_timetable_content (";
		table2 += " _id integer primary key autoincrement";
		table2 += ", day_of_week text";
		table2 += ", time_number text";
		table2 += ", class_id text";
		table2 += ", class_name text";
		table2 += ", teacher_name text";
		table2 += ", room text";
		table2 += ", cancels text";
		table2 += ", changes text";
		table2 += ", extras text";
		table2 += ", campus text";
		table2 += ")";
		db.execSQL(table2);

		// ---- 特別な時間割テーブル ----
		String table3 = "";
		// Classes without a day or period column, each with its own custom title and note.
		table3 += "create table if not exists special_timetable (";
		table3 += " _id integer primary key autoincrement";
		table3 += ", class_id text";
		table3 += ", class_name text";
		table3 += ", teacher_name text";
		table3 += ", room text";
		table3 += ", cancels text";
		table3 += ", changes text";
		table3 += ", extras text";
		table3 += ", campus text";
		table3 += ", customtitle text";
		table3 += ", customnote text";
		table3 += ")";
		db.execSQL(table3);
	}
}
