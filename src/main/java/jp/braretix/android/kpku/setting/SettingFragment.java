/*
 * Settings screen that fills three text rows from stored preferences and the build version, and
 * wires two buttons. The memo button asks for confirmation before SettingDealer clears the custom
 * timetable. The logout button shows a progress dialog and starts a logout request whose callback
 * is given this fragment and the SUCCESS_LOGOUT and FAIL_LOGOUT codes that processMessage handles
 * on the main thread. Both outcomes end in endLogout, which wipes local data and restarts
 * InitializeActivity as a fresh task.
 */
package jp.braretix.android.kpku.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import jp.braretix.android.kpku.BuildConfig;
import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.initialize.InitializeActivity;
import jp.braretix.android.kpku.network.NetworkDealer;
import jp.braretix.android.kpku.network.ParseDealer;
import jp.braretix.android.kpku.util.BaseHandlerFragment;
import jp.braretix.android.kpku.util.MyOkHttpCallback;
import jp.braretix.android.kpku.util.ProgressDialogFragment;
import jp.braretix.android.kpku.util.SettingDealer;
import jp.braretix.android.kpku.util.SharedPreferenceFactory;
import jp.braretix.android.kpku.util.UtilityClass;

/**
 * 設定画面
 * Shows the signed-in user and the app version, resets the timetable memos and logs out.
 */
public class SettingFragment extends BaseHandlerFragment {
	Context mContext;

	public static SettingFragment newInstance() {
		return new SettingFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The hosting activity is captured in onCreate, so it is already set when onViewCreated
		// and the click handlers read it.
		mContext = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_setting, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		((TextView) view.findViewById(R.id.setting_user_name)).setText(mContext.getString(R.string.se_user_name, SharedPreferenceFactory.getUserName(mContext)));
		((TextView) view.findViewById(R.id.setting_user_id)).setText(mContext.getString(R.string.se_user_id, SharedPreferenceFactory.getUserId(mContext)));
		((TextView) view.findViewById(R.id.setting_version)).setText(mContext.getString(R.string.se_version, BuildConfig.VERSION_NAME));

		view.findViewById(R.id.setting_reset_memo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmResetMemo();
			}
		});
		view.findViewById(R.id.setting_logout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLogout();
			}
		});
	}

	//時間割のメモを消去する前に確認する
	void confirmResetMemo() {
		new AlertDialog.Builder(mContext)
				.setTitle(mContext.getString(R.string.se_reset_memo))
				.setMessage(mContext.getString(R.string.se_reset_memo_confirm))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The memos are cleared only when OK is pressed; Cancel has no listener
						// and just closes the dialog.
						SettingDealer.resetCustomTimetable(mContext);
						Toast.makeText(mContext, mContext.getString(R.string.se_reset_memo_done), Toast.LENGTH_SHORT).show();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	void startLogout() {
		// Any earlier progress dialog is dismissed before the field is replaced, so a second tap
		// does not leave the first dialog on screen with nothing to close it.
		if (progressDialogFragment != null) progressDialogFragment.dismiss();
		progressDialogFragment = ProgressDialogFragment.newInstance(mContext.getString(R.string.ne_connecting), mContext.getString(R.string.se_logging_out), true, null);
		progressDialogFragment.show(getActivity().getSupportFragmentManager(), "fsetting");

		// A new NetworkDealer is created per logout and kept in the inherited field.
		networkDealer = new NetworkDealer(mContext);
		networkDealer.logout(new MyOkHttpCallback(null, this, null, UtilityClass.SUCCESS_LOGOUT, UtilityClass.FAIL_LOGOUT));
	}

	/**
	 * The device signs out even when the server refuses or cannot be reached; the error is shown
	 * first.
	 */
	void endLogout() {
		// Local data is cleared before InitializeActivity starts, so the new task starts from the
		// signed-out state.
		SettingDealer.totalInitialize(mContext);
		Intent intent = new Intent(mContext, InitializeActivity.class);
		// NEW_TASK with CLEAR_TASK drops the whole back stack, so Back cannot return to screens of
		// the signed-out user.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	@Override
	public void processMessage(Message msg) {
		// Both codes end the request, so the dialog is dismissed before either branch runs.
		if (progressDialogFragment != null) progressDialogFragment.dismiss();

		switch (msg.what) {
			case UtilityClass.SUCCESS_LOGOUT:
				try {
					// A reply can arrive as SUCCESS_LOGOUT yet carry an is_successful value other
					// than "true"; that case, and any exception while reading the body, shows the
					// connection error.
					if (!ParseDealer.getIsSuccessful(msg.getData().getString("body")).equals("true")) {
						UtilityClass.connectionError(mContext, msg);
					}
				} catch (Exception e) {
					UtilityClass.connectionError(mContext, msg);
				}
				// endLogout runs whether or not the server confirmed, so the device is signed out
				// in every case.
				endLogout();
				break;
			case UtilityClass.FAIL_LOGOUT:
				UtilityClass.connectionError(mContext, msg);
				endLogout();
				break;
		}
	}
}
