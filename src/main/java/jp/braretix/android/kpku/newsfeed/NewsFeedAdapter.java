/*
 * Shows a JSONArray of news-feed entries as list rows through Android's BaseAdapter. The
 * constructor stores the array and sets up Picasso via UtilityClass; addDataArray merges a further
 * array into it, and setDataArray replaces it. getCount and getItem read whichever array is
 * current. getView builds each row from the JSONObject at that position: read and attachment
 * icons, pin, texts, priority tags, a first-image thumbnail and the good count. Nothing in this
 * class calls notifyDataSetChanged, so callers must refresh the list after changing the data.
 */
package jp.braretix.android.kpku.newsfeed;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.util.SharedPreferenceFactory;
import jp.braretix.android.kpku.util.UlTagHandler;
import jp.braretix.android.kpku.util.UtilityClass;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsFeedAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Each element is read in getView as a JSONObject with keys such as is_read, files, category,
     * title, priority, images, good_count and is_reacted_good.
     */
    private JSONArray dataArray;

    public NewsFeedAdapter(Context context, JSONArray dataArray) {
        this.mContext = context;
        this.dataArray = dataArray;
        // Runs before any getView call reaches Picasso.get() for thumbnails.
        UtilityClass.setPicasso(context);
    }

    /**
     * 一覧で表示するデータ情報を追加する
     *
     * @param array jsonArrayで追加するデータを渡す
     */
    public void addDataArray(JSONArray array) throws Exception {
        // The merged result replaces the field. The list shows the new rows only after the caller
        // notifies it of the change.
        dataArray = UtilityClass.mergeJsonArray(dataArray, array);
    }

    public JSONArray getDataArray() {
        return dataArray;
    }

    public void setDataArray(JSONArray dataArray) throws Exception {
        // Stores the given reference as is, so later changes to that array by the caller show up
        // in this adapter.
        this.dataArray = dataArray;
    }

    @Override
    public int getCount() {
        // Throws if the array was set to null.
        return dataArray.length();
    }

    @Override
    public Object getItem(int position) {
        try {
            // For an out-of-range position JSONArray.get throws; the error is reported through
            // connectionError and null is returned.
            return dataArray.get(position);
        } catch (Exception exception) {
            UtilityClass.connectionError(mContext, exception);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when rows are merged or replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored, so the holder stored by
        // setTag is never read back. With a null parent, layout params from the row's root element
        // are not applied.
        View view = LayoutInflater.from(mContext).inflate(R.layout.inflater_list_newsfeed, null);

        // Final so the Picasso callback below can reach the row's views after this method returns.
        final ViewHolder holder = new ViewHolder();
        holder.categoryName = (TextView) view.findViewById(R.id.category_name);
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.publishFrom = (TextView) view.findViewById(R.id.publish_from);
        holder.createDate = (TextView) view.findViewById(R.id.create_date);
        holder.content = (TextView) view.findViewById(R.id.content);
        holder.tagImportant = (TextView) view.findViewById(R.id.tag1);
        holder.tagEmergency = (TextView) view.findViewById(R.id.tag2);
        holder.read = (ImageView) view.findViewById(R.id.read);
        holder.unread = (ImageView) view.findViewById(R.id.unread);
        holder.readClip = (ImageView) view.findViewById(R.id.read_clip);
        holder.unreadClip = (ImageView) view.findViewById(R.id.unread_clip);
        holder.transparent = view.findViewById(R.id.transparent);
        holder.pin = (ImageView) view.findViewById(R.id.pin);
        holder.thumbnailLayout = (FrameLayout) view.findViewById(R.id.info_thumbnail_layout);
        holder.thumbnailImage = (ImageView) view.findViewById(R.id.info_thumbnail_image);
        holder.thumbnailProgress = (ProgressBar) view.findViewById(R.id.info_thumbnail_progress);
        holder.thumbnailError = (TextView) view.findViewById(R.id.info_thumbnail_error);
        holder.goodInterested = (TextView) view.findViewById(R.id.good_interested);
        holder.goodCounter = (TextView) view.findViewById(R.id.good_counter);

        UtilityClass.setAutoSizingTextView(holder.title);
        view.setTag(holder);

        // Any missing key or wrong value type throws JSONException. The catch below reports it and
        // returns the row with only the fields bound so far.
        try {
            // Picks one of four icons: read versus unread, each with or without a clip. A JSON
            // null in files reads back as the text "null", which counts as no attachment. For
            // example, is_read "false" with a files array shows only unreadClip.
            if (dataArray.getJSONObject(position).getString("is_read").equals("true")) {
                if (dataArray.getJSONObject(position).getString("files").equals("null")) {
                    holder.read.setVisibility(View.VISIBLE);
                    holder.unread.setVisibility(View.GONE);
                    holder.readClip.setVisibility(View.GONE);
                    holder.unreadClip.setVisibility(View.GONE);
                } else {
                    holder.read.setVisibility(View.GONE);
                    holder.unread.setVisibility(View.GONE);
                    holder.readClip.setVisibility(View.VISIBLE);
                    holder.unreadClip.setVisibility(View.GONE);
                }

                // The overlay appears only on read entries, and is hidden again in the unread
                // branch.
                holder.transparent.setVisibility(View.VISIBLE);
            } else {
                if (dataArray.getJSONObject(position).getString("files").equals("null")) {
                    holder.read.setVisibility(View.GONE);
                    holder.unread.setVisibility(View.VISIBLE);
                    holder.readClip.setVisibility(View.GONE);
                    holder.unreadClip.setVisibility(View.GONE);
                } else {
                    holder.read.setVisibility(View.GONE);
                    holder.unread.setVisibility(View.GONE);
                    holder.readClip.setVisibility(View.GONE);
                    holder.unreadClip.setVisibility(View.VISIBLE);
                }

                holder.transparent.setVisibility(View.GONE);
            }

            // The has() check lets entries without is_pinned fall through. INVISIBLE rather than
            // GONE keeps the pin's space in the layout.
            if (dataArray.getJSONObject(position).has("is_pinned") && dataArray.getJSONObject(position).getString("is_pinned").equals("true")) {
                holder.pin.setVisibility(View.VISIBLE);
            } else {
                holder.pin.setVisibility(View.INVISIBLE);
            }
            holder.categoryName.setText(dataArray.getJSONObject(position).getJSONObject("category").getString("name"));
            holder.title.setText(dataArray.getJSONObject(position).getString("title"));
            holder.publishFrom.setText(dataArray.getJSONObject(position).getString("publish_from"));
            holder.createDate.setText(
                UtilityClass.convertTimeStampToString(dataArray.getJSONObject(position).getString("publish_start_at")));
            // Underline tags are converted first, then the HTML is parsed with UlTagHandler
            // receiving tags that Html does not handle itself.
            Spanned spanned =
                Html.fromHtml(UtilityClass.convertUnderlineTag(dataArray.getJSONObject(position).getString("content")), null,
                    new UlTagHandler());
            holder.content.setText(spanned);

            // Any priority other than 1, 2 or 3 hides both tags, the same as priority 1.
            if (dataArray.getJSONObject(position).getInt("priority") == 1) {
                // 通常(priority: 1)
                holder.tagImportant.setVisibility(View.GONE);
                holder.tagEmergency.setVisibility(View.GONE);
            } else if (dataArray.getJSONObject(position).getInt("priority") == 2) {
                // 重要(priority: 2)
                holder.tagImportant.setVisibility(View.VISIBLE);
                holder.tagEmergency.setVisibility(View.GONE);
            } else if (dataArray.getJSONObject(position).getInt("priority") == 3) {
                // 緊急(priority: 3)
                holder.tagImportant.setVisibility(View.GONE);
                holder.tagEmergency.setVisibility(View.VISIBLE);
            } else {
                holder.tagImportant.setVisibility(View.GONE);
                holder.tagEmergency.setVisibility(View.GONE);
            }

            /************** サムネイル画像 *************/
            JSONArray images = new JSONArray();
            // A missing or non-array images value leaves the empty array, so the thumbnail area is
            // hidden.
            try {
                images = dataArray.getJSONObject(position).getJSONArray("images");
            } catch (Exception exception) {
                //何もしない
            }
            if (images.length() != 0) {
                // Only the first image is shown, even when several are attached.
                JSONObject image = images.getJSONObject(0); //0番目の添付画像を取得
                String url = "";
                // Chooses the thumbnail path when the server has one. For example, is_thumb_exists
                // true with uuid "abc" gives the domain followed by /file/thumb/abc; otherwise it
                // gives /file/view/abc.
                if (image.getBoolean("is_thumb_exists")) {
                    url = SharedPreferenceFactory.getConnectionDomain(mContext) + "/file/thumb/" + image.getString("uuid");
                } else {
                    url = SharedPreferenceFactory.getConnectionDomain(mContext) + "/file/view/" + image.getString("uuid");
                }

                // The spinner stays visible until Picasso calls back with success or error.
                holder.thumbnailLayout.setVisibility(View.VISIBLE);
                holder.thumbnailProgress.setVisibility(View.VISIBLE);
                holder.thumbnailImage.setVisibility(View.GONE);
                holder.thumbnailError.setVisibility(View.GONE);

                Picasso.get()
                    .load(url)
                    .into(
                        holder.thumbnailImage,
                        new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                // Swaps the spinner for the loaded image.
                                holder.thumbnailProgress.setVisibility(View.GONE);
                                holder.thumbnailImage.setVisibility(View.VISIBLE);
                                holder.thumbnailError.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError(Exception e) {
                                // Swaps the spinner for the error text and keeps the image hidden.
                                holder.thumbnailProgress.setVisibility(View.GONE);
                                holder.thumbnailImage.setVisibility(View.GONE);
                                holder.thumbnailError.setVisibility(View.VISIBLE);
                            }
                        });
            } else {
                holder.thumbnailLayout.setVisibility(View.GONE);
            }

            // いいね
            int reactionCount = dataArray.getJSONObject(position).getInt("good_count");

            // Only the label colour depends on is_reacted_good. The counter text and colour are
            // set the same way in both branches.
            if (dataArray.getJSONObject(position).getBoolean("is_reacted_good")) {
                holder.goodInterested.setTextColor(ContextCompat.getColor(mContext, R.color.ku_good_blue));
                holder.goodCounter.setText(String.valueOf(reactionCount));
                holder.goodCounter.setTextColor(ContextCompat.getColor(mContext, R.color.ku_black));
            } else {
                holder.goodInterested.setTextColor(ContextCompat.getColor(mContext, R.color.ku_text_gray));
                holder.goodCounter.setText(String.valueOf(reactionCount));
                holder.goodCounter.setTextColor(ContextCompat.getColor(mContext, R.color.ku_black));
            }

            return view;
        } catch (Exception exception) {
            // The row is still returned, partly bound, after the error is reported.
            UtilityClass.connectionError(mContext, exception);
        }

        return view;
    }

    /**
     * Groups a row's child views so they can be passed together, including into the Picasso
     * callback.
     */
    static private class ViewHolder {
        TextView categoryName;
        TextView title;
        TextView publishFrom;
        TextView createDate;
        TextView content;
        TextView tagImportant;
        TextView tagEmergency;
        ImageView read;
        ImageView unread;
        ImageView readClip;
        ImageView unreadClip;
        View transparent;
        ImageView pin;
        FrameLayout thumbnailLayout;
        ImageView thumbnailImage;
        ProgressBar thumbnailProgress;
        TextView thumbnailError;
        TextView goodInterested;
        TextView goodCounter;
    }
}
