/*
 * Shows a shared file's metadata, taken from the "json" argument, in a full-screen dialog. The
 * user can edit the name, the description and the publish start and end times, and changed values
 * are handed to the hosting FileShareActivity through startEdit. The ScrollView parentCard and
 * four picker cards act as panes, and each button leaves exactly one of them visible: start goes
 * date card, then time card, then back to the main pane, and end works the same way.
 * startTimeStamp and endTimeStamp are shared between the picker handlers and the complete handler;
 * they are seeded from the JSON and overwritten whenever a time step is confirmed.
 */
package jp.braretix.android.kpku.educator.share;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.util.UtilityClass;

import org.json.JSONObject;

public class FileShareEditDialogFragment extends DialogFragment {

	public FileShareEditDialogFragment fragment;
	EditText fileName;
	DatePicker publishStartDatePicker;
	TimePicker publishStartTimePicker;
	Button publishDateStartCompleteButton;
	Button publishTimeStartCompleteButton;
	DatePicker publishEndDatePicker;
	TimePicker publishEndTimePicker;
	Button publishDateEndCompleteButton;
	Button publishTimeEndCompleteButton;
	EditText descriptionEditText;
	TextView descriptionTextView;
	Button publishStartButton;
	TextView publishStartLabel;
	Button publishEndButton;
	TextView publishEndLabel;
	TextView completeButton;
	TextView updateDate;
	TextView creater;
	TextView createDate;
	TextView updater;
	TextView fileSize;
	Context mContext;

	ScrollView parentCard;
	CardView fileCard;
	CardView startDateCard;
	CardView startTimeCard;
	CardView endDateCard;
	CardView endTimeCard;

	Bundle gotBundle;
	/**
	 * -1 marks a publish time as unset; the complete handler refuses to save while either
	 * timestamp still holds it.
	 */
	long startTimeStamp = -1;
	long endTimeStamp = -1;
	boolean folderFlag = false;

