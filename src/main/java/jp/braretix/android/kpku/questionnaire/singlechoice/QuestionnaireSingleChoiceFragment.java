/*
 * Shows one single-choice question from the host activity's questionArray, chosen by the position
 * in the fragment arguments, as a list where at most one candidate is picked. onCreateView must
 * run first: getData and the list building fill myQuestionData, choices and listView, and the
 * restore steps and the row click listener keep checkedPosition in step with the checked row. The
 * back (home) and next menu items read only checkedPosition, write the picked candidate and
 * answer_flag into the question object, and pass it to inputAnser. Next also calls goQuestionNext
 * if the required rule allows. An attached file adds a row with a download button.
 */
package jp.braretix.android.kpku.questionnaire.singlechoice;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

public class QuestionnaireSingleChoiceFragment extends Fragment {

    /**
     * Set in onCreateView before getData, which reads questionArray through it.
     */
    QuestionnaireActivity mActivity;
    Context mContext;

    /**
     * The question's object inside the activity's questionArray, as JSONArray.getJSONObject
     * returns the stored element, so the menu handlers' puts and remove change that shared entry.
     */
    JSONObject myQuestionData;
    Integer myQuestionPosition = null;
    /**
     * From the "totalquestions" argument; Bundle.getInt yields 0 for a missing key.
     */
    Integer totalQuestions = null;

    ListView listView;
    ArrayList<String> stringArrayList = new ArrayList<>();
    ArrayList<Integer> integerArrayList = new ArrayList<>();
    /**
     * Index of the picked candidate, or null when none; the menu handlers read this rather than
     * the list's own checked state.
     */
    Integer checkedPosition = null;

    JSONArray choices;

