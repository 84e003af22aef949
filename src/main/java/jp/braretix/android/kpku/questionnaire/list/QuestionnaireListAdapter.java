/*
 * Supplies the rows of the questionnaire list from a JSONArray that holds one questionnaire object
 * per row. getView inflates a row layout only when no recycled view is given, and caches the row's
 * TextViews in a ViewHolder stored as the view's tag. It then fills the title, category, answered
 * badge, formatted periods and sender from the element at that position. addDataArray swaps the
 * held array for a merge of it and a new page, so the caller has to call notifyDataSetChanged
 * afterwards. Read errors are passed to UtilityClass.connectionError instead of being thrown.
 */
package jp.braretix.android.kpku.questionnaire.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.util.UtilityClass;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * アンケート一覧のアダプタクラス
 */
public class QuestionnaireListAdapter extends BaseAdapter {

    /**
     * 画面に表示する情報のデータ構造
     */
    private static class ViewHolder {

        /**
         * Views of one row, found once at inflation so that recycled rows skip findViewById.
         */
        TextView questionnaireTitle;
        TextView category;
        TextView answered;
        TextView noAnswer;
        TextView impPeriod;
        TextView answerOpenPeriod;
        TextView resultOpenPeriod;
        TextView createDate;
        TextView from;
    }

    // Inflaterに渡すコンテキスト
    private Context mContext;
    /**
     * Current list data, one JSONObject per row, read by position in getItem and getView and
     * replaced as a whole by addDataArray.
     */
    private JSONArray dataArray;

    /**
     * The array is stored by reference, so getDataArray returns this same object until
     * addDataArray replaces it.
     */
    public QuestionnaireListAdapter(Context context, JSONArray array, QuestionnaireListFragment fragment) {
        mContext = context;
        dataArray = array;
    }

    /**
     * 引数で指定されたjsonarrayを現在のデータにマージします。
     * @param addJSONArray
     * @throws Exception
     */
    public void addDataArray(JSONArray addJSONArray) throws Exception {
        // The field is reassigned to the merge result but no redraw happens here, so the caller
        // must call notifyDataSetChanged, as the fragment does for pages after the first; any
        // merge exception propagates to the caller.
        dataArray = (UtilityClass.mergeJsonArray(dataArray, addJSONArray));
    }

    /**
     *
     * @return dataArray (現在保存されているリストデータ全部)
     */
    public JSONArray getDataArray() {
        return dataArray;
    }

    @Override
    public int getCount() {

        // The fragment compares this count with 20 per loaded page to decide whether to request
        // the next page.
        return dataArray.length();
    }

    @Override
    public Object getItem(int position) {
        JSONObject jsonObject = null;
        try {
            // When the position has no JSONObject, the error is reported and null is returned.
            jsonObject = dataArray.getJSONObject(position);
        }catch (Exception e) {
            UtilityClass.connectionError(mContext, e);
        }

        return jsonObject;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when rows are inserted before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        try {
            ViewHolder holder;

            // A non-null convertView is a recycled row whose ViewHolder was already stored as its
            // tag in the branch below.
            if (convertView == null) {
                // ビューを受け取らなかった場合にはビューホルダーオブジェクトを新しく作る、レイアウトファイルから
                // ビューを作る
                convertView = LayoutInflater.from(mContext).inflate(R.layout.inflater_list_questionnaire_list, null);
                holder = new ViewHolder();
                holder.questionnaireTitle = (TextView) convertView.findViewById(R.id.questionnaire_title);
                holder.category = (TextView) convertView.findViewById(R.id.category_name);
                holder.answered = (TextView) convertView.findViewById(R.id.answerd);
                holder.noAnswer = (TextView) convertView.findViewById(R.id.no_answer);
                holder.impPeriod = (TextView) convertView.findViewById(R.id.implementation_period);
                holder.answerOpenPeriod = (TextView) convertView.findViewById(R.id.answer_open_period);
                holder.resultOpenPeriod = (TextView) convertView.findViewById(R.id.result_open_period);
                holder.createDate = (TextView) convertView.findViewById(R.id.create_date);
                holder.from = (TextView) convertView.findViewById(R.id.from);

                // Storing the holder as the tag is what lets the else branch recover the views of
                // a recycled row.
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.questionnaireTitle.setText(dataArray.getJSONObject(position).getString("name"));
            holder.category.setText(dataArray.getJSONObject(position).getJSONObject("category").getString("name"));
            // Both visibilities are set in each branch because a recycled row may still show the
            // badge of the row it last displayed.
            if  (dataArray.getJSONObject(position).getString("is_answered").equals("true")) {
                holder.answered.setVisibility(View.VISIBLE);
                holder.noAnswer.setVisibility(View.GONE);
            } else {
                holder.answered.setVisibility(View.GONE);
                holder.noAnswer.setVisibility(View.VISIBLE);
            }



            // The creation date comes from publish_start_at and uses convertTimeStampToString,
            // while the period lines below use convertTimeStampToDateTimeString.
            String createDateString = UtilityClass.convertTimeStampToString(dataArray.getJSONObject(position).getString("publish_start_at"));
            holder.createDate.setText(createDateString);

            String imPeriodTitle = "実施期間：";
            // Built as label, start, "〜", end, so a row reads 実施期間：<start>〜<end>; a missing key
            // throws and ends the row early via the catch.
            String imPeriodString = UtilityClass.convertTimeStampToDateTimeString(dataArray.getJSONObject(position).getString("perform_start_at")) + "〜" + UtilityClass.convertTimeStampToDateTimeString(dataArray.getJSONObject(position).getString("perform_end_at"));
            UtilityClass.setAutoSizingTextView(holder.impPeriod);
            holder.impPeriod.setText(imPeriodTitle + imPeriodString);

            String answerOpenPeriodTitle = "公開期間：";
            String answerPeriodAtString = UtilityClass.convertTimeStampToDateTimeString(dataArray.getJSONObject(position).getString("publish_start_at")) + "〜" + UtilityClass.convertTimeStampToDateTimeString(dataArray.getJSONObject(position).getString("publish_end_at"));
            UtilityClass.setAutoSizingTextView(holder.answerOpenPeriod);
            holder.answerOpenPeriod.setText(answerOpenPeriodTitle + answerPeriodAtString);

            // Both branches set the text, so a recycled row never keeps the previous row's result
            // period.
            if (dataArray.getJSONObject(position).getString("is_public_result").equals("true")) {
                String openResultTitle = "結果公開期間：";
                String openResultPeriod = UtilityClass.convertTimeStampToDateTimeString(dataArray.getJSONObject(position).getString("publish_result_start_at")) + "〜" + UtilityClass.convertTimeStampToDateTimeString(dataArray.getJSONObject(position).getString("publish_result_end_at"));
                holder.resultOpenPeriod.setText(openResultTitle + openResultPeriod);
            } else {
                holder.resultOpenPeriod.setText("結果公開期間：結果は公開されません");
            }
            UtilityClass.setAutoSizingTextView(holder.resultOpenPeriod);

            // isNull is true both for an absent key and for a JSON null, so either case shows the
            // "not registered" text rather than throwing.
            if (dataArray.getJSONObject(position).isNull("publish_from")) {
                holder.from.setText("発信元：登録なし");
            } else {
                holder.from.setText("発信元：" + dataArray.getJSONObject(position).getString("publish_from"));
            }
        } catch (Exception e) {
            // Any missing key or bad value for a row reports the error and returns the row as far
            // as it was filled, since the list cannot show a missing view.
            UtilityClass.connectionError(mContext, e);
            return convertView;
        }
        return convertView;
    }
}