	/**
	 * The bundle must carry "requestCode" and "json"; the same bundle later receives the edited
	 * values and is passed to startEdit.
	 */
	public static FileShareEditDialogFragment newInstance(Bundle bundle) {
		FileShareEditDialogFragment fragment = new FileShareEditDialogFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Any setup failure, such as a missing argument, malformed JSON, an absent key or a
		// non-numeric publish time, lands in the catch below, which dismisses the dialog and
		// returns no view.
		try {
			// Back presses and outside touches cannot close the dialog, so it closes only through
			// the complete button's paths or a setup failure.
			setCancelable(false);
			mContext = getActivity();
			View view = inflater.inflate(R.layout.fragment_fileshare_edit_dialog, container, false);


			//フォルダかどうかを判定する
			gotBundle = getArguments();
			if (gotBundle.getInt("requestCode") == FileShareActivity.REQUEST_FOLDER) {
				folderFlag = true;
			} else {
				folderFlag = false;
			}

			//レイアウトをセットする
			parentCard = (ScrollView) view.findViewById(R.id.parent_card);

			startDateCard = (CardView) view.findViewById(R.id.start_date_card);
			startTimeCard = (CardView) view.findViewById(R.id.start_time_card);
			endDateCard = (CardView) view.findViewById(R.id.end_date_card);
			endTimeCard = (CardView) view.findViewById(R.id.end_time_card);

			fileName = (EditText) view.findViewById(R.id.file_name);


			fileCard = (CardView) view.findViewById(R.id.file_card);

			publishStartButton = (Button) view.findViewById(R.id.publish_start);
			publishStartLabel = (TextView) view.findViewById(R.id.start_input);
			publishStartDatePicker = (DatePicker) view.findViewById(R.id.start_datepicker);
			publishStartTimePicker = (TimePicker) view.findViewById(R.id.start_timepicker);
			publishDateStartCompleteButton = (Button) view.findViewById(R.id.date_start_button);
			publishTimeStartCompleteButton = (Button) view.findViewById(R.id.time_start_button);


			publishEndButton = (Button) view.findViewById(R.id.publish_end);
			publishEndLabel = (TextView) view.findViewById(R.id.end_input);
			publishEndDatePicker = (DatePicker) view.findViewById(R.id.end_datepicker);
			publishEndTimePicker = (TimePicker) view.findViewById(R.id.end_timepicker);
			publishDateEndCompleteButton = (Button) view.findViewById(R.id.date_end_button);
			publishTimeEndCompleteButton = (Button) view.findViewById(R.id.time_end_button);

			descriptionTextView = (TextView) view.findViewById(R.id.description_label);
			descriptionEditText = (EditText) view.findViewById(R.id.description_input);

			/*レイアウトの初期化*/
			completeButton = (TextView) view.findViewById(R.id.button);
			creater = (TextView) view.findViewById(R.id.creater);
			createDate = (TextView) view.findViewById(R.id.create_date);
			updater = (TextView) view.findViewById(R.id.updater);
			updateDate = (TextView) view.findViewById(R.id.update_date);
			fileSize = (TextView) view.findViewById(R.id.size);

			// The initial state shows only the main pane, with all four picker cards hidden.
			parentCard.setVisibility(View.VISIBLE);
			startDateCard.setVisibility(View.GONE);
			startTimeCard.setVisibility(View.GONE);
			endDateCard.setVisibility(View.GONE);
			endTimeCard.setVisibility(View.GONE);

			/*情報をセットする*/
			final JSONObject jsonObject = new JSONObject(getArguments().getString("json"));
			fileName.setText(jsonObject.getString("name"));
			// Opens the first step of choosing a start time. Only the date card is shown, and its
			// confirm button moves on to the time card.
			publishStartButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					parentCard.setVisibility(View.GONE);
					startDateCard.setVisibility(View.VISIBLE);
					startTimeCard.setVisibility(View.GONE);
					endDateCard.setVisibility(View.GONE);
					endTimeCard.setVisibility(View.GONE);
				}
			});

			publishEndButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					parentCard.setVisibility(View.GONE);
					startDateCard.setVisibility(View.GONE);
					startTimeCard.setVisibility(View.GONE);
					endDateCard.setVisibility(View.VISIBLE);
					endTimeCard.setVisibility(View.GONE);
				}
			});

			// The date step records nothing; the timestamp is computed only at the time step,
			// where the date and time pickers are read together.
			publishDateStartCompleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					parentCard.setVisibility(View.GONE);
					startDateCard.setVisibility(View.GONE);
					startTimeCard.setVisibility(View.VISIBLE);
					endDateCard.setVisibility(View.GONE);
					endTimeCard.setVisibility(View.GONE);
				}
			});

			publishDateEndCompleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					parentCard.setVisibility(View.GONE);
					startDateCard.setVisibility(View.GONE);
					startTimeCard.setVisibility(View.GONE);
					endDateCard.setVisibility(View.GONE);
					endTimeCard.setVisibility(View.VISIBLE);
				}
			});

			// Builds the start label as yyyy/MM/dd hh:mm and converts the same string parts into
			// startTimeStamp. One is added to the month because DatePicker months are zero-based,
			// so March is read as 2 and becomes 3. The handler then returns to the main pane with
			// all picker cards hidden.
			publishTimeStartCompleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					String yyyy = String.valueOf(publishStartDatePicker.getYear());
					String MM = String.valueOf(UtilityClass.dateconvert(publishStartDatePicker.getMonth() + 1));
					String dd = String.valueOf(UtilityClass.dateconvert(publishStartDatePicker.getDayOfMonth()));
					String hh = String.valueOf(UtilityClass.dateconvert(publishStartTimePicker.getCurrentHour()));
					String mm = String.valueOf(UtilityClass.dateconvert(publishStartTimePicker.getCurrentMinute()));
					String content = yyyy + "/" + MM + "/" + dd + " " + hh + ":" + mm;
					publishStartLabel.setText(content);

					startTimeStamp = UtilityClass.convertIntegerToTimestamp(yyyy, MM, dd, hh, mm);

					parentCard.setVisibility(View.VISIBLE);
					startDateCard.setVisibility(View.GONE);
					startTimeCard.setVisibility(View.GONE);
					endDateCard.setVisibility(View.GONE);
					endTimeCard.setVisibility(View.GONE);
				}
			});

			// Mirrors the start handler for the end pickers: it writes publishEndLabel and
			// endTimeStamp, then returns to the main pane.
			publishTimeEndCompleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					String yyyy = String.valueOf(publishEndDatePicker.getYear());
					String MM = String.valueOf(UtilityClass.dateconvert(publishEndDatePicker.getMonth() + 1));
					String dd = String.valueOf(UtilityClass.dateconvert(publishEndDatePicker.getDayOfMonth()));
					String hh = String.valueOf(UtilityClass.dateconvert(publishEndTimePicker.getCurrentHour()));
					String mm = String.valueOf(UtilityClass.dateconvert(publishEndTimePicker.getCurrentMinute()));
					String content = yyyy + "/" + MM + "/" + dd + " " + hh + ":" + mm;
					publishEndLabel.setText(content);

					endTimeStamp = UtilityClass.convertIntegerToTimestamp(yyyy, MM, dd, hh, mm);

					parentCard.setVisibility(View.VISIBLE);
					startDateCard.setVisibility(View.GONE);
					startTimeCard.setVisibility(View.GONE);
					endDateCard.setVisibility(View.GONE);
					endTimeCard.setVisibility(View.GONE);
				}
			});

			// The labels show the original publish times. The timestamps below are parsed from the
			// same fields, so a dialog the user has not touched passes both -1 checks.
			publishStartLabel.setText(UtilityClass.convertTimeStampToDottedDateTimeString(jsonObject.getString("publish_start_at")));
			publishEndLabel.setText(UtilityClass.convertTimeStampToDottedDateTimeString(jsonObject.getString("publish_end_at")));

			startTimeStamp = Long.parseLong(jsonObject.getString("publish_start_at"));
			endTimeStamp = Long.parseLong(jsonObject.getString("publish_end_at"));
			// A JSON null read through getString comes back as the text "null", which is shown as
			// an empty description instead.
			if (jsonObject.getString("description").equals("null")) {
				descriptionEditText.setText("");
			} else {
				descriptionEditText.setText(jsonObject.getString("description"));
			}


			//アカウント情報をセットする
			if (!jsonObject.getString("created_by").equals("null")) {
				creater.setText(jsonObject.getJSONObject("created_by").getString("name"));
			}
			createDate.setText(UtilityClass.convertTimeStampToDottedDateTimeString(jsonObject.getString("created_at")));
			if (!jsonObject.getString("updated_by").equals("null")) {
				updater.setText(jsonObject.getJSONObject("updated_by").getString("name"));
			}

			updateDate.setText(UtilityClass.convertTimeStampToDottedDateTimeString(jsonObject.getString("updated_at")));
			// The raw size value is shown with a byte-unit suffix appended.
			fileSize.setText(jsonObject.getString("size") + " バイト");


			//完了ボタンを押した時の処理
			completeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Disables the button against repeated taps while the input is checked;
						// each validation path that keeps the dialog open enables it again.
						completeButton.setClickable(false);
						// If all four values equal the originals, the dialog closes without
						// calling startEdit. The description is compared with "null" mapped to "",
						// matching how it was loaded.
						if (startTimeStamp == Long.parseLong(jsonObject.getString("publish_start_at"))
								&& endTimeStamp == Long.parseLong(jsonObject.getString("publish_end_at"))
								&& fileName.getText().toString().equals(jsonObject.getString("name"))
								&& descriptionEditText.getText().toString().equals((jsonObject.getString("description").equals("null")) ? "" : jsonObject.getString("description"))) {
							dismiss();
						} else if (startTimeStamp != -1 && endTimeStamp != -1) {
							// Start 200 and end 100 is rejected with a toast. Equal start and end
							// values are allowed.
							if (startTimeStamp > endTimeStamp) {
								completeButton.setClickable(true);
								Toast.makeText(getActivity(), "日付の順序が正しくありません。", Toast.LENGTH_LONG).show();
							} else if (fileName.getText().toString().equals("")) {
								completeButton.setClickable(true);
								Toast.makeText(getActivity(), "ファイル名が正しくありません。", Toast.LENGTH_LONG).show();
							} else {
								try {
									// Writes the edits into the original arguments bundle, so
									// "requestCode" and "json" travel to startEdit along with the
									// new keys.
									gotBundle.putString("name", fileName.getText().toString());
									gotBundle.putString("file_uuid",jsonObject.getString("uuid"));
									gotBundle.putString("description", descriptionEditText.getText().toString());
									gotBundle.putLong("publish_start", startTimeStamp);
									gotBundle.putLong("publish_end", endTimeStamp);
									((FileShareActivity) getActivity()).startEdit(gotBundle);
									dismiss();
								} catch (Exception e) {
									Toast.makeText(getActivity(), "エラーが発生しました。", Toast.LENGTH_SHORT).show();
									dismiss();
								}
							}
						} else {
							completeButton.setClickable(true);
							Toast.makeText(getActivity(), "日付を入力してください。", Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {

					}
				}
			});


			return view;
		} catch (Exception e) {
			dismiss();
			return null;
		}
	}


	/**
	 * Runs after the view exists. It clears the window background so the layout's own cards form
	 * the visible frame, and stretches the dialog to fill the screen.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Dialog dialog = getDialog();
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}
}
