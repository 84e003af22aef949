/*
 * Shows today's date, a swipeable weekly timetable and one academic-calendar entry, and refreshes
 * them each time the fragment resumes. onResume calls updateDate and startList. The timetable
 * reply reaches processMessage and then endList, which stores it, requeries or rebuilds the pages
 * and starts the calendar request. endCalendarList then starts the category request, so the three
 * requests run strictly one after another. One progressDialogFragment field is replaced at each
 * step and dismissed on every message, and categoryUuid carries the shown entry's source id from
 * the calendar step to the category step.
 */
package jp.braretix.android.kpku.timetable;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.network.NetworkDealer;
import jp.braretix.android.kpku.network.ParseDealer;
import jp.braretix.android.kpku.util.BaseHandlerFragment;
import jp.braretix.android.kpku.util.MyOkHttpCallback;
import jp.braretix.android.kpku.util.ProgressDialogFragment;
import jp.braretix.android.kpku.util.SharedPreferenceFactory;
import jp.braretix.android.kpku.util.UtilityClass;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimeTableBaseFragment extends BaseHandlerFragment{

    TimeTablePagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    TextView today;
    LinearLayout calendarLayout;
    TextView calendarCategory;
    ProgressDialogFragment progressDialogFragment;
    private Context mContext;
    private Activity mActivity;
    FragmentManager fragmentManager;
    /**
     * Page index recorded at the start of each timetable request; it is -1 until the first
     * startList.
     */
    int currentPosition = -1;
    /**
     * Source uuid of the calendar entry on screen, set by endCalendarList, matched by
     * endCalendarCategory and reset by setEmptyCalendar.
     */
    String categoryUuid = "";

    public static TimeTableBaseFragment newInstance() {
        TimeTableBaseFragment fragment = new TimeTableBaseFragment();
        return fragment;
    }

    public TimeTableBaseFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mContext = getActivity();
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragmentbase_timetable, container, false);

        TextView userName = (TextView) rootView.findViewById(R.id.userName);
        TextView userAddInfo = (TextView) rootView.findViewById(R.id.userAffiliation);
        today = (TextView) rootView.findViewById(R.id.Today);
        calendarLayout = (LinearLayout) rootView.findViewById(R.id.calendar_layout0);
        userName.setText(mContext.getString(R.string.ti_username, SharedPreferenceFactory.getUserName(mContext)));
        userAddInfo.setText(SharedPreferenceFactory.getUserAddInfo(mContext));

        // The affiliation text is filled but hidden; INVISIBLE rather than GONE keeps its space in
        // the layout.
        userAddInfo.setVisibility(View.INVISIBLE);

        // A child manager makes the page fragments belong to this fragment. createViews needs this
        // field, mViewPager, today and calendarLayout to be assigned first, so it must stay the
        // last step.
        fragmentManager = getChildFragmentManager();
        mViewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        createViews();

        return rootView;
    }

    /**
     * Rewrites the header from the current clock. It runs on every resume, so the header moves to
     * a new day without rebuilding the pager.
     */
    void updateDate(){
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so January becomes 1.
        int month = calendar.get(Calendar.MONTH) + 1;
        int week = calendar.get(Calendar.DAY_OF_WEEK);
        int days = calendar.get(Calendar.DATE);
        String weekst = "";

        if (week == Calendar.SUNDAY) {
            weekst = mContext.getString(R.string.ti_sun);
        } else if (week == Calendar.MONDAY) {
            weekst = mContext.getString(R.string.ti_mon);
        } else if (week == Calendar.TUESDAY) {
            weekst = mContext.getString(R.string.ti_tue);
        } else if (week == Calendar.WEDNESDAY) {
            weekst = mContext.getString(R.string.ti_wed);
        } else if (week == Calendar.THURSDAY) {
            weekst = mContext.getString(R.string.ti_thu);
        }else if(week == Calendar.FRIDAY){
            weekst = mContext.getString(R.string.ti_fri);
        } else if(week == Calendar.SATURDAY){
            weekst = mContext.getString(R.string.ti_sat);
        }

        today.setText(year + "年" + UtilityClass.dateconvert(month) + "月" + UtilityClass.dateconvert(days) + "日(" + weekst + ")");
    }



    /**
     * Replaces the pager adapter with a new one and selects today's page without animation, which
     * also discards whatever page the user had open.
     */
    void createViews(){
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int week = calendar.get(Calendar.DAY_OF_WEEK);
        int days = calendar.get(Calendar.DATE);
        String weekst = "";
        mSectionsPagerAdapter = new TimeTablePagerAdapter(fragmentManager, getContext());
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Up to seven pages on each side of the current one stay built, so the adapter's page
        // fragments are not destroyed while the user swipes.
        mViewPager.setOffscreenPageLimit(7);
        // Pages start on Monday, so Sunday is the last page
        if (week == Calendar.SUNDAY) {
            weekst = mContext.getString(R.string.ti_sun);
            // DAY_OF_WEEK is 1 for Sunday, so 5 + 1 selects page 6, the page after Saturday's page
            // 5.
            mViewPager.setCurrentItem(5 + week, false);
        } else if (week == Calendar.MONDAY) {
            weekst = mContext.getString(R.string.ti_mon);
            // Monday is 2, so week - 2 gives page 0; Tuesday to Saturday (3 to 7) map to pages 1
            // to 5 in the same way.
            mViewPager.setCurrentItem(week - 2, false);
        } else if (week == Calendar.TUESDAY) {
            weekst = mContext.getString(R.string.ti_tue);
            mViewPager.setCurrentItem(week - 2, false);
        } else if (week == Calendar.WEDNESDAY) {
            weekst = mContext.getString(R.string.ti_wed);
            mViewPager.setCurrentItem(week - 2, false);
        } else if (week == Calendar.THURSDAY) {
            weekst = mContext.getString(R.string.ti_thu);
            mViewPager.setCurrentItem(week - 2, false);
        }else if(week == Calendar.FRIDAY){
            weekst = mContext.getString(R.string.ti_fri);
            mViewPager.setCurrentItem(week - 2, false);
        } else if(week == Calendar.SATURDAY){
            weekst = mContext.getString(R.string.ti_sat);
            mViewPager.setCurrentItem(week - 2, false);
        }
        today.setText(year + "年" + UtilityClass.dateconvert(month) + "月" + UtilityClass.dateconvert(days) + "日(" + weekst + ")");

        // Tapping the calendar area hands off to the host, which must be a TimeTableActivity or
        // the cast throws.
        calendarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TimeTableActivity) getActivity()).goAcademicCalendar();
            }
        });

    }



    @Override
    public void onDetach() {
        super.onDetach();
        // Only the activity reference is cleared; mContext keeps the activity captured in
        // onCreate.
        mActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateDate();
        // Each resume starts the full chain of timetable, calendar and category requests again.
        startList();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }



    /**
     * Every reply first closes the current progress dialog; the success handlers for the first two
     * steps then open a new one for the next request. A failure ends the chain at that step, so
     * after FAIL_TIMETABLE_LIST neither calendar request is made.
     */
    @Override
    public void processMessage(Message msg) {
        if(progressDialogFragment != null) {
            progressDialogFragment.dismiss();
        }

        switch (msg.what){
            case UtilityClass.SUCCESS_TIMETABLE_LIST:
                endList(msg);
                break;
            case UtilityClass.SUCCESS_CALENDAR_LIST:
                endCalendarList(msg);
                break;
            case UtilityClass.SUCCESS_CALENDAR_CATEGORY:
                endCalendarCategory(msg);
                break;
            case UtilityClass.FAIL_TIMETABLE_LIST: {
                setEmptyCalendar();
                UtilityClass.connectionError(getActivity(), msg);
                // The pages requery their local data, so they keep showing whatever timetable was
                // stored before the failed request.
                for(int i=0; i<mSectionsPagerAdapter.fragments.size(); i++){
                    mSectionsPagerAdapter.fragments.get(i).reQuery();
                }
                break;
            }
            case UtilityClass.FAIL_CALENDAR_LIST: {
                UtilityClass.connectionError(getActivity(), msg);
                setEmptyCalendar();
                break;
            }
            case UtilityClass.FAIL_CALENDAR_CATEGORY: {
                UtilityClass.connectionError(getActivity(), msg);
                setEmptyCalendar();
                break;
            }
        }
    }
    /**
     * Step one of the chain. The timetable for the getDateFrom to getDateTo range is requested,
     * and processMessage handles the result under SUCCESS_TIMETABLE_LIST or FAIL_TIMETABLE_LIST.
     * All three steps show their dialog under the same tag.
     */
    public void startList(){
        currentPosition = mViewPager.getCurrentItem();
        if(progressDialogFragment != null) {
            progressDialogFragment.dismiss();
        }
        progressDialogFragment = ProgressDialogFragment.newInstance(getActivity().getString(R.string.ti_connecting), getActivity().getString(R.string.ti_getting_timetable), true, null);
        progressDialogFragment.show(getActivity().getSupportFragmentManager(), "timebafra");

        networkDealer = new NetworkDealer(getActivity());
        networkDealer.timeTableList(new MyOkHttpCallback(null, this, null, UtilityClass.SUCCESS_TIMETABLE_LIST, UtilityClass.FAIL_TIMETABLE_LIST), getDateFrom(), getDateTo());
    }

    /**
     * Stores the timetable when the reply's success flag is the string "true". A false flag or any
     * exception, such as unparsable JSON, empties the calendar area and reports an error. In every
     * case the pages are then refreshed and the calendar request still starts.
     */
    void endList(Message msg){

        String json = msg.getData().getString("body");
        try {
            String res = ParseDealer.getIsSuccessful(json);

            if (res.equals("true")) {
                JSONObject jsonData = new JSONObject(json);
                UtilityClass.parseTimeTable(getActivity(), jsonData);
                UtilityClass.incertTimeTableUpdateTime(getActivity());
            } else {
                setEmptyCalendar();
                UtilityClass.connectionError(getActivity(), msg);
            }
        } catch (Exception e) {
            setEmptyCalendar();
            UtilityClass.connectionError(getActivity(), e);
        }
        // Rebuild the pages if any of them has no adapter yet
        boolean nofragment = false;
        // The loop stops at the first page without a cursorAdapter, so pages before it have
        // already been requeried when the rebuild happens.
        for (int i = 0; i < mSectionsPagerAdapter.fragments.size(); i++) {
            if(mSectionsPagerAdapter.fragments.get(i).cursorAdapter == null){
                nofragment = true;
                break;
            }else{
                // Every page is requeried, so one that was empty shows the rows the response added.
                mSectionsPagerAdapter.fragments.get(i).reQuery();
            }
        }
        if (nofragment) {
            // The rebuild creates new page fragments and moves the pager back to today's page.
            createViews();
        }

        startCalendar();
    }

    /**
     * Step two of the chain; its result returns as SUCCESS_CALENDAR_LIST or FAIL_CALENDAR_LIST.
     */
    void startCalendar(){
        if(progressDialogFragment != null) {
            progressDialogFragment.dismiss();
        }
        progressDialogFragment = ProgressDialogFragment.newInstance(getActivity().getString(R.string.ti_connecting), getActivity().getString(R.string.ca_getting_calendar), true, null);
        progressDialogFragment.show(getActivity().getSupportFragmentManager(), "timebafra");

        networkDealer = new NetworkDealer(getActivity());

        // The time zone does not change getTimeInMillis, which is an instant. Dividing by 1000
        // sends whole seconds, for example 1234567890123 ms is sent as 1234567890.
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        Timestamp timestamp = new Timestamp(now.getTimeInMillis());
        networkDealer.calendarList(new MyOkHttpCallback(null, this, null, UtilityClass.SUCCESS_CALENDAR_LIST, UtilityClass.FAIL_CALENDAR_LIST),"", "1", String.valueOf(timestamp.getTime()/1000));
    }

    /**
     * Shows the single entry that UtilityClass picks from the returned list, or the empty view
     * when it picks none. A missing JSON key or a detached view lands in the catch and empties the
     * area. The category request then starts whatever happened here.
     */
    void endCalendarList(Message msg){
        String json = msg.getData().getString("body");

        try{
            String res = ParseDealer.getIsSuccessful(json);

            if(res.equals("true")){
                JSONArray calendars = ParseDealer.getResultItems(json);
                JSONObject calendar = UtilityClass.getCalendarObjectToShowForTimeTable(calendars);

                if(calendar == null){
                    setEmptyCalendar();
                }else{
                    View rootView = getView();
                    TextView calendarDate = (TextView) rootView.findViewById(R.id.calendar_date);
                    TextView calendarTitle = (TextView) rootView.findViewById(R.id.calendar_title);

                    calendarDate.setVisibility(View.VISIBLE);
                    calendarTitle.setVisibility(View.VISIBLE);

                    String sDate = calendar.getString("start_date");
                    String eDate = calendar.getString("end_date");
                    // A one-day entry shows its date once; a longer one shows start and end joined
                    // by " - ".
                    if(sDate.equals(eDate)){
                        calendarDate.setText(sDate);
                    }else {
                        calendarDate.setText(sDate + " - " + eDate);
                    }


                    calendarTitle.setText(calendar.getString("summary"));

                    categoryUuid = calendar.getString("calendar_source_uuid");

                    // counter is the number of further entries; 0 shows nothing, and 3 shows 他3件.
                    int other_items = calendar.getInt("counter");
                    TextView otherItems = (TextView) rootView.findViewById(R.id.other_items);
                    if(other_items == 0) {
                        otherItems.setText("");
                    }else{
                        otherItems.setText("他" + String.valueOf(other_items) + "件");
                    }

                }
            }else{
                UtilityClass.connectionError(getActivity(), msg);
                setEmptyCalendar();
            }
        }catch (Exception e){
            e.printStackTrace();
            UtilityClass.connectionError(mContext, e);
            setEmptyCalendar();
        }

        startCalendarCategory();
    }

    /**
     * Last step of the chain. It opens no further request, so the dialog that processMessage
     * dismisses on its reply is the last one.
     */
    void startCalendarCategory(){
        if(progressDialogFragment != null) {
            progressDialogFragment.dismiss();
        }
        progressDialogFragment = ProgressDialogFragment.newInstance(getActivity().getString(R.string.ti_connecting), getActivity().getString(R.string.ca_getting_calendar), true, null);
        progressDialogFragment.show(getActivity().getSupportFragmentManager(), "timebafra");

        networkDealer = new NetworkDealer(getActivity());
        networkDealer.calendarCategory(new MyOkHttpCallback(null, this, null, UtilityClass.SUCCESS_CALENDAR_CATEGORY, UtilityClass.FAIL_CALENDAR_CATEGORY));

    }

    /**
     * Scans every category and shows the title of each one whose uuid equals categoryUuid. If
     * several match, the last one's title stays. If none match, the category view keeps the
     * visibility it had before.
     */
    void endCalendarCategory(Message msg){
        String json = msg.getData().getString("body");

        try{
            String res = ParseDealer.getIsSuccessful(json);

            if(res.equals("true")){
                JSONArray categoryItems = ParseDealer.getResultItems(json);
                for(int i=0; i<categoryItems.length(); i++){
                    JSONObject categoryItem = categoryItems.getJSONObject(i);
                    if(categoryItem.getString("uuid").equals(categoryUuid)) {
                        View rootView = getView();
                        TextView calendarCategory = (TextView) rootView.findViewById(R.id.calendar_category);
                        calendarCategory.setText(categoryItem.getString("title"));
                        calendarCategory.setVisibility(View.VISIBLE);
                    }
                }
            }else{
                UtilityClass.connectionError(getActivity(), msg);
                setEmptyCalendar();
            }
        }catch (Exception e){
            UtilityClass.connectionError(getActivity(), msg);
            setEmptyCalendar();
        }
    }

    /**
     * Resets the calendar area to the fixed "no entry today" text. The date and category are
     * hidden, the counter is cleared and categoryUuid is reset. It reads getView(), so it may only
     * run while the fragment's view exists.
     */
    void setEmptyCalendar(){
        View rootView = getView();
        TextView date = (TextView) rootView.findViewById(R.id.calendar_date);
        TextView title = (TextView) rootView.findViewById(R.id.calendar_title);
        TextView category = (TextView) rootView.findViewById(R.id.calendar_category);
        TextView other_items = (TextView) rootView.findViewById(R.id.other_items);

        date.setVisibility(View.GONE);

        title.setVisibility(View.VISIBLE);

        categoryUuid = "";
        date.setText("");
        other_items.setText("");
        title.setText("本日の学年暦はありません。");
        category.setVisibility(View.GONE);

    }


    // The staging service always uses a fixed week
    private String getDateFrom(){

        // The service name is read again on every call, so a changed preference affects the next
        // request.
        String serviceName = SharedPreferenceFactory.getServiceName(mContext);
        String dateFrom = "";

        if(serviceName.equals("ステージング")){
            dateFrom = "20200420";
        }else {
            Calendar calendar = Calendar.getInstance();
            int week = calendar.get(Calendar.DAY_OF_WEEK);
            // Other services derive the start from today's day of week with offset 2; getDateTo
            // uses offset 8 with the same helper.
            dateFrom = UtilityClass.calculateDateForApi(week, 2);
        }

        return dateFrom;
    }

    /**
     * Upper bound of the timetable range, paired with getDateFrom and chosen by the same
     * service-name test.
     */
    private String getDateTo(){

        String serviceName = SharedPreferenceFactory.getServiceName(mContext);
        String dateTo = "";

        if(serviceName.equals("ステージング")){
            dateTo = "20200426";
        }else {
            Calendar calendar = Calendar.getInstance();
            int week = calendar.get(Calendar.DAY_OF_WEEK);
            dateTo = UtilityClass.calculateDateForApi(week, 8);
        }

        return dateTo;
    }


}
