/*
 * Runs the sign-in screen of the initialize flow. On creation it builds the initial timetable,
 * then shows an ID and password form with sign-in, guest and help actions. Sign-in first fetches
 * the Firebase installation ID and then the messaging token, starting the second request inside
 * the first callback. Only after both succeed does it call the two-argument startLogin, which
 * picks the server and posts the credentials and both IDs through NetworkDealer. The HTTP
 * callbacks bundle the outcome and pass it to sendMessage, so processMessage and endLogin receive
 * it as a Message. On success, endLogin writes the parsed user data to SharedPreferenceFactory and
 * tells the activity that login is complete.
 */
package jp.braretix.android.kpku.initialize;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.network.NetworkDealer;
import jp.braretix.android.kpku.network.ParseDealer;
import jp.braretix.android.kpku.util.BaseHandlerFragment;
import jp.braretix.android.kpku.util.ProgressDialogFragment;
import jp.braretix.android.kpku.util.SharedPreferenceFactory;
import jp.braretix.android.kpku.util.UtilityClass;

import org.json.JSONObject;

public class LoginFragment extends BaseHandlerFragment {
	Context mContext;
	InitializeActivity mActivity;
	EditText editText0, editText1;
	Button button0, button1;
	TextView text2;
	/**
	 * Holds the entered ID with everything from the first "@" removed. startLogin(token, uuid)
	 * sets it and endLogin saves it, so it must not change between the request and the response.
	 */
	String userId;
	/**
	 * Shared by every step. Each step dismisses the dialog already held here before it creates and
	 * shows a new one, so an earlier dialog is not left on screen.
	 */
	ProgressDialogFragment progressDialogFragment;
	/**
	 * Filled in order by the two Firebase callbacks in startLogin().
	 */
	String fcmInstanceId=null,fcmToken=null;

