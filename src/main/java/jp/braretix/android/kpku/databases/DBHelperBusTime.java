/*
 * Provides a bus-timetable SQLite database that is not built with SQL but copied whole from a zip,
 * either the bundled asset or a downloaded file. Both createEmptyDataBase and
 * updateDataBaseFromNetwork first call checkDataBaseExists. When that check fails, they open and
 * close the helper so the file exists, write the zip's first entry over it, reopen it read-write
 * and stamp DB_VERSION. The network path also saves the version in preferences and has the
 * bus-time content provider reset its database.
 */
package jp.braretix.android.kpku.databases;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.braretix.android.kpku.util.SharedPreferenceFactory;
import jp.braretix.android.kpku.util.UtilityClass;

/**
 * 
 * <p>バス時刻情報データベースヘルパー</p>
 *
 */
public class DBHelperBusTime extends SQLiteOpenHelper {

	/**
	 * Static, so the version given to the most recently constructed helper is the one every
	 * instance checks and stamps.
	 */
	private static int DB_VERSION;

	private final File mDatabasePath;
	/**
	 * Also static; each constructor call overwrites it, and the asset, preference and provider
	 * calls all use it.
	 */
	private static Context mContext;

	static String SQLstring;

	public DBHelperBusTime(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		mContext = context;
		// getDatabasePath resolves the name inside the app's database directory, and the unzipped
		// bytes are written straight to this file.
		mDatabasePath = mContext.getDatabasePath(name);
		DB_VERSION = version;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * asset内からコピーしてDBを作成します。
	 * 
	 * @throws IOException
	 */
	public void createEmptyDataBase() throws IOException {

		boolean dbExist = checkDataBaseExists();

		if (!dbExist) {

			// Opening and closing through SQLiteOpenHelper creates the file and its directory
			// before FileOutputStream writes to it; onCreate is empty, so the file holds no tables
			// until the copy.
			this.getReadableDatabase().close();

			try {

				unzipCopyDataBaseFromAsset();

				String path = mDatabasePath.getAbsolutePath();
				SQLiteDatabase checkDb = null;
				try {
					// Stamping the user version lets the next checkDataBaseExists accept this copy
					// instead of deleting it; if the copy does not open, nothing is stamped and a
					// later call retries.
					checkDb = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
				} catch (SQLiteException e) {
					checkDb = null;
				}
				if (checkDb != null) {
					checkDb.setVersion(DB_VERSION);
					checkDb.close();
				}

			} catch (IOException e) {
				// An I/O failure here becomes an unchecked Error, whereas the network path
				// rethrows the IOException to its caller.
				throw new Error("Error copying database");
			}
		}
	}

	/**
	 * 指定されたzipファイルからデータベースをコピーします。
	 * 
	 * @param dbPath
	 *            データベースを含むzipファイルのパス
	 * @throws IOException
	 */
	public void updateDataBaseFromNetwork(String dbPath) throws IOException {

		boolean dbExist = checkDataBaseExists();

		if (!dbExist) {

			this.getReadableDatabase().close();

			try {

				InputStream in = new FileInputStream(dbPath);
				ZipInputStream zipis = new ZipInputStream(in);

				// Only the archive's first entry is read; an archive with no entries leaves the
				// empty file from the open-and-close above.
				ZipEntry ze = zipis.getNextEntry();
				if (ze != null) {
					OutputStream out = new FileOutputStream(mDatabasePath);
					byte[] buffer = new byte[1024];
					int length = 0;
					// read returns -1 at the end of the current entry, so the loop copies exactly
					// that entry, up to 1024 bytes per pass.
					while ((length = zipis.read(buffer, 0, buffer.length)) > -1) {
						out.write(buffer, 0, length);
					}
					out.flush();
					out.close();
					zipis.closeEntry();
				}

				zipis.close();

				String path = mDatabasePath.getAbsolutePath();
				SQLiteDatabase checkDb = null;
				try {
					checkDb = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
				} catch (SQLiteException e) {
					checkDb = null;
				}
				if (checkDb != null) {

					SharedPreferenceFactory.setBustimeVersion(mContext, DB_VERSION);
					checkDb.setVersion(DB_VERSION);
					checkDb.close();

					// getLocalContentProvider returns the provider object only when it runs in
					// this process, which the cast depends on.
					ContentProviderClient cpc = mContext.getContentResolver().acquireContentProviderClient(
							"jp.braretix.knowledgeportal.database.sqliteproviderbustimeRU");
					SQLiteProviderBusTime provider = (SQLiteProviderBusTime) cpc.getLocalContentProvider();
					provider.resetDatabase();
					cpc.release();
				}

			} catch (IOException e) {
				throw e;
			}
		}
	}

	/**
	 * True only if the file opens, its version equals DB_VERSION and it holds a table (a copy that
	 * failed leaves an empty file with that version); any other file is deleted so a fresh copy
	 * replaces it.
	 */
	private boolean checkDataBaseExists() {
		String path = mDatabasePath.getAbsolutePath();
		SQLiteDatabase checkDb = null;
		try {
			checkDb = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
			checkDb = null;
		}
		if (checkDb == null) {
			return false;
		}
		if (checkDb.getVersion() == DB_VERSION
				&& DatabaseUtils.queryNumEntries(checkDb, "sqlite_master", "type = ? and name <> ?", new String[]{"table", "android_metadata"}) > 0) {
			SharedPreferenceFactory.setBustimeVersion(mContext, DB_VERSION);
			checkDb.close();
			return true;
		}
		checkDb.close();
		File dbFile = new File(path);
		dbFile.delete();

		return false;
	}

	private void unzipCopyDataBaseFromAsset() throws IOException {

		try {

			InputStream in = mContext.getResources().getAssets().open("RUBusTime.sqlite.zip", AssetManager.ACCESS_STREAMING);
			ZipInputStream zipis = new ZipInputStream(in);

			ZipEntry ze = zipis.getNextEntry();
			if (ze != null) {
				OutputStream out = new FileOutputStream(mDatabasePath);
				byte[] buffer = new byte[1024];
				int length = 0;
				while ((length = zipis.read(buffer, 0, buffer.length)) > -1) {
					out.write(buffer, 0, length);
				}
				out.flush();
				out.close();
				zipis.closeEntry();
			}

			zipis.close();

		} catch (Exception e) {
			// Every exception, I/O included, is passed to connectionError instead of thrown, so
			// the caller goes on to open whatever file is now present.
			UtilityClass.connectionError(mContext, e);
		}
	}
}
