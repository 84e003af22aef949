/*
 * Collects sharing details for an item before upload: a name, an optional description, and a
 * publish start and end time. Each time is picked with a date card and then a time card, while the
 * main form in a scroll view is hidden. When confirmed, the choices are written into the same
 * Bundle that was passed as arguments, and that Bundle is handed to the hosting
 * FileShareActivity's startUpload. The requestCode argument picks between two modes: folder mode
 * asks for a typed folder name, and file mode shows the name already in the Bundle.
 */
package jp.braretix.android.kpku.educator.share;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.util.UtilityClass;

/**
 * Must be created through newInstance so that getArguments returns a Bundle. The host activity
 * must be a FileShareActivity, because the confirm handler casts to it.
 */
public class FileShareDialogFragment extends DialogFragment{
    public FileShareDialogFragment fragment;

    ScrollView parentCard;
    CardView startDateCard, startTimeCard, endDateCard, endTimeCard, folderCard;
    TextView fileName, publishStartLabel, publishEndLabel, descriptionTextView, completeButton;
    EditText folderName, descriptionEditText;
    Button publishStartButton, publishDateStartCompleteButton, publishTimeStartCompleteButton;
    Button publishEndButton, publishDateEndCompleteButton, publishTimeEndCompleteButton;

    DatePicker publishStartDatePicker, publishEndDatePicker;
    TimePicker publishStartTimePicker, publishEndTimePicker;

    Bundle gotBundle;
    Context mContext;

    /**
     * A value of -1 means the matching time has not been chosen yet, and the confirm handler
     * refuses to proceed while either timestamp still holds it.
     */
    long startTimeStamp = -1;
    long endTimeStamp = -1;

    /**
     * Set once in onCreateView from the requestCode argument. The confirm handler reads it to
     * decide whether a typed folder name is required and which Bundle keys to write.
     */
    boolean folderFlag = false;

