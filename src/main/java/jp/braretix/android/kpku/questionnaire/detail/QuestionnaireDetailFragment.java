/*
 * Shows the overview of one questionnaire before answering. The questionnaire arrives as JSON text
 * under the "queobjecct" argument and fills the action bar title, an HTML body in a WebView and
 * labels for answer count, anonymity, periods, results and sender. Before that it clears
 * "answer_flag" from every question in the activity's shared questionArray, so the answer screens
 * start without earlier answers. The answer button hands control back to the activity with
 * goQuestionNext(0).
 */
package jp.braretix.android.kpku.questionnaire.detail;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.questionnaire.QuestionnaireActivity;
import jp.braretix.android.kpku.util.UtilityClass;

import org.json.JSONObject;

public class QuestionnaireDetailFragment extends Fragment {
    /**
     * Set in onCreate, which runs before onViewCreated reads questionArray through it.
     */
    QuestionnaireActivity mActivity;
    Context mContext;
    WebView webView;
    ScrollView scrollView;

    public QuestionnaireDetailFragment() {
    }


    public static QuestionnaireDetailFragment newInstance() {
        QuestionnaireDetailFragment fragment = new QuestionnaireDetailFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (QuestionnaireActivity) getActivity();
        mContext = getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_questionnaire_detail, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            Bundle args = getArguments();
            JSONObject questionnaire;
            // A missing argument bundle or key, or malformed JSON, throws here; the catch at the
            // end then reports it and none of the views below get set.
            questionnaire = new JSONObject(args.getString("queobjecct"));

            ((QuestionnaireActivity) getActivity()).getSupportActionBar().setTitle(questionnaire.getString("name"));


            //アンケートのタイトルのセット
            TextView questionnaireName = (TextView) view.findViewById(R.id.name);
            questionnaireName.setText(questionnaire.getString("name"));

            //回答済みデータの削除
            if (mActivity.questionArray != null) {
                for (int i = 0; i < mActivity.questionArray.length(); i++) {
                    JSONObject question = mActivity.questionArray.getJSONObject(i);
                    question.remove("answer_flag");
                    mActivity.questionArray.put(i, question);
                }
            }
            //webviewの設定
            scrollView = (ScrollView) view.findViewById(R.id.scroll);
            webView = (WebView) view.findViewById(R.id.content);

            // The wrapper div breaks long unbroken words so they fit the view width.
            String mHtmlString = "<div style=\"word-wrap: break-word;\">" + questionnaire.getString("content") + "</div>";
            // Htmlタグを表示するにはloadDataWithBaseUrlで文字エンコード方法を渡してあげる必要があります。

            webView.loadDataWithBaseURL("", mHtmlString, "text/html", "UTF-8", "");
            // Both shouldOverrideUrlLoading overloads send the tapped URL to goWeb and return
            // true, so the WebView never navigates away from the questionnaire body. Older Android
            // versions call the String overload and newer ones call the request overload.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    goWeb(request.getUrl().toString());
                    return true;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    goWeb(url);
                    return true;

                }

                @Override
                public void onPageStarted(WebView view, String url, final Bitmap favicon) {
                    super.onPageFinished(null, null);
                    webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                }

                @Override
                public void onPageFinished(WebView view, final String url) {
                    super.onPageFinished(null, null);
                    // Resetting the height to WRAP_CONTENT lets the WebView grow to its content
                    // inside the ScrollView. The scroll to the top is posted so that it runs after
                    // that layout pass.
                    webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(ScrollView.FOCUS_UP);
                                scrollView.smoothScrollTo(0, 0);

                            }
                        });
                    }
                }

                // エラー発生時の処理
                public void onReceivedError(WebView view, int errorCode, String description, String failedUrl) {
                    Toast.makeText(getActivity(), "通信エラー", Toast.LENGTH_SHORT).show();

                }
            });

            //回答数仕分け
            TextView single = (TextView) view.findViewById(R.id.single_answer);
            TextView multi = (TextView) view.findViewById(R.id.multi_answer);
            // getString returns "true" for both a JSON boolean true and the string "true", so
            // either form shows the single-answer label. A missing key shows the multiple-answer
            // label instead.
            if (questionnaire.has("can_be_answered_only_once") && questionnaire.getString("can_be_answered_only_once").equals("true")) {
                single.setVisibility(View.VISIBLE);
                multi.setVisibility(View.GONE);
            } else {
                single.setVisibility(View.GONE);
                multi.setVisibility(View.VISIBLE);
            }
            //匿名時の処理
            TextView anonymous = (TextView) view.findViewById(R.id.anonymous);
            if (questionnaire.has("is_anonymous") && questionnaire.getString("is_anonymous").equals("true")) {
                anonymous.setVisibility(View.VISIBLE);
            } else {
                anonymous.setVisibility(View.GONE);
            }
            //実施期間セット
            TextView perform = (TextView) view.findViewById(R.id.perform);
            String performString = "実施期間：" + UtilityClass.convertTimeStampToDateTimeString(questionnaire.getString("perform_start_at")) + "〜" + UtilityClass.convertTimeStampToDateTimeString(questionnaire.getString("perform_end_at"));
            UtilityClass.setAutoSizingTextView(perform);
            perform.setText(performString);

            //公開期間セット
            TextView publish = (TextView) view.findViewById(R.id.publish);
            String publishString = "公開期間：" + UtilityClass.convertTimeStampToDateTimeString(questionnaire.getString("publish_start_at")) + "〜" + UtilityClass.convertTimeStampToDateTimeString(questionnaire.getString("publish_end_at"));

            UtilityClass.setAutoSizingTextView(publish);
            publish.setText(publishString);

            //結果公開情報
            TextView result = (TextView) view.findViewById(R.id.result_open);

            // There is no has() check here, so a missing is_public_result throws. The sender label
            // and the button below then stay unset.
            if (questionnaire.getString("is_public_result").equals("true")) {
                String resultString = "結果公開期間：" + UtilityClass.convertTimeStampToDateTimeString(questionnaire.getString("publish_result_start_at")) + "〜" + UtilityClass.convertTimeStampToDateTimeString(questionnaire.getString("publish_result_end_at"));
                result.setText(resultString);
            } else {
                result.setText("結果公開期間：結果は公開されません");
            }
            //発信元
            TextView from = (TextView) view.findViewById(R.id.from);
            // isNull is true both for a missing key and for a JSON null, and either case shows the
            // "not registered" text.
            if (questionnaire.isNull("publish_from")) {
                from.setText("発信元：登録なし");
            } else {
                String fromString = "発信元：" + questionnaire.getString("publish_from");
                from.setText(fromString);
            }
            //回答する
            final Button button = (Button) view.findViewById(R.id.button);
            button.setText("このアンケートに回答する");

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Making the button unclickable before navigating stops repeated taps from
                    // calling goQuestionNext again.
                    button.setClickable(false);
                    ((QuestionnaireActivity)getActivity()).goQuestionNext(0);
                }
            });
        } catch (Exception e) {
            // Every failure in onViewCreated, whether JSON or view lookup, ends up here. The views
            // set before the failure keep their values.
            UtilityClass.connectionError(getActivity(),e);
        }
    }
    void goWeb(String url) {
        UtilityClass.goWeb(getActivity(),url);
    }
}
