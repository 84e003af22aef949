/*
 * Holds one news item and carries it between Android components through Java serialization or a
 * Parcel, with its category embedded as a nested NewsFeedCategoryData. The Parcel constructor
 * reads the nineteen plain fields in the order writeToParcel writes them, then reads the category
 * with readParcelable. The two methods must therefore change together, and CREATOR is how Android
 * rebuilds an item from that stream.
 */
package jp.braretix.android.kpku.network.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * お知らせアイテムデータクラス
 */
public class NewsFeedItemData implements Serializable, Parcelable {

    public String uuid;
    public String category_uuid;
    public String publish_from;
    /**
     * publish_start_at and publish_end_at are ints moved with writeInt. They are separate from the
     * string fields publish_start and publish_end further down.
     */
    public int publish_start_at;
    public int publish_end_at;
    public String title;
    public String content;
    /**
     * priority and the is_* flags are ints, written and read with writeInt/readInt.
     */
    public int priority;
    public int is_read_receipt;
    public int is_active;
    public int is_deleted;
    public String memo;
    public String created_by;
    public String updated_by;
    public String created_at;
    public String updated_at;
    public String deleted_at;
    public String publish_start;
    public String publish_end;
    /**
     * NewsFeedCategoryData is itself Serializable, so serializing an item serializes this field
     * too. In a Parcel it is written as a nested Parcelable.
     */
    public NewsFeedCategoryData category;

    /**
     * 通常用コンストラクタ
     * @param uuid uuid
     * @param category_uuid category_uuid
     * @param publish_from publish_from
     * @param publish_start_at publish_start_at
     * @param publish_end_at publish_end_at
     * @param title title
     * @param content content
     * @param priority priority
     * @param is_read_receipt is_read_receipt
     * @param is_active is_active
     * @param is_deleted is_deleted
     * @param memo memo
     * @param created_by created_by
     * @param updated_by updated_by
     * @param created_at created_at
     * @param updated_at updated_at
     * @param deleted_at deleted_at
     * @param publish_start publish_start
     * @param publish_end publish_end
     * @param category NewsFeedCategoryData
     */
    public NewsFeedItemData(String uuid, String category_uuid, String publish_from,
                            int publish_start_at, int publish_end_at, String title,
                            String content, int priority, int is_read_receipt, int is_active,
                            int is_deleted, String memo, String created_by,
                            String updated_by, String created_at, String updated_at,
                            String deleted_at, String publish_start, String publish_end,
                            NewsFeedCategoryData category) {
        // Fields are assigned by reference, so the caller and this item share the same category
        // object.
        this.uuid = uuid;
        this.category_uuid = category_uuid;
        this.publish_from = publish_from;
        this.publish_start_at = publish_start_at;
        this.publish_end_at = publish_end_at;
        this.title = title;
        this.content = content;
        this.priority = priority;
        this.is_read_receipt = is_read_receipt;
        this.is_active = is_active;
        this.is_deleted = is_deleted;
        this.memo = memo;
        this.created_by = created_by;
        this.updated_by = updated_by;
        this.created_at = created_at;
        this.updated_at = updated_at;
        this.deleted_at = deleted_at;
        this.publish_start = publish_start;
        this.publish_end = publish_end;
        this.category = category;

    }

    /**
     * Parcel用コンストラクタ
     * @param parcelIn Parcel
     */
    private NewsFeedItemData(Parcel parcelIn) {
        // Reads must follow the write order below exactly. For example, publish_start_at and
        // publish_end_at are the fourth and fifth values, and both are ints.
        uuid =  parcelIn.readString();
        category_uuid =  parcelIn.readString();
        publish_from =  parcelIn.readString();
        publish_start_at =  parcelIn.readInt();
        publish_end_at =  parcelIn.readInt();
        title =  parcelIn.readString();
        content =  parcelIn.readString();
        priority =  parcelIn.readInt();
        is_read_receipt =  parcelIn.readInt();
        is_active =  parcelIn.readInt();
        is_deleted =  parcelIn.readInt();
        memo =  parcelIn.readString();
        created_by =  parcelIn.readString();
        updated_by =  parcelIn.readString();
        created_at =  parcelIn.readString();
        updated_at =  parcelIn.readString();
        deleted_at =  parcelIn.readString();
        publish_start =  parcelIn.readString();
        publish_end =  parcelIn.readString();
        // The class loader of NewsFeedCategoryData lets the Parcel locate that type's CREATOR. A
        // category written as null reads back as null.
        category =  parcelIn.readParcelable(NewsFeedCategoryData.class.getClassLoader());
    }

    /**
     * Parcelableの生成
     */
    public static final Parcelable.Creator<NewsFeedItemData> CREATOR
            = new Parcelable.Creator<NewsFeedItemData>() {
        public NewsFeedItemData createFromParcel(Parcel in) {
            // Delegates to the private Parcel constructor, the only way an item is built from a
            // Parcel.
            return new NewsFeedItemData(in);
        }

        public NewsFeedItemData[] newArray(int size) {
            return new NewsFeedItemData[size];
        }
    };

    /**
     * Parcelableへの書き込み
     * @param dest Parcel
     * @param flags flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order defines the parcel layout that the Parcel constructor reads back.
        dest.writeString(uuid);
        dest.writeString(category_uuid);
        dest.writeString(publish_from);
        dest.writeInt(publish_start_at);
        dest.writeInt(publish_end_at);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeInt(priority);
        dest.writeInt(is_read_receipt);
        dest.writeInt(is_active);
        dest.writeInt(is_deleted);
        dest.writeString(memo);
        dest.writeString(created_by);
        dest.writeString(updated_by);
        dest.writeString(created_at);
        dest.writeString(updated_at);
        dest.writeString(deleted_at);
        dest.writeString(publish_start);
        dest.writeString(publish_end);
        // flags are passed on so the nested category is written with the same flags as this item.
        dest.writeParcelable(category, flags);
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
