/*
 * Exposes the three curriculum tables of one SQLite database through a content provider,
 * addressing each table by a URI whose first path segment is the table name and whose optional
 * second segment is a row _id. The Contract enum derives each table's name, content URI, MIME
 * types and two matcher codes from its declaration; the constructor registers those codes in the
 * static matcher, and getType, checkUri and the query, insert, update and delete methods look them
 * up. onCreate must run before any of those four, since they read mOpenHelper. When a URI carries
 * an id, the _id condition and its value are put first in the selection, and each change notifies
 * observers of the URI.
 */
package jp.braretix.android.kpku.databases;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SQLiteProviderCurriculum extends ContentProvider implements BaseColumns{
	public DBHelperCurriculum     mOpenHelper;
	public static String AUTHORITY = "jp.braretix.knowledgeportal.database.sqliteprovidercurriculumKU";
	public static String SQLITE_FILENAME = "knowledgeportalDB";
	public static int SQLITE_VERSION = 1;
	
	public static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	public void setUriMatcher(){
		for(Contract contract : Contract.values()){
			// The table path gets allCode and the path with a numeric second segment ("#" matches
			// digits) gets byIdCode.
			sUriMatcher.addURI(AUTHORITY, contract.tableName, contract.allCode);
			sUriMatcher.addURI(AUTHORITY, contract.tableName + "/#", contract.byIdCode);
		}
	}
	public enum Contract {
		NORMAL_TIMETABLE_BASE(
			_ID, 
			"day_of_week",
			"time_number",
			"time_from",
			"time_to",
			"customtitle",
			"customnote"
			),
		NORMAL_TIMETABLE_CONTENT(
			_ID, 
			"day_of_week",
			"time_number",
			"class_id",
			"class_name",
			"teacher_name",
			"room",
			"cancels",
			"changes",
			"extras",
			"campus"
			),
		SPECIAL_TIMETABLE(
			_ID, 
			"class_id",
			"class_name",
			"teacher_name",
			"room",
			"cancels",
			"changes",
			"extras",
			"campus",
			"customtitle",
			"customnote"
			);

		/**
		 * The table name is the constant name in lower case, e.g. NORMAL_TIMETABLE_BASE becomes
		 * normal_timetable_base, and this form is used both in URIs and as the SQL table name.
		 */
		private final String tableName = this.name().toLowerCase();
		/**
		 * This is built once, when the enum is first loaded, from AUTHORITY, which holds its value
		 * from its declaration on.
		 */
		public final Uri contentUri = Uri.parse("content://" + AUTHORITY + "/" + tableName);
		public final String mimeTypeForOne = "vnd.android.cursor.item/vnd.kgp." + tableName;
		public final String mimeTypeForMany = "vnd.android.cursor.dir/vnd.kgp." + tableName;
		/**
		 * Codes are spaced ten apart per ordinal so they cannot collide: NORMAL_TIMETABLE_BASE
		 * gets 0 and 1, NORMAL_TIMETABLE_CONTENT 10 and 11, SPECIAL_TIMETABLE 20 and 21, none
		 * equal to UriMatcher.NO_MATCH (-1).
		 */
		private final int allCode = this.ordinal() * 10;
		private final int byIdCode = this.ordinal() * 10 + 1;
		/**
		 * Column names in declaration order with _ID first; the list cannot be modified.
		 */
		public final List<String> columns;

		Contract(String... columns)   {
			this.columns = Collections.unmodifiableList(Arrays.asList(columns));
		}
	}
	
	public SQLiteProviderCurriculum(){
		super();
		setUriMatcher();
	}
	
	public DBHelperCurriculum createDBHelperCurriculum(int version){
		return new DBHelperCurriculum(getContext(), SQLITE_FILENAME, null, version);
	}
	@Override
	public String getType(Uri uri) {
		// An unknown URI matches as NO_MATCH, which equals no code, so the loop falls through to
		// the exception.
		int match = sUriMatcher.match(uri);
		for(Contract contract : Contract.values()){
			if (match == contract.allCode) { return contract.mimeTypeForMany; }
			if (match == contract.byIdCode) { return contract.mimeTypeForOne; }
		}
		throw new IllegalArgumentException("unknown uri : " + uri);
	}

	/**
	 * Guard run first by query, insert, update and delete, so an unregistered URI throws before
	 * its path is used as a table name.
	 */
	public void checkUri(Uri uri) {
		int match = sUriMatcher.match(uri);
		for(Contract contract : Contract.values()){
			if ((match == contract.allCode) ||(match == contract.byIdCode)) { return; }
		}
		throw new IllegalArgumentException("unknown uri : " + uri);
	}
	
	@Override
	public boolean onCreate() {
		mOpenHelper = createDBHelperCurriculum(getConstantsDBVersion());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		checkUri(uri);
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// The first path segment is the table name; checkUri has already tied it to one of the
		// Contract tables.
		Cursor c = db.query(
				uri.getPathSegments().get(0), 
				projection, 
				appendSelection(uri,selection), 
				appendSelectionArgs(uri,selectionArgs), 
				null, 
				null, 
				sortOrder);
		// Registering the URI lets this cursor's observers receive the notifyChange calls made by
		// insert, update and delete.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		checkUri(uri);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// insertOrThrow throws SQLException on failure instead of returning -1, so a real row id
		// is appended, e.g. .../special_timetable with id 5 gives .../special_timetable/5.
		Uri newUri = ContentUris.withAppendedId(
				uri, 
				db.insertOrThrow(uri.getPathSegments().get(0), null, values));
		getContext().getContentResolver().notifyChange(newUri, null);
		return newUri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		checkUri(uri);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int rows = db.update(uri.getPathSegments().get(0), 
				values, 
				appendSelection(uri,selection), 
				appendSelectionArgs(uri,selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return rows;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		checkUri(uri);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int rows = db.delete(uri.getPathSegments().get(0), 
				appendSelection(uri,selection),
				appendSelectionArgs(uri,selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return rows;
	}

	/**
	 * URIにIDが含まれる場合は_idの条件を先頭に付け加える
	 */
	private String appendSelection(Uri uri, String selection){
		List<String> ids = uri.getPathSegments();
		if(ids.size()==1){
			return selection;
		}else{
			// Example: for .../normal_timetable_content/7 with selection "room = ?", the result is
			// "_id = ? AND (room = ?)"; the parentheses keep an OR in the caller's clause from
			// bypassing the id condition, and a null selection leaves just "_id = ?".
			return _ID + " = ?" + ((selection==null)?"":" AND (" + selection + ")");
		}
	}
	/**
	 * URIにIDが含まれる場合はそのIDを引数の先頭に付け加える
	 */
	private String[] appendSelectionArgs(Uri uri, String[] selectionArgs){
		List<String> ids = uri.getPathSegments();
		if(ids.size()==1){
			return selectionArgs;
		}else{
			if(selectionArgs==null|| selectionArgs.length==0){
				// The id goes first to line up with the leading "?" from appendSelection; e.g. id
				// 7 with args {"A101"} gives {"7", "A101"}.
				return new String[]{ids.get(1)};
			}else{
				String[] o = new String[selectionArgs.length+1];
				o[0] = ids.get(1);
				//シャローコピー
				System.arraycopy(selectionArgs, 0, o, 1, selectionArgs.length);
				return o;
			}
		}
	}
	public int getConstantsDBVersion(){return DatabaseVersionConstants.CURRICULUM_DATABASE_VERSION;}
}
