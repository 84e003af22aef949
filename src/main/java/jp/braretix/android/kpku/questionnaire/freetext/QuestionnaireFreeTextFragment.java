/*
 * Shows one free-text question taken from the activity's shared questionArray, at the index given
 * by the "qmyposition" argument. The screen shows the number, text, type label, required tag and
 * an optional attachment. It prefills the answer from the server's first answer and then from any
 * answer_text kept in this session. The up (home) button and the Next menu item both write
 * answer_text and answer_flag into that same question object and pass it to inputAnser. Next also
 * enforces the required check and then calls goQuestionNext with the following index.
 */
package jp.braretix.android.kpku.questionnaire.freetext;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.questionnaire.QuestionnaireActivity;
import jp.braretix.android.kpku.util.UtilityClass;

import org.json.JSONObject;

public class QuestionnaireFreeTextFragment extends Fragment {
    Context mContext;
    QuestionnaireActivity mActivity;
    JSONObject myQuestionData = null;
    /**
     * Boxed and null until getData runs; onCreateOptionsMenu unboxes it.
     */
    Integer myQuestionPosition = null;
    Integer totalQuestions = null;
    EditText editText;


    public QuestionnaireFreeTextFragment() {

    }


    public static QuestionnaireFreeTextFragment newInstance() {
        QuestionnaireFreeTextFragment fragment = new QuestionnaireFreeTextFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        this.setHasOptionsMenu(true);
        mContext = getActivity();
        // Must be set before getData, which reads mActivity.questionArray.
        mActivity = (QuestionnaireActivity) getActivity();
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_questionnaire_freetext, container, false);

