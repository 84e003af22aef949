package jp.braretix.android.kpku.databases;

/**
 * 
 * <p>各データベースの更新時に使用するバージョン番号です。</p>
 *
 */
public class DatabaseVersionConstants {
	/** 時間割情報データベースのバージョン */
	public static final int CURRICULUM_DATABASE_VERSION = 1;
	/** バス時刻表情報データベースのバージョン */
	public static final int BUSTIME_DATABASE_VERSION = 1;
}
