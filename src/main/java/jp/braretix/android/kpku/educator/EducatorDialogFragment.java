/*
 * Shows a full-screen, non-cancelable dialog holding a grid of menu items; tapping the first item
 * runs a two-step server check before opening FileShareActivity. startCheckAgreement and
 * startGetAgreementSentence each show a progress dialog and send a request through NetworkDealer
 * with a MyOkHttpCallback carrying this fragment plus a success and a fail code. Results arrive in
 * processMessage, which routes them by those codes to endCheckAgreement, endGetAgreementSentence
 * or an error report. A user who has already agreed goes straight to the share screen; otherwise
 * the agreement text is fetched and passed on when the server asks for it to be shown.
 */
package jp.braretix.android.kpku.educator;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.educator.share.FileShareActivity;
import jp.braretix.android.kpku.network.NetworkDealer;
import jp.braretix.android.kpku.util.BaseHandlerDialogFragment;
import jp.braretix.android.kpku.util.MyOkHttpCallback;
import jp.braretix.android.kpku.util.ProgressDialogFragment;
import jp.braretix.android.kpku.util.UtilityClass;

import org.json.JSONObject;

public class EducatorDialogFragment extends BaseHandlerDialogFragment {
    Context mContext;
    FragmentActivity mActivity; 

	/**
	 * Self-reference handed to MyOkHttpCallback and used inside the anonymous click listener,
	 * where this would mean the listener.
	 */
	EducatorDialogFragment dialogFragment = this;
	Bundle bundle;
	GridView gridView;
	/**
	 * The single progress dialog currently shown; each start method dismisses the previous one
	 * before creating a new one.
	 */
	ProgressDialogFragment progressDialogFragment;
	
	//引数無し空コンストラクタはFragmentで必須
    public EducatorDialogFragment(){}

	public static EducatorDialogFragment newInstance(Cursor cSelectedRow) {
		EducatorDialogFragment f = new EducatorDialogFragment();
        // Supply parameters as arguments.
        Bundle args = new Bundle();
        // An empty bundle is set so that getArguments in onCreateView returns a Bundle rather than
        // null.
        f.setArguments(args);
        
		return f;
	}

