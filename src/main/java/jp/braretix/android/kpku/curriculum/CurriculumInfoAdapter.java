/*
 * Abstract list adapter base that keeps the JSON rows to show and the hosting activity, stored
 * both as an Activity and as a Context, so subclasses can bind rows.
 */
package jp.braretix.android.kpku.curriculum;

import android.app.Activity;
import android.content.Context;
import android.widget.BaseAdapter;

import org.json.JSONArray;

/**
 * 授業情報リストのアダプター基底クラス
 * Subclasses show the rows of filteredDataArray.
 */
public abstract class CurriculumInfoAdapter extends BaseAdapter {

	protected JSONArray filteredDataArray;
	protected Context mContext;
	protected Activity mActivity;

	CurriculumInfoAdapter(JSONArray dataArray, Activity activity, CurriculumInfoFragment fragment) {
		filteredDataArray = dataArray;
		mActivity = activity;
		mContext = activity;
	}
}
