/*
 * Lists one day's timetable rows, or the special entries, in a ListView and opens a detail dialog
 * for a tapped row. onCreateView reads the arguments, builds a footer showing the last update time
 * and starts an asynchronous query. When that query completes, an adapter is built and attached.
 * onResume calls reQuery once that adapter exists; reQuery runs the same query synchronously,
 * swaps the cursor in, refreshes the footer and sets the date in rightText. Pull to refresh is
 * handed to the parent TimeTableBaseFragment.
 */
package jp.braretix.android.kpku.timetable;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Calendar;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.databases.SQLiteProviderCurriculum;
import jp.braretix.android.kpku.util.SharedPreferenceFactory;
import jp.braretix.android.kpku.util.UtilityClass;

public class TimeTableFragment extends Fragment{

    /**
     * WEEK holds a day abbreviation such as "Mon", which reQuery compares against. DATE is the
     * text for leftText. CURSORWEEK chooses the query: "1" to "7" filter the normal table by
     * day_of_week, and any other value loads the special table.
     */
    public static final String WEEK = "week";
    public static final String DATE = "date";
    public static final String CURSORWEEK = "cursorweek";

    public static final String CONTENT_VALUES_ARRAY_KEY = "ContentValuesArrayList";

    SwipeRefreshLayout swipeRefreshLayout;

    TextView footerText,rightText,leftText;

    /**
     * A reference to this fragment that the anonymous click listener can use, since inside the
     * listener `this` is the listener.
     */
    TimeTableFragment fragment;

    Context mContext;
    FragmentActivity mActivity;
    ListView lv;
    String week,date,cursorWeek;

    /**
     * Null until the first query completes or reQuery builds an adapter. onResume uses it to tell
     * whether the first load has finished.
     */
    public TimetableAdapter cursorAdapter;

    Handler mHandler = new Handler();

    boolean RefreshingBool = false;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        mActivity = getActivity();

        // 作成するビューの親を生成する
        View main_layout = inflater.inflate(R.layout.fragment_timetable, container, false);
        // Inflated without a parent and added to the list as a footer view, so it scrolls with the
        // rows.
        View footer_layout_content = inflater.inflate(R.layout.footerview_timetable, null, false);
        footerText = (TextView) footer_layout_content.findViewById(R.id.footer_textview);


        // The update time is cut up by position and needs at least 14 characters: 0-4 year, 4-6
        // month, 6-8 day, 8-10 hour, 10-12 minute and 12-14 second. Month and day pass through
        // formatDate, so "04" is shown as "4".
        String timetable_update_time = SharedPreferenceFactory.getTimeTableUpdateTime(mContext);
        Bundle args = getArguments();
        week = args.getString(WEEK);
        date = args.getString(DATE);

        cursorWeek = args.getString(CURSORWEEK);

        leftText = (TextView) main_layout.findViewById(R.id.leftText);
        rightText = (TextView) main_layout.findViewById(R.id.rightText);

        leftText.setText(date);
        // rightText starts hidden. reQuery only changes its text.
        rightText.setVisibility(View.GONE);

        if(timetable_update_time!=null&&!timetable_update_time.equals("")){

            footer_layout_content.setVisibility(View.VISIBLE);

            String year = timetable_update_time.substring(0,4);
            String month = timetable_update_time.substring(4,6);
            String day = timetable_update_time.substring(6,8);
            String hour = timetable_update_time.substring(8,10);
            String minute = timetable_update_time.substring(10,12);
            String second = timetable_update_time.substring(12,14);

            String time_string = "最終更新日時: "+year+"/"+formatDate(month)+"/"+formatDate(day)+" "+hour+":"+minute;

            footerText.setText(time_string);
        }else{
            footer_layout_content.setVisibility(View.VISIBLE);
            footerText.setText("時間割が更新されていません");
        }

        lv = (ListView) main_layout.findViewById(R.id.list);
        lv.addFooterView(footer_layout_content);

        lv.setFocusable(false);
        lv.setFocusableInTouchMode(false);