        try {
            getData();
            editText = (EditText) rootView.findViewById(R.id.edit_text);
            TextView question_number = (TextView) rootView.findViewById(R.id.question_number);
            // The label uses the question's own "order" field, not its position. For example,
            // order 3 shows "Q3".
            question_number.setText("Q" + myQuestionData.getString("order"));

            if(myQuestionData.has("content")){
                TextView content = (TextView) rootView.findViewById(R.id.content_text);
                content.setText(myQuestionData.getString("content"));
            }
            if (myQuestionData.has("detail") && !myQuestionData.getString("detail").equals("")) {
                TextView detail = (TextView) rootView.findViewById(R.id.detail_text);
                detail.setText(myQuestionData.getString("detail"));
            }
            TextView type = (TextView) rootView.findViewById(R.id.type_text);
            // Codes 1 to 4 get their bracketed labels; any other code leaves the layout's text.
            switch (myQuestionData.getInt("type")) {
                case 1:
                    type.setText("【単一選択式】");
                    break;
                case 2:
                    type.setText("【複数選択式】");
                    break;
                case 3:
                    type.setText("【自由記述式】");
                    break;
                case 4:
                    type.setText("【ファイル添付】");
                    break;
            }
            TextView required = (TextView) rootView.findViewById(R.id.tag);
            TextView unreqired = (TextView) rootView.findViewById(R.id.tag2);

            // Reads the same object that getData stored in myQuestionData, taken from the array
            // again by position.
            if (mActivity.questionArray.getJSONObject(myQuestionPosition).has("is_required") && mActivity.questionArray.getJSONObject(myQuestionPosition).getString("is_required").equals("true")) {
                required.setVisibility(View.VISIBLE);
                unreqired.setVisibility(View.GONE);
            } else {
                required.setVisibility(View.GONE);
                unreqired.setVisibility(View.VISIBLE);
            }


            // The server answer is applied first so that the local answer_text below can override
            // it. For example, server content "A" with local answer_text "B" shows "B".
            if (myQuestionData.has("answers") && myQuestionData.getJSONArray("answers").length() != 0) {

                if (myQuestionData.getJSONArray("answers").getJSONObject(0).has("content") && !myQuestionData.getJSONArray("answers").getJSONObject(0).isNull("content") && !myQuestionData.getJSONArray("answers").getJSONObject(0).getString("content").equals("")) {
                    editText.setText(myQuestionData.getJSONArray("answers").getJSONObject(0).getString("content"));

                }

            }
            if (myQuestionData.has("answer_flag") && myQuestionData.getString("answer_text") != null && !myQuestionData.getString("answer_text").equals("")) {
                editText.setText(myQuestionData.getString("answer_text"));
            }


            // getString returns a JSON null as the text "null", so a question without a file hides
            // the attachment area. Any other value must be an object, or getJSONObject throws into
            // the catch below.
            if (mActivity.questionArray.getJSONObject(myQuestionPosition).getString("file").equals("null")) {
                View v = rootView.findViewById(R.id.attachment_layout);
                v.setVisibility(View.GONE);

            } else {
                final JSONObject file = mActivity.questionArray.getJSONObject(myQuestionPosition).getJSONObject("file");

                // Inflated without a parent and then added as a child of attachment_layout below.
                View attachmentlayout = inflater.inflate(R.layout.includer_attachment_layout, null);
                TextView attachment_name = (TextView) attachmentlayout.findViewById(R.id.attachment_name);
                Button attachment_but = (Button) attachmentlayout.findViewById(R.id.attachment_button);
                attachment_name.setText(file.getString("file_name"));
                attachment_but.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ((QuestionnaireActivity) getActivity()).requestFile = file;
                        if (!((QuestionnaireActivity) getActivity()).requestStrageAccessPermission()) {
                            if (((QuestionnaireActivity) getActivity()).requestFile != null) {
                                ((QuestionnaireActivity) getActivity()).startDownload(((QuestionnaireActivity) getActivity()).requestFile);
                            } else {
                                UtilityClass.connectionError(getActivity(), "ファイル受信に失敗しました。");
                                return;
                            }
                        }
                    }
                });
                LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.attachment_layout);
                layout.addView(attachmentlayout);
            }
        } catch (Exception e) {
            UtilityClass.connectionError(getActivity(),e);
        }

        return rootView;
    }


    /**
     * Bundle.getInt returns 0 for a missing key, so a missing position falls back to the first
     * question.
     */
    private void getData() throws Exception {
        Bundle args = getArguments();
        totalQuestions = args.getInt("totalquestions");
        myQuestionPosition = args.getInt("qmyposition");
        myQuestionData = mActivity.questionArray.getJSONObject(myQuestionPosition);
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
        // Next is made visible only when this is not the last question. With 5 questions, position
        // 4 gives 4+1 == 5 and stays hidden, while position 2 shows it.
        if (totalQuestions != myQuestionPosition + 1) {
            MenuItem en = menu.findItem(R.id.action_next);
            en.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {


        switch (menuItem.getItemId()) {
            // Going back saves whatever was typed without the required check, so even an empty
            // required answer is stored.
            case android.R.id.home:

                try {
                    String text = editText.getText().toString();

                    // An empty text stores answer_flag false, and any other text stores true. For
                    // example, "abc" gives answer_text "abc" with flag true.
                    if (text.equals("")) {
                        myQuestionData.put("answer_text", text);
                        myQuestionData.put("answer_flag", false);
                    } else {
                        myQuestionData.put("answer_text", text);
                        myQuestionData.put("answer_flag", true);
                    }

                    ((QuestionnaireActivity)getActivity()).inputAnser(myQuestionPosition,myQuestionData);
                } catch (Exception e) {
                    UtilityClass.connectionError(getActivity(),e);
                }
                return true;
            case R.id.action_next:

                try {
                    String text = editText.getText().toString();

                    // A question with no is_required key is optional here, as the tag above shows.
                    if ((myQuestionData.has("is_required") && myQuestionData.getString("is_required").equals("true")) && (text.equals(""))) {//必須チェック
                        Toast.makeText(mContext, "回答を入力してください", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    if (text.equals("")) {
                        myQuestionData.put("answer_text", text);
                        myQuestionData.put("answer_flag", false);
                    } else {
                        myQuestionData.put("answer_text", text);
                        myQuestionData.put("answer_flag", true);
                    }

                } catch (Exception e) {
                    UtilityClass.connectionError(getActivity(),e);
                    // Returning here skips inputAnser and goQuestionNext, so a failed save never
                    // advances.
                    return true;
                }
                ((QuestionnaireActivity)getActivity()).inputAnser(myQuestionPosition,myQuestionData);

                ((QuestionnaireActivity)getActivity()).goQuestionNext(myQuestionPosition+1);

                return true;
            default:
                // Every other item is reported as handled.
                return true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // getView is null if no view was created. When a view exists, the keyboard is hidden and
        // focus is dropped so the keyboard does not stay open on the next screen.
        if (getView() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            getView().clearFocus();
        }
    }

}
