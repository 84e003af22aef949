/*
 * Shows one file-attachment question of a questionnaire and records the chosen file as its answer.
 * The question object is read from the activity's questionArray at the position given in the
 * arguments, and answer fields are written into that same object. The view shows the question, a
 * required or optional tag, and either the previously submitted file name or the display name of a
 * file picked earlier. The add button opens a picker whose result is stored in ansUri. Home and
 * next both write answer_flag and answer_file_uri and pass the object to inputAnser; next also
 * checks required answers and moves on through goQuestionNext.
 */
package jp.braretix.android.kpku.questionnaire.attachment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.questionnaire.QuestionnaireActivity;
import jp.braretix.android.kpku.util.UtilityClass;

import org.json.JSONObject;

public class QuestionnaireAttachmentFragment extends Fragment {

	/**
	 * Request code that onActivityResult matches to recognise the picker's result.
	 */
	private static final int CHOSE_FILE_CODE = 12345;
	
	Context mContext;
	QuestionnaireActivity mActivity;
	JSONObject myQuestionData  = null;
	Integer myQuestionPosition = null;
	Integer totalQuestions     = null;
	
	Button addButton;
	TextView textView;
	String ansUri;
	
	public static QuestionnaireAttachmentFragment newInstance() {
		QuestionnaireAttachmentFragment fragment = new QuestionnaireAttachmentFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		//メニューの設定
		setHasOptionsMenu(true);

		//メンバー変数へのセット
		mContext = getActivity();
		// The hosting activity must be a QuestionnaireActivity, or this cast throws.
		mActivity = (QuestionnaireActivity)getActivity();

		//viewの取得
		View view = inflater.inflate(R.layout.fragment_questionnaire_attachment, container, false);
	
		// Any JSON error stops the rest of the setup at that point, leaves the remaining views as
		// inflated and shows an error.
		try {
			
			//データ受け取り
			getData();
	
			textView  = (TextView)view.findViewById(R.id.text0);
			addButton = (Button)view.findViewById(R.id.add_button);
			
			//***問題情報のセット***
			TextView questionNumber = (TextView)view.findViewById(R.id.question_number);
			questionNumber.setText("Q" + myQuestionData.getString("order"));
			if(myQuestionData.has("content")){
				TextView contentText = (TextView)view.findViewById(R.id.content_text);
				contentText.setText(myQuestionData.getString("content"));
			}
			if(myQuestionData.has("detail") && !myQuestionData.getString("detail").equals("")){
				TextView detailText = (TextView)view.findViewById(R.id.detail_text);
				detailText.setText(myQuestionData.getString("detail"));
			}
			//問題種別
			TextView typeText = (TextView)view.findViewById(R.id.type_text);
			// Types outside 1 to 4 leave the type label unchanged.
			switch(myQuestionData.getInt("type")){
			case 1 :
				typeText.setText("【単一選択式】");
				break;
			case 2 :
				typeText.setText("【複数選択式】");
				break;
			case 3 :
				typeText.setText("【自由記述式】");
				break;
			case 4 :
				typeText.setText("【ファイル添付】");
				break;
			}
			//必須タグ判定
			TextView requireTag = (TextView)view.findViewById(R.id.tag);
			TextView unrequireTag = (TextView)view.findViewById(R.id.tag2);
			// A question without "is_required" gets the optional tag, the same as "false".
			if (!mActivity.questionArray.getJSONObject(myQuestionPosition).has("is_required")) {
				requireTag.setVisibility(View.GONE);
				unrequireTag.setVisibility(View.VISIBLE);
			} else {
				if(mActivity.questionArray.getJSONObject(myQuestionPosition).getString("is_required").equals("true")) {
					requireTag.setVisibility(View.VISIBLE);
					unrequireTag.setVisibility(View.GONE);
				} else {
					requireTag.setVisibility(View.GONE);
					unrequireTag.setVisibility(View.VISIBLE);
				}
			}
			
			//履歴確認
			if(myQuestionData.has("answers") && myQuestionData.getJSONArray("answers").length() != 0 && myQuestionData.getJSONArray("answers").getJSONObject(0).has("file") && !myQuestionData.getJSONArray("answers").getJSONObject(0).isNull("file") && myQuestionData.getJSONArray("answers").getJSONObject(0).getJSONObject("file").has("file_name")){
				textView.setText(myQuestionData.getJSONArray("answers").getJSONObject(0).getJSONObject("file").getString("file_name"));
			}
			//入力確認
			if(myQuestionData.has("answer_file_uri") && myQuestionData.getString("answer_file_uri") != null && !myQuestionData.getString("answer_file_uri").equals("")){
				//再取得
				ansUri = myQuestionData.getString("answer_file_uri");
				String fileName = ansUri;
				Cursor returnCursor =
						mContext.getContentResolver().query(Uri.parse(ansUri), null, null, null, null);
				if (returnCursor != null) {
					int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					// The display name is read from the cursor's first row.
					returnCursor.moveToFirst();
					String name = returnCursor.getString(nameIndex);
					returnCursor.close();
					if(name != null){
						fileName = name;
					}else{
						fileName = ansUri.toString();
					}
				}
				//ファイル名設置
				textView.setText(fileName);
			}
			
			//ファイル選択へ
			addButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The action is overridden to ACTION_GET_CONTENT, so any MIME type can be
					// picked from a content provider.
					Intent openIntent = new Intent(Intent.ACTION_PICK);
					openIntent.setAction(Intent.ACTION_GET_CONTENT);
					openIntent.setType("*/*");
					startActivityForResult(openIntent, CHOSE_FILE_CODE);
				}});

			//添付ファイルWidget
			if (mActivity.questionArray.getJSONObject(myQuestionPosition).getString("file").equals("null")) {
				view.findViewById(R.id.attachment_layout).setVisibility(View.GONE);
			} else {
				final JSONObject file = mActivity.questionArray.getJSONObject(myQuestionPosition).getJSONObject("file");
				View aView = inflater.inflate(R.layout.includer_attachment_layout,null);
				TextView attachment_name = (TextView)aView.findViewById(R.id.attachment_name);
				attachment_name.setText(file.getString("file_name"));
				Button attachment_button = (Button)aView.findViewById(R.id.attachment_button);
				attachment_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((QuestionnaireActivity)getActivity()).requestFile = file;
						if(((QuestionnaireActivity)getActivity()).requestStrageAccessPermission() == true){
						} else {
							if(((QuestionnaireActivity)getActivity()).requestFile != null) {
								((QuestionnaireActivity)getActivity()).startDownload(((QuestionnaireActivity)getActivity()).requestFile);
							} else {
								UtilityClass.connectionError(getActivity(),"ファイル受信に失敗しました。");
							}
						}
					}
				});
				LinearLayout ll = (LinearLayout)view.findViewById(R.id.attachment_layout);
				ll.addView(aView);
			}

		} catch (Exception e) {
			UtilityClass.connectionError(getActivity(), e);
		}
		
		return view;
		
	}

		
	/**
	 * Must run after mActivity is set. getJSONObject returns the stored object, so later puts on
	 * myQuestionData change the activity's array directly.
	 */
	private void getData() throws Exception{

        //メンバ変数を取得して状態をリストアする
        Bundle aBundle = getArguments();
        totalQuestions   = aBundle.getInt("totalquestions");
        myQuestionPosition   = aBundle.getInt("qmyposition");
        myQuestionData  = mActivity.questionArray.getJSONObject(myQuestionPosition);

	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		super.onCreateOptionsMenu(menu, inflater);

		//アクションバーの構築
		inflater.inflate(R.menu.next_menu, menu);
		
		//アクションバーの制御
		if(totalQuestions != myQuestionPosition+1){
			MenuItem item =  menu.findItem(R.id.action_next);
			item.setVisible(true);
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		int id = item.getItemId();

		// Home saves the current answer state through inputAnser, whether or not a file was
		// chosen.
		if (id == android.R.id.home) {
			//入力情報をarrayに追加
			try {
				if(ansUri != null && !ansUri.equals("")){
					myQuestionData.put("answer_flag", true);
					myQuestionData.put("answer_file_uri", ansUri);
				}else{
					myQuestionData.put("answer_flag", false);
					myQuestionData.put("answer_file_uri", ansUri);
				}
				((QuestionnaireActivity)getActivity()).inputAnser(myQuestionPosition, myQuestionData);
			} catch (Exception e) {
				UtilityClass.connectionError(getActivity(), e);
			}
			
		}else if(id == R.id.action_next){
			
			try {
				
				//未回答チェック (no is_required key: not required, as the tag shows)
				if(myQuestionData.has("is_required") && myQuestionData.getString("is_required").equals("true")){
					if(ansUri == null || ansUri.equals("")){
						if( !myQuestionData.has("answers") || myQuestionData.getJSONArray("answers").length() == 0 ||  !myQuestionData.getJSONArray("answers").getJSONObject(0).has("file") || myQuestionData.getJSONArray("answers").getJSONObject(0).isNull("file")){
							Toast.makeText(mContext, "回答を入力してください。", Toast.LENGTH_SHORT).show();
							return true;
						}
					}
				}

				if(ansUri != null && !ansUri.equals("")){
					myQuestionData.put("answer_flag", true);
					myQuestionData.put("answer_file_uri", ansUri);
				}else{
					// 前回回答のファイルがあればそれを回答とする
					myQuestionData.put("answer_flag", myQuestionData.has("answers") && myQuestionData.getJSONArray("answers").length() != 0 && !myQuestionData.getJSONArray("answers").getJSONObject(0).isNull("file"));
					myQuestionData.put("answer_file_uri", ansUri);
				}

			} catch (Exception e) {
				UtilityClass.connectionError(getActivity(), e);
				e.printStackTrace();
				
				// After an error the page stays, and neither inputAnser nor goQuestionNext runs.
				return true;
			}
			
			//入力情報をarrayに追加
			((QuestionnaireActivity)getActivity()).inputAnser(myQuestionPosition, myQuestionData);
			
			//Activity側の処理
			((QuestionnaireActivity)getActivity()).goQuestionNext(myQuestionPosition+1);
			
		}

		return true;
	
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CHOSE_FILE_CODE && resultCode == Activity.RESULT_OK) {
			try {
				String fileName = null;
				// The picked file's URI comes from the result intent.
				Uri uri = data.getData();
				mContext.getContentResolver().getType(uri);
				Cursor returnCursor =
						mContext.getContentResolver().query(uri, null, null, null, null);
				if (returnCursor != null) {
					// The display name from the provider is shown; if there is no name or no
					// cursor, the URI text is shown instead.
					int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					returnCursor.moveToFirst();
					String name = returnCursor.getString(nameIndex);
					returnCursor.close();
					if(name != null){
						fileName = name;
					}else{
						fileName = uri.toString();
					}
				}else{
					fileName = uri.toString();
				}
				
				//ファイル名設置
				if(fileName != null){
					// The URI string is stored as the answer, while only its display name is
					// shown.
					ansUri = uri.toString();
					textView.setText(fileName);
				}else{
					Toast.makeText(mContext, "ファイルの読み込みに失敗しました。", Toast.LENGTH_LONG).show();
				}
				
			} catch (Exception e) {
				// Any failure, such as a result with no data, shows a toast and keeps the previous
				// ansUri.
				Toast.makeText(getActivity(), "ファイルの読み込みに失敗しました。", Toast.LENGTH_SHORT).show();
			}
	
		}
	
	}
	
}
