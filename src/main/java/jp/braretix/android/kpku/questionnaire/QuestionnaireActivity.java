/*
 * Drives a questionnaire flow inside one fragment container. It fetches categories, shows a list,
 * fetches the chosen questionnaire's content and shows its detail. It then walks the questions one
 * fragment at a time, skipping branched questions whose conditions are unmet, and ends at a
 * confirmation fragment. Network callbacks call sendMessage from their own thread; processMessage
 * receives the results, dismisses the progress dialog and dispatches on the message code.
 * categoryJSONArray, questionArray, pickedQuestionnaireId, categoryShowFlag, filePath and
 * requestFile are saved in onSaveInstanceState and parsed back in onCreate. Attachments are
 * downloaded into the bytes field, written to disk and opened through a FileProvider URI.
 */
package jp.braretix.android.kpku.questionnaire;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.IOException;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.network.NetworkDealer;
import jp.braretix.android.kpku.network.ParseDealer;
import jp.braretix.android.kpku.questionnaire.attachment.QuestionnaireAttachmentFragment;
import jp.braretix.android.kpku.questionnaire.confirm.QuestionnaireConfirmFragment;
import jp.braretix.android.kpku.questionnaire.detail.QuestionnaireDetailFragment;
import jp.braretix.android.kpku.questionnaire.freetext.QuestionnaireFreeTextFragment;
import jp.braretix.android.kpku.questionnaire.list.QuestionnaireListFragment;
import jp.braretix.android.kpku.questionnaire.multichoice.QuestionnaireMultiChoiceFragment;
import jp.braretix.android.kpku.questionnaire.singlechoice.QuestionnaireSingleChoiceFragment;
import jp.braretix.android.kpku.timetable.TimeTableActivity;
import jp.braretix.android.kpku.util.BaseHandlerActivity;
import jp.braretix.android.kpku.util.Logger;
import jp.braretix.android.kpku.util.MyOkHttpCallback;
import jp.braretix.android.kpku.util.ProgressDialogFragment;
import jp.braretix.android.kpku.util.UtilityClass;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Inherits progressDialogFragment, sendMessage and the processMessage hook from
 * BaseHandlerActivity, so every network result is handled on the handler's side instead of inside
 * the OkHttp callback.
 */
public class QuestionnaireActivity extends BaseHandlerActivity {

    /**
     * Set to this in onCreate so anonymous listeners and runnables posted to the main looper can
     * reach the activity.
     */
    public QuestionnaireActivity mActivity;
    /**
     * Category objects with "name" and "uuid"; the entry at index i backs the options menu item
     * whose id is i + 1.
     */
    public JSONArray categoryJSONArray;
    /**
     * The "items" of the last fetched questionnaire content, replaced on every successful content
     * fetch; answers are merged in by position through inputAnser, and the whole array goes to the
     * confirm fragment as a string.
     */
    public JSONArray questionArray;
    /**
     * Empty until inputQuestionnairePick stores an id; goDetail and goQuestionFirst send it as the
     * content request's parameter.
     */
    public String pickedQuestionnaireId = "";
    NetworkDealer networkDealer;
    /**
     * True while the questionnaire list is showing; onCreateOptionsMenu adds the category items
     * only while it is true.
     */
    boolean categoryShowFlag = true;

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // A null array is saved as "[]" so the restore in onCreate can always build a JSONArray
        // instead of failing on a null string.
        if(categoryJSONArray !=null) outState.putString("categoryJSONArray",categoryJSONArray.toString());
        else outState.putString("categoryJSONArray","[]");

        if(questionArray !=null) outState.putString("questionArray",questionArray.toString());
        else outState.putString("questionArray","[]");

        outState.putString("pickedQuestionnaireId",pickedQuestionnaireId);

        outState.putBoolean("categoryShowFlag",categoryShowFlag);

        // filePath can be null before any download; getString then hands null back on restore.
        outState.putString("filePath",filePath);