    /**
     * Adds no arguments; the caller must set a Bundle with qmyposition and totalquestions before
     * the view is created, otherwise getData throws inside the try and connectionError reports it.
     */
    public static QuestionnaireSingleChoiceFragment newInstance() {
        QuestionnaireSingleChoiceFragment fragment = new QuestionnaireSingleChoiceFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Makes the fragment receive onCreateOptionsMenu and onOptionsItemSelected.
        setHasOptionsMenu(true);

        mContext = getActivity();
        // Assumes a QuestionnaireActivity host; the cast is outside the try.
        mActivity = (QuestionnaireActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_questionnaire_choice, container, false);
        Bundle args = getArguments();

        // A missing key or wrong JSON type anywhere below goes to the catch, and the partly filled
        // view is still returned.
        try {
            getData();

            // リスト配列に選択肢を登録
            integerArrayList = new ArrayList<>();
            // Rebuilt on each view creation so candidates are not listed twice.
            stringArrayList = new ArrayList<>();

            // Row i of the list is candidate i, which the restore loops and the menu handlers rely
            // on when mapping a position to a candidate.
            choices = myQuestionData.getJSONArray("answer_candidates");
            for(int i= 0; i < choices.length(); i++){
                integerArrayList.add(i);
                stringArrayList.add(choices.getJSONObject(i).getString("content"));
            }


            // 質問番号セット
            TextView question_number = (TextView) view.findViewById(R.id.question_number);
            // For example, order "5" shows as "Q5".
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
            // Types outside 1 to 4 leave type_text unchanged.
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

            // getString turns a boolean into text on Android, so true and "true" both show the
            // required tag; any other value or no key shows the optional one.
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

            // Single mode unchecks the previous row when another is checked.
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // A tap on the row already picked clears it, so a choice can be withdrawn. For
                    // example, a tap on row 2 sets checkedPosition to 2, a second tap on row 2
                    // unchecks it and sets null, and a tap on row 1 then sets 1.
                    if(checkedPosition != null &&checkedPosition == position){
                        listView.setItemChecked(position,false);
                        checkedPosition = null;
                        return;
                    }
                    checkedPosition = position;
                }
            });

            // 前回回答がある場合 (this screen has saved no answer yet)
            if (!myQuestionData.has("answer_flag")&&myQuestionData.has("answers")&&myQuestionData.getJSONArray("answers").length()!=0) {
                // Only the first answers entry and, inside it, the first answer_choice item are
                // used; a null or empty answer_choice leaves nothing picked.
                if (myQuestionData.getJSONArray("answers").getJSONObject(0).has("answer_choice")&&!myQuestionData.getJSONArray("answers").getJSONObject(0).isNull("answer_choice")&&myQuestionData.getJSONArray("answers").getJSONObject(0).getJSONArray("answer_choice").length()!=0) {

                    for (int m = 0; m < choices.length(); m++) {
                        // For example, if that item's question_answer_candidate_uuid equals the
                        // uuid of candidate 1, row 1 is checked and checkedPosition becomes 1, so
                        // saving without touching the list keeps that pick.
                        if (myQuestionData.getJSONArray("answers").getJSONObject(0).getJSONArray("answer_choice").getJSONObject(0).getString("question_answer_candidate_uuid").equals(choices.getJSONObject(m).getString("uuid"))) {
                            listView.setItemChecked(m, true);
                            checkedPosition = m;
                        }
                    }
                }
            }

            // シリアライズデータ回答がある場合
            if (myQuestionData.has("answer_flag")&& myQuestionData.getBoolean("answer_flag")) {

                // Restores what the menu handlers saved: a single candidate object under
                // answer_choice, not an array. Once saved, this alone sets the pick.
                if (myQuestionData.has("answer_choice")&& myQuestionData.getJSONObject("answer_choice") != null) {

                    // For example, a saved answer_choice whose uuid is candidate 3's checks row 3
                    // and sets checkedPosition to 3.
                    for (int i = 0; i < choices.length(); i++) {
                        if (myQuestionData.getJSONObject("answer_choice").getString("uuid").equals(choices.getJSONObject(i).getString("uuid"))) {
                            listView.setItemChecked(i, true);
                            checkedPosition = i;
                        }
                    }
                }
            }

            // 添付ファイルセット
            if(mActivity.questionArray.getJSONObject(myQuestionPosition).getString("file").equals("null")){
                // A JSON null file reads back as the text "null" through getString, which hides
                // the attachment area.
                view.findViewById(R.id.attachment_layout).setVisibility(View.GONE);
            }else {
                // Otherwise file must be an object carrying file_name, or getJSONObject throws
                // into the catch.
                JSONObject file = mActivity.questionArray.getJSONObject(myQuestionPosition).getJSONObject("file");
                View inflater_view_file = inflater.inflate(R.layout.includer_attachment_layout, null);
                ((TextView) inflater_view_file.findViewById(R.id.attachment_name)).setText(file.getString("file_name"));
                ((Button) inflater_view_file.findViewById(R.id.attachment_button)).setOnClickListener(new View.OnClickListener() {
                    // Stores the file in requestFile first; the download starts here only when
                    // requestStrageAccessPermission returns false.
                    @Override
                    public void onClick(View v) {
                        // リクエストファイル保持
                        ((QuestionnaireActivity) getActivity()).requestFile = file;
                        // 端末のストレージアクセス権を確認
                        if (!((QuestionnaireActivity) getActivity()).requestStrageAccessPermission()) {
                            // ファイルのDL
                            if (((QuestionnaireActivity) getActivity()).requestFile != null) {
                                ((QuestionnaireActivity) getActivity()).startDownload(((QuestionnaireActivity) getActivity()).requestFile);
                            } else {
                                UtilityClass.connectionError(getActivity(), "ファイル受信に失敗しました。");
                            }
                        }
                    }
                });
                ((LinearLayout) view.findViewById(R.id.attachment_layout)).addView(inflater_view_file);
            }

        } catch (Exception e){
            UtilityClass.connectionError(getActivity(),e);
        }

        return view;
    }

    /**
     * Looks the question up by the argument position; a position outside questionArray makes
     * getJSONObject throw into the caller's catch.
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
        // The int on the right makes this a numeric comparison. With 4 questions, position 2 shows
        // action_next while position 3 leaves it as next_menu defines it.
        if(totalQuestions != myQuestionPosition+1) {
            menu.findItem(R.id.action_next).setVisible(true);
        }
    }

    /**
     * Every branch returns true, marking each menu item as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home: {// <-ActionBarの戻るボタンは　android.R.id.home
                try {
                    // With a pick, the whole candidate object is stored so the restore loop can
                    // match its uuid; with none, answer_choice is removed so no stale pick comes
                    // back.
                    if (checkedPosition != null) {
                        myQuestionData.put("answer_flag",true);
                        myQuestionData.put("answer_choice", choices.getJSONObject(checkedPosition));
                    }
                    if (checkedPosition == null) {
                        myQuestionData.put("answer_flag",false);
                        myQuestionData.remove("answer_choice");
                    }
                    ((QuestionnaireActivity) getActivity()).inputAnser(myQuestionPosition, myQuestionData);
                } catch (Exception e){
                    UtilityClass.connectionError(getActivity(),e);
                }
            }
            // Back saves without applying the required rule.
            return true;
            case R.id.action_next: {
                try {
                    // Same save as home, followed by the required check before moving on.
                    if (checkedPosition != null) {
                        myQuestionData.put("answer_flag",true);
                        myQuestionData.put("answer_choice", choices.getJSONObject(checkedPosition));
                    }
                    if (checkedPosition == null) {
                        myQuestionData.put("answer_flag",false);
                        myQuestionData.remove("answer_choice");
                    }
                    // Continues when the question is not marked required (an absent is_required
                    // included, as the tag shows) or a choice is picked.
                    if ((!myQuestionData.has("is_required")||!myQuestionData.getString("is_required").equals("true"))||(myQuestionData.has("answer_flag")&&myQuestionData.getBoolean("answer_flag"))){

                        ((QuestionnaireActivity) getActivity()).inputAnser(myQuestionPosition, myQuestionData);
                        ((QuestionnaireActivity) getActivity()).goQuestionNext(myQuestionPosition+1);
                    }else{
                        // Shown only for a required question with nothing picked; answer_flag is
                        // already false and the screen stays here.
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
