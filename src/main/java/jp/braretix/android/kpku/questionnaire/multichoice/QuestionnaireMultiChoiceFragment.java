/*
 * Shows one multiple-choice question from the host activity's questionArray, picked by the
 * position in the fragment arguments, as a multi-select list of its answer_candidates with earlier
 * checks restored. onCreateView must run before the menu handlers, because its call to getData and
 * its list building fill myQuestionData, choices and listView, which the handlers read. The back
 * (home) and next items write the checked candidates and answer_flag into that same question
 * object and pass it to inputAnser. Next then moves on with goQuestionNext if the required rule
 * allows. An attached file adds a row whose button asks for storage permission and can start a
 * download.
 */
package jp.braretix.android.kpku.questionnaire.multichoice;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.questionnaire.QuestionnaireActivity;
import jp.braretix.android.kpku.util.UtilityClass;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionnaireMultiChoiceFragment extends Fragment {

    /**
     * Set in onCreateView before getData runs, since getData reads questionArray through it.
     */
    QuestionnaireActivity mActivity;
    Context mContext;

    /**
     * The question's object as held in the activity's questionArray, since JSONArray.getJSONObject
     * hands back the stored element; the menu handlers' puts therefore change that shared entry
     * directly.
     */
    JSONObject myQuestionData = null;
    /**
     * Filled by getData from the "qmyposition" argument; Bundle.getInt gives 0 when the key is
     * absent.
     */
    Integer myQuestionPosition = null;
    Integer totalQuestions = null;

    ListView listView;
    /**
     * Row labels, index i holding the content of candidate i, so list positions and choices
     * indices line up.
     */
    ArrayList<String> stringArrayList = new ArrayList<>();
    /**
     * Holds 0 to n-1 for n candidates; only its size is read, as the loop bound when the menu
     * handlers scan checked rows.
     */
    ArrayList<Integer> integerArrayList = new ArrayList<>();

    JSONArray choices;


    /**
     * Sets no arguments, so the caller must supply a Bundle with qmyposition and totalquestions
     * before the view is created; without one getData throws inside the try and the error goes to
     * connectionError.
     */
    public static QuestionnaireMultiChoiceFragment newInstance() {
        QuestionnaireMultiChoiceFragment fragment = new QuestionnaireMultiChoiceFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);

        mContext = getActivity();
        // Assumes the host is a QuestionnaireActivity; this cast sits outside the try, so another
        // host fails here uncaught.
        mActivity = (QuestionnaireActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_questionnaire_choice, container, false);
        Bundle args = getArguments();

        // Any missing key or wrong JSON type below jumps to the catch, which reports through
        // connectionError and still returns the partly filled view.
        try {

            getData();

            // リスト配列に選択肢を登録
            integerArrayList = new ArrayList<>();
            // Fresh lists on each view creation keep a recreated view from listing candidates
            // twice.
            stringArrayList = new ArrayList<>();

            choices = myQuestionData.getJSONArray("answer_candidates");
            for(int i= 0; i < choices.length(); i++){
                integerArrayList.add(i);
                stringArrayList.add(choices.getJSONObject(i).getString("content"));
            }

            // 質問番号セット
            TextView question_number = (TextView) view.findViewById(R.id.question_number);
            // For example, order "3" shows as "Q3".
            question_number.setText("Q"+myQuestionData.getString("order"));

            // 質問タイトルセット
            if (myQuestionData.has("content")){
                TextView content_text = (TextView) view.findViewById(R.id.content_text);
                content_text.setText(myQuestionData.getString("content"));
            }

            // 補足詳細セット
            if (myQuestionData.has("detail") && !myQuestionData.getString("detail").equals("")){
                TextView detail_text = (TextView) view.findViewById(R.id.detail_text);
                detail_text.setText(myQuestionData.getString("detail"));
            }

            // 質問タイプ選択
            TextView type_text = (TextView) view.findViewById(R.id.type_text);
            // A type outside 1 to 4 leaves type_text unchanged.
            switch (myQuestionData.getInt("type")){
                /**
                 * 1:単一選択方式, 2:復数選択方式, 3:自由記述方式, 4:ファイル添付方式
                 */
                case 1:
                    type_text.setText("【単一選択式】");
                    break;
                case 2:
                    type_text.setText("【複数選択式】");
                    break;
                case 3:
                    type_text.setText("【自由記述式】");
                    break;
                case 4:
                    type_text.setText("【ファイル添付】");
                    break;
            }

            // 【必須・任意】タグ
            TextView requireTag = (TextView) view.findViewById(R.id.tag);
            TextView unrequireTag = (TextView) view.findViewById(R.id.tag2);

            // Android's getString turns a boolean into text, so both true and "true" show the
            // required tag; an absent key or any other value shows the optional one.
            if (mActivity.questionArray.getJSONObject(myQuestionPosition).has("is_required") && mActivity.questionArray.getJSONObject(myQuestionPosition).getString("is_required").equals("true")) {
                requireTag.setVisibility(View.VISIBLE);
                unrequireTag.setVisibility(View.GONE);
            }else{
                requireTag.setVisibility(View.GONE);
                unrequireTag.setVisibility(View.VISIBLE);
            }

            listView = (ListView) view.findViewById(R.id.choise_list);
            ArrayAdapter<String> arrayAdapter =
                    new ArrayAdapter<>(mContext, R.layout.inflater_list_item_checked, stringArrayList);
            listView.setAdapter(arrayAdapter);
            // Multiple mode lets getCheckedItemPositions report every checked row for the menu
            // handlers.
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);



            // 前回回答がある場合
            if (!myQuestionData.has("answer_flag")&&myQuestionData.has("answers")&&myQuestionData.getJSONArray("answers").length()!=0) {
                // Restores an earlier answer from "answers" until this screen has saved one, using
                // only its first entry. Each answer_choice item is matched to a candidate by
                // question_answer_candidate_uuid against the candidate's uuid. A null or empty
                // answer_choice leaves every row unchecked.
                if (myQuestionData.getJSONArray("answers").getJSONObject(0).has("answer_choice")&&!myQuestionData.getJSONArray("answers").getJSONObject(0).isNull("answer_choice")&&myQuestionData.getJSONArray("answers").getJSONObject(0).getJSONArray("answer_choice").length()!=0) {

                    // For example, with candidates A, B and C and answer_choice holding the uuids
                    // of B and C, rows 1 and 2 end up checked; a uuid matching no candidate checks
                    // nothing.
                    for (int m = 0; m < choices.length(); m++) {
                        for (int n = 0; n < myQuestionData.getJSONArray("answers").getJSONObject(0).getJSONArray("answer_choice").length(); n++) {
                            if (myQuestionData.getJSONArray("answers").getJSONObject(0).getJSONArray("answer_choice").getJSONObject(n).getString("question_answer_candidate_uuid").equals(choices.getJSONObject(m).getString("uuid"))) {
                                listView.setItemChecked(m, true);
                            }
                        }
                    }
                }
            }

            // シリアライズデータ回答がある場合
            if (myQuestionData.has("answer_flag")&&myQuestionData.getBoolean("answer_flag")) {
                // Restores a selection saved by the menu handlers below, which store whole
                // candidate objects under answer_choices, so matching is by their uuid. Once saved,
                // this alone sets the checks.
                if(myQuestionData.getJSONArray("answer_choices")!=null){

                    // For example, if answer_choices holds the objects of candidates 0 and 2,
                    // their uuids match rows 0 and 2, which get checked.
                    for (int i = 0; i < choices.length(); i++) {
                        for (int j = 0; j < myQuestionData.getJSONArray("answer_choices").length(); j++) {
                            if (myQuestionData.getJSONArray("answer_choices").getJSONObject(j).getString("uuid").equals(choices.getJSONObject(i).getString("uuid"))) {
                                listView.setItemChecked(i, true);
                            }
                        }
                    }
                }
            }

            // 添付ファイルセット
            if(mActivity.questionArray.getJSONObject(myQuestionPosition).getString("file").equals("null")){
                // A JSON null file comes back from getString as the text "null", which hides the
                // attachment area.
                view.findViewById(R.id.attachment_layout).setVisibility(View.GONE);
            }else {
                // Any other value must be an object with file_name, or getJSONObject throws into
                // the catch.
                JSONObject file = mActivity.questionArray.getJSONObject(myQuestionPosition).getJSONObject("file");
                // Inflated without a parent and then added to attachment_layout below.
                View inflater_view_file = inflater.inflate(R.layout.includer_attachment_layout, null);
                ((TextView) inflater_view_file.findViewById(R.id.attachment_name)).setText(file.getString("file_name"));
                ((Button) inflater_view_file.findViewById(R.id.attachment_button)).setOnClickListener(new View.OnClickListener() {
                    // The file goes into the activity's requestFile first; the download starts
                    // here only when requestStrageAccessPermission returns false, and when it
                    // returns true this listener does nothing further.
                    @Override
                    public void onClick(View v) {
                        // リクエストファイル保持
                        ((QuestionnaireActivity) getActivity()).requestFile = file;
                        // 端末のストレージアクセス権を確認
                        if (!((QuestionnaireActivity) getActivity()).requestStrageAccessPermission()) {
                            // ファイルのDL
                            if (((QuestionnaireActivity) getActivity()).requestFile != null) {
                                ((QuestionnaireActivity) getActivity()).startDownload(((QuestionnaireActivity) getActivity()).requestFile);
                            }else{
                                UtilityClass.connectionError(getActivity(), "ファイル受信に失敗しました。");
                            }
                        }
                    }
                });
                ((LinearLayout) view.findViewById(R.id.attachment_layout)).addView(inflater_view_file);
            }

        } catch (Exception e){
            // Reports through connectionError instead of failing view creation.
            UtilityClass.connectionError(getActivity(),e);
        }

        return view;
    }

    /**
     * Reads the arguments set on the fragment and looks the question up by position; an
     * out-of-range position makes getJSONObject throw, which the caller's try catches.
     */
    private void getData() throws Exception{
        Bundle args = getArguments();
        totalQuestions = args.getInt("totalquestions");
        myQuestionPosition = args.getInt("qmyposition");
        myQuestionData =  mActivity.questionArray.getJSONObject(myQuestionPosition);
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
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.next_menu, menu);
        // myQuestionPosition+1 is an int, so the check compares numbers. With 5 questions,
        // position 3 shows action_next and position 4 leaves it as next_menu defines it.
        if(totalQuestions != myQuestionPosition+1) {
            menu.findItem(R.id.action_next).setVisible(true);
        }
    }

    /**
     * Every branch returns true, so each menu item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home: {// <-ActionBarの戻るボタンは　android.R.id.home

                try {
                    // Keyed by list position; get(i) is false for rows never checked.
                    SparseBooleanArray checkedItem = listView.getCheckedItemPositions();
                    myQuestionData.put("answer_choices",new JSONArray());

                    ArrayList<JSONObject> jsonArrayList = new ArrayList<>();

                    // For example, with rows 0 and 2 of 3 checked, answer_flag becomes true and
                    // answer_choices becomes [candidate 0, candidate 2]; with none checked,
                    // answer_flag is false and answer_choices an empty array.
                    boolean flag = false;
                    for(int i = 0; i < integerArrayList.size(); i++) {
                        if (checkedItem.get(i)) {
                            flag = true;
                            myQuestionData.put("answer_flag",true);
                            jsonArrayList.add(choices.getJSONObject(i));
                        }
                    }
                    if (flag == false){
                        myQuestionData.put("answer_flag",false);
                    }
                    // Whole candidate objects are stored so the restore loop in onCreateView can
                    // match them by uuid. Back saves without checking the required rule.
                    myQuestionData.put("answer_choices",new JSONArray(jsonArrayList));
                    ((QuestionnaireActivity) getActivity()).inputAnser(myQuestionPosition, myQuestionData);

                } catch (Exception e){
                    UtilityClass.connectionError(getActivity(),e);
                }


            }
            return true;
            // Collects the checked rows the same way as home, then applies the required rule
            // before saving and moving on.
            case R.id.action_next: {
                try {

                    SparseBooleanArray checkedItem = listView.getCheckedItemPositions();
                    myQuestionData.put("answer_choices",new JSONArray());
                    ArrayList<JSONObject> jsonArrayList = new ArrayList<>();

                    boolean flag = false;
                    for(int i = 0; i < integerArrayList.size(); i++) {
                        if (checkedItem.get(i)) {
                            flag = true;
                            myQuestionData.put("answer_flag",true);
                            jsonArrayList.add(choices.getJSONObject(i));
                        }
                    }
                    if (flag == false){
                        myQuestionData.put("answer_flag",false);
                    }

                    // Continues when the question is not marked required (an absent is_required
                    // included, as the tag shows) or at least one choice is checked.
                    if ((!myQuestionData.has("is_required")||!myQuestionData.getString("is_required").equals("true"))||(myQuestionData.has("answer_flag")&&myQuestionData.getBoolean("answer_flag"))){

                        // Reached only when the rule passes; goQuestionNext then gets the
                        // following position, so position 2 moves to 3.
                        myQuestionData.put("answer_choices",new JSONArray(jsonArrayList));
                        ((QuestionnaireActivity) getActivity()).inputAnser(myQuestionPosition, myQuestionData);
                        ((QuestionnaireActivity) getActivity()).goQuestionNext(myQuestionPosition+1);

                    }else{
                        // Shown only for a required question with nothing checked; the shared
                        // object keeps the empty answer_choices put at the start and answer_flag
                        // false, and the screen stays on this question.
                        Toast.makeText(mContext, "選択肢を選んでください。",Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    UtilityClass.connectionError(getActivity(), e);
                }
            }
            return true;
            default:
                return true;
        }
    }

}
