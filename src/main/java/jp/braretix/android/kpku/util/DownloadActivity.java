/*
 * Base activity that downloads one attachment from a JSON file list, saves it and hands it to a
 * viewer app. startDownload shows a progress dialog and has NetworkDealer fetch the file by uuid;
 * the OkHttp callback packs either the name and bytes or the error body into a Bundle and calls
 * sendMessage, so processMessage runs on the main looper. endDownload writes the file, picks a
 * MIME type from the extension and opens it through the FileProvider. requestFiles and
 * requestPosition, which callers set, let onRequestPermissionsResult resume that same download
 * after the permission prompt.
 */
package jp.braretix.android.kpku.util;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.network.NetworkDealer;
import jp.braretix.android.kpku.network.ParseDealer;

import org.json.JSONArray;

/**
 * 添付ファイルをダウンロードして開くアクティビティの基底クラス
 * requestFiles and requestPosition hold the pending download while storage access is asked for.
 */
public class DownloadActivity extends BaseHandlerActivity {

    /**
     * Left as set after a resumed download; a resume happens only when both fields are non-null.
     */
    public JSONArray requestFiles;
    public Integer requestPosition;

    /**
     * Returns true when a permission request (or its explanation) was started, and the download
     * then resumes in onRequestPermissionsResult. Returns false when access is there. From Android
     * 10 on the permission no longer governs the Download folder, so nothing is asked there.
     */
    public boolean requestStorageAccessPermission() {
        // From Android 10 on, false is returned without looking at the permission at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // Read and write are asked for together, and the resume below needs every requested
        // permission granted.
        final String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // 一度拒否されている場合は理由を説明してから求める
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.dl_permission_rationale))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog cannot be cancelled, so OK is the only way out, and it
                            // always launches the system request.
                            ActivityCompat.requestPermissions(DownloadActivity.this, permissions, UtilityClass.REQUEST_CODE_STRAGE_PERMISSION);
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            ActivityCompat.requestPermissions(this, permissions, UtilityClass.REQUEST_CODE_STRAGE_PERMISSION);
        }
        // True tells the caller not to download now; the download resumes from the permission
        // result instead.
        return true;
    }

    /**
     * Fetches files[position] (its uuid and file_name). The reply comes back as
     * SUCCESS_FILE_DOWNLOAD or FAIL_FILE_DOWNLOAD through processMessage.
     */
    public void startDownload(JSONArray files, Integer position) {
        try {
            // A position out of range or a missing key throws JSONException, which the catch below
            // turns into an error message before any dialog or request is made.
            final String fileName = files.getJSONObject(position).getString("file_name");
            String uuid = files.getJSONObject(position).getString("uuid");

            if (progressDialogFragment != null) progressDialogFragment.dismiss();
            progressDialogFragment = ProgressDialogFragment.newInstance(getString(R.string.ne_connecting), getString(R.string.ne_donwloading), true, null);
            progressDialogFragment.show(getSupportFragmentManager(), "dlactivity");

            networkDealer = new NetworkDealer(this);
            // The callback runs on an OkHttp thread; it touches no views and only hands results to
            // sendMessage.
            networkDealer.downloadFile(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    sendMessage(UtilityClass.FAIL_FILE_DOWNLOAD, null);
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    // The whole body is read into memory and later passed through the Bundle to
                    // the main thread.
                    byte[] bytes = response.body().bytes();
                    Bundle bundle = new Bundle();
                    // An error reply is JSON with is_successful false; any other body is the file.
                    boolean isError = !response.isSuccessful();
                    try {
                        // A non-2xx status is already an error; otherwise only a body from which
                        // ParseDealer reads "false" counts as one. A binary file that cannot be
                        // parsed throws, and the catch leaves isError unchanged.
                        isError = isError || ParseDealer.getIsSuccessful(new String(bytes, "UTF-8")).equals("false");
                    } catch (Exception e) {
                        // JSONとして解釈できない場合はファイル本体として扱う
                    }
                    if (isError) {
                        // The body is kept as text so connectionError can show the server's reply.
                        bundle.putString("body", new String(bytes, "UTF-8"));
                        sendMessage(UtilityClass.FAIL_FILE_DOWNLOAD, bundle);
                    } else {
                        bundle.putString("file_name", fileName);
                        bundle.putByteArray("bytes", bytes);
                        sendMessage(UtilityClass.SUCCESS_FILE_DOWNLOAD, bundle);
                    }
                }
            }, uuid);
        } catch (Exception e) {
            // The request was never sent, so only the dialog shown above may need closing.
            if (progressDialogFragment != null) progressDialogFragment.dismiss();
            UtilityClass.connectionError(this, e);
        }
    }

    @Override
    public void processMessage(Message msg) {
        // Codes other than these two are ignored here.
        switch (msg.what) {
            case UtilityClass.SUCCESS_FILE_DOWNLOAD:
                if (progressDialogFragment != null) progressDialogFragment.dismiss();
                endDownload(msg);
                break;
            case UtilityClass.FAIL_FILE_DOWNLOAD:
                if (progressDialogFragment != null) progressDialogFragment.dismiss();
                UtilityClass.connectionError(this, msg);
                break;
        }
    }

    /**
     * Writes the file into the Download folder and opens it with a viewer through the
     * FileProvider.
     */
    private void endDownload(Message msg) {
        Bundle bundle = msg.getData();
        String path = UtilityClass.writeFileFromDownload(this, bundle.getString("file_name"), bundle.getByteArray("bytes"));
        // 保存に失敗した場合はwriteFileFromDownloadがエラーを表示している
        if (path == null) return;
        Toast.makeText(this, getString(R.string.dl_downloaded, path), Toast.LENGTH_LONG).show();

        File file = new File(path);
        // The extension is lowercased before the lookup; for example "Report.PDF" gives "pdf",
        // which MimeTypeMap maps to application/pdf.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(UtilityClass.ExtensionParser.getExtension(file.getName()).toLowerCase());
        // With no known type no viewer is started; the file stays saved and its path has already
        // been shown in the toast.
        if (mimeType == null || mimeType.equals("")) {
            UtilityClass.connectionError(this, getString(R.string.dl_unknown_type));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The authority is the package name plus ".provider" and has to match the app's
        // FileProvider, otherwise getUriForFile throws.
        intent.setDataAndType(FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file), mimeType);
        // The read grant lets the viewer app open the content URI without storage permission of
        // its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Thrown when no installed app handles the MIME type; the file remains saved.
            UtilityClass.connectionError(this, getString(R.string.dl_no_app));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == UtilityClass.REQUEST_CODE_STRAGE_PERMISSION) {
            // 全て許可された場合のみ保留中のダウンロードを再開する (an empty result is a cancelled request)
            boolean granted = grantResults.length > 0;
            // A single denial is enough; for example results [GRANTED, DENIED] leave granted false
            // and nothing is downloaded.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) granted = false;
            }
            if (granted && requestFiles != null && requestPosition != null) {
                startDownload(requestFiles, requestPosition);
            }
        } else {
            // Other request codes are passed to the superclass unchanged.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
