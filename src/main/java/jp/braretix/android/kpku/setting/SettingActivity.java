/*
 * Shows the settings screen: a toolbar with an up button above a single container holding
 * SettingFragment. onCreate builds the toolbar, then goSetting clears the fragment back stack and
 * installs a fresh SettingFragment, both on first start and on recreation. The toolbar's home item
 * simply finishes the activity.
 */
package jp.braretix.android.kpku.setting;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.util.UtilityClass;

public class SettingActivity extends AppCompatActivity {
	/**
	 * Tag under which the setting fragment is registered in the container.
	 */
	private static String FRAGMENT_SETTING = "fragmentsetting";

	Context mContext = this;
	Activity mActivity = this;

	FragmentManager myFragmentManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_with_single_container_with_action_bar);

		//Toolbarの設定
		Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
		toolbar.setTitle(mContext.getString(R.string.se_setting));
		setSupportActionBar(toolbar);
		// If configuring the action bar throws, the error is reported through connectionError and
		// the activity finishes.
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true); //戻るボタンを作る
			getSupportActionBar().setHomeButtonEnabled(true); //ロゴなどのクリックイベントを取得可能にする
		} catch (Exception e) {
			UtilityClass.connectionError(mContext, e);
			finish();
		}

		mContext = this;
		mActivity = this;

		myFragmentManager = getSupportFragmentManager();

		if (UtilityClass.isNull(savedInstanceState)) {
			process1();
		}
		else {
			process1();
		}
	}

	private void process1() {
		goSetting();
	}


	//リストに戻る
	public void goSetting() {
		// Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every back-stack entry, so
		// the setting fragment becomes the only screen.
		getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		SettingFragment fragment = SettingFragment.newInstance();
		transaction.replace(R.id.container, fragment, FRAGMENT_SETTING);
		transaction.commit();
		// Runs the commit at once, so the fragment is attached when goSetting returns rather than
		// later on the main loop.
		getSupportFragmentManager().executePendingTransactions();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

}
