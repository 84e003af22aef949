/*
 * Shows the detail page for one timetable slot inside the host dialog,
 * TimeTableDialogBaseFragment. onCreateView fills the title, time, class, teacher and custom
 * title/note views from the argument Bundle, then wires three buttons. One button closes the host,
 * one moves the host to its next page, and one clears the slot's custom title and note in the
 * content provider after a confirmation dialog. changeCustomTimeTable later re-reads those two
 * columns from the provider and shows them. It relies on the bundle, mContext and the two custom
 * views that onCreateView sets, so it must run after onCreateView.
 */
package jp.braretix.android.kpku.timetable;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.databases.SQLiteProviderCurriculum;

public class TimeTableDialogFragment extends Fragment {

    /**
     * Host dialog that the button handlers call back into. It is null until setTargetFragment
     * runs, so it has to be set before any of those clicks arrive.
     */
    public TimeTableDialogBaseFragment fragment;
    /**
     * Activity captured in onCreateView. Toasts, the confirmation dialog and every provider query
     * and update go through it.
     */
    Context mContext;

    /**
     * Kept as fields, unlike the other views, because the clear handler reads title2 and
     * changeCustomTimeTable rewrites both after onCreateView has returned.
     */
    TextView title2;
    TextView teacher2;
    /**
     * Argument Bundle saved in onCreateView so that changeCustomTimeTable can rebuild the same
     * provider selection later.
     */
    Bundle bundle;