        // A null requestFile is saved as "{}", so after a restore requestFile is an empty object
        // rather than null.
        if(requestFile !=null) outState.putString("requestFile",requestFile.toString());
        else outState.putString("requestFile","{}");
        super.onSaveInstanceState(outState);
    }

    /**
     * Attachment overview object, needing "uuid" and "file_name", that onRequestPermissionsResult
     * passes to startDownload once every requested storage permission is granted.
     */
    public JSONObject requestFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_with_single_container_with_action_bar);

        // Assigned before anything else so callbacks created later always see a non-null
        // mActivity.
        mActivity=this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(getString(R.string.qu_questionnaire_list));
        setSupportActionBar(toolbar);
        // One try covers both the action bar setup and the JSON restore, so a missing action bar
        // or an unparsable saved string is reported through connectionError instead of crashing.
        try{
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); //アクションバーの「戻るボタン」を表示
            getSupportActionBar().setHomeButtonEnabled(true); //アクションバーの「戻るボタン」を表示

        // On a first launch the category request starts behind a progress dialog that
        // processMessage dismisses when any result arrives.
        if (UtilityClass.isNull(savedInstanceState)) {//初回起動
            //カテゴリーリストを取得
            if (progressDialogFragment != null) progressDialogFragment.dismiss();
            progressDialogFragment = ProgressDialogFragment.newInstance(getString(R.string.qu_connecting), getString(R.string.qu_gettingcategory), true, null);
            progressDialogFragment.show(getSupportFragmentManager(), "qactivity");

            startCategory();
        } else {//保存された状態を復元
            // Restoring replaces the network fetch; invalidateOptionsMenu then rebuilds the menu
            // from the restored categories and flag.
            categoryJSONArray = new JSONArray((savedInstanceState.getString("categoryJSONArray")));
            questionArray =new JSONArray(savedInstanceState.getString("questionArray"));
            pickedQuestionnaireId = savedInstanceState.getString("pickedQuestionnaireId");
            categoryShowFlag = savedInstanceState.getBoolean("categoryShowFlag");
            filePath= savedInstanceState.getString("filePath");
            requestFile= new JSONObject(savedInstanceState.getString("requestFile"));
            invalidateOptionsMenu();
        }
        }catch(Exception e){UtilityClass.connectionError(this, e);}

    }

    // カテゴリーリストを取得
    public void startCategory() {
        // The two codes passed to MyOkHttpCallback decide which processMessage case receives the
        // category result or failure.
        networkDealer = new NetworkDealer(this);
        networkDealer.questionnaireCategory(new MyOkHttpCallback(this, null, null, UtilityClass.SUCCESS_QUESTIONNAIRE_CATEGORY, UtilityClass.FAIL_QUESTIONNAIRE_CATEGORY));
    }

    /**
     * カテゴリー選択メニューを作成
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is rebuilt from scratch on every invalidateOptionsMenu, so the old items are
        // cleared first to avoid duplicates.
        menu.clear();

        if (categoryShowFlag) {
            try {
                //全てのお知らせ
                menu.add(Menu.NONE, 0, 0, "すべてのお知らせ");

                //カテゴリーごとのお知らせ
                if (categoryJSONArray != null)
                    for (int i = 0; i < categoryJSONArray.length(); ++i) {
                        // Id 0 is taken by the "all" item, so the category at index 2, for
                        // example, gets id 3.
                        menu.add(Menu.NONE, i + 1, 0, categoryJSONArray.getJSONObject(i).getString("name"));
                    }
            } catch (Exception e) {
                UtilityClass.connectionError(this, e);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Up pops one fragment, going back a question or from detail to the list; it finishes
            // the activity only when the back stack is empty.
            case android.R.id.home:
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    this.finish();
                } else {
                    getSupportFragmentManager().popBackStack();
                }
                break;
            // action_next is consumed here with no action.
            case R.id.action_next:
                break;
            case 0:
                goQuestionnaireList("");
                break;
            default:
                try {
                    // Reverses the id offset: id 3 reads categoryJSONArray index 2. A null array
                    // or an out-of-range id throws and is reported through connectionError.
                    goQuestionnaireList(categoryJSONArray.getJSONObject(item.getItemId() - 1).getString("uuid"));//メニューID0は全てのお知らせなので、配列のインデックスはID-1
                } catch (Exception e) {
                    UtilityClass.connectionError(this, e);
                }
                break;
        }
        // The superclass still sees every item after the switch has handled it.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void processMessage(Message message) {
        // The dialog is dismissed for every message code, so each network path ends its spinner
        // here whatever the outcome.
        if (progressDialogFragment != null) progressDialogFragment.dismiss();
        Bundle bundle = message.getData();

        switch (message.what) {
            case UtilityClass.SUCCESS_QUESTIONNAIRE_CATEGORY:
                endCategory(message);
                break;

            // goDetail and goQuestionFirst both post this code, so both end in goDetailComplete;
            // replacing questionArray here discards answers held from an earlier fetch.
            case UtilityClass.SUCCESS_QUESTIONNAIRE_CONTENT: {
                // アンケート詳細
                String json = bundle.getString("body");
                try {
                    // getIsSuccessful yields a string, compared with "true"; any other value is
                    // treated as a server-side error.
                    if (ParseDealer.getIsSuccessful(json).equals("true")) {
                        questionArray = new JSONObject(json).getJSONObject("result").getJSONArray("items");

                        goDetailComplete(new JSONObject(json).getJSONObject("result"));
                    } else {
                        UtilityClass.connectionError(this,message);
                    }

                } catch (Exception e) {
                    UtilityClass.connectionError(this, e);
                }
            }
            break;

            case UtilityClass.FAIL_QUESTIONNAIRE_CONTENT: {
                UtilityClass.connectionError(this,message);// エラー
            }
            break;

            case UtilityClass.FAIL_QUESTIONNAIRE_CATEGORY:
                UtilityClass.connectionError(this,message);
                break;

            // startDownload posts this code only when the downloaded body fails to parse as an API
            // JSON reply, meaning it is file content.
            case UtilityClass.SUCCESS_FILE_DOWNLOAD:
                endDownload(message);
                break;

            case UtilityClass.FAIL_FILE_DOWNLOAD:
                if (progressDialogFragment != null) progressDialogFragment.dismiss();
                UtilityClass.connectionError(this,message);
                break;
        }
    }

    // カテゴリーリスト取得終了
    void endCategory(Message message) {
        Bundle bundle = message.getData();
        String json = bundle.getString("body");
        // Logs the raw category body at error level on every call.
        Logger.e(json);
        try {
            if (ParseDealer.getIsSuccessful(json).equals("true")) {
                // Order matters: the categories are stored before the menu is rebuilt so it has
                // items, and the unfiltered list is shown last.
                categoryJSONArray = ParseDealer.getResultItems(json);
                invalidateOptionsMenu();//カテゴリーリストを読み込んでからメニューを作成し直す
                goQuestionnaireList("");// アンケートリスト・全て

            } else {
                UtilityClass.connectionError(this,message);
            }

        } catch (Exception e) {
            UtilityClass.connectionError(this, e);
        }

    }

    /**
     * Must be called before goDetail or goQuestionFirst, which read the stored id when building
     * their request.
     */
    public void inputQuestionnairePick(String pickedQuestionnaireId) {
        this.pickedQuestionnaireId = pickedQuestionnaireId;
    }

    /**
     * Writes the answer object into questionArray at position, where goQuestionNext looks up
     * "answer_choice" or "answer_choices" to evaluate later branch conditions.
     */
    public void inputAnser(int position, JSONObject jsonObject) {
        try {
            questionArray = UtilityClass.setJSONObjectToJSONArray(questionArray, position, jsonObject);
        } catch (Exception e) {
            UtilityClass.connectionError(this, e);
        }
    }

    /**
     * An empty cateId lists every questionnaire; any other value is passed to the list fragment
     * under "quecateuuid" as a category filter.
     */
    public void goQuestionnaireList(String cateId) {
        categoryShowFlag = true;
        invalidateOptionsMenu();

        // Clearing the back stack makes the list the root, so Up from the list finishes the
        // activity.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);// バックスタックを全て削除
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment ql = QuestionnaireListFragment.newInstance();
        Bundle args = new Bundle();
        args.putString("quecateuuid", cateId);
        ql.setArguments(args);
        ft.replace(R.id.container, ql, "qfragment");
        ft.commit();
        // Runs the transaction at once so the new fragment is attached before this method returns.
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Sends the same content request as goDetail, so its result also arrives in the
     * SUCCESS_QUESTIONNAIRE_CONTENT case.
     */
    public void goQuestionFirst() {
        categoryShowFlag = false;
        invalidateOptionsMenu();

        //アンケート詳細を取得のちビュー起動
        if (progressDialogFragment != null) progressDialogFragment.dismiss();
        progressDialogFragment = ProgressDialogFragment.newInstance(getString(R.string.qu_connecting), getString(R.string.qu_gettingcontent), true, null);
        progressDialogFragment.show(getSupportFragmentManager(), "qactivity");

        networkDealer = new NetworkDealer(this);
        networkDealer.questionnaireContent(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Bundle bundle = new Bundle();
                bundle.putString("message", e.getMessage());
                sendMessage(UtilityClass.FAIL_QUESTIONNAIRE_CONTENT, bundle);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                Bundle bundle = new Bundle();
                // The body is read on the OkHttp callback thread; only the string crosses to the
                // handler through the bundle.
                bundle.putString("body", response.body().string());
                sendMessage(UtilityClass.SUCCESS_QUESTIONNAIRE_CONTENT, bundle);
            }
        }, pickedQuestionnaireId);

    }

    /**
     * Shows question questionOrder, or the first later one whose branch conditions all hold, or
     * the confirm fragment after the last. Positions are renumbered first through
     * setQuestionPositionForJSONArray. A question without a "item_branch_choice" array throws and
     * is reported, because getJSONArray needs the key. Type 1 is single choice, 2 multi choice, 3
     * free text and 4 upload; any other type shows nothing.
     */
    public void goQuestionNext(int questionOrder) {

        try {
            questionArray = UtilityClass.setQuestionPositionForJSONArray(questionArray);


        } catch (Exception e) {
            UtilityClass.connectionError(this,e);
        }

        // Past the end, for example questionOrder 5 in a five-item array, goes to confirmation.
        if (questionOrder >= questionArray.length()) {
            goConfirm();
        } else {
            try {
                //分岐条件が無ければそのまま回答ビューへ進む
                //分岐条件がある場合は、全ての条件が回答済みの選択肢と一致したときだけ回答ビューへ進み、そうでなければ次の設問を調べる
                JSONArray condition_uuid_list = questionArray.getJSONObject(questionOrder).getJSONArray("item_branch_choice");
                if ((condition_uuid_list == null) || (condition_uuid_list.length() == 0))//分岐条件なし
                {
                    switch (questionArray.getJSONObject(questionOrder).getInt("type")) {
                        case 3:
                            goQuestionFreeText(questionOrder);
                            break;
                        case 4:
                            goQuestionUpload(questionOrder);
                            break;
                        case 1:
                            goQuestionSingleChoice(questionOrder);
                            break;
                        case 2:
                            goQuestionMultiChoice(questionOrder);
                            break;
                    }
                } else {
                    // Each condition adds to this count when the question it names holds a
                    // matching answer. Example: two conditions, one met by a single-choice answer
                    // and one found among a multi-choice answer's choices, give 2 == 2 and the
                    // question is shown; only one match gives 1, and the question is skipped.
                    int condition_match = 0;
                    for (int i = 0; i < condition_uuid_list.length(); i++) {

                        // The condition names the earlier question by its "uuid" in
                        // "parent_question_item_uuid" and the required answer in
                        // "question_answer_candidate_uuid".
                        String orgUuid = condition_uuid_list.getJSONObject(i).getString("parent_question_item_uuid");//これが分岐元のUUID

                        for (int j = 0; j < questionArray.length(); j++) {/*条件IDと同じ、質問の順を調べる*/

                            if (orgUuid.equals(questionArray.getJSONObject(j).getString("uuid")))/*設問・回答のID（UUID）が条件IDと同じものを検出*/ {
                                //singlechoice: 回答UUIDが設問の条件IDと等しいか
                                if (questionArray.getJSONObject(j).has("answer_choice")
                                        && questionArray.getJSONObject(j).getJSONObject("answer_choice").getString("uuid").equals(condition_uuid_list.getJSONObject(i).getString("question_answer_candidate_uuid"))) {
                                    ++condition_match;
                                } else if (questionArray.getJSONObject(j).has("answer_choices")) {//multichoice
                                    //回答配列の中に設問の条件IDと等しいものがあるか
                                    boolean qmatch = false;
                                    // The candidate is looked for in every choice; qmatch adds at
                                    // most one to the count per condition for this question.
                                    for (int qm = 0; qm < questionArray.getJSONObject(j).getJSONArray("answer_choices").length(); qm++) {
                                        if (questionArray.getJSONObject(j).getJSONArray("answer_choices").getJSONObject(qm).getString("uuid").equals(condition_uuid_list.getJSONObject(i).getString("question_answer_candidate_uuid"))) {
                                            qmatch = true;
                                        }
                                    }

                                    if (qmatch == true) ++condition_match;


                                }
                            }
                        }
                    }
                    if (condition_match == condition_uuid_list.length()) {
                        switch (questionArray.getJSONObject(questionOrder).getInt("type")) {
                            case 3:
                                goQuestionFreeText(questionOrder);
                                break;
                            case 4:
                                goQuestionUpload(questionOrder);
                                break;
                            case 1:
                                goQuestionSingleChoice(questionOrder);
                                break;
                            case 2:
                                goQuestionMultiChoice(questionOrder);
                                break;
                        }
                    } else {
                        // Skipping recurses to the next index, so each skipped question adds one
                        // stack frame until a shown question or the end is reached.
                        goQuestionNext(questionOrder + 1);
                    }
                }
            } catch (Exception e) {
                UtilityClass.connectionError(this,e);
                e.printStackTrace();
            }
        }

    }


    /**
     * Each question fragment gets the total count and its own index, and the back stack entry and
     * tag are named prefix plus index, so Up returns to the previously shown question.
     */
    public void goQuestionSingleChoice(int position) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment fm = QuestionnaireSingleChoiceFragment.newInstance();
        try {
            Bundle args = new Bundle();
            args.putInt("totalquestions", questionArray.length());
            args.putInt("qmyposition", position);
            fm.setArguments(args);
        } catch (Exception e) {
            UtilityClass.connectionError(this, e);
        }
        ft.addToBackStack("qsfragment" + String.valueOf(position));
        ft.replace(R.id.container, fm, "qsfragment" + String.valueOf(position));
        ft.commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Same layout as goQuestionSingleChoice, with the "qmfragment" prefix.
     */
    public void goQuestionMultiChoice(int position) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment fm = QuestionnaireMultiChoiceFragment.newInstance();
        try {
            Bundle args = new Bundle();
            args.putInt("totalquestions", questionArray.length());
            args.putInt("qmyposition", position);
            fm.setArguments(args);
        } catch (Exception e) {
            UtilityClass.connectionError(this, e);
        }
        ft.addToBackStack("qmfragment" + String.valueOf(position));
        ft.replace(R.id.container, fm, "qmfragment" + String.valueOf(position));
        ft.commit();
        getSupportFragmentManager().executePendingTransactions();
    }


    /**
     * Same layout as goQuestionSingleChoice, with the "ftfragment" prefix.
     */
    public void goQuestionFreeText(int position) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment fm = QuestionnaireFreeTextFragment.newInstance();
        try {
            Bundle args = new Bundle();
            args.putInt("totalquestions", questionArray.length());
            args.putInt("qmyposition", position);
            fm.setArguments(args);
        } catch (Exception e) {
            UtilityClass.connectionError(this, e);
        }
        ft.addToBackStack("ftfragment" + String.valueOf(position));
        ft.replace(R.id.container, fm, "ftfragment" + String.valueOf(position));
        ft.commit();
        getSupportFragmentManager().executePendingTransactions();
    }


    /**
     * Same layout as goQuestionSingleChoice, with the "atfragment" prefix.
     */
    public void goQuestionUpload(int position) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment fm = QuestionnaireAttachmentFragment.newInstance();
        try {
            Bundle args = new Bundle();
            args.putInt("totalquestions", questionArray.length());
            args.putInt("qmyposition", position);
            fm.setArguments(args);
        } catch (Exception e) {
            UtilityClass.connectionError(this, e);
        }
        ft.addToBackStack("atfragment" + String.valueOf(position));
        ft.replace(R.id.container, fm, "atfragment" + String.valueOf(position));
        ft.commit();
        getSupportFragmentManager().executePendingTransactions();
    }


    public void goConfirm() {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment qc = QuestionnaireConfirmFragment.newInstance();
        Bundle args = new Bundle();
        // The confirm fragment gets a string copy of questionArray with all answers as they stand
        // now; later changes to the field do not reach it.
        args.putString("answeredquestions", questionArray.toString());
        qc.setArguments(args);
        ft.addToBackStack("qcfragment");
        ft.replace(R.id.container, qc, "qcfragment");
        ft.commit();
        getSupportFragmentManager().executePendingTransactions();

    }

    public void goTimeTable() {


        Intent intent = new Intent(this, TimeTableActivity.class);
        // CLEAR_TOP with NEW_TASK brings the timetable activity to the front, and finish removes
        // this activity from the stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();

    }

    /**
     * Same request as goQuestionFirst; clearing categoryShowFlag hides the category items while
     * the detail shows.
     */
    public void goDetail() {

        categoryShowFlag = false;
        invalidateOptionsMenu();
        //アンケート詳細を取得のちビュー起動
        if (progressDialogFragment != null) progressDialogFragment.dismiss();
        progressDialogFragment = ProgressDialogFragment.newInstance(getString(R.string.qu_connecting), getString(R.string.qu_gettingcontent), true, null);
        progressDialogFragment.show(getSupportFragmentManager(), "qactivity");

        networkDealer = new NetworkDealer(this);
        networkDealer.questionnaireContent(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Bundle bundle = new Bundle();
                bundle.putString("message", e.getMessage());
                sendMessage(UtilityClass.FAIL_QUESTIONNAIRE_CONTENT, bundle);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                Bundle bundle = new Bundle();
                bundle.putString("body", response.body().string());
                sendMessage(UtilityClass.SUCCESS_QUESTIONNAIRE_CONTENT, bundle);
            }
        }, pickedQuestionnaireId);

    }

    public void goDetailComplete(JSONObject qo) {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment qd = QuestionnaireDetailFragment.newInstance();
        Bundle args = new Bundle();

        // The key "queobjecct" is spelled as written and must match the one the detail fragment
        // reads.
        args.putString("queobjecct", qo.toString());
        qd.setArguments(args);
        ft.addToBackStack("qdfragment");
        ft.replace(R.id.container, qd, "qdfragment");
        ft.commit();
        getSupportFragmentManager().executePendingTransactions();

    }

    /**
     * Path returned by the last writeFileFromDownload call, or null when that save failed.
     */
    public String filePath;
    /**
     * Raw body of the last download, set on the OkHttp thread and read by endDownload on the
     * handler side.
     */
    public byte[] bytes;

    /**
     * Returns true when either storage permission is missing and a request, or a rationale dialog
     * leading to one, was started; the caller must then wait for onRequestPermissionsResult.
     * Returns false when both are granted. Request code 1 is the value onRequestPermissionsResult
     * checks.
     */
    public boolean requestStrageAccessPermission() {
        int permissionCheckWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionCheckRead = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionCheckWrite != PackageManager.PERMISSION_GRANTED || permissionCheckRead != PackageManager.PERMISSION_GRANTED) {
            // 一度拒否されたか否かのチェック
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // The dialog cannot be cancelled, so the only way out is OK, which starts the
                // permission request.
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setMessage("このアプリケーションでファイルの閲覧、ダウンロードを行うために外部ストレージへのアクセス権限が必要となります。")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mActivity != null) {
                                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                                }

                            }
                        })
                        .setCancelable(false)
                        .create();
                alertDialog.show();

            } else {
                // パーミッションの許諾ダイアログを表示する
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
            return true;
        }

        return false;
    }

    /**
     * Shows a progress dialog, then requests the file named by overViewObject's "uuid". An
     * IllegalStateException from the first dialog block is swallowed; failures in the second
     * block, including a missing "uuid", go to connectionError.
     */
    public void startDownload(final JSONObject overViewObject) {
        //メッセージ

        try {
            if (progressDialogFragment != null)
                progressDialogFragment.dismiss();
            progressDialogFragment = ProgressDialogFragment.newInstance(getString(R.string.ne_connecting),
                    getString(R.string.ne_donwloading), true, null);
            progressDialogFragment.show(getSupportFragmentManager(), "qactivity");

        } catch (IllegalStateException stateException) {
        }

        try {
            if (progressDialogFragment != null)
                progressDialogFragment.dismiss();
            progressDialogFragment = ProgressDialogFragment.newInstance(getString(R.string.ne_connecting),
                    getString(R.string.ne_donwloading), true, null);
            progressDialogFragment.show(getSupportFragmentManager(), "nfactivity");

            networkDealer = new NetworkDealer(this);
            networkDealer.downloadFile(new Callback() {

                @Override
                public void onFailure(Request request, IOException e) {
                    // No bundle is sent, so the FAIL_FILE_DOWNLOAD case gets whatever message data
                    // the handler supplies.
                    sendMessage(UtilityClass.FAIL_FILE_DOWNLOAD, null);

                }

                @Override
                public void onResponse(Response response) throws IOException {
                    ResponseBody body = response.body();
                    // The bytes go into the field because endDownload later reads them there, not
                    // from the message.
                    bytes = body.bytes();
                    // Decoding as UTF-8 is only used to test whether the server sent a JSON error
                    // instead of the file.
                    final String result = new String(bytes, "UTF-8");

                    final Bundle bundle = new Bundle();

                    // メインスレッドで結果を処理する
                    Handler handler = new Handler(Looper.getMainLooper());
                    // The result check touches the dialog and shows errors, so it is posted to the
                    // main looper.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The file name is put first so that it is already in the bundle
                                // when the parse below throws.
                                bundle.putString("file_name", overViewObject.getString("file_name"));
                                // An API error reply with "false" shows its "code" and
                                // "result.message". A body that is not JSON throws, and the catch
                                // sends SUCCESS_FILE_DOWNLOAD with the bundle. A missing
                                // "file_name" also throws there and sends the same message without
                                // a name.
                                if (ParseDealer.getIsSuccessful(result).equals("false")) {
                                    JSONObject jsonObject = new JSONObject(result);
                                    UtilityClass.connectionError(mActivity, "Code:" + jsonObject.getString("code") + " " + jsonObject.getJSONObject("result").getString("message"));
                                    if (progressDialogFragment != null)
                                        progressDialogFragment.dismiss();


                                }

                            } catch (Exception e) {
                                // 結果がJSONとして解釈できない場合はファイル本体として扱う
                                sendMessage(UtilityClass.SUCCESS_FILE_DOWNLOAD, bundle);
                            }
                        }
                    });


                }

            }, overViewObject.getString("uuid"));
        } catch (Exception e) {
            UtilityClass.connectionError(this, e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      /*
       * 第1引数：リクエストコード、第2引数：ユーザが求められている権限を列記
       * 第3引数：ユーザが各パーミッションに指定した権限が格納されてる
       */
        if (requestCode == 1) {
            // The download resumes only when every entry in grantResults is PERMISSION_GRANTED.
            boolean flagResult = true;
            for (int i = 0; i < permissions.length; i++) {

                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    flagResult = false;
                }
            }

            if (flagResult && requestFile != null) {
                startDownload(requestFile);

            }


        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * Writes the stored bytes under the bundle's "file_name", shows the saved path, then tries to
     * open it; null bytes are reported instead.
     */
    private void endDownload(Message message) {

        if (bytes != null) {
            Bundle bundle = message.getData();
            filePath = UtilityClass.writeFileFromDownload(mActivity, bundle.getString("file_name"), bytes);
            // A null path is a failed save, which createIntent reports.
            if (filePath != null) Toast.makeText(mActivity, filePath + "にファイルをダウンロードしました。", Toast.LENGTH_LONG).show();
            createIntent(filePath);
        } else {
            UtilityClass.connectionError(mActivity, "ファイルの取得に失敗しました。");
        }
    }

    /**
     * Opens the saved file in another app. The MIME type comes from the lowercased extension, for
     * example "PDF" becoming "pdf" and "application/pdf"; an unknown extension is reported
     * instead. The URI authority packageName + ".provider" must match a FileProvider declared in
     * the app's manifest.
     */
    public void createIntent(String path) {
        if (path == null) {
            UtilityClass.connectionError(this, "ファイルの保存に失敗しました。");
            return;
        } else {
            File file = new File(path);
            String extension = UtilityClass.ExtensionParser.getExtension(file.getName());
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension.toLowerCase());
            if (mimeType == null || mimeType.equals("")) {
                UtilityClass.connectionError(this, "ファイルタイプが識別できませんでした。");
            } else {
                Intent dLFIntent = new Intent();
                dLFIntent.setAction(android.content.Intent.ACTION_VIEW);
                dLFIntent.setDataAndType(FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file), mimeType);
                dLFIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file));
                // The grant flags give the chosen viewer access to the content URI, and NEW_TASK
                // lets it start in its own task.
                dLFIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                PackageManager packageManager = getPackageManager();
                // Checking for a matching activity first lets a missing viewer be reported as a
                // message; the catch below still handles a race where none is found.
                boolean activityResolved = (packageManager.queryIntentActivities(dLFIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0);
                if (activityResolved) {
                    try {
                        startActivity(dLFIntent);
                    } catch (ActivityNotFoundException e) {
                        UtilityClass.connectionError(this, e);
                    }
                } else {
                    UtilityClass.connectionError(this, "このファイルを開くアプリが見つかりませんでした。");
                }
            }
        }
    }
}