        lv.setVisibility(View.VISIBLE);

        fragment = this;

        // Days "1" to "7" read NORMAL_TIMETABLE_BASE for that day_of_week, sorted by time_number.
        // Every other value, including "0", reads the whole SPECIAL_TIMETABLE unsorted. Both run
        // off the main thread, and the adapter is only created in onQueryComplete.
        if(cursorWeek.equals("1")|cursorWeek.equals("2")|cursorWeek.equals("3")|cursorWeek.equals("4")
                |cursorWeek.equals("5")|cursorWeek.equals("6")|cursorWeek.equals("7")) {
            NormalTimetableAsyncQueryHandler queryHandler =
                    new NormalTimetableAsyncQueryHandler(mContext.getContentResolver());

            queryHandler.startQuery(
                    0,
                    null,
                    SQLiteProviderCurriculum.Contract.NORMAL_TIMETABLE_BASE.contentUri,
                    null,
                    "day_of_week like ?",
                    new String[]{cursorWeek},
                    "time_number ASC");
        }
        else {
            SpecialTimetableAsyncQueryHandler queryHandler =
                    new SpecialTimetableAsyncQueryHandler(mContext.getContentResolver());

            queryHandler.startQuery(
                    0,
                    null,
                    SQLiteProviderCurriculum.Contract.SPECIAL_TIMETABLE.contentUri,
                    null,
                    null,
                    null,
                    null);
        }

        lv.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                boolean click_bool = true;

                Cursor cursor = (Cursor) parent.getItemAtPosition(position);

                // Tapping the footer added with addFooterView(View) yields null item data, so this
                // check also ignores footer taps.
                if (cursor == null || cursor.getCount() == 0) return;

                String time_number = cursor.getString(cursor.getColumnIndex("time_number"));

                // Rows with time_number "0" never open the dialog.
                if(time_number.equals("0")) click_bool = false;