    /**
     * The dialog's window is styled here rather than in onCreateView, because by this callback the
     * Dialog exists. The transparent background and MATCH_PARENT size let the inflated layout fill
     * the screen without the default dialog frame.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Dialog dialog = getDialog();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Back presses and outside taps do not close the dialog, so the only dismiss calls in this
        // class are the two that follow startUpload.
        setCancelable(false);
        mContext = getActivity();
        View view = inflater.inflate(R.layout.fragment_fileshare_dialog, container,false);

        // Kept as a field because the confirm handler later adds its results to this same Bundle
        // instance before passing it on.
        gotBundle = getArguments();

        // request code 104 means a folder is being created instead of a file
        if(gotBundle.getInt("requestCode") == FileShareActivity.REQUEST_FOLDER){
            folderFlag = true;
        }else{
            folderFlag = false;
        }

        parentCard = (ScrollView)view.findViewById(R.id.parent_card);
        startDateCard = (CardView)view.findViewById(R.id.start_date_card);
        startTimeCard = (CardView)view.findViewById(R.id.start_time_card);
        endDateCard = (CardView)view.findViewById(R.id.end_date_card);
        endTimeCard = (CardView)view.findViewById(R.id.end_time_card);

        fileName = (TextView)view.findViewById(R.id.file_name);

        folderName = (EditText) view.findViewById(R.id.folder_name);
        folderCard = (CardView)view.findViewById(R.id.folder_card);

        publishStartButton = (Button)view.findViewById(R.id.publish_start);
        publishStartLabel = (TextView)view.findViewById(R.id.start_input);
        publishStartDatePicker = (DatePicker)view.findViewById(R.id.start_datepicker);
        publishStartTimePicker = (TimePicker)view.findViewById(R.id.start_timepicker);
        publishDateStartCompleteButton = (Button)view.findViewById(R.id.date_start_button);
        publishTimeStartCompleteButton = (Button)view.findViewById(R.id.time_start_button);

        publishEndButton = (Button)view.findViewById(R.id.publish_end);
        publishEndLabel = (TextView)view.findViewById(R.id.end_input);
        publishEndDatePicker = (DatePicker)view.findViewById(R.id.end_datepicker);
        publishEndTimePicker = (TimePicker)view.findViewById(R.id.end_timepicker);
        publishDateEndCompleteButton = (Button)view.findViewById(R.id.date_end_button);
        publishTimeEndCompleteButton = (Button)view.findViewById(R.id.time_end_button);

        descriptionTextView = (TextView)view.findViewById(R.id.description_label);
        descriptionEditText = (EditText)view.findViewById(R.id.description_input);
        completeButton = (TextView)view.findViewById(R.id.button);

        // Initial state shows only the main form. Each handler below shows exactly one of the five
        // panels and hides the other four, so the panels behave as a single-screen sequence.
        parentCard.setVisibility(View.VISIBLE);
        startDateCard.setVisibility(View.GONE);
        startTimeCard.setVisibility(View.GONE);
        endDateCard.setVisibility(View.GONE);
        endTimeCard.setVisibility(View.GONE);

        // In file mode the displayed name comes from the incoming "name" key and cannot be edited.
        // In folder mode the user types it into folderName instead.
        if(folderFlag){
            fileName.setVisibility(View.GONE);
            folderName.setVisibility(View.VISIBLE);
        }else{
            fileName.setVisibility(View.VISIBLE);
            folderCard.setVisibility(View.GONE);
            fileName.setText(gotBundle.getString("name"));
        }

        // Starts the start-time flow: publish start button, then the date card, then the time
        // card, then back to the main form.
        publishStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentCard.setVisibility(View.GONE);
                startDateCard.setVisibility(View.VISIBLE);
                startTimeCard.setVisibility(View.GONE);
                endDateCard.setVisibility(View.GONE);
                endTimeCard.setVisibility(View.GONE);
            }
        });

        publishEndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentCard.setVisibility(View.GONE);
                startDateCard.setVisibility(View.GONE);
                startTimeCard.setVisibility(View.GONE);
                endDateCard.setVisibility(View.VISIBLE);
                endTimeCard.setVisibility(View.GONE);
            }
        });

        // Only switches to the time card. The picked date is not read until the time is confirmed,
        // so the date picker keeps its value in the meantime.
        publishDateStartCompleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                parentCard.setVisibility(View.GONE);
                startDateCard.setVisibility(View.GONE);
                startTimeCard.setVisibility(View.VISIBLE);
                endDateCard.setVisibility(View.GONE);
                endTimeCard.setVisibility(View.GONE);
            }
        });

        publishDateEndCompleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentCard.setVisibility(View.GONE);
                startDateCard.setVisibility(View.GONE);
                startTimeCard.setVisibility(View.GONE);
                endDateCard.setVisibility(View.GONE);
                endTimeCard.setVisibility(View.VISIBLE);
            }
        });

        // Reads both start pickers together, updates the visible label and timestamp, then returns
        // to the main form.
        publishTimeStartCompleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String year = String.valueOf(publishStartDatePicker.getYear());
                // DatePicker.getMonth is zero-based, so 1 is added. For example, picking March
                // gives 2 from the picker and 3 here.
                String month = String.valueOf(UtilityClass.dateconvert(publishStartDatePicker.getMonth() + 1));
                String day = String.valueOf(UtilityClass.dateconvert(publishStartDatePicker.getDayOfMonth()));
                String hour = String.valueOf(UtilityClass.dateconvert(publishStartTimePicker.getCurrentHour()));
                String minute = String.valueOf(UtilityClass.dateconvert(publishStartTimePicker.getCurrentMinute()));

                // Human-readable label only. The stored value is the timestamp computed on the
                // next lines from the same five strings.
                String beforeDate = year +"/"+month+"/"+day+" "+hour+":"+minute;

                publishStartLabel.setText(beforeDate);
                // The start time stays at -1 until this runs, so skipping the time card leaves the
                // start unset.
                startTimeStamp = UtilityClass.convertIntegerToTimestamp(year, month, day, hour, minute);

                parentCard.setVisibility(View.VISIBLE);
                startDateCard.setVisibility(View.GONE);
                startTimeCard.setVisibility(View.GONE);
                endDateCard.setVisibility(View.GONE);
                endTimeCard.setVisibility(View.GONE);

            }
        });

        // Mirrors the start-time handler for the end pickers, end label and endTimeStamp.
        publishTimeEndCompleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String year = String.valueOf(publishEndDatePicker.getYear());
                String month = String.valueOf(UtilityClass.dateconvert(publishEndDatePicker.getMonth() + 1));
                String day = String.valueOf(UtilityClass.dateconvert(publishEndDatePicker.getDayOfMonth()));
                String hour = String.valueOf(UtilityClass.dateconvert(publishEndTimePicker.getCurrentHour()));
                String minute = String.valueOf(UtilityClass.dateconvert(publishEndTimePicker.getCurrentMinute()));

                String afterDate = year +"/"+month+"/"+day+" "+hour+":"+minute;

                publishEndLabel.setText(afterDate);
                endTimeStamp = UtilityClass.convertIntegerToTimestamp(year, month, day, hour, minute);

                parentCard.setVisibility(View.VISIBLE);
                startDateCard.setVisibility(View.GONE);
                startTimeCard.setVisibility(View.GONE);
                endDateCard.setVisibility(View.GONE);
                endTimeCard.setVisibility(View.GONE);

            }
        });

        // Checks run in a fixed order: both times set, then start not after end, then a folder
        // name in folder mode. The first failure shows a toast and stops.
        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first so repeated taps cannot call startUpload twice. Every failure
                // branch re-enables it, while the success branches leave it disabled and dismiss.
                completeButton.setClickable(false);
                if(startTimeStamp == -1 || endTimeStamp == -1){
                    completeButton.setClickable(true);
                    Toast.makeText(getActivity(), "日付を入力してください。", Toast.LENGTH_LONG).show();
                }else{
                    // Equal start and end timestamps pass. Only a start strictly later than the
                    // end is rejected.
                    if(startTimeStamp > endTimeStamp){
                        completeButton.setClickable(true);
                        Toast.makeText(getActivity(), "日付の順序が正しくありません。", Toast.LENGTH_LONG).show();
                    }else{
                        if(folderFlag){
                            // Only an exactly empty string is rejected. A name made only of spaces
                            // passes this check.
                            if(folderName.getText().toString().equals("")){
                                completeButton.setClickable(true);
                                Toast.makeText(getActivity(), "フォルダ名を入力してください。", Toast.LENGTH_LONG).show();
                            }else{
                                // Overwrites any incoming "name" with the typed folder name.
                                // "folder_flag", "description", "publish_start" and "publish_end"
                                // are added alongside the original arguments such as
                                // "requestCode".
                                gotBundle.putBoolean("folder_flag", true);
                                gotBundle.putString("name",folderName.getText().toString());
                                gotBundle.putString("description", descriptionEditText.getText().toString());
                                gotBundle.putLong("publish_start", startTimeStamp);
                                gotBundle.putLong("publish_end", endTimeStamp);
                                ((FileShareActivity)getActivity()).startUpload(gotBundle);
                                dismiss();
                            }
                        }else{
                            // File mode keeps the "name" already in the Bundle, and the other keys
                            // are added the same way as in folder mode.
                            gotBundle.putBoolean("folder_flag", false);
                            gotBundle.putString("description", descriptionEditText.getText().toString());
                            gotBundle.putLong("publish_start", startTimeStamp);
                            gotBundle.putLong("publish_end", endTimeStamp);
                            ((FileShareActivity)getActivity()).startUpload(gotBundle);
                            dismiss();
                        }
                    }
                }
            }
        });

        return view;
    }

    /**
     * Attaches the Bundle as fragment arguments, which onCreateView reads. It should hold
     * "requestCode", and in file mode "name".
     */
    public static FileShareDialogFragment newInstance(Bundle b) {
        FileShareDialogFragment f = new FileShareDialogFragment();
        f.setArguments(b);

        return f;
    }
}
