/*
 * Reuses the news feed dialog, with dismissAction overridden to do nothing on dismissal.
 */
package jp.braretix.android.kpku.timetable;

import jp.braretix.android.kpku.newsfeed.NewsFeedDialogFragment;

public class NewsFeedDialogFragmentForTimeTable extends NewsFeedDialogFragment {
	@Override
	public void dismissAction() {
	}
}
