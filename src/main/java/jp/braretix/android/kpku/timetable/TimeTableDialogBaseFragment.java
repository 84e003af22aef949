/*
 * Full-screen dialog that cannot be cancelled, with a ViewPager of timetable dialog pages. Page 0
 * is a TimeTableDialogFragment; goNextPage slides to page 1, and goFormerPage refreshes page 0 and
 * slides back to it. The owner sets the TimeTableFragment with setTargetFragment, and destroy
 * requeries that fragment and removes the dialog.
 */
package jp.braretix.android.kpku.timetable;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import jp.braretix.android.kpku.R;

public class TimeTableDialogBaseFragment extends DialogFragment{

    FragmentActivity mActivity;
    Context mContext;

    /**
     * The arguments start as an empty bundle, which onCreateView passes on to the pager adapter.
     */
    public static TimeTableDialogBaseFragment newInstance(Cursor c) {
        TimeTableDialogBaseFragment fragment = new TimeTableDialogBaseFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    Bundle bundle;
    TimeTableDialogPagerAdapter adapter;
    ViewPager viewPager;
    TimeTableFragment fragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.fragment_timetable_dialog_base, container, false);

        bundle = getArguments();

        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        adapter = new TimeTableDialogPagerAdapter(getChildFragmentManager(), bundle, this);
        viewPager.setAdapter(adapter);
        // Neighbouring pages stay built, so page 0 is kept while the user edits on page 1.
        viewPager.setOffscreenPageLimit(2);

        return rootView;
    }

    /**
     * setTargetFragment and onCreateDialog must have run, since this uses both fragment and
     * mActivity. The requery comes first so the timetable shows saved edits as the dialog goes
     * away.
     */
    public void destroy(){
        fragment.reQuery();
        mActivity.getSupportFragmentManager().beginTransaction().remove(TimeTableDialogBaseFragment.this).commit();
    }

    public void setTargetFragment(TimeTableFragment f){
        fragment = f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back and outside taps do not close the dialog; it goes away only through destroy.
        setCancelable(false);

        mContext = getActivity();
        mActivity = getActivity();

        Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_timetable_dialog_base);
        // Fully transparent, so only the layout's own background shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    public void goFormerPage(View v){
        // The cast requires page 0 to be a TimeTableDialogFragment. It is refreshed before the
        // scroll, so the saved values are already in place when it slides in.
        TimeTableDialogFragment f = (TimeTableDialogFragment) adapter.instantiateItem(viewPager, 0);
        f.changeCustomTimeTable();
        viewPager.setCurrentItem(0, true);
    }

    public void goNextPage(){
        viewPager.setCurrentItem(1, true);
    }
}
