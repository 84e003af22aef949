/*
 * Renders rows of class notices from the inherited filteredDataArray, one view per JSON object.
 * Key presence decides each row's category: new_teacher_name marks a class change (green badge),
 * reason marks a cancellation (red), and anything else is a make-up class (blue). Each category
 * has its own block of labelled detail text. A "new" badge depends on how far the first eight
 * characters of published_start_at are from today. Any exception while filling a row is reported,
 * and the host activity is finished.
 */
package jp.braretix.android.kpku.curriculum;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.util.UtilityClass;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompleteAdapter extends CurriculumInfoAdapter {

	/**
	 * Holds the six text views looked up once per inflated row. It is stored as the row's tag, so
	 * recycled rows skip the findViewById calls.
	 */
	private static class ViewHolder {
		TextView classDate;
		TextView classTitle;
		TextView categoryBadge;
		TextView classInformation;
		TextView published;
		TextView newBadge;
	}

	CompleteAdapter(JSONArray mDataArray, Activity mActivity, CurriculumInfoFragment instance) {
		super(mDataArray, mActivity, instance);
	}

	@Override
	public int getCount() {
		// Count and items come from the filtered array, so the list shows only rows that passed
		// the superclass's filtering.
		return filteredDataArray.length();
	}

	@Override
	public Object getItem(int i) {
		// After reporting the error, this returns null for an index that cannot be read.
		try {
			return filteredDataArray.get(i);
		} catch(Exception e) {
			UtilityClass.connectionError(mContext, e);
		}

		return null;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewHolder holder;
		// A null view means the list has no row to recycle, so one is inflated and its holder
		// attached; otherwise the holder is taken from the tag.
		if(view == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			view = inflater.inflate(R.layout.inflater_list_keiji_complete, null);
			holder = new ViewHolder();
			holder.classDate = (TextView) view.findViewById(R.id.class_date);
			holder.classTitle = (TextView) view.findViewById(R.id.class_title);
			holder.categoryBadge = (TextView) view.findViewById(R.id.category_badge);
			holder.classInformation = (TextView) view.findViewById(R.id.class_information);
			holder.published = (TextView) view.findViewById(R.id.published);
			holder.newBadge = (TextView) view.findViewById(R.id.new_badge);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		try {
			JSONObject object = filteredDataArray.getJSONObject(i);
			// The result is discarded; no row text uses the class id.
			extractObject("class_id", object);
			// Absent keys give null, and string concatenation prints a null value as "null" in the
			// row text.
			String className = extractObject("class_name", object);
			String classDayOfWeek = extractObject("day_of_week", object);
			String newClassDayOfWeek = extractObject("new_day_of_week", object);
			String timeNumber = extractObject("time_number", object);
			String newTimeNumber = extractObject("new_time_number", object);
			String executeAt = extractObject("execute_date", object);
			String newExecuteAt = extractObject("new_execute_date", object);
			String publishedAt = extractObject("published_start_at", object);
			String teacher = extractObject("teacher_name", object);
			String newTeacher = extractObject("new_teacher_name", object);
			String classRoom = extractObject("room", object);
			String newClassRoom = extractObject("new_room", object);
			String reason = extractObject("reason", object);
			String reasonDetail = extractObject("reason_detail", object);
			String extraTeacher = extractObject("extra_teacher", object);
			String extraRoom = extractObject("extra_room", object);
			String period = extractObject("period", object);

			holder.classDate.setText(UtilityClass.convertDate(executeAt, false) + " " + classDayOfWeek + "曜日 " + timeNumber + "時限");
			holder.classTitle.setText(className);


			// Order matters: a row that has both new_teacher_name and reason is shown as a class
			// change.
			if(newTeacher != null) {
				holder.published.setText("登録日：" + UtilityClass.convertDate(publishedAt, true));
				String classInfo = "";

				classInfo += "授業日：" + UtilityClass.convertDate(executeAt, true);
				// This branch calls equals on the new_* values, so if one of those keys is absent
				// the exception goes to the catch block, which finishes the activity. An empty
				// string leaves that label blank.
				classInfo += "\n変更後授業日：" + (newExecuteAt.equals("") ? "" : UtilityClass.convertDate(newExecuteAt, true));
				classInfo += "\n曜日：" + classDayOfWeek + "曜日";
				classInfo += "\n変更後の曜日：" + (newClassDayOfWeek.equals("") ? "" : newClassDayOfWeek + "曜日");
				classInfo += "\n時限：" + timeNumber + "時限";
				classInfo += "\n変更後の時限：" + (!newTimeNumber.equals("") ? newTimeNumber + "時限" : "");
				classInfo += "\n教員名：" + teacher;
				classInfo += "\n変更後の教員名：" + newTeacher;
				classInfo += "\n教室名：" + classRoom;
				classInfo += "\n変更後の教室名：" + newClassRoom;
				classInfo += "\n期間：" + period;
				holder.classInformation.setText(classInfo);

				holder.categoryBadge.setText("授業変更");
				holder.categoryBadge.setTextColor(ContextCompat.getColor(mContext, R.color.ku_text_green));
				holder.categoryBadge.setBackground(ContextCompat.getDrawable(mContext, R.drawable.green_frame_with_radius));
			} else if(reason != null) {
				// Unlike the change branch, the cancellation and make-up branches pass false to
				// convertDate.
				holder.published.setText("登録日：" + UtilityClass.convertDate(publishedAt, false));
				String classInfo = "";

				classInfo += "休講日：" + UtilityClass.convertDate(executeAt, false);
				classInfo += "\n教員名：" + teacher;
				classInfo += "\n教室名：" + classRoom;
				classInfo += "\n休講理由：" + reason;
				classInfo += "\n休講理由詳細：" + reasonDetail;
				holder.classInformation.setText(classInfo);
				holder.categoryBadge.setText("休講");
				holder.categoryBadge.setTextColor(ContextCompat.getColor(mContext, R.color.ku_text_red));
				holder.categoryBadge.setBackground(ContextCompat.getDrawable(mContext, R.drawable.red_frame_with_radius));
			} else {
				holder.published.setText("登録日：" + UtilityClass.convertDate(publishedAt, false));
				String classInfo = "";

				classInfo += "補講日：" + UtilityClass.convertDate(executeAt, false);
				classInfo += "\n補講を行う教員：" + extraTeacher;
				classInfo += "\n補講を行う教室：" + extraRoom;
				holder.classInformation.setText(classInfo);

				holder.categoryBadge.setText("補講");
				holder.categoryBadge.setTextColor(ContextCompat.getColor(mContext, R.color.ku_main_blue));
				holder.categoryBadge.setBackground(ContextCompat.getDrawable(mContext, R.drawable.blue_frame_with_radius));
			}

			// Show the "new" badge for entries published within the last 14 days
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
			Date date = new Date(System.currentTimeMillis());
			String endDateFormat = simpleDateFormat.format(date);
			// Only lengths 8 and 14 are compared, using their first eight characters in the same
			// yyyyMMdd form as today. A 14-character value keeps its first eight. Any other length
			// hides the badge, and an absent published_start_at throws into the catch block.
			int publishedAtLength = publishedAt.length();
			if(publishedAtLength != 8 && publishedAtLength != 14) {
				holder.newBadge.setVisibility(View.GONE);
			} else {
				// The badge shows when dateDiff between the publish day and today returns 14 or
				// less.
				if(UtilityClass.dateDiff(publishedAt.substring(0, 8), endDateFormat) <= 14) {
					holder.newBadge.setVisibility(View.VISIBLE);
				} else {
					holder.newBadge.setVisibility(View.GONE);
				}
			}
		} catch(Exception e) {
			// A failure partway through can leave some views in the row holding text from a
			// recycled row. The activity is finished anyway.
			e.printStackTrace();
			UtilityClass.connectionError(mContext, e);
			mActivity.finish();
		}
		return view;
	}

	/**
	 * Returns the key's value as a string, or null when the key is missing, so that callers can
	 * tell absence apart from an empty value.
	 */
	private String extractObject(String key, JSONObject currentObject) throws Exception {
		if(currentObject.has(key)) {
			return currentObject.getString(key);
		}
		return null;
	}
}