    @Override
    public View  onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_link_dialog, container, false);

		gridView = (GridView)view.findViewById(R.id.gridView1);
		final TextView closeButton = (TextView)view.findViewById(R.id.button);
		closeButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The close label is the way out of this dialog, since onCreateDialog makes it
				// ignore the back key.
				destroy();
			}});
		
		bundle = getArguments();
		mContext = getActivity();
		mActivity = getActivity();
		
		// The adapter gets no data array; it draws its one fixed item by position.
		EducatorGridViewAdapter grids = new EducatorGridViewAdapter(mContext, R.layout.inflater_list_gridview_item, null);
		gridView.setAdapter(grids);
		
		gridView.setOnItemClickListener(new GridView.OnItemClickListener(){
			@Override
			public void onItemClick(
					AdapterView<?> parent, View view, int position, long id) {
				// Only position 0, the file-share item, starts the agreement check; other
				// positions do nothing.
				if(position==0){
					try {
						startCheckAgreement();
					}catch (Exception e){
						UtilityClass.connectionError(getActivity() ,e);
				    	if(dialogFragment != null)	dialogFragment.dismiss();
					}
				}
			}
		});
		
		return view;
	}
    public void destroy(){
    	mActivity.getSupportFragmentManager().beginTransaction().remove(this).commit();
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
   
    	setCancelable(false); //戻るキーでも閉じないようにする
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_timetable_dialog_base);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Full-screen window with a transparent background and no title bar.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);	
		return dialog;
    }
	private void goShare(String agreementSentence, boolean needAgree) {

			Intent intent = new Intent(getActivity(), FileShareActivity.class);
			// The extras carry the outcome: needagree false with empty text when no agreement step
			// is needed, or true with the server's agreement text.
			intent.putExtra("needagree", needAgree);
			intent.putExtra("agreementSentence", agreementSentence);
			startActivity(intent);

	}
	/**
	 * 通信結果のメッセージを処理する
	 */
	@Override
	public void processMessage(Message msg) {
		// Codes not listed are ignored; both fail codes close the progress dialog and report the
		// message through connectionError.
		switch (msg.what) {
		case UtilityClass.FAIL_AGREEMENT:
			if(progressDialogFragment != null)	progressDialogFragment.dismiss();
			UtilityClass.connectionError(getActivity(), msg);
			break;
		case UtilityClass.FAIL_AGREEMENT_SENTENCE:
			if(progressDialogFragment != null)	progressDialogFragment.dismiss();
			UtilityClass.connectionError(getActivity(), msg);
			break;
		case UtilityClass.SUCCESS_AGREEMENT:
			endCheckAgreement(msg);
			break;
		case UtilityClass.SUCCESS_AGREEMENT_SENTENCE:
			endGetAgreementSentence(msg);
			break;
		} // switch
	}// processMessage
	void startCheckAgreement(){
    	// Dismissing first keeps repeated taps from stacking progress dialogs.
    	if(progressDialogFragment != null)	progressDialogFragment.dismiss();
		progressDialogFragment =
		ProgressDialogFragment.newInstance(			
		getActivity().getString(R.string.ne_connecting),
		"規約同意状況を確認しています。",
		true, null);
		progressDialogFragment.show(
		getActivity().getSupportFragmentManager(),
		"educator_dialog_fragment");
		networkDealer = new NetworkDealer(getActivity());
		// The codes given here are the ones processMessage switches on, so a success leads to
		// endCheckAgreement.
		networkDealer.checkAgreement(new MyOkHttpCallback(null,null,dialogFragment,UtilityClass.SUCCESS_AGREEMENT,UtilityClass.FAIL_AGREEMENT));
	}
	void endCheckAgreement(Message msg) {
		Bundle bundle = msg.getData();
		if (progressDialogFragment != null)
			progressDialogFragment.dismiss();
		// The response body is read from key "body"; a null or non-JSON body makes JSONObject
		// throw and lands in the catch.
		String response = bundle.getString("body");
		try {
			JSONObject jObject = new JSONObject(response);
			// Example: {"is_successful":true,"result":{"is_agree":true}} opens the share screen
			// directly; false at either level fetches the agreement text instead, while a missing
			// key throws and is reported.
			if (jObject.getBoolean("is_successful")
					&& jObject.getJSONObject("result").getBoolean("is_agree")) {
				goShare("", false);
			} else {
				startGetAgreementSentence();
			}
		} catch (Exception e) {
			UtilityClass.connectionError(mActivity, "規約の取得に失敗しました。");
		}
	}
	void startGetAgreementSentence(){
    	if(progressDialogFragment != null)	progressDialogFragment.dismiss();
		progressDialogFragment =
		ProgressDialogFragment.newInstance(			
		getActivity().getString(R.string.ne_connecting),
		"規約文を取得しています。",
		true, null);
		progressDialogFragment.show(
		getActivity().getSupportFragmentManager(),
		"educator_dialog_fragment");
		networkDealer = new NetworkDealer(getActivity());
		networkDealer.getAgreementSentence(new MyOkHttpCallback(null,null,dialogFragment,UtilityClass.SUCCESS_AGREEMENT_SENTENCE,UtilityClass.FAIL_AGREEMENT_SENTENCE));
	}

	void endGetAgreementSentence(Message msg) {
		Bundle bundle = msg.getData();
		if (progressDialogFragment != null)
			progressDialogFragment.dismiss();
		String response = bundle.getString("body");
		try {
			JSONObject jObject = new JSONObject(response);
			// A failed call reports an error and opens nothing.
			if (!jObject.getBoolean("is_successful")) {
				UtilityClass.connectionError(getActivity(),
						"規約文章の取得に失敗しました。");
			} else {
				// is_show_agreement false skips the agreement step; true passes agreement_text on
				// with needagree set.
				if (!jObject.getJSONObject("result").getBoolean(
						"is_show_agreement")) {
					goShare("", false);
				} else {
					goShare(jObject.getJSONObject("result").getString(
							"agreement_text"), true);
				}
			}
		} catch (Exception e) {
			UtilityClass.connectionError(mActivity, "規約の取得に失敗しました。");
		}
	}
	
}
