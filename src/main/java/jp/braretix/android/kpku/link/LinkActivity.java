/*
 * Hosts one link list screen under a toolbar. The caller passes a link entry as JSON text under
 * "linkjsonobject". Its "name" becomes the toolbar title, and the same JSON is forwarded to a
 * LinkListFragment. If reading that data fails, the error is reported and the activity closes.
 */
package jp.braretix.android.kpku.link;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.util.UtilityClass;

import org.json.JSONObject;

public class LinkActivity extends AppCompatActivity {
	Context mContext;
	Activity mActivity;
	FragmentManager myFragmentManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_with_single_container_with_action_bar);
		mContext = this;
		mActivity = this;
		myFragmentManager = getSupportFragmentManager();
		// A missing extra makes the JSONObject constructor throw, and so does a missing "name".
		// Both are reported and end the activity.
		try {
		    Intent intent=getIntent();
		    JSONObject json=new JSONObject(intent.getStringExtra("linkjsonobject"));

			Toolbar toolbar = (Toolbar)findViewById(R.id.tool_bar);
			toolbar.setTitle(json.getString("name"));
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			// The list is added only on first creation; on recreation the fragment manager
			// restores the existing fragment.
			if (UtilityClass.isNull(savedInstanceState)) goList(json);

		} catch (Exception e) {
			UtilityClass.connectionError(this,e);
			finish();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up closes the activity, while any other item pops one back-stack entry. Both still reach
		// super.
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else{
			myFragmentManager.popBackStack();
		}
		return super.onOptionsItemSelected(item);
	}
	public void goList(JSONObject json){
		// Clears the whole back stack first, so the list becomes the root entry.
		getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		FragmentTransaction mFT = myFragmentManager.beginTransaction();
		Fragment linkListFragment = LinkListFragment.newInstance();
		Bundle fb=new Bundle();
		fb.putString("linkjsonobject",json.toString());
		linkListFragment.setArguments(fb);
		mFT.replace(R.id.container, linkListFragment, "linklistfragment");
		mFT.commit();
		// Applies the commit at once instead of waiting for the next pass of the main loop.
		myFragmentManager.executePendingTransactions();
	}
}
