/*
 * Shows the confirmation screen of a questionnaire and sends the answers. onCreateView parses the
 * answered questions from the "answeredquestions" argument, strips answer_flag from those whose
 * branch conditions are not met, and lists each still-flagged question with its answer while
 * copying it into cordinateQuestionDatas. The send button starts a chain over that array:
 * startAnswer finds the next file-attachment question (type 4) at or after a start index,
 * startUpload uploads its local file or reuses a stored file uuid, and endUpload records the uuid
 * and resumes startAnswer after it. When no type 4 question is left, startAnswer posts all
 * answers; network results come back through processMessage, and endAnswer opens the completion
 * dialog.
 */
package jp.braretix.android.kpku.questionnaire.confirm;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.network.NetworkDealer;
import jp.braretix.android.kpku.network.ParseDealer;
import jp.braretix.android.kpku.questionnaire.QuestionnaireActivity;
import jp.braretix.android.kpku.util.BaseHandlerFragment;
import jp.braretix.android.kpku.util.MyOkHttpCallback;
import jp.braretix.android.kpku.util.ProgressDialogFragment;
import jp.braretix.android.kpku.util.UtilityClass;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends BaseHandlerFragment, which provides the networkDealer field and the processMessage hook
 * that receives the MyOkHttpCallback results.
 */
public class QuestionnaireConfirmFragment extends BaseHandlerFragment {
    QuestionnaireActivity mActivity;
    Context mContext;
    Button confirmButton;
    ListView listView;

    /**
     * Holds the single progress dialog on screen; each network step dismisses the previous one
     * before showing its own, and processMessage dismisses it on every result.
     */
    ProgressDialogFragment progressDialogFragment;
    JSONArray questionDatas;//すべて回答済みのデータ

    JSONArray cordinateQuestionDatas;//有効な回答のデータ

    /**
     * Index in cordinateQuestionDatas of the type 4 question being handled; null until the first
     * send. startAnswer sets it just before calling startUpload, and startUpload's reuse branches
     * and endUpload write the file uuid at this index.
     */
    public Integer uploadingPosition = null;

