/*
 * Supplies a view pager with seven day pages, Monday at position 0 through Sunday at position 6,
 * each a new TimeTableFragment. getItem reads today's weekday from Calendar and passes it with the
 * page's own weekday value to UtilityClass, which returns a display date and an exdate string.
 * These go into the fragment's argument Bundle with a three-letter day label and a cursorweek
 * number. Every fragment created is recorded in a public list that destroyItem prunes, and
 * getPageTitle maps a position to the same day labels.
 */
package jp.braretix.android.kpku.timetable;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.Calendar;

import jp.braretix.android.kpku.util.UtilityClass;

/**
 * PagerAdapter自作
 */
public class TimeTablePagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Every getItem call appends here, including repeat calls for a page the pager has recreated,
     * and destroyItem removes the page it destroys. The list is therefore in creation order, so
     * its index is not the page position.
     */
    public ArrayList<TimeTableFragment> fragments = new ArrayList<TimeTableFragment>();
    /**
     * Handed to UtilityClass.calculateDate in every day branch; getExDate is called without it.
     */
    Context mContext;
    String ARG_SECTION_NUMBER = "section_number";
    /**
     * getPageTitle indexes this directly by position, so its order must match the getItem
     * branches: index 0 is "Mon" and index 6 is "Sun".
     */
    String[] titles = { "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun" };
    public TimeTablePagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        mContext = context;
    }
    @Override
    public Fragment getItem(int position) {

        // Today's weekday is read again on every getItem call, so a page the pager recreates later
        // gets dates computed from the day of that call, not from when the adapter was built.
        Calendar c = Calendar.getInstance();
        int today = c.get(Calendar.DAY_OF_WEEK);   //1(日)から7(土)までの整数が返る
        String week;
        String date;
        String exdate;

        // The day branches differ only in their label, the weekday value passed to UtilityClass
        // and the cursorweek string, which runs from "1" for Monday to "7" for Sunday; each branch
        // adds the fragment to fragments before returning it.
        if (position == 0) {
            TimeTableFragment fragment = new TimeTableFragment();
            week = "Mon";
            date = UtilityClass.calculateDate(today, Calendar.MONDAY, mContext);
            exdate = UtilityClass.getExDate(today, Calendar.MONDAY);
            Bundle args = new Bundle();
            args.putString("week", week);
            args.putString("date", date);
            args.putString("exdate", exdate);
            args.putString("cursorweek", "1");
            fragment.setArguments(args);
            fragments.add(fragment);
            return fragment;
        } else if(position == 1){
            TimeTableFragment fragment = new TimeTableFragment();
            week = "Tue";
            date = UtilityClass.calculateDate(today, Calendar.TUESDAY, mContext);
            exdate = UtilityClass.getExDate(today, Calendar.TUESDAY);
            Bundle args = new Bundle();
            args.putString("week", week);
            args.putString("date", date);
            args.putString("exdate", exdate);
            args.putString("cursorweek", "2");
            fragment.setArguments(args);
            fragments.add(fragment);
            return fragment;
        } else if(position == 2){
            TimeTableFragment fragment = new TimeTableFragment();
            week = "Wed";
            date = UtilityClass.calculateDate(today, Calendar.WEDNESDAY, mContext);
            exdate = UtilityClass.getExDate(today, Calendar.WEDNESDAY);
            Bundle args = new Bundle();
            args.putString("week", week);
            args.putString("date", date);
            args.putString("exdate", exdate);
            args.putString("cursorweek", "3");
            fragment.setArguments(args);
            fragments.add(fragment);
            return fragment;
        } else if(position == 3){
            TimeTableFragment fragment = new TimeTableFragment();
            week = "Thu";
            date = UtilityClass.calculateDate(today, Calendar.THURSDAY, mContext);
            exdate = UtilityClass.getExDate(today, Calendar.THURSDAY);
            Bundle args = new Bundle();
            args.putString("week", week);
            args.putString("date", date);
            args.putString("exdate", exdate);
            args.putString("cursorweek", "4");
            fragment.setArguments(args);
            fragments.add(fragment);
            return fragment;
        } else if(position == 4){
            TimeTableFragment fragment = new TimeTableFragment();
            week = "Fri";
            date = UtilityClass.calculateDate(today, Calendar.FRIDAY, mContext);
            exdate = UtilityClass.getExDate(today, Calendar.FRIDAY);
            Bundle args = new Bundle();
            args.putString("week", week);
            args.putString("date", date);
            args.putString("exdate", exdate);
            args.putString("cursorweek", "5");
            fragment.setArguments(args);
            fragments.add(fragment);
            return fragment;
        } else if(position == 5){
            TimeTableFragment fragment = new TimeTableFragment();
            week = "Sat";
            date = UtilityClass.calculateDate(today, Calendar.SATURDAY, mContext);
            exdate = UtilityClass.getExDate(today, Calendar.SATURDAY);
            Bundle args = new Bundle();
            args.putString("week", week);
            args.putString("date", date);
            args.putString("exdate", exdate);
            args.putString("cursorweek", "6");
            fragment.setArguments(args);
            fragments.add(fragment);
            return fragment;
        } else if(position == 6){
            TimeTableFragment fragment = new TimeTableFragment();
            week = "Sun";
            // Sunday passes 8, one past Calendar.SATURDAY (7), instead of Calendar.SUNDAY (1), so
            // the weekday values for positions 0 to 6 run 2 through 8 in page order.
            date = UtilityClass.calculateDate(today, 8, mContext);
            exdate = UtilityClass.getExDate(today, 8);
            Bundle args = new Bundle();
            args.putString("week", week);
            args.putString("date", date);
            args.putString("exdate", exdate);
            args.putString("cursorweek", "7");
            fragment.setArguments(args);
            fragments.add(fragment);
            return fragment;
        } else {
            // Any other position gives an "Oth" page with fixed date text and cursorweek "0";
            // unlike the day branches, it puts no exdate argument.
            TimeTableFragment fragment = new TimeTableFragment();
            week = "Oth";    //その他の曜日用
            date = "その他の授業";
            Bundle args = new Bundle();
            args.putString("week", week);
            args.putString("date", date);
            args.putString("cursorweek", "0");
            fragment.setArguments(args);
            fragments.add(fragment);
            return fragment;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // After the superclass has torn the page down, the fragment is also dropped from
        // fragments; ArrayList.remove(Object) removes only the first equal element and does
        // nothing if the fragment is absent.
        super.destroyItem(container, position, object);
        fragments.remove(object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions 0 to 6, the range getCount reports, map to titles; any other index throws
        // ArrayIndexOutOfBoundsException.
        return titles[position];
    }

    @Override
    public int getCount() {
        return 7;
    }

}
