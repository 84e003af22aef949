/*
 * Second page of the timetable dialog. It edits a custom title and note for one class slot and
 * writes them through the curriculum content provider. The argument bundle selects the row: week
 * "0" means a special class keyed by "class"; otherwise "week" and "period" key a weekly slot.
 * After a save it calls goFormerPage on the TimeTableDialogBaseFragment passed to
 * setTargetFragment, which must be set before the button is used.
 */
package jp.braretix.android.kpku.timetable;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.joanzapata.iconify.widget.IconTextView;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.databases.SQLiteProviderCurriculum;

public class TimeTableDialog2Fragment extends Fragment{

    Context mContext;
    Activity mActivity;

    public TimeTableDialogBaseFragment fragment;


    public static TimeTableDialog2Fragment newInstance(Bundle bundle) {
        TimeTableDialog2Fragment fragment = new TimeTableDialog2Fragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * This overload takes the dialog base fragment and only stores it in the public field; it is
     * separate from Fragment's own target-fragment mechanism.
     */
    public void setTargetFragment(TimeTableDialogBaseFragment f){
        fragment = f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContext = getActivity();
        mActivity = getActivity();
        View rootView = inflater.inflate(R.layout.fragment_timetable_dialog2, container, false);

        Bundle b = getArguments();


        TextView title = (TextView)rootView.findViewById(R.id.title);
        final EditText edit1 = (EditText) rootView.findViewById(R.id.edit1);
        final EditText edit2 = (EditText) rootView.findViewById(R.id.edit2);
        TextView button = (TextView) rootView.findViewById(R.id.button);


        // The bundle must contain "week"; a missing value makes the equals calls below throw.
        String week = b.getString("week");


        // "0" marks a special (non-weekly) class
        if(week.equals("0")){
            String className = b.getString("class");
            title.setText("『" + className + "』のメモ");
        }else {


            String titletext = "";

            if (week.equals("1")) {
                titletext = "月";
            } else if (week.equals("2")) {
                titletext = "火";
            } else if (week.equals("3")) {
                titletext = "水";
            } else if (week.equals("4")) {
                titletext = "木";
            } else if (week.equals("5")) {
                titletext = "金";
            } else if (week.equals("6")) {
                titletext = "土";
            } else {
                titletext = "日";
            }
            String time = b.getString("period");
            title.setText(titletext + "曜日" + time + "時限のスケジュール");
        }

        String customTitle = b.getString("customtitle");
        String customNote = b.getString("customnote");

        // Both branches set the same hint; only whether the stored title is filled in differs.
        if(customTitle != null && !customTitle.equals("")){
            edit1.setHint("登録なし");
            edit1.setText(customTitle);
        }else{
            edit1.setHint("登録なし");
        }

        if(customNote != null && !customNote.equals("")){
            edit2.setHint("登録なし");
            edit2.setText(customNote);
        }else{
            edit2.setHint("登録なし");
        }

        button.setText("完了");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String c1 = edit1.getText().toString();
                String c2 = edit2.getText().toString();

                // A note without a title is rejected with a toast, and nothing is saved while the
                // page stays open. Both fields empty clears the stored pair; any other combination
                // saves both fields as typed, including a title with an empty note.
                if(c1.equals("") && !c2.equals("")){
                    Toast.makeText(mContext, "タイトルなしでの登録はできません。\n" +
                            "タイトルを入力するか、備考を削除してください。", Toast.LENGTH_LONG).show();
                }else{
                    ContentValues values = new ContentValues();
                    if(c1.equals("") && c2.equals("")){
                        values.put("customtitle", "");
                        values.put("customnote", "");
                    }else{
                        values.put("customtitle", edit1.getText().toString());
                        values.put("customnote", edit2.getText().toString());
                    }

                    // The keyboard is closed before the pager slides back to the first page.
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    if(b.getString("week").equals("0")){
                        // Special rows (which have no day_of_week column) match class_name.
                        // Weekly rows below match day_of_week and time_number.
                        mContext.getContentResolver().update(SQLiteProviderCurriculum.Contract.SPECIAL_TIMETABLE.contentUri, values, "class_name like ?", new String[]{b.getString("class")});
                    }else {
                        mContext.getContentResolver().update(SQLiteProviderCurriculum.Contract.NORMAL_TIMETABLE_BASE.contentUri, values, "day_of_week like ? and time_number like ?", new String[]{b.getString("week"), b.getString("period")});

                    }

                    // Returns to the first dialog page, which reloads the values just written.
                    fragment.goFormerPage(v);
                }



            }
        });


        IconTextView clearTitle = (IconTextView) rootView.findViewById(R.id.clear_title);
        IconTextView clearContent = (IconTextView) rootView.findViewById(R.id.clear_content);

        clearTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The clear icons only empty the field; nothing is stored until the button is
                // pressed.
                edit1.setText("");
            }
        });

        clearContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edit2.setText("");
            }
        });



        return rootView;
    }
}