    /**
     * Sets no arguments; the caller must supply "answeredquestions" before the view is created, or
     * onCreateView falls into its catch and returns the view without question rows.
     */
    public static QuestionnaireConfirmFragment newInstance() {

        return new QuestionnaireConfirmFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu below runs and hides the next action on this screen.
        setHasOptionsMenu(true);

        mContext = getActivity();
        // The host must be a QuestionnaireActivity; its questionArray and pickedQuestionnaireId
        // are read later.
        mActivity = (QuestionnaireActivity) getActivity();
        View v = inflater.inflate(R.layout.fragment_questionnaire_confirm, container, false);
       try {
            Bundle args = getArguments();
            String questionDatas_str = args.getString("answeredquestions");
            // A string that does not parse as a JSON array throws here, and the outer catch
            // returns the view with nothing added.
            questionDatas = new JSONArray(questionDatas_str);


            // Filled by the display loop in the order the questions are shown, so every index used
            // by the send chain refers to this array, not to questionDatas.
            cordinateQuestionDatas = new JSONArray();

            //回答済みだが分岐元の選択肢が選ばれていない設問からanswer_flagを外す処理
            for (int i = 0; i < questionDatas.length(); i++) {
                // Flags are removed in place during this pass. A question whose parent lost its
                // flag earlier in the array therefore loses its own too, while a parent placed
                // later is judged by its flag as it stands at that moment.
                JSONObject questionData = questionDatas.getJSONObject(i);
                if (questionData.has("answer_flag") && questionData.getBoolean("answer_flag")) {


                    // An answered question with branch conditions keeps its flag only if every
                    // entry is met: the parent must be an answered type 1 question whose chosen
                    // candidate uuid equals the entry's, or an answered type 2 question with that
                    // candidate among its choices. Example: entries for parents A and B, A matches
                    // but B's choice differs, so the flag is removed.
                    if (questionData.has("item_branch_choice") && questionData.getJSONArray("item_branch_choice").length() != 0) {
                        JSONArray question_item_branch_choice = questionData.getJSONArray("item_branch_choice");
                        for (int h = 0; h < question_item_branch_choice.length(); h++) {
                            JSONObject branch = question_item_branch_choice.getJSONObject(h);
                            String parent_question_item_uuid = branch.getString("parent_question_item_uuid");
                            String question_answer_candidate_uuid = branch.getString("question_answer_candidate_uuid");
                            boolean isExist = false;
                            // Every question is scanned, the child included; a match on any parent
                            // sets isExist, which is not reset within the entry, so one match is
                            // enough for that entry.
                            for (int j = 0; j < questionDatas.length(); j++) {
                                JSONObject otherquestionData = questionDatas.getJSONObject(j);
                                // Single and multiple choice questions can be branch parents; a
                                // matching uuid on any other type never counts.
                                if (otherquestionData.getInt("type") == 2 && otherquestionData.getString("uuid").equals(parent_question_item_uuid)
                                        && otherquestionData.has("answer_flag") && otherquestionData.getBoolean("answer_flag") && otherquestionData.has("answer_choices")) {
                                    for (int k = 0; k < otherquestionData.getJSONArray("answer_choices").length(); k++) {
                                        if (otherquestionData.getJSONArray("answer_choices").getJSONObject(k).getString("uuid").equals(question_answer_candidate_uuid)) {
                                            isExist = true;
                                        }
                                    }
                                }
                                if (otherquestionData.getInt("type") == 1) {
                                    if (otherquestionData.getString("uuid").equals(parent_question_item_uuid)) {
                                        if (otherquestionData.has("answer_flag") && otherquestionData.getBoolean("answer_flag")) {
                                            if (otherquestionData.has("answer_choice") && otherquestionData.getJSONObject("answer_choice").has("uuid")) {
                                                if (otherquestionData.getJSONObject("answer_choice").get("uuid").equals(question_answer_candidate_uuid)) {
                                                    isExist = true;
                                                }
                                            }
                                        }

                                    }
                                }
                            }
                            // One unmet entry is enough to remove the flag; later entries of the
                            // same question are still checked but cannot restore it.
                            if (!isExist) {
                                questionData.remove("answer_flag");
                                questionDatas.put(i, questionData);
                            }
                        }
                    }


                }
            }//分岐元の選択肢が選ばれていない設問からanswer_flagを外す処理end


            LinearLayout parent_layout = v.findViewById(R.id.parent_layout);
            // Only questions whose answer_flag is still true are shown and copied into
            // cordinateQuestionDatas; a question without the key, or with false, is skipped.
            for (int i = 0; i < questionDatas.length(); i++) {
                if (questionDatas.getJSONObject(i).has("answer_flag")) {
                    if (questionDatas.getJSONObject(i).getBoolean("answer_flag")) {

                        cordinateQuestionDatas.put(questionDatas.getJSONObject(i));
                        View clear_layout = inflater.inflate(R.layout.includer_questionnaire_double_short_blank_layout, null);
                        parent_layout.addView(clear_layout);
                        View question_layout = inflater.inflate(R.layout.includer_questionnaire_question_layout, null);

                        TextView questionNumber = question_layout.findViewById(R.id.question_number);
                        // The label uses the question's own order value, so "3" shows as Q3 and
                        // hidden questions leave gaps in the numbering.
                        questionNumber.setText("Q" + questionDatas.getJSONObject(i).getString("order"));

                        TextView requireTag = question_layout.findViewById(R.id.tag);
                        TextView unrequireTag = question_layout.findViewById(R.id.tag2);
                        //必須の場合はtagに、任意の場合はtag2に。
                        if (mActivity.questionArray.getJSONObject(i).has("is_required") && mActivity.questionArray.getJSONObject(i).getString("is_required").equals("true")) {
                            requireTag.setVisibility(View.VISIBLE);
                            unrequireTag.setVisibility(View.GONE);
                        } else {
                            requireTag.setVisibility(View.GONE);
                            unrequireTag.setVisibility(View.VISIBLE);
                        }


                        if (questionDatas.getJSONObject(i).has("content")) {
                            TextView contentText = question_layout.findViewById(R.id.content_text);
                            contentText.setText(questionDatas.getJSONObject(i).getString("content"));
                        }
                        if (questionDatas.getJSONObject(i).has("detail")) {
                            // An empty detail leaves the layout's detail text as it was inflated.
                            if (!questionDatas.getJSONObject(i).getString("detail").equals("")) {


                                TextView detailText = question_layout.findViewById(R.id.detail_text);
                                detailText.setText(questionDatas.getJSONObject(i).getString("detail"));
                            }
                        }

                        TextView typeText = question_layout.findViewById(R.id.type_text);

                        // Types 1 to 4 get a label; any other type leaves the label as inflated
                        // and gets no answer rows beyond the header below.
                        switch (questionDatas.getJSONObject(i).getInt("type")) {
                            case 1:
                                typeText.setText("【単一選択式】");
                                break;
                            case 2:
                                typeText.setText("【複数選択式】");
                                break;
                            case 3:
                                typeText.setText("【自由記述式】");
                                break;
                            case 4:
                                typeText.setText("【ファイル添付】");
                                break;
                        }
                        parent_layout.addView(question_layout);

                        TextView answer_layout = (TextView) inflater.inflate(R.layout.includer_questionnaire_answer_layout, null);
                        answer_layout.setText("あなたの回答");
                        parent_layout.addView(answer_layout);


                        switch (questionDatas.getJSONObject(i).getInt("type")) {
                            case 1:
                                // Shows the chosen option as one checked cell; without
                                // answer_choice no cell is added.
                                if (questionDatas.getJSONObject(i).has("answer_choice")) {
                                    JSONObject answer_choice = questionDatas.getJSONObject(i).getJSONObject("answer_choice");

                                    CheckedTextView checkedTextView = (CheckedTextView) inflater.inflate(R.layout.includer_questionnaire_choice_layout_cell, null);
                                    checkedTextView.setText(answer_choice.getString("content"));
                                    checkedTextView.setChecked(true);
                                    parent_layout.addView(checkedTextView);
                                }


                                break;
                            case 2:
                                if (questionDatas.getJSONObject(i).has("answer_choices")) {
                                    JSONArray answer_choices = questionDatas.getJSONObject(i).getJSONArray("answer_choices");

                                    for (int j = 0; j < answer_choices.length(); j++) {

                                        CheckedTextView checkedTextView = (CheckedTextView) inflater.inflate(R.layout.includer_questionnaire_choice_layout_cell, null);
                                        checkedTextView.setText(answer_choices.getJSONObject(j).getString("content"));
                                        checkedTextView.setChecked(true);
                                        parent_layout.addView(checkedTextView);
                                        // Separators go only between cells, so three choices give
                                        // cell, border, cell, border, cell.
                                        if (j + 1 != answer_choices.length()) {
                                            View clear_layout1 = inflater.inflate(R.layout.includer_questionnaire_border_shallow_layout, null);
                                            parent_layout.addView(clear_layout1);
                                        }


                                    }
                                }
                                break;
                            case 3:
                                // A flagged type 3 question must carry answer_text; without it
                                // getString throws, and the outer catch ends the list at this
                                // question.
                                String answer_text = questionDatas.getJSONObject(i).getString("answer_text");
                                LinearLayout textLayout = (LinearLayout) inflater.inflate(R.layout.includer_questionnaire_textview, null);
                                TextView answerTextView = textLayout.findViewById(R.id.text_view);
                                answerTextView.setText(answer_text);
                                parent_layout.addView(textLayout);
                                break;

                            case 4:

                                // The raw URI string is shown if the query yields no cursor or an
                                // empty display name.
                                String filename = "";
                                if (questionDatas.getJSONObject(i).has("answer_file_uri")) {
                                    String fileuri = questionDatas.getJSONObject(i).getString("answer_file_uri");
                                    filename=fileuri;
                                    Uri returnUri = Uri.parse(fileuri);
                                    // The content resolver supplies the display name the user
                                    // knows the file by, rather than the URI.
                                    Cursor returnCursor = mContext.getContentResolver().query(returnUri, null, null, null, null);
                                    if (returnCursor != null) {
                                        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                        returnCursor.moveToFirst();
                                        String display_name = returnCursor.getString(nameIndex);
                                        returnCursor.close();
                                        // Only a non-empty display name replaces the URI string.
                                        if(!display_name.equals("")){
                                            filename=display_name;
                                        }
                                    }

                                }else if(questionDatas.getJSONObject(i).has("answers") && questionDatas.getJSONObject(i).getJSONArray("answers").length()!=0
                                        && !questionDatas.getJSONObject(i).getJSONArray("answers").getJSONObject(0).isNull("file")){
                                    // Without a local URI the name comes from the file of the
                                    // first stored answer; with neither, as startUpload allows,
                                    // no name is shown.
                                    filename=questionDatas.getJSONObject(i).getJSONArray("answers").getJSONObject(0).getJSONObject("file").getString("file_name");
                                }

                                LinearLayout fileLayout = (LinearLayout) inflater.inflate(R.layout.includer_questionnaire_textview, null);
                                TextView fileNameTextView = fileLayout.findViewById(R.id.text_view);
                                fileNameTextView.setText(filename);
                                parent_layout.addView(fileLayout);


                                break;
                        }


                    }
                }
            }

            // After the list come a spacer, the send button and another spacer.
            View clear_layout2 = inflater.inflate(R.layout.includer_questionnaire_double_short_blank_layout, null);
            parent_layout.addView(clear_layout2);


            View red_button_layout = inflater.inflate(R.layout.includer_red_button_layout, null);

            confirmButton = red_button_layout.findViewById(R.id.red_button);
            confirmButton.setText("以上の内容で送信");
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Disabled first so repeated taps cannot start a second send. Each failure
                        // path turns it back on, including this catch, which receives exceptions
                        // thrown directly by startAnswer and startUpload.
                        confirmButton.setClickable(false);

                        // A null start index makes startAnswer scan cordinateQuestionDatas from
                        // index 0.
                        startAnswer(null);
                    } catch (Exception e) {
                        UtilityClass.connectionError(getActivity(), e);
                        confirmButton.setClickable(true);

                    }
                }
            });
            parent_layout.addView(red_button_layout);

            View clear_layout3 = inflater.inflate(R.layout.includer_questionnaire_double_short_blank_layout, null);
            parent_layout.addView(clear_layout3);


            ((QuestionnaireActivity) getActivity()).getSupportActionBar().setTitle("回答確認画面");


        } catch (Exception e) {
            // Any failure while building the list lands here; the view is still returned with the
            // rows added before the error.
            UtilityClass.connectionError(getActivity(), e);
            e.printStackTrace();
            if (confirmButton != null) {
                confirmButton.setClickable(true);
            }
        }
        return v;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        // The shared menu is inflated with its next action hidden.
        menuInflater.inflate(R.menu.next_menu, menu);
        menu.findItem(R.id.action_next).setVisible(false);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every selected item is reported as handled, and no action is taken.
        item.getItemId();

        return true;
    }