	public static LoginFragment newInstance() {
		LoginFragment fragment = new LoginFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast fails with ClassCastException if this fragment is hosted by any activity other
		// than InitializeActivity.
		mActivity = (InitializeActivity) getActivity();
		mContext = getActivity();
		
		// Runs before the view exists, so it must not touch the buttons or text fields.
		initializer();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate( R.layout.fragment_login, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		TextView text1 = (TextView) view.findViewById(R.id.text1);
		text1.setText(mContext.getString(R.string.lo_signin_guide)); 
		editText0 = (EditText) view.findViewById(R.id.edittext0);
		editText0.setHint(mContext.getString(R.string.lo_student_id)); 
		editText1 = (EditText) view.findViewById(R.id.edittext1);
		editText1.setHint(mContext.getString(R.string.lo_password)); 
		text2 = (TextView) view.findViewById(R.id.text2);
		text2.setText(mContext.getString(R.string.lo_help_and_support)); 

		button0 = (Button) view.findViewById(R.id.button0);
		button0.setText(mContext.getString(R.string.lo_guest)); 
		button1 = (Button) view.findViewById(R.id.button1);
		button1.setText(mContext.getString(R.string.lo_signin)); 

		button0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				disableButtons();
				UtilityClass.setGuestMode(getActivity()); 	
				mActivity.goLoginComplete();
			}
		});
		// The guest listener stays attached but the button is hidden. INVISIBLE still keeps its
		// space in the layout.
		button0.setVisibility(View.INVISIBLE);

		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				startLogin();
			}
		});

		text2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				disableButtons();
				String url=mContext.getString(R.string.support_site_url);
				UtilityClass.goWeb(getActivity(),url);
				// Buttons are re-enabled as soon as goWeb returns, because nothing reports back
				// when the page closes.
				enableButtons();
			}
		});
	}

	@Override
	public void processMessage(Message msg) {
		// Every message closes the dialog and re-enables the buttons before dispatch. endLogin's
		// failure paths then re-enable them again.
		if(progressDialogFragment!=null)progressDialogFragment.dismiss();
		enableButtons();
		switch(msg.what){
		case UtilityClass.SUCCESS_LOGIN: endLogin(msg);      break;
		// Sent by onFailure, with the IOException text stored under "message".
		case UtilityClass.FAIL_LOGIN: //Connection error
			UtilityClass.connectionError(getActivity(),msg);
			break;
		default : break;
		}
	}

	public void startLogin() {
		// プッシュ通知の ID を取得
		disableButtons();
		// The keyboard is hidden only while the fragment still has a view, so getView() is not
		// null inside this block.
		if( getView()!=null ){
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm !=null)
				imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			getView().clearFocus();
		}


		if(progressDialogFragment!=null)progressDialogFragment.dismiss();
		progressDialogFragment = ProgressDialogFragment.newInstance(
				"待機中",
				"通知に関する情報を取得しています。",
				true, null);
		progressDialogFragment.show(getActivity().getSupportFragmentManager(), "flogin");

        // プッシュ通知の登録開始
		FirebaseInstallations.getInstance().getId().addOnCompleteListener(new OnCompleteListener<String>() {
			@Override
			public void onComplete(@NonNull Task<String> task) {
				// If either Firebase step fails, the user sees a toast, the dialog closes and the
				// buttons are re-enabled. No login request is sent.
				if (!task.isSuccessful()) {
					Toast.makeText(mContext, "通知に関する情報を取得できませんでした。通信環境の良い場所で行っても問題が解消しない場合はアプリを再インストールしてください。", Toast.LENGTH_SHORT).show();
					if(progressDialogFragment!=null)progressDialogFragment.dismiss();
					enableButtons();
					return;
				}
				// Installation ID
				fcmInstanceId = task.getResult();
				// The token request starts only after the installation ID succeeds, so both fields
				// are set by the time startLogin(token, uuid) runs.
				FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
					@Override
					public void onComplete(@NonNull Task<String> task) {
						if (!task.isSuccessful()) {
							Toast.makeText(mContext, "通知に関する情報を取得できませんでした。通信環境の良い場所で行っても問題が解消しない場合はアプリを再インストールしてください。", Toast.LENGTH_SHORT).show();
							if(progressDialogFragment!=null)progressDialogFragment.dismiss();
							enableButtons();
							return;
						}
						fcmToken = task.getResult();
						// The token goes first and the installation ID goes second, as uuid.
						startLogin(fcmToken,fcmInstanceId);
					}
				});
			}
		});

	}

	/**
	 * Builds the actual login request from the form fields and the two Firebase values.
	 */
	void startLogin(String token,String uuid){
		String subStr="";
		userId=editText0.getText().toString();
		// Only inputs of nine characters or more can match the marker. For example, "abc@x" has
		// length 5, so subStr stays "", the release server is chosen and userId becomes "abc". An
		// input that starts with "@" gives an empty userId.
		if(userId.length()>=9){
			subStr=userId.substring(userId.length()-9);
		}
		userId=userId.split("@")[0];
		// Matching the fixed suffix chooses the staging domain and service name; any other input
		// chooses release. Both are stored before the request is built.
		if (subStr.equals("@q5awejiz")) {
			SharedPreferenceFactory.setConnectionDomain(mContext,"https://info-hyoka.university.example/api"); 	// 接続先ドメイン名
			SharedPreferenceFactory.setServiceName(mContext,"ステージング"); 					// サービス名
      } else {
			SharedPreferenceFactory.setConnectionDomain(mContext,"https://info.university.example/api"); 		// 接続先ドメイン名
			SharedPreferenceFactory.setServiceName(mContext,"リリース"); 					// サービス名
		}
		if(progressDialogFragment!=null)progressDialogFragment.dismiss();
		progressDialogFragment =
				ProgressDialogFragment.newInstance(
						getActivity().getString(R.string.lo_connecting),
						getActivity().getString(R.string.lo_doinglogin),
						true, null);
		progressDialogFragment.show(getActivity().getSupportFragmentManager(),"flogin");

		// networkDealer is not declared in this class, so it is inherited from
		// BaseHandlerFragment.
		networkDealer = new NetworkDealer(getActivity());
		networkDealer.login( new com.squareup.okhttp.Callback() {
			@Override
			public void onFailure( Request request,  IOException e) {
				Bundle bundle = new Bundle();
				bundle.putString("message",e.getMessage());
				sendMessage(UtilityClass.FAIL_LOGIN,bundle);                                      // Connection error
			}
			@Override
			public void onResponse(Response response) throws IOException {
				Bundle bundle = new Bundle();
				// Any HTTP response counts as SUCCESS_LOGIN here. Reading body().string() consumes
				// the body, and the real success flag is checked later in endLogin.
				bundle.putString("body", response.body().string());
				sendMessage(UtilityClass.SUCCESS_LOGIN,bundle);
			}
		},userId,editText1.getText().toString(),uuid,token);
	}

	void endLogin(Message msg) {
	    String responseBody=msg.getData().getString("body");
		try {
			// Compares the "is successful" text with "true". If it is null, that throws, and the
			// outer catch reports it.
			if (ParseDealer.getIsSuccessful(responseBody).equals("true")) {
				//Login Successful----------
				SharedPreferenceFactory.setUserId(getActivity(), userId);	
				// The password is read from the field again at this point, so the saved value is
				// whatever the field holds now.
				SharedPreferenceFactory.setUserPass(getActivity(), editText1.getText().toString());
				SharedPreferenceFactory.setUserUUId(getActivity(), ParseDealer.getUserUuid(responseBody));
				SharedPreferenceFactory.setSSOToken(getActivity(), ParseDealer.getResultLoginToken(responseBody));
				SharedPreferenceFactory.setUserName(getActivity(), ParseDealer.getUserName(responseBody));
				SharedPreferenceFactory.setUserEmail(getActivity(), ParseDealer.getUserEmail(responseBody));
				// "user", "groups" and "personal_id" are read straight from the JSON. A missing
				// key throws JSONException, which is reported below, but values written before it
				// stay stored.
				SharedPreferenceFactory.setUserAddInfo(getActivity(), UtilityClass.parceGroupInfo(new JSONObject(responseBody)
						.getJSONObject("user")
						.getJSONArray("groups")));
				SharedPreferenceFactory.setUserPersonalId(getActivity(), new JSONObject(responseBody)
						.getJSONObject("user")
						.getString("personal_id"));
				// Cleared once a fresh login token has been saved.
				SharedPreferenceFactory.setNeedRefreshToken(mContext, false);
				Toast.makeText(getActivity(), ParseDealer.getResultMessage(responseBody), Toast.LENGTH_LONG).show();
				mActivity.goLoginComplete();
			} else {
				enableButtons();
				UtilityClass.connectionError(getActivity(),msg);
			}
		}catch(Exception e){
			enableButtons();
			UtilityClass.connectionError(getActivity(),e);
		}
	}

	/**
	 * Shows a progress dialog around createInitialTimetable and dismisses it as soon as that call
	 * returns.
	 */
	public void initializer(){
		mContext	= getActivity();
		progressDialogFragment = ProgressDialogFragment.newInstance(
				getActivity().getString(R.string.lo_initializing), 
				getActivity().getString(R.string.lo_creating_timetable), 
				true, null);
		progressDialogFragment.show(getActivity().getSupportFragmentManager(),"flogin");
		
		UtilityClass.createInitialTimetable(mContext);
		if(progressDialogFragment!=null)progressDialogFragment.dismiss();
	}
	
	/**
	 * Stops repeat taps while a Firebase request, the login request or the help page is in
	 * progress.
	 */
	private void disableButtons(){
		button1.setClickable(false);
		button0.setClickable(false);
		text2.setClickable(false);
	}
	private void enableButtons(){
		button1.setClickable(true);
		button0.setClickable(true);
		text2.setClickable(true);
	}
}
