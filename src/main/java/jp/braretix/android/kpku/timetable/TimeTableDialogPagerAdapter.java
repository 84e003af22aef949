/*
 * Supplies the two pages of the timetable slot dialog. Page 0 is TimeTableDialogFragment and every
 * other position is TimeTableDialog2Fragment, and both receive the same argument Bundle and host
 * dialog reference.
 */
package jp.braretix.android.kpku.timetable;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class TimeTableDialogPagerAdapter extends FragmentStatePagerAdapter {

    Bundle bundle;
    TimeTableDialogBaseFragment fragment;

    public TimeTableDialogPagerAdapter(FragmentManager fm, Bundle bundle, TimeTableDialogBaseFragment fragment) {
        super(fm);
        this.bundle = bundle;
        this.fragment = fragment;
    }

    /**
     * 各ページのFragmentを取得する
     * @param i 対象のページ(ポジション)
     * @return ページ
     */
    @Override
    public Fragment getItem(int i) {
        // Any index other than 0 falls to the second page. With getCount at 2, that is only index
        // 1.
        if(i==0) {
            // Fragmentをnewして、bundleを渡す。
            TimeTableDialogFragment fragment = TimeTableDialogFragment.newInstance(bundle);
            fragment.setTargetFragment(this.fragment);
            return fragment;
        }else{
            TimeTableDialog2Fragment fragment = TimeTableDialog2Fragment.newInstance(bundle);
            fragment.setTargetFragment(this.fragment);
            return fragment;
        }
    }

    /**
     * ページの枚数を取得する
     * @return 全ページ数
     */
    @Override
    public int getCount() {
        // ページ数を返す
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Every page title is empty.
        return "";
    }
}