@Override
public void processMessage(Message msg) {

        // The progress dialog is dismissed first for every result, success or failure.
        try{
            if(progressDialogFragment!=null){
                progressDialogFragment.dismiss();
            }



        switch (msg.what) {
            // Both failure codes show the error and re-enable the send button so the user can
            // retry; any code not listed here only dismisses the dialog.
            case UtilityClass.FAIL_FILE_UPLOAD:
                UtilityClass.connectionError(getActivity(),msg);
                confirmButton.setClickable(true);


                break;


            case UtilityClass.FAIL_QUESTIONNAIRE_ANSWER:
                UtilityClass. connectionError(getActivity(),msg);
                confirmButton.setClickable(true);

                break;

            case UtilityClass.SUCCESS_FILE_UPLOAD:
                endUpload(msg);
                break;

            case UtilityClass.SUCCESS_QUESTIONNAIRE_ANSWER:
                endAnswer(msg);
                break;

        }

        }catch(Exception e){

            // Exceptions thrown inside the handlers end here with a fixed message.
            UtilityClass. connectionError(getActivity(),"通信結果の取得に失敗しました。");

        }
    }

//回答ファイルをアップロード
public void startUpload(int position) throws Exception {

    // Three cases settle the file for the question at position. A non-empty local URI is uploaded
    // with the MIME type the content resolver reports, and the chain waits for the result in
    // processMessage. A stored earlier answer with a named file reuses that file's uuid, and with
    // no file at all the uuid is empty; in both of these cases the chain continues at once through
    // startAnswer. The reuse branches write at uploadingPosition, which equals position because
    // startAnswer sets it just before this call.
    JSONObject questionData = cordinateQuestionDatas.getJSONObject(position);
    if (questionData.has("answer_file_uri") && !questionData.getString("answer_file_uri").equals("")) {

        String fileUri = questionData.getString("answer_file_uri");
        ContentResolver cR = getActivity().getContentResolver();
        MimeTypeMap.getSingleton();
        String type = cR.getType(Uri.parse(fileUri));

        if (progressDialogFragment != null) {//すでに表示されている場合
            progressDialogFragment.dismiss();
        }
        // Shown on the activity's fragment manager under the tag "qactivity", the same tag the
        // answer step uses.
        progressDialogFragment = ProgressDialogFragment.newInstance(getString(R.string.qu_connecting), getString(R.string.qu_uploadingfile), true, null);
        progressDialogFragment.show(getActivity().getSupportFragmentManager(), "qactivity");

        networkDealer = new NetworkDealer(getActivity());

        // The callback carries this fragment and the two result codes, so the outcome returns to
        // processMessage as SUCCESS_FILE_UPLOAD or FAIL_FILE_UPLOAD.
        networkDealer.uploadFileWithUri(new MyOkHttpCallback(null, this,null, UtilityClass.SUCCESS_FILE_UPLOAD, UtilityClass.FAIL_FILE_UPLOAD), getActivity(), Uri.parse(fileUri), type);

    }else if(questionData.has("answers") &&questionData.getJSONArray("answers").length()!=0 
            && questionData.getJSONArray("answers").getJSONObject(0).has("file") 
            && !questionData.getJSONArray("answers").getJSONObject(0).isNull("file")
            && questionData.getJSONArray("answers").getJSONObject(0).getJSONObject("file").has("file_name")){

        String fileuuid=questionData.getJSONArray("answers").getJSONObject(0).getJSONObject("file").getString("uuid");
        JSONObject uploadingQuestionData = cordinateQuestionDatas.getJSONObject(uploadingPosition);
        uploadingQuestionData.put("answer_file_uuid", fileuuid);
        cordinateQuestionDatas.put(uploadingPosition, uploadingQuestionData);
        // Resumes the scan after this question; with several reused files, startAnswer and
        // startUpload call each other once per file before the answers are sent.
        startAnswer(uploadingPosition);
    }
     else{
        JSONObject uploadingQuestionData = cordinateQuestionDatas.getJSONObject(uploadingPosition);
        // An empty uuid still marks the question as handled, so the answer built later carries an
        // empty file value.
        uploadingQuestionData.put("answer_file_uuid", "");
        cordinateQuestionDatas.put(uploadingPosition, uploadingQuestionData);
        startAnswer(uploadingPosition);
    }
}

    //回答ファイルのアップロード完了後（成功時）
    void endUpload(Message msg) {

        // A successful upload response must contain result.uuid; it becomes this question's
        // answer_file_uuid and the scan resumes at the next index. Any other response, or a parse
        // failure, shows the error and re-enables the send button.
        Bundle data = msg.getData();
        String body = data.getString("body");


        try {
            if (ParseDealer.getIsSuccessful(body).equals("true")) {

                JSONObject q_bodydata = new JSONObject(body);
                JSONObject q_resultset = q_bodydata.getJSONObject("result");
                String fileuuid = q_resultset.getString("uuid");

                JSONObject questionData = cordinateQuestionDatas.getJSONObject(uploadingPosition);
                questionData.put("answer_file_uuid", fileuuid);
                cordinateQuestionDatas.put(uploadingPosition, questionData);

                // Moves on to the next file question, or sends all answers if none remain.
                startAnswer(uploadingPosition);

            } else {
                UtilityClass.connectionError(getActivity(),msg);
                confirmButton.setClickable(true);

            }

        } catch (Exception e) {
            UtilityClass. connectionError(getActivity(),e);
            confirmButton.setClickable(true);

        }
    }

    //回答送信
    public void startAnswer(Integer lastUploaded) throws Exception {

        // Stays true only if no type 4 question is found from start onward; the answers are then
        // sent now, otherwise the upload chain calls back here later.
        boolean isUploaded=true;
        int start;
        // Resuming after the last handled index keeps any file question from being processed
        // twice. Example: types [1, 4, 3, 4] run startAnswer(null) to index 1; after that upload,
        // startAnswer(1) goes to index 3; then startAnswer(3) finds none and sends.
        if(lastUploaded!=null) start =lastUploaded+1;
        else start=0;
        //未処理のファイル添付設問があれば、先にそのファイルを処理する
        for (int i = start; i < cordinateQuestionDatas.length(); i++) {
            // Only the first remaining type 4 question is started; break leaves the rest to later
            // calls.
            if (cordinateQuestionDatas.getJSONObject(i).getInt("type") == 4) {
                isUploaded=false;
                uploadingPosition = i;
                startUpload(i);
                break;

            }
        }

        if(isUploaded){
        // Reached once every type 4 question has an answer_file_uuid; one element is built for
        // each entry of cordinateQuestionDatas, in order.
        JSONArray answers = new JSONArray();

        for (int i = 0; i < cordinateQuestionDatas.length(); i++) {
            JSONObject answerElement = new JSONObject();
            switch (cordinateQuestionDatas.getJSONObject(i).getInt("type")) {
                case 1:

                    JSONArray answerChoices1 = new JSONArray();

                    JSONObject answerChoice1 = new JSONObject();
                    // Without an answer_choice, the single entry carries an empty candidate uuid.
                    answerChoice1.put("question_answer_candidate_uuid",(cordinateQuestionDatas.getJSONObject(i).has("answer_choice")) ? cordinateQuestionDatas.getJSONObject(i).getJSONObject("answer_choice").getString("uuid"):"");
                    answerChoices1.put(answerChoice1);

                    // JSONObject.put with a null value removes the key, so the element has no
                    // content field.
                    answerElement.put("content", null);
                    answerElement.put("answer_choices", answerChoices1);
                    answerElement.put("question_item_uuid", cordinateQuestionDatas.getJSONObject(i).getString("uuid"));

                    break;


                //複数選択式の場合
                case 2:

                    JSONArray answerChoices2 = new JSONArray();
                    // A flagged type 2 question must have answer_choices; otherwise the exception
                    // propagates to whichever caller started this send, and that caller re-enables
                    // the button.
                    for (int j = 0; j < cordinateQuestionDatas.getJSONObject(i).getJSONArray("answer_choices").length(); j++) {
                        JSONObject answerChoice2 = new JSONObject();
                        answerChoice2.put("question_answer_candidate_uuid",cordinateQuestionDatas.getJSONObject(i).getJSONArray("answer_choices").getJSONObject(j).getString("uuid"));
                        answerChoices2.put(answerChoice2);
                    }
                    answerElement.put("content", null);
                    answerElement.put("answer_choices", answerChoices2);
                    answerElement.put("question_item_uuid", cordinateQuestionDatas.getJSONObject(i).getString("uuid"));
                    break;

                case 3:
                    answerElement.put("content", cordinateQuestionDatas.getJSONObject(i).getString("answer_text"));
                    answerElement.put("question_item_uuid", cordinateQuestionDatas.getJSONObject(i).getString("uuid"));
                    break;

                case 4:
                    // The upload chain sets this for each type 4 entry before this point, possibly
                    // as an empty string.
                    answerElement.put("file", cordinateQuestionDatas.getJSONObject(i).getString("answer_file_uuid"));
                    answerElement.put("question_item_uuid", cordinateQuestionDatas.getJSONObject(i).getString("uuid"));
                    break;
            }
            // A type outside 1 to 4 still adds an empty element.
            answers.put(answerElement);

        }

        if (progressDialogFragment != null) {//すでに表示されている場合
            progressDialogFragment.dismiss();
        }
        // Replaces any progress dialog left from the upload step.
        progressDialogFragment = ProgressDialogFragment.newInstance(getString(R.string.qu_connecting), getString(R.string.qu_sendinganswer), true, null);
        progressDialogFragment.show(getActivity().getSupportFragmentManager(), "qactivity");

        networkDealer = new NetworkDealer(getActivity());
        // The result returns through processMessage as SUCCESS_QUESTIONNAIRE_ANSWER or
        // FAIL_QUESTIONNAIRE_ANSWER; the questionnaire id comes from the host activity.
        networkDealer.uploadAnswer(new MyOkHttpCallback(null, this,null, UtilityClass.SUCCESS_QUESTIONNAIRE_ANSWER, UtilityClass.FAIL_QUESTIONNAIRE_ANSWER), answers, ((QuestionnaireActivity) getActivity()).pickedQuestionnaireId);
    }

    }

    //回答送信完了時（成功時）
    void endAnswer(Message msg) throws Exception {

        // On success, the server's result.after_message is passed to the completion dialog under
        // the "aftermessage" key it reads. The send button stays disabled; the user leaves through
        // that dialog's close button, which pops the back stack.
        Bundle data = msg.getData();
        String body = data.getString("body");

        try {
            if (ParseDealer.getIsSuccessful(body).equals("true")) {


                JSONObject bodyobj = new JSONObject(body);

                JSONObject resultObject = bodyobj.getJSONObject("result");
                String messageStr = resultObject.getString("after_message");

                Bundle bundle = new Bundle();
                bundle.putString("aftermessage", messageStr);
                QuestionnaireCompleteDialogFragment questionnaireCompleteDialogFragment = new QuestionnaireCompleteDialogFragment();
                questionnaireCompleteDialogFragment.setArguments(bundle);
                // Shown in a new transaction of the activity's fragment manager under the tag
                // "test".
                questionnaireCompleteDialogFragment.show(
                        getActivity().getSupportFragmentManager().beginTransaction(), "test");

                Toast.makeText(getActivity(), "アンケートの回答が完了しました。", Toast.LENGTH_LONG).show();

            } else {
                // Unsuccessful replies, and parse errors in the catch below, both re-enable the
                // button for a retry.
                UtilityClass. connectionError(getActivity(),msg);
                confirmButton.setClickable(true);


            }

        } catch (Exception e) {
            UtilityClass. connectionError(getActivity(),e);
            confirmButton.setClickable(true);

        }

    }


}