                if(click_bool){
                    TimeTableDialogBaseFragment dialog_base_fragment = new TimeTableDialogBaseFragment();


                    Bundle bundle = new Bundle();

                    // Class and teacher names come from NORMAL_TIMETABLE_CONTENT for the same day
                    // and period. When nothing matches they stay empty, and the detail page then
                    // keeps its layout text.
                    Cursor cursor2 = mContext.getContentResolver().query(
                            SQLiteProviderCurriculum.Contract.NORMAL_TIMETABLE_CONTENT.contentUri,
                            null,
                            "day_of_week like ? and time_number like ?",
                            new String[]{cursor.getString(cursor.getColumnIndex("day_of_week")),cursor.getString(cursor.getColumnIndex("time_number"))},
                            null
                    );

                    String class_name = "";
                    String teacher_name = "";

                    if(cursor2!=null&&cursor2.getCount()!=0) {
                        cursor2.moveToPosition(0);
                        class_name = cursor2.getString(cursor2.getColumnIndex("class_name"));
                        teacher_name = cursor2.getString(cursor2.getColumnIndex("teacher_name"));
                    }
                    if(cursor2!=null) cursor2.close();


                    // These keys are the ones TimeTableDialogFragment reads. "week" carries the
                    // row's day_of_week, which that page maps to a weekday name.
                    bundle.putString("week",cursor.getString(cursor.getColumnIndex("day_of_week")));
                    bundle.putString("period",cursor.getString(cursor.getColumnIndex("time_number")));
                    bundle.putString("customtitle",cursor.getString(cursor.getColumnIndex("customtitle")));
                    bundle.putString("customnote",cursor.getString(cursor.getColumnIndex("customnote")));
                    bundle.putString("timefrom",cursor.getString(cursor.getColumnIndex("time_from")));
                    bundle.putString("timeto",cursor.getString(cursor.getColumnIndex("time_to")));

                    bundle.putString("class",class_name);
                    bundle.putString("teacher",teacher_name);

                    dialog_base_fragment.setArguments(bundle);
                    dialog_base_fragment.setTargetFragment(fragment);
                    dialog_base_fragment.show(fragment.mActivity.getSupportFragmentManager(), "timetabledialogbase");
                }



            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) main_layout.findViewById(R.id.main_swipe_refresh);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The cast requires this fragment to be hosted as a child of
                // TimeTableBaseFragment, which rebuilds the list through startList.
                TimeTableBaseFragment base_fragment = (TimeTableBaseFragment) getParentFragment();

                base_fragment.startList();

            }
        });

        // 生成したビューの親を返す
        return main_layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first load comes from the asynchronous query in onCreateView. Only after that query
        // has produced an adapter does a resume re-run the query here.
        if (cursorAdapter != null&&mContext!=null) {

            reQuery();
        }
    }

    /**
     * Runs the provider query on the calling thread, with the same selection as onCreateView. It
     * builds the adapter if none exists yet, and otherwise swaps the cursor in and refreshes the
     * footer and the date text.
     */
    public void reQuery(){

        // Stops the pull-to-refresh spinner in every case, including the early return below.
        if(swipeRefreshLayout!=null) {
            swipeRefreshLayout.setRefreshing(false);
        }

        Cursor cursor = null;

        // An empty cursorWeek is refilled from the arguments before it picks the query.
        if(cursorWeek.isEmpty()){
            Bundle args = getArguments();
            cursorWeek = args.getString(CURSORWEEK);
        }

        if(cursorWeek.equals("1")|cursorWeek.equals("2")|cursorWeek.equals("3")|cursorWeek.equals("4")
                |cursorWeek.equals("5")|cursorWeek.equals("6")|cursorWeek.equals("7")) {
            cursor = mContext.getContentResolver().query(
                    SQLiteProviderCurriculum.Contract.NORMAL_TIMETABLE_BASE.contentUri,
                    null,
                    "day_of_week like ?",
                    new String[]{cursorWeek},
                    "time_number ASC"
            );
        }
        else {
            cursor = mContext.getContentResolver().query(
                    SQLiteProviderCurriculum.Contract.SPECIAL_TIMETABLE.contentUri,
                    null,
                    null,
                    null,
                    null
            );
        }

        // With no adapter yet, this builds one and returns early, skipping the footer and date
        // updates below. A cursorWeek of "0" gets the special adapter and any other value the
        // normal one.
        if(cursorAdapter==null) {

            String exdate = "";

            Bundle args = getArguments();

            // exdate is an optional argument. When it is absent, the adapter receives "".
            if (args.containsKey("exdate"))
                exdate = args.getString("exdate");

            if(cursorWeek.equals("0")) {
                TimetableAdapterSpecial timetableAdapterSpecial = createSpecialTimetableAdapter(mActivity, cursor, false, exdate);

                cursorAdapter = timetableAdapterSpecial;

                lv.setAdapter(timetableAdapterSpecial);
            }else{
                TimetableAdapterNormal timetableAdapterNormal = createTimetableAdapter(mActivity, cursor, false, exdate);

                cursorAdapter = timetableAdapterNormal;

                lv.setAdapter(timetableAdapterNormal);
            }

            return;
        }
        cursorAdapter.changeCursor(cursor);

        String timetable_update_time = SharedPreferenceFactory.getTimeTableUpdateTime(mContext);


        if(timetable_update_time!=null&&!timetable_update_time.equals("")){
            String year = timetable_update_time.substring(0,4);
            String month = timetable_update_time.substring(4,6);
            String day = timetable_update_time.substring(6,8);
            String hour = timetable_update_time.substring(8,10);
            String minute = timetable_update_time.substring(10,12);
            String second = timetable_update_time.substring(12,14);

            String time_string = "最終更新日時: "+year+"/"+formatDate(month)+"/"+formatDate(day)+" "+hour+":"+minute;

            footerText.setText(time_string);
        }else{
            footerText.setText("時間割が更新されていません");
        }

        Bundle args = getArguments();
        String week = args.getString(WEEK);

        // Today's day in Calendar numbering, where 1 is Sunday and 7 is Saturday. Monday to
        // Saturday map to Calendar.MONDAY (2) through Calendar.SATURDAY (7).
        int week_int = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        // rightText is only assigned in onCreateView.
        if(rightText==null) return;

        if(week.equals("Mon")){
            rightText.setText(UtilityClass.calculateDate(week_int,Calendar.MONDAY,showDateAtTimeTableUpperTab()));
        }else if(week.equals("Tue")){
            rightText.setText(UtilityClass.calculateDate(week_int,Calendar.TUESDAY,showDateAtTimeTableUpperTab()));
        }else if(week.equals("Wed")){
            rightText.setText(UtilityClass.calculateDate(week_int,Calendar.WEDNESDAY,showDateAtTimeTableUpperTab()));
        }else if(week.equals("Thu")){
            rightText.setText(UtilityClass.calculateDate(week_int,Calendar.THURSDAY,showDateAtTimeTableUpperTab()));
        }else if(week.equals("Fri")){
            rightText.setText(UtilityClass.calculateDate(week_int,Calendar.FRIDAY,showDateAtTimeTableUpperTab()));
        }else if(week.equals("Sat")){
            rightText.setText(UtilityClass.calculateDate(week_int,Calendar.SATURDAY,showDateAtTimeTableUpperTab()));
        }else if(week.equals("Sun")){
            // 日曜は土曜の翌日として 8 を渡す
            rightText.setText(UtilityClass.calculateDate(week_int,8,showDateAtTimeTableUpperTab()));
        }
    }

    /**
     * Strips one leading zero, so "04" becomes "4", "12" stays "12" and "00" becomes "0". The
     * input must be at least one character long.
     */
    private String formatDate(String string){
        if(string.substring(0,1).equals("0")){
            return string.substring(1,string.length());
        }else{
            return string;
        }
    }

    /**
     * Every normal adapter in this class is created through this public method, so a subclass can
     * override it to supply a different adapter. This fragment is passed in as the adapter's
     * owner.
     */
    public TimetableAdapterNormal createTimetableAdapter(Context context, Cursor cursor,boolean flag,String string) {
        return new TimetableAdapterNormal(context, cursor,flag,this,string);
    }

    /**
     * Every special adapter in this class is created through this method, with the same owner and
     * exdate arguments as the normal one.
     */
    public TimetableAdapterSpecial createSpecialTimetableAdapter(Context context, Cursor cursor,boolean flag,String string) {
        return new TimetableAdapterSpecial(context, cursor,flag,this,string);
    }

    /**
     * Passed as the third argument to UtilityClass.calculateDate for the rightText date. A
     * subclass can override it to return false.
     */
    public boolean showDateAtTimeTableUpperTab() {
        return true;
    }

    /**
     * Runs on completion of the special-table query started in onCreateView. It builds the special
     * adapter and attaches it, replacing cursorAdapter.
     */
    class SpecialTimetableAsyncQueryHandler extends AsyncQueryHandler{
        public SpecialTimetableAsyncQueryHandler(ContentResolver cr){
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor){
            super.onQueryComplete(token,cookie,cursor);

            String exdate = "";

            Bundle args = getArguments();

            if (args.containsKey("exdate"))
                exdate = args.getString("exdate");

            cursorAdapter = createSpecialTimetableAdapter(mActivity, cursor, false, exdate);
            lv.setAdapter(cursorAdapter);
        }
    }

    /**
     * The normal-table counterpart. Being an inner class, it reads the fragment's arguments and
     * sets cursorAdapter and lv directly.
     */
    class NormalTimetableAsyncQueryHandler extends AsyncQueryHandler {
        public NormalTimetableAsyncQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);

            String exdate = "";

            Bundle args = getArguments();

            if (args.containsKey("exdate"))
                exdate = args.getString("exdate");

            cursorAdapter = createTimetableAdapter(mActivity, cursor, false, exdate);
            lv.setAdapter(cursorAdapter);
        }
    }

}
