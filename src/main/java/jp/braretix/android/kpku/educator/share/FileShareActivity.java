/*
 * Hosts the file-sharing screen: one container shows either an agreement fragment or a folder
 * listing fragment, and the activity drives download, upload, folder creation, edit and delete
 * requests against the server. The folder path lives in nameArray and uuidArray, where index 0 is
 * the folder on screen. goList pushes a level and backList pops one. Each finished operation calls
 * goList on the current top and then removes the duplicate, which reloads the list without
 * changing the path. Network calls go through NetworkDealer with a MyOkHttpCallback carrying a
 * success and a failure code, and processMessage routes those codes to the matching end method.
 * Multi-step flows pass state through fields: an upload runs startUpload, endUpload,
 * startShareFile, endShareFile using currentUri and currentBundle, and a batch delete walks
 * deletingArray one request at a time.
 */
package jp.braretix.android.kpku.educator.share;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.ActionMode;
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
import java.util.ArrayList;
import java.util.List;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.network.NetworkDealer;
import jp.braretix.android.kpku.network.ParseDealer;
import jp.braretix.android.kpku.util.BaseHandlerActivity;
import jp.braretix.android.kpku.util.ImageFilePath;
import jp.braretix.android.kpku.util.MyOkHttpCallback;
import jp.braretix.android.kpku.util.ProgressDialogFragment;
import jp.braretix.android.kpku.util.SharedPreferenceFactory;
import jp.braretix.android.kpku.util.UtilityClass;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileShareActivity extends BaseHandlerActivity {
    /**
     * Request codes for the pickers. onActivityResult passes them through showDialog into the
     * dialog's bundle, and startUpload switches on them: the three pick codes lead to a file
     * upload and REQUEST_FOLDER to folder creation.
     */
    public static final int REQUEST_PICK_IMAGE = 101;
    public static final int REQUEST_PICK_VIDEO = 102;
    public static final int REQUEST_PICK_DOCUMENT = 103;
    public static final int REQUEST_FOLDER = 104;
    FileShareFragment fragment;
    /**
     * Self reference used inside the anonymous callbacks and runnables, where this would mean the
     * inner object.
     */
    FileShareActivity mActivity;
    FragmentManager myFragmentManager;
    Context mContext;
    /**
     * Current action mode, or null when none is active; the home button and finishActionMode end
     * it.
     */
    ActionMode mMode;
    /**
     * Parallel stacks of folder titles and folder uuids, with index 0 as the open folder; the root
     * entry pushed by onCreate has an empty uuid. Both must change together, because every reader
     * takes the same index from each.
     */
    ArrayList<String> nameArray = new ArrayList<>();
    ArrayList<String> uuidArray = new ArrayList<>();
    Handler handler = new Handler();
    /**
     * True while the agreement fragment is shown, which makes onPrepareOptionsMenu hide the sort
     * items; goList sets it back to false.
     */
    Boolean isAgreement = true;
    /**
     * Raw body of the last download, written on the network thread in startDownload and read by
     * endDownload on the main thread.
     */
    byte[] bytes;
    /**
     * Content URI from the last picker result; showDialog reads its name and type from it, and
     * startUpload sends it.
     */
    Uri currentUri;
    /**
     * Dialog bundle of the file being uploaded, kept so that startShareFile can still read its
     * description and publish times after the upload reply arrives.
     */
    Bundle currentBundle;
    /**
     * Index into deletingArray of the item being deleted now; endDelete advances it until the
     * array is exhausted.
     */
    int deletingPosition = 0;
    JSONArray deletingArray = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_single_container_with_action_bar);
        mContext = this;
        mActivity = this;
        myFragmentManager = getSupportFragmentManager();
        Toolbar bar = (Toolbar) findViewById(R.id.tool_bar);
        bar.setTitle("ファイル共有");
        setSupportActionBar(bar);
        try {
            // Without the needagree extra the flag becomes false, and the root listing opens with
            // the screen title and an empty folder uuid.
            isAgreement = getIntent().getBooleanExtra("needagree",false);
            String sentence = getIntent().getStringExtra("agreementSentence");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            if (isAgreement) {
                goAgree(sentence);
            } else {
                goList("ファイル共有", "");
            }
        } catch (Exception e) {
            // A failure while setting up the bar or the first fragment reports the error and
            // closes the screen instead of leaving the container empty.
            UtilityClass.connectionError(this, e);
            finish();
        }
    }

    /**
     * Pushes a folder onto the path stacks and shows its listing. Clearing the whole back stack
     * first keeps a single fragment in the container. executePendingTransactions commits the
     * replacement synchronously, so the new fragment field is in place before this returns. Any
     * exception in the transaction is swallowed.
     */
    public void goList(String title, String uuid) {
        myFragmentManager = getSupportFragmentManager();
        // Leaving the agreement state here is what makes the sort items visible the next time the
        // menu is prepared.
        isAgreement = false;
        nameArray.add(0, title);
        uuidArray.add(0,uuid);
        Toolbar bar = (Toolbar) findViewById(R.id.tool_bar);
        bar.setTitle(title);
        setSupportActionBar(bar);
        try {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentTransaction transaction = myFragmentManager.beginTransaction();
            fragment = FileShareFragment.newInstance();
            Bundle bundle = new Bundle();
            bundle.putString("folderUuid", uuid);
            fragment.setArguments(bundle);
            transaction.replace(R.id.container, fragment, "fragment_fileshare_list");
            transaction.commit();
            myFragmentManager.executePendingTransactions();
        } catch (Exception ignored){}
    }

    /**
     * Shows the agreement fragment with the sentence taken from the intent; unlike goList, it
     * leaves the path stacks untouched.
     */
    void goAgree(String sentence) {
        myFragmentManager = getSupportFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putString("agreeSentence", sentence);
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction transaction = myFragmentManager.beginTransaction();
        Fragment fragment = FileShareAgreementFragment.newInstance();
        fragment.setArguments(bundle);
        transaction.replace(R.id.container, fragment, "fragmentagree");
        transaction.commit();
        myFragmentManager.executePendingTransactions();
    }

    /**
     * Pops the open folder and lists its parent, so it needs at least two entries. With names [B,
     * A] it removes B and lists A. With only one entry, the get(0) after the removal throws, which
     * is why onOptionsItemSelected checks the sizes before calling.
     */
    public void backList() {
        myFragmentManager = getSupportFragmentManager();
        nameArray.remove(0);
        uuidArray.remove(0);
        Toolbar bar = (Toolbar) findViewById(R.id.tool_bar);
        bar.setTitle(nameArray.get(0));
        setSupportActionBar(bar);
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction transaction = myFragmentManager.beginTransaction();
        fragment = FileShareFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putString("folderUuid", uuidArray.get(0));
        fragment.setArguments(bundle);
        transaction.replace(R.id.container, fragment, "fragment_fileshare_list");
        transaction.commit();
        myFragmentManager.executePendingTransactions();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.fileshare_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // Home first ends any action mode, then climbs one folder level, or closes the screen when
        // the root is the only entry left.
        if (id == android.R.id.home) {
            if (null != mActivity.mMode) mActivity.mMode.finish();
            if (nameArray.size() > 1 && uuidArray.size() >1) backList();
            else finish();
        } else if (id == R.id.title_asc) {
            // Sort modes 1 to 4 follow the menu ids that select them: title ascending, title
            // descending, date ascending, date descending.
            fragment.sort(1);
        } else if (id == R.id.title_desc) {
            fragment.sort(2);
        } else if (id == R.id.date_asc) {
            fragment.sort(3);
        } else if (id == R.id.date_desc) {
            fragment.sort(4);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Both branches return true so the menu is shown; only the visibility of the four sort
        // items differs.
        if (isAgreement) {
            menu.findItem(R.id.title_asc).setVisible(false);
            menu.findItem(R.id.title_desc).setVisible(false);
            menu.findItem(R.id.date_asc).setVisible(false);
            menu.findItem(R.id.date_desc).setVisible(false);
            return true;
        } else {
            menu.findItem(R.id.title_asc).setVisible(true);
            menu.findItem(R.id.title_desc).setVisible(true);
            menu.findItem(R.id.date_asc).setVisible(true);
            menu.findItem(R.id.date_desc).setVisible(true);
            return true;
        }
    }

    @Override
    public void processMessage(Message msg) {
        // The progress dialog is dismissed before every dispatch, so no reply leaves it on screen
        // unless its handler opens a new one.
        if(progressDialogFragment!=null)progressDialogFragment.dismiss();

        try {
            // Each case matches a success or failure code that a start method handed to its
            // callback; codes not listed here are ignored.
            switch (msg.what) {
                case UtilityClass.FAIL_FILE_DOWNLOAD:
                case UtilityClass.FAIL_FILE_EDIT:
                    UtilityClass.connectionError(this,msg);
                    break;
                case UtilityClass.FAIL_SHARE_ITEM_DELETE:
                    if(progressDialogFragment!=null)progressDialogFragment.dismiss();
                    UtilityClass.connectionError(this, msg);
                    break;
                case UtilityClass.FAIL_FOLDER_SHARE:
                    if(progressDialogFragment!=null)progressDialogFragment.dismiss();
                    UtilityClass.connectionError(this, msg);
                    break;
                case UtilityClass.FAIL_FILE_SHARE:
                    if(progressDialogFragment!=null)progressDialogFragment.dismiss();
                    UtilityClass.connectionError(this, msg);
                    break;
                case UtilityClass.SUCCESS_FILE_DOWNLOAD:
                    endDownload(msg);
                    break;
                case UtilityClass.SUCCESS_FILE_UPLOAD:
                    endUpload(msg);
                    break;
                case UtilityClass.FAIL_FILE_UPLOAD:
                    if(progressDialogFragment!=null)progressDialogFragment.dismiss();
                    UtilityClass.connectionError(this, msg);
                    break;
                case UtilityClass.SUCCESS_FILE_SHARE:
                    endShareFile(msg);
                    break;
                case UtilityClass.SUCCESS_FOLDER_SHARE:
                    endShareFolder(msg);
                    break;
                case UtilityClass.SUCCESS_SHARE_ITEM_DELETE:
                    endDelete(msg);
                    break;
                case UtilityClass.SUCCESS_FILE_EDIT:
                    endEdit(msg);
                    break;
            }
        } catch (Exception e) {
            // Any exception escaping an end method, including a failed follow-up request thrown
            // out of endDelete, ends here with one generic message.
            UtilityClass.connectionError(this, "通信結果の取得に失敗しました。");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is the one requestStrageAccessPermission uses; other codes go to the
        // superclass.
        switch (requestCode) {
            case 1:
                for (int i = 0; i < permissions.length; i++) {
                    int grantResult = grantResults[i];
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Returns false when both storage permissions are already granted, meaning nothing needs
     * asking. Returns true after starting a request, whose answer arrives later in
     * onRequestPermissionsResult.
     */
    public boolean requestStrageAccessPermission() {

        int permissionCheckWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionCheckRead = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permissionCheckWrite == PackageManager.PERMISSION_GRANTED && permissionCheckRead == PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        // permission 未許可
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // 線引き true 以前拒否された
            new AlertDialog.Builder(this)
                    .setMessage("このアプリケーションでファイルの閲覧、ダウンロードを行うために外部ストレージへのアクセス権限が必要となります。")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // ボタンをタップした後に再許可をとる
                            if (null != mActivity) {
                                // The explanation dialog cannot be cancelled, so this button is
                                // its only exit, and it asks for both permissions again.
                                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                            }
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        } else {
            // 線引き false
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
        return true;
    }

    private void openSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", this.getPackageName(), null));
        startActivity(intent);
    }

    /**
     * Downloads a shared file by uuid. The body is stored in bytes on the network thread, then
     * examined on the main looper. A transport failure posts FAIL_FILE_DOWNLOAD instead.
     * Exceptions while starting the request are reported directly.
     */
    public void startDownload(final String fileName, final String fileUuid) {
        try {
            if(progressDialogFragment!=null)progressDialogFragment.dismiss();
            progressDialogFragment = ProgressDialogFragment.newInstance(getString(R.string.ne_connecting), getString(R.string.ne_donwloading), true, null);
            progressDialogFragment.show(getSupportFragmentManager() , "nfactivity");
            networkDealer = new NetworkDealer(this);
            networkDealer.downloadShareFile(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    // Only the failure code is posted; processMessage dismisses the dialog and
                    // reports it.
                    sendMessage(UtilityClass.FAIL_FILE_DOWNLOAD, null);
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    ResponseBody body = response.body();
                    bytes = body.bytes();
                    final String result = new String(bytes,"UTF-8");
                    final Bundle bundle = new Bundle();

                    // The response callback runs off the main thread, so the check and all UI work
                    // are posted to the main looper; the handler field is replaced by this one.
                    handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            try {
                                bundle.putString("file_name", fileName);
                                // A parsable JSON body is an error response; raw file data fails to parse
                                if(ParseDealer.getIsSuccessful(result).equals("false")) {
                                    JSONObject results = new JSONObject(result);
                                    UtilityClass.connectionError(mActivity, "Code:" + results.getString("code") + " " + results.getJSONObject("result").getString("message"));
                                    if(progressDialogFragment!=null)progressDialogFragment.dismiss();
                                }
                            } catch (Exception e) {
                                // Reaching the catch is the success path: the bundle already holds
                                // file_name, which endDownload uses as the name of the saved file.
                                sendMessage(UtilityClass.SUCCESS_FILE_DOWNLOAD,bundle);
                            }
                        }
                    });
                }
            }, fileUuid);

        } catch (Exception e) {
            UtilityClass.connectionError(this,e);
            if(progressDialogFragment!=null)progressDialogFragment.dismiss();
        }
    }

    /**
     * Opens a saved file in another app with ACTION_VIEW. The MIME type comes from the lower-cased
     * extension, so report.PDF maps through pdf to application/pdf. A null path, an unknown
     * extension or no matching activity each produce an error message instead.
     */
    public void createIntent(String path) {
        if (path == null) {
            UtilityClass.connectionError(this, "ファイルの保存に失敗しました。");
        } else {
            File file = new File(path);
            String extension = UtilityClass.ExtensionParser.getExtension(file.getName());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            if (mimeType != null && !mimeType.equals("")) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_VIEW);

                // The file is exposed as a content URI through FileProvider under the authority
                // packageName + ".provider", which must name a provider declared for this app. The
                // grant flags let the receiving app read and write it.
                shareIntent.setDataAndType(FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file), mimeType);
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file));
                // 共有するURIへの権限とタスクのフラグを設定する
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // インテントを処理できるアプリ一覧を取得する
                boolean isApp = false;
                // MATCH_DEFAULT_ONLY limits the lookup to activities that accept implicit intents,
                // the set startActivity can reach with this intent.
                List<ResolveInfo> infoList = getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
                if (infoList.size() > 0) {
                    isApp = true;
                }

                if (isApp) {
                    // アプリが発見された場合のみ遷移する
                    try {
                        startActivity(shareIntent);
                    } catch (ActivityNotFoundException e) {
                        UtilityClass.connectionError(this, e);
                    }
                } else {
                    UtilityClass.connectionError(this, "このファイルを開くアプリが見つかりませんでした。");
                }
            } else {
                UtilityClass.connectionError(this, "ファイルタイプが識別できませんでした。");
            }
        }
    }

    private void endDownload(Message msg) {
        if (bytes != null) {
            // The name carried in the message becomes the saved file's name; writeFileFromDownload
            // returns the path, or null when saving fails.
            String filePath = UtilityClass.writeFileFromDownload(mActivity, msg.getData().getString("file_name"), bytes);
            Toast toast = Toast.makeText(mActivity,filePath + "にファイルをダウンロードしました。", Toast.LENGTH_LONG);
            // A null path is a failed save, which createIntent reports.
            if (filePath != null) toast.show();
            createIntent(filePath);
        } else {
            UtilityClass.connectionError(mActivity, "ファイルの取得に失敗しました。");
        }
    }

    /**
     * Picker results land here. The path stacks are replaced by the sequences saved in shared
     * preferences before either branch reads index 0, so both branches work on that saved path.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        uuidArray = SharedPreferenceFactory.getShareFolderUuidSequence(this);
        nameArray = SharedPreferenceFactory.getShareFolderNameSequence(this);
        if (resultData == null) {
            // On cancel or failure the open folder is re-listed. goList pushes a second copy of
            // the top entry and the two removes drop it again, e.g. [B, A] becomes [B, B, A] and
            // then [B, A].
            goList(nameArray.get(0), uuidArray.get(0));
            nameArray.remove(0); uuidArray.remove(0);
            Toast.makeText(mContext,"ファイルの取得が正常に行えなかったか、キャンセルされました。",Toast.LENGTH_LONG).show();
        } else {
            // Kept in currentUri because showDialog and, later, startUpload read the URI from
            // there rather than from the intent.
            currentUri = resultData.getData();
            super.onActivityResult(requestCode, resultCode, resultData);
            showDialog(requestCode,resultCode);
        }
    }

    /**
     * Starts the action chosen in the picker dialog, from a bundle holding requestCode,
     * resultCode, name and mime, plus the description and publish times read later. The three pick
     * codes upload currentUri and keep the bundle in currentBundle for startShareFile.
     * REQUEST_FOLDER creates a folder instead. Any other code only shows a toast.
     */
    public void startUpload(Bundle bundle) {
        if(progressDialogFragment!=null)progressDialogFragment.dismiss();
        progressDialogFragment = ProgressDialogFragment.newInstance(getString(R.string.ne_connecting), "ファイルをアップロードしています。", true, null);
        progressDialogFragment.show(getSupportFragmentManager() , "nfactivity");

        int requestCode = bundle.getInt("requestCode");
        int resultCode = bundle.getInt("resultCode");
        String name = bundle.getString("name");
        String mime = bundle.getString("mime");
        try {
            switch (requestCode) {
                case REQUEST_PICK_IMAGE:
                case REQUEST_PICK_VIDEO:
                case REQUEST_PICK_DOCUMENT:
                    Uri uri = currentUri;
                    // A null name means showDialog found neither a display name nor a path for the
                    // URI, so the upload is not attempted.
                    if (name != null) {
                        currentBundle = bundle;
                        //  ファイルのアップロードAPIを呼び出す。
                        networkDealer = new NetworkDealer(this);
                        networkDealer.uploadFileWithUri(new MyOkHttpCallback(this, null, null, UtilityClass.SUCCESS_FILE_UPLOAD, UtilityClass.FAIL_FILE_UPLOAD), this, uri,mime);
                    } else {
                        if(progressDialogFragment!=null)progressDialogFragment.dismiss();
                        Toast.makeText(mContext,"ファイルの取得が正常に行えませんでした。",Toast.LENGTH_LONG).show();
                    }
                    break;
                case REQUEST_FOLDER:
                    startShareFolder(bundle);
                    break;
                default:
                    if(progressDialogFragment!=null)progressDialogFragment.dismiss();
                    Toast.makeText(mContext,"ファイルを取得できませんでした。",Toast.LENGTH_SHORT).show();
                    break;
            }
        } catch (Exception e) {
            UtilityClass.connectionError(this, e);
        }
    }

    private void endUpload(Message msg) {
        Bundle bundle = msg.getData();
        if(progressDialogFragment!=null)progressDialogFragment.dismiss();
        String body = bundle.getString("body");
        try {
            // The result object of the upload reply supplies the stored file's uuid and file_name
            // to startShareFile. A body missing them fails either here or in startShareFile, and
            // both places show the same upload error.
            JSONObject result = new JSONObject(body);
            result = result.getJSONObject("result");
            startShareFile(result);
        } catch (Exception e) {
            UtilityClass.connectionError(mActivity, "ファイルのアップロードに失敗しました。");
        }
    }

    /**
     * Second step of an upload: registers the uploaded file in the open folder, uuidArray.get(0),
     * with the description and publish window from currentBundle. The early return skips the error
     * lines below, so they run only if building the request threw, for example on a result without
     * uuid.
     */
    private void startShareFile(JSONObject result) {
        try {
            if(progressDialogFragment!=null)progressDialogFragment.dismiss();
            progressDialogFragment = ProgressDialogFragment.newInstance(getString(R.string.ne_connecting), "共有ファイルを設定しています。", true, null);
            progressDialogFragment.show(getSupportFragmentManager() , "nfactivity");
            networkDealer = new NetworkDealer(this);
            networkDealer.uploadShareFile(new MyOkHttpCallback(this, null, null, UtilityClass.SUCCESS_FILE_SHARE, UtilityClass.FAIL_FILE_SHARE), uuidArray.get(0),result.getString("uuid"), result.getString("file_name"), currentBundle.getString("description"), currentBundle.getLong("publish_start"), currentBundle.getLong("publish_end"));
            return;
        } catch (Exception ignored) {}
        if(progressDialogFragment!=null)progressDialogFragment.dismiss();
        UtilityClass.connectionError(mActivity, "ファイルのアップロードに失敗しました。");
    }

    private void endShareFile(Message msg) {
        Bundle bundle = msg.getData();
        if(progressDialogFragment!=null)progressDialogFragment.dismiss();
        String body = bundle.getString("body");
        try {
            // A body whose successful field reads true gets a toast. Anything else, including an
            // unparsable body, gets the upload error.
            if(ParseDealer.getIsSuccessful(body).equals("true")) {
                Toast.makeText(this,"ファイルをアップロードしました。",Toast.LENGTH_SHORT).show();
            } else {
                UtilityClass.connectionError(this,"ファイルのアップロードに失敗しました。");
            }
        } catch (Exception e) {
            UtilityClass.connectionError(mActivity, "ファイルのアップロードに失敗しました。");
        }
        // Whatever the outcome, the open folder is reloaded by the push-and-remove pair, which
        // leaves the path stacks as they were.
        goList(nameArray.get(0),uuidArray.get(0)); nameArray.remove(0); uuidArray.remove(0);
        return;
    }

    /**
     * Creates a folder inside the open folder with the name, description and publish times from
     * the dialog bundle; endShareFolder handles the reply. Publish keys that are absent read as 0
     * through Bundle.getLong.
     */
    private void startShareFolder(Bundle bundle) {
        if(progressDialogFragment!=null)progressDialogFragment.dismiss();
        String name = bundle.getString("name");
        String description = bundle.getString("description");
        long publish_start = bundle.getLong("publish_start");
        long publish_end = bundle.getLong("publish_end");
        progressDialogFragment = ProgressDialogFragment.newInstance(getString(R.string.ne_connecting), "共有フォルダを設定しています。", true, null);
        progressDialogFragment.show(getSupportFragmentManager() , "nfactivity");
        networkDealer = new NetworkDealer(this);
        networkDealer.uploadShareFolder(new MyOkHttpCallback(this, null, null, UtilityClass.SUCCESS_FOLDER_SHARE, UtilityClass.FAIL_FOLDER_SHARE), uuidArray.get(0),name,description,publish_start,publish_end);
    }

    private void endShareFolder(Message msg) {
        Bundle bundle = msg.getData();
        if(progressDialogFragment!=null)progressDialogFragment.dismiss();
        String body = bundle.getString("body");
        try {
            if(ParseDealer.getIsSuccessful(body).equals("true")) {
                Toast.makeText(this,"フォルダを作成しました。",Toast.LENGTH_SHORT).show();
            } else {
                UtilityClass.connectionError(this,"フォルダの作成に失敗しました。");
            }
        } catch (Exception e) {
            UtilityClass.connectionError(mActivity, "フォルダの作成に失敗しました。");
        }
        // Same reload as in endShareFile, so the new folder appears in the listing.
        goList(nameArray.get(0),uuidArray.get(0)); nameArray.remove(0); uuidArray.remove(0);
        return;
    }

    /**
     * Deletes the single item at deletingPosition. deletingArray and deletingPosition must be set
     * before the first call. An index past the end makes getJSONObject throw JSONException to the
     * caller.
     */
    public void startDelete() throws Exception {
        networkDealer = new NetworkDealer(this);
        networkDealer.singleDeleteShareFileAndFolder(new MyOkHttpCallback(this, null, null, UtilityClass.SUCCESS_SHARE_ITEM_DELETE, UtilityClass.FAIL_SHARE_ITEM_DELETE), deletingArray.getJSONObject(deletingPosition));
    }

    /**
     * Each reply moves on to the next item, so a batch is deleted strictly one request at a time.
     * With three items, positions 0, 1 and 2 are sent, and the third reply reloads the list. A
     * reply reporting failure is shown but the batch continues. A transport failure arrives as
     * FAIL_SHARE_ITEM_DELETE and never reaches this method, so it stops the batch.
     */
    private void endDelete(Message msg) throws Exception {
        Bundle bundle = msg.getData();
        if(progressDialogFragment!=null)progressDialogFragment.dismiss();
        String body = bundle.getString("body");
        try {
            if(ParseDealer.getIsSuccessful(body).equals("true")) {
                Toast.makeText(this,"アイテムを削除しました。",Toast.LENGTH_SHORT).show();
            } else {
                UtilityClass.connectionError(this,"アイテムの削除に失敗しました。");
            }
        } catch (Exception e) {
            UtilityClass.connectionError(mActivity, "アイテムの削除に失敗しました。");
        }
        if (deletingPosition + 1 < deletingArray.length()) {
            deletingPosition++;
            startDelete();
        } else {
            goList(nameArray.get(0), uuidArray.get(0));
            nameArray.remove(0);
            uuidArray.remove(0);
        }
        return;
    }

    /**
     * For a folder request only the two codes go into the bundle. For a file, the type comes from
     * the content resolver and the name from the DISPLAY_NAME column, falling back to the path
     * that ImageFilePath resolves; name stays null when neither exists.
     */
    public void showDialog(int requestCode,int resultCode) {
        FileShareDialogFragment dialog = new FileShareDialogFragment();
        Bundle bundle = new Bundle();
        if (requestCode == REQUEST_FOLDER) {
            bundle.putInt("requestCode",requestCode);
            bundle.putInt("resultCode",resultCode);
        } else {
            String mime;
            String name;
            mime = mContext.getContentResolver().getType(currentUri);
            String path = ImageFilePath.getPath(mContext, currentUri);
            Cursor returnCursor = mContext.getContentResolver().query(currentUri, null, null, null, null);
            int nameIndex;
            if (null != returnCursor) {
                nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                returnCursor.moveToFirst();
                name = returnCursor.getString(nameIndex);
                returnCursor.close();
                // The fallback uses the last segment of the path, e.g. /storage/x/photo.jpg gives
                // photo.jpg.
                if (null == name && null != path) {
                    name = Uri.parse(path).getLastPathSegment();
                }
            } else if (null != path) {
                name = Uri.parse(path).getLastPathSegment();
            } else name = null;

            bundle.putInt("requestCode", requestCode);
            bundle.putInt("resultCode", resultCode);
            bundle.putString("name", name);
            bundle.putString("mime", mime);

        }
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(),"filesharedialog");
    }

    public void showEditDialog(JSONObject jsonObject) {
        FileShareEditDialogFragment dialog = new FileShareEditDialogFragment();
        Bundle bundle = new Bundle();
        // The item travels to the dialog as a JSON string, since a Bundle has no slot for a
        // JSONObject.
        bundle.putString("json",jsonObject.toString());
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(),"fileshareeditdialog");
    }

    public void showViewDialog(JSONObject jsonObject) {
        FileShareFolderViewDialogFragment dialog = new FileShareFolderViewDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("json",jsonObject.toString());
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(),"fileshareeditdialog");
    }

    public void finishActionMode() {
        // Does nothing when no action mode is active.
        if (mMode != null) mMode.finish();
    }

    /**
     * Sends edits for a file in the open folder, using file_uuid, name, description and publish
     * times from the edit dialog's bundle. As in startShareFile, the return skips the error lines,
     * which run only if building the request threw.
     */
    public void startEdit(Bundle bundle) {
        try {
            if(progressDialogFragment!=null)progressDialogFragment.dismiss();
            progressDialogFragment = ProgressDialogFragment.newInstance(getString(R.string.ne_connecting), "共有ファイルを設定しています。", true, null);
            progressDialogFragment.show(getSupportFragmentManager(), "fileshare_activity");
            networkDealer = new NetworkDealer(this);
            networkDealer.editShareFile(new MyOkHttpCallback(this, null, null, UtilityClass.SUCCESS_FILE_EDIT, UtilityClass.FAIL_FILE_EDIT), uuidArray.get(0), bundle.getString("file_uuid"), bundle.getString("name"), bundle.getString("description"), bundle.getLong("publish_start"), bundle.getLong("publish_end"));
            return;
        } catch (Exception ignored) {}
        if(progressDialogFragment!=null)progressDialogFragment.dismiss();
        UtilityClass.connectionError(mActivity, "ファイルのアップロードに失敗しました。");
    }

    /**
     * Reports the edit result, then reloads the open folder with the push-and-remove pair so the
     * changed values show in the listing.
     */
    public void endEdit(Message msg) {
        Bundle bundle = msg.getData();
        if(progressDialogFragment!=null)progressDialogFragment.dismiss();
        String body = bundle.getString("body");
        try {
            if(ParseDealer.getIsSuccessful(body).equals("true")) {
                Toast.makeText(this,"アイテム内容を変更しました。",Toast.LENGTH_SHORT).show();
            } else {
                UtilityClass.connectionError(this,"アイテム内容の変更に失敗しました。");
            }
        } catch (Exception e) {
            UtilityClass.connectionError(mActivity, "アイテム内容の変更に失敗しました。");
        }
        goList(nameArray.get(0), uuidArray.get(0));
        nameArray.remove(0);
        uuidArray.remove(0);
        return;
    }
}
