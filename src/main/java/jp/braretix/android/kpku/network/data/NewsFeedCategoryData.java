/*
 * Holds one news category record and carries it between Android components, either through Java
 * serialization or through a Parcel. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them: uuid, name, is_deleted, then the three timestamps. CREATOR is how
 * Android rebuilds an instance from that stream.
 */
package jp.braretix.android.kpku.network.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * お知らせカテゴリデータクラス
 */
public class NewsFeedCategoryData implements Serializable, Parcelable {

    public String uuid;
    public String name;
    /**
     * is_deleted is kept as an int and moved with writeInt/readInt, not as a boolean.
     */
    public int is_deleted;
    public String created_at;
    public String updated_at;
    public String deleted_at;

    /**
     * Parcel用コンストラクタ
     * @param parcelIn Parcel
     */
    private NewsFeedCategoryData(Parcel parcelIn) {
        // A Parcel has no field names, so swapping two readString calls would silently put one
        // string into another field.
        uuid = parcelIn.readString();
        name = parcelIn.readString();
        is_deleted = parcelIn.readInt();
        created_at = parcelIn.readString();
        updated_at = parcelIn.readString();
        deleted_at = parcelIn.readString();
    }

    /**
     * 通常用コンストラクタ
     * @param uuid uuid
     * @param name name
     * @param is_deleted is_deleted
     * @param created_at created_at
     * @param updated_at updated_at
     * @param deleted_at deleted_at
     */
    public NewsFeedCategoryData(String uuid, String name, int is_deleted, String created_at,
                                String updated_at, String deleted_at) {
        this.uuid = uuid;
        this.name = name;
        this.is_deleted = is_deleted;
        this.created_at = created_at;
        this.updated_at = updated_at;
        this.deleted_at = deleted_at;
    }

    /**
     * Parcelableの生成
     */
    public static final Parcelable.Creator<NewsFeedCategoryData> CREATOR
            = new Parcelable.Creator<NewsFeedCategoryData>() {
        public NewsFeedCategoryData createFromParcel(Parcel in) {
            return new NewsFeedCategoryData(in);
        }

        public NewsFeedCategoryData[] newArray(int size) {
            return new NewsFeedCategoryData[size];
        }
    };

    /**
     * Parcelableへの書き込み
     * @param dest Parcel
     * @param flags flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adding a field means adding it at the same position here and in the Parcel constructor.
        dest.writeString(uuid);
        dest.writeString(name);
        dest.writeInt(is_deleted);
        dest.writeString(created_at);
        dest.writeString(updated_at);
        dest.writeString(deleted_at);
    }

    /**
     * ダミー
     * @return ダミー
     */
    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

}