    /**
     * Stores the Bundle as the fragment arguments. The fragment has no Bundle of its own until
     * onCreateView reads them back through getArguments.
     */
    public static TimeTableDialogFragment newInstance(Bundle bundle) {
        TimeTableDialogFragment fragment = new TimeTableDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Only stores the host reference in a field. It takes one argument, so it is not the
     * framework's setTargetFragment(Fragment, int), and no target is registered with the
     * FragmentManager.
     */
    public void setTargetFragment(TimeTableDialogBaseFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContext = this.getActivity();
        // fragment_timetable_dialog を Viewとして読み込む
        View layout = inflater.inflate(
                R.layout.fragment_timetable_dialog,
                container,
                false
        );
        bundle = getArguments();
        TextView title = (TextView)layout.findViewById(R.id.title);
        TextView timefrom = (TextView)layout.findViewById(R.id.time1);
        TextView class_name = (TextView)layout.findViewById(R.id.title1);
        TextView teacher = (TextView)layout.findViewById(R.id.teacher1);
        TextView timeto = (TextView)layout.findViewById(R.id.time2);
        title2 = (TextView)layout.findViewById(R.id.title2);
        teacher2 = (TextView)layout.findViewById(R.id.teacher2);
        TextView button = (TextView)layout.findViewById(R.id.button);
        CardView bottomCardView = (CardView)layout.findViewById(R.id.bottomCardView);

        // A week of "0" marks a special entry: the title is the class name plus a memo suffix, and
        // the time views keep their layout text. Values "1" to "6" map to Monday through Saturday,
        // and any other value maps to Sunday. For example, week "3" and period "2" give
        // "水曜日2時限のスケジュール".
        String week = bundle.getString("week");
        if(week.equals("0")){
            title.setText(bundle.getString("class")+"のメモ");
        }else{
            String day_of_week = "";
            if(week.equals("1")){
                day_of_week = "月";
            }else if(week.equals("2")){
                day_of_week = "火";
            }else if(week.equals("3")){
                day_of_week = "水";
            }else if(week.equals("4")){
                day_of_week = "木";
            }else if(week.equals("5")){
                day_of_week = "金";
            }else if(week.equals("6")){
                day_of_week = "土";
            }else{
                day_of_week = "日";
            }

            title.setText(day_of_week+"曜日"+bundle.getString("period")+"時限のスケジュール");

            // Both time views get the same range text: timefrom "A" and timeto "B" give "A〜B".
            String time = bundle.getString("timefrom")+"〜"+bundle.getString("timeto");

            timefrom.setText(time);
            timeto.setText(time);
        }

        String class_name_string  = bundle.getString("class");
        String teacher_name_string  = bundle.getString("teacher");
        String customtitle_string  = bundle.getString("customtitle");
        String customnote_string  = bundle.getString("customnote");

        // A null or empty argument leaves the view's layout text in place instead of blanking it.
        if(class_name_string!=null&&!class_name_string.equals("")){
            class_name.setText(class_name_string);
        }

        if(teacher_name_string!=null&&!teacher_name_string.equals("")){
            teacher.setText(teacher_name_string);
        }

        // The clear handler treats the text 登録なし in title2 as meaning that nothing is saved.
        // Whatever this sets, or the layout default, decides whether clearing is offered.
        if(customtitle_string!=null&&!customtitle_string.equals("")){
            title2.setText(customtitle_string);
        }

        if(customnote_string!=null&&!customnote_string.equals("")){
            teacher2.setText(customnote_string);
        }

        // Closes the whole host dialog, not just this page.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                fragment.destroy();
            }
        });

        // Tapping the bottom card asks the host to switch to its next page.
        bottomCardView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                fragment.goNextPage();
            }
        });

        TextView clear_button = (TextView)layout.findViewById(R.id.clear_button);
        clear_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // While title2 shows the 登録なし placeholder, a toast is shown and no dialog or
                // provider update follows.
                if(title2.getText().equals("登録なし")) {
                    Toast.makeText(mContext, "追加スケジュールが登録されていないため削除できません。", Toast.LENGTH_SHORT).show();
                }else{
                    new AlertDialog.Builder(mContext)
                            .setTitle("確認")
                            .setMessage("追加スケジュールを削除しますか？")
                            .setNeutralButton("いいえ", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            })
                            .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Both columns are set to empty strings rather than the row
                                    // being deleted, so the slot itself stays in the table.
                                    ContentValues values = new ContentValues();
                                    values.put("customtitle", "");
                                    values.put("customnote", "");
                                    // A special entry (week "0") is cleared in SPECIAL_TIMETABLE by
                                    // class name, as TimeTableDialog2Fragment saves it. Otherwise
                                    // only the NORMAL_TIMETABLE_BASE row whose time_number and
                                    // day_of_week match this slot's period and week arguments is
                                    // cleared. For plain digit values LIKE acts as an exact match.
                                    if(getArguments().getString("week").equals("0")){
                                        mContext.getContentResolver().update(
                                                SQLiteProviderCurriculum.Contract.SPECIAL_TIMETABLE.contentUri,
                                                values,
                                                "class_name like ?",
                                                new String[]{getArguments().getString("class")}
                                        );
                                    }else {
                                        mContext.getContentResolver().update(
                                                SQLiteProviderCurriculum.Contract.NORMAL_TIMETABLE_BASE.contentUri,
                                                values,
                                                "time_number like ? and day_of_week like ?",
                                                new String[]{getArguments().getString("period"), getArguments().getString("week")}
                                        );
                                    }

                                    // After the update the host is destroyed, so this page's views
                                    // are not refreshed to show the cleared values.
                                    Toast.makeText(mContext, "追加スケジュールを削除しました。", Toast.LENGTH_LONG).show();


                                    dialog.cancel();
                                    fragment.destroy();
                                }
                            })
                            .create()
                            .show();
                }
            }
        });

        // 作成したViewを返り値として返却。
        return layout;

    }

    /**
     * Queries the same row the clear handler targets and shows its customtitle and customnote,
     * with 登録なし standing in for an empty value. Only the first matching row is read.
     */
    public void changeCustomTimeTable(){
        String week = bundle.getString("week");
        if(week.equals("0")){
            Cursor cursor = mContext.getContentResolver().query(
                    SQLiteProviderCurriculum.Contract.SPECIAL_TIMETABLE.contentUri,
                    null,
                    "class_name like ?",
                    new String[]{bundle.getString("class")},
                    null
            );
            // Positions on the first row, since the cursor starts before it. Any further matches
            // are ignored.
            cursor.moveToPosition(0);
            String customtitle = cursor.getString(cursor.getColumnIndex("customtitle"));
            String customnote = cursor.getString(cursor.getColumnIndex("customnote"));

            if(!customtitle.equals("")) {
                title2.setText(cursor.getString(cursor.getColumnIndex("customtitle")));
            }else{
                title2.setText("登録なし");
            }
            if(!customnote.equals("")) {
                teacher2.setText(cursor.getString(cursor.getColumnIndex("customnote")));
            }else{
                teacher2.setText("登録なし");
            }
            // Closed only after all three column reads, because each setText reads from the cursor
            // again.
            cursor.close();
        }else {
            // The arguments are in day_of_week, time_number order here, which is the reverse of
            // the clear handler, but each value still pairs with its own column.
            Cursor cursor = mContext.getContentResolver().query(
                    SQLiteProviderCurriculum.Contract.NORMAL_TIMETABLE_BASE.contentUri,
                    null,
                    "day_of_week like ? and time_number like ?",
                    new String[]{bundle.getString("week"), bundle.getString("period")},
                    null
            );
            cursor.moveToPosition(0);
            String customtitle = cursor.getString(cursor.getColumnIndex("customtitle"));
            String customnote = cursor.getString(cursor.getColumnIndex("customnote"));

            if(!customtitle.equals("")) {
                title2.setText(cursor.getString(cursor.getColumnIndex("customtitle")));
            }else{
                title2.setText("登録なし");
            }
            if(!customnote.equals("")) {
                teacher2.setText(cursor.getString(cursor.getColumnIndex("customnote")));
            }else{
                teacher2.setText("登録なし");
            }
            cursor.close();
        }
    }

}
