/*
 * Shows a shared folder's metadata, parsed from the "json" argument, in a read-only full-screen
 * dialog. onCreateView fills the labels for name, publish start and end, description, creator,
 * updater, dates and size. The complete button only dismisses the dialog. Setup failures also
 * dismiss it and return no view.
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
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.util.UtilityClass;

import org.json.JSONObject;

public class FileShareFolderViewDialogFragment extends DialogFragment {

	public FileShareFolderViewDialogFragment fragment;
	TextView completeButton;
	TextView updateDate;
	TextView creater;
	TextView createDate;
	TextView updater;
	TextView fileSize;
	TextView descriptionContent;
	TextView publishStartLabel;
	TextView publishEndLabel;
	TextView folderName;
	Context mContext;
	ScrollView parentCard;
	Bundle gotBundle;
	long startTimeStamp = -1;
	long endTimeStamp = -1;
	boolean folderFlag = false;
	/**
	 * The bundle must carry "requestCode" and "json", since onCreateView reads both.
	 */
	public static FileShareFolderViewDialogFragment newInstance(Bundle bundle) {
		FileShareFolderViewDialogFragment fragment = new FileShareFolderViewDialogFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Failures such as malformed JSON, a missing key or a non-numeric publish time print a
		// stack trace, dismiss the dialog and return no view.
		try {
			// Not cancelable, so the dialog closes only through the complete button or a setup
			// failure.
			setCancelable(false);
			mContext = getActivity();
			View view = inflater.inflate(R.layout.fragment_fileshare_view_dialog, container, false);


			//フォルダかどうかを判定する
			gotBundle = getArguments();
			if (gotBundle.getInt("requestCode") == FileShareActivity.REQUEST_FOLDER) {
				folderFlag = true;
			} else {
				folderFlag = false;
			}

			//レイアウトをセットする
			folderName = (TextView) view.findViewById(R.id.folder_name);
			parentCard = (ScrollView) view.findViewById(R.id.parent_card);

			publishStartLabel = (TextView) view.findViewById(R.id.start_input);
			publishEndLabel = (TextView) view.findViewById(R.id.end_input);

			/*レイアウトの初期化*/
			completeButton = (TextView) view.findViewById(R.id.button);
			creater = (TextView) view.findViewById(R.id.creater);
			createDate = (TextView) view.findViewById(R.id.create_date);
			updater = (TextView) view.findViewById(R.id.updater);
			updateDate = (TextView) view.findViewById(R.id.update_date);
			fileSize = (TextView) view.findViewById(R.id.size);
			descriptionContent = (TextView) view.findViewById(R.id.description_content);

			parentCard.setVisibility(View.VISIBLE);

			/*情報をセットする*/
			JSONObject jsonObject = new JSONObject(getArguments().getString("json"));
			folderName.setText(jsonObject.getString("name"));


			publishStartLabel.setText(UtilityClass.convertTimeStampToDottedDateTimeString(jsonObject.getString("publish_start_at")));
			publishEndLabel.setText(UtilityClass.convertTimeStampToDottedDateTimeString(jsonObject.getString("publish_end_at")));

			// Long.parseLong throws on a non-numeric publish time, which sends setup into the
			// catch below.
			startTimeStamp = Long.parseLong(jsonObject.getString("publish_start_at"));
			endTimeStamp = Long.parseLong(jsonObject.getString("publish_end_at"));
			// getString returns the text "null" for a JSON null, so in that case
			// descriptionContent keeps its layout text.
			if (!jsonObject.getString("description").equals("null")) {
				descriptionContent.setText(jsonObject.getString("description"));
			}


			//アカウント報をセットする
			if (!jsonObject.getString("created_by").equals("null")) {
				creater.setText(jsonObject.getJSONObject("created_by").getString("name"));
			}
			createDate.setText(UtilityClass.convertTimeStampToDottedDateTimeString(jsonObject.getString("created_at")));
			if (!jsonObject.getString("updated_by").equals("null")) {
				updater.setText(jsonObject.getJSONObject("updated_by").getString("name"));
			}

			updateDate.setText(UtilityClass.convertTimeStampToDottedDateTimeString(jsonObject.getString("updated_at")));
			fileSize.setText(jsonObject.getString("size") + " バイト");


			//完了ボタンを押した時の処理
			completeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			return view;
		} catch (Exception e) {
			e.printStackTrace();
			dismiss();
			return null;
		}
	}




	/**
	 * Clears the window background and makes the dialog full screen, as in the edit dialog.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Dialog dialog = getDialog();
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}
}
