/*
 * Personal-news variant of NewsFeedActivity. It retitles the toolbar after the parent's setup and
 * shows newsfeed_menu. Home pops the back stack or closes the activity, and every other menu item
 * marks all items read. goNewsFeed ignores its argument and picks a uuid resource by service name.
 */
package jp.braretix.android.kpku.newsfeed;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.util.SharedPreferenceFactory;
import jp.braretix.android.kpku.util.UtilityClass;

public class NewsFeedPersonalActivity extends NewsFeedActivity {

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		//タイトルの差し替えをした後に再合成
		Toolbar toolbar = (Toolbar)findViewById(R.id.tool_bar);
		toolbar.setTitle(mContext.getString(R.string.ne_news_personal));
		setSupportActionBar(toolbar);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Items already in the menu are dropped so that only newsfeed_menu is shown.
		menu.clear();

		//アクションバーの構築
		getMenuInflater().inflate(R.menu.newsfeed_menu, menu);

		return true;

	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();

		if (id == android.R.id.home) {
			
			if(myFragmentManager.getBackStackEntryCount() == 0){
				finish();
			}else{
				myFragmentManager.popBackStack();
			}
		}else{
				
			// Any menu item other than home reaches this branch; if it fails, an error is shown
			// and the activity closes.
			try {
				startSetReadAll();
			} catch (Exception e) {
				UtilityClass.connectionError(this, e);
				finish();
				return true;
			}

		}
		
		return true;
	
	}

	
	@Override
	public void goNewsFeed(String uuid){
		
		// The caller's uuid is never used: the staging resource is chosen for that service name,
		// and the release resource otherwise.
		if(SharedPreferenceFactory.getServiceName(this).equals("ステージング")){
			super.goNewsFeed(getResources().getString(R.string.ne_dengon_uuid_staging));
		}else{
			super.goNewsFeed(getResources().getString(R.string.ne_dengon_uuid_release));
		}
	}

}
