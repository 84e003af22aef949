/*
 * Shows the contents of one shared folder, which the server returns page by page, and lets the
 * user open files or subfolders, add items through a bottom sheet, delete selected files, sort and
 * search. startList sends a paged request through NetworkDealer with SUCCESS_FILE_LIST and
 * FAIL_FILE_LIST as the reply codes, and processMessage routes each reply to endList or to the
 * failure branch. nowListPage is the shared state: a page-1 reply replaces the list and a later
 * page is appended, while the scroll listener, the search watcher, the refresh listeners and the
 * failure path all move it. A long press swaps in detailAdapter with multiple choice until the
 * action mode ends, and afterSetAdapter re-attaches the search controls after each adapter swap.
 * The host must be a FileShareActivity and the arguments must carry "folderUuid".
 */
package jp.braretix.android.kpku.educator.share;

import android.Manifest.permission;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cocosw.bottomsheet.BottomSheet;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.network.NetworkDealer;
import jp.braretix.android.kpku.network.ParseDealer;
import jp.braretix.android.kpku.util.BaseHandlerFragment;
import jp.braretix.android.kpku.util.MyOkHttpCallback;
import jp.braretix.android.kpku.util.ProgressDialogFragment;
import jp.braretix.android.kpku.util.SharedPreferenceFactory;
import jp.braretix.android.kpku.util.UtilityClass;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileShareFragment extends BaseHandlerFragment {

    /**
     * The host activity as a plain Context, set in onCreateView and used for permission checks and
     * adapters.
     */
    Context mContext;

    /**
     * The same activity cast to FileShareActivity. Its mMode, uuidArray, nameArray and its
     * download, delete and navigation methods are used throughout, so onCreateView throws
     * ClassCastException under any other host.
     */
    FileShareActivity mActivity;

    /**
     * Only used for its window token when the close icon hides the soft keyboard.
     */
    CoordinatorLayout parentLayout;

    /**
     * emptyControl keeps exactly one of these two visible, and both start a page-1 reload when
     * pulled, so refresh works even on an empty folder.
     */
    SwipeRefreshLayout emptySwipeRefreshLayout;
    SwipeRefreshLayout mainSwipeRefreshLayout;

    /**
     * Shows adapter in normal mode and detailAdapter while the long-press selection mode is
     * active.
     */
    ListView listView;
    /**
     * Holds every row loaded so far across pages. It is rebuilt on each page-1 reply and grown on
     * later pages.
     */
    FileShareAdapter adapter;
    /**
     * Null until the first long press, then rebuilt each time selection mode starts; it stays set
     * after the mode ends.
     */
    FileShareDetailAdapter detailAdapter;
    /**
     * Its current text is sent as the keyword on every request, including refreshes and next-page
     * loads.
     */
    EditText searchEdit;

    FloatingActionButton fab;

    /**
     * One-based number of the page last requested. The scroll listener compares it with the row
     * count to tell whether more pages can exist.
     */
    int nowListPage = 1;
    /**
     * Set from the result.folder_meta object of each successful reply, or null when the reply
     * lacks it or fails to parse.
     */
    JSONObject folderMeta;
    /**
     * Re-read from the arguments on every startList call.
     */
    String folderUuid;
    String keyword;

    /**
     * Kept so afterSetAdapter can remove the previous watcher before adding a new one; without
     * that, each adapter swap would stack another listener and a single edit would fire several
     * requests.
     */
    TextWatcher watcher;

    public static FileShareFragment newInstance() {
        return new FileShareFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registers the FontAwesome icon module with Iconify so icon fonts can be drawn.
        Iconify.with(new FontAwesomeModule());

        mContext = getActivity();
        mActivity = (FileShareActivity) getActivity();

        // Resets paging because the fragment instance, and so this field, can outlive a destroyed
        // view.
        nowListPage = 1;

        View rootView = inflater.inflate(R.layout.fragment_fileshare_list, container, false);

        parentLayout = rootView.findViewById(R.id.parent);
        searchEdit = rootView.findViewById(R.id.edit_box_id);
        listView = rootView.findViewById(R.id.list);

        mainSwipeRefreshLayout = rootView.findViewById(R.id.main_swipe_refresh);
        emptySwipeRefreshLayout = rootView.findViewById(R.id.empty_swipe_refresh);

        // SwipeRefreshLayout
        mainSwipeRefreshLayout.setOnRefreshListener(new MyRefreshListener(this));
        emptySwipeRefreshLayout.setOnRefreshListener(new MyRefreshListener(this));

        TextView txt = rootView.findViewById(R.id.empty_textview);
        txt.setText("フォルダの中身がありません。");

        // Must come after searchEdit is found, since startList reads its text. The empty layout
        // stays visible until the first reply arrives.
        startList(1);
        this.emptyControl(null);

        fab = rootView.findViewById(R.id.fab);
        // Ends any selection action mode first, so the list is back in normal mode before anything
        // is added.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActivity.mMode != null) {
                    mActivity.mMode.finish();
                }
                // Runtime permissions exist only above API 22. Without both storage grants, the
                // activity is asked to request access whether or not a rationale is due, and the
                // sheet is not shown.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    int permissionCheckWrite = ContextCompat.checkSelfPermission(mContext, permission.WRITE_EXTERNAL_STORAGE);
                    int permissionCheckRead = ContextCompat.checkSelfPermission(mContext, permission.READ_EXTERNAL_STORAGE);

                    if (permissionCheckWrite == PackageManager.PERMISSION_GRANTED && permissionCheckRead == PackageManager.PERMISSION_GRANTED) {
                        showSheetView();
                    } else {
                        if (shouldShowRequestPermissionRationale(permission.WRITE_EXTERNAL_STORAGE)) {
                            ((FileShareActivity) getActivity()).requestStrageAccessPermission();
                        } else {
                            ((FileShareActivity) getActivity()).requestStrageAccessPermission();
                        }
                    }
                } else {
                    showSheetView();
                }
            }
        });

        // The long-press listener lives on the ListView itself, so one registration survives every
        // later adapter swap.
        setDeleteFunction();

        return rootView;
    }

    /**
     * Moves the page counter forward before the request. A failed reply moves it back, so the same
     * page is asked for again. Example: with 40 rows shown, the counter goes from 2 to 3 and page
     * 3 is fetched.
     */
    public void additionalReading() {
        nowListPage += 1;

        startList(nowListPage);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case UtilityClass.SUCCESS_FILE_LIST:
                endList(msg);
                break;

            case UtilityClass.FAIL_FILE_LIST:
                if (progressDialogFragment != null) {
                    progressDialogFragment.dismiss();
                }
                // Stops both spinners because either refresh layout may have started the request.
                mainSwipeRefreshLayout.setRefreshing(false);
                emptySwipeRefreshLayout.setRefreshing(false);
                UtilityClass.connectionError(getActivity(), msg);
                // A failed next page keeps the rows already shown and is asked for again on the next scroll.
                if (nowListPage > 1) {
                    nowListPage -= 1;
                    this.emptyControl(adapter.getDataArray());
                } else {
                    // A failed first page leaves nothing to show, so the empty layout appears.
                    this.emptyControl(null);
                }
                break;
        }
    }

    /**
     * Each call dismisses the previous progress dialog before showing a new one, so only the
     * latest request holds the field, and it uses a fresh NetworkDealer. A missing "folderUuid"
     * argument gives a null folder id; missing arguments throw.
     */
    void startList(int page) {
        folderUuid = getArguments().getString("folderUuid");
        keyword = searchEdit.getText().toString();

        if (progressDialogFragment != null) {
            progressDialogFragment.dismiss();
        }

        progressDialogFragment = ProgressDialogFragment.newInstance(getActivity().getString(R.string.ne_connecting), "ファイルを取得しています。", true, null);
        progressDialogFragment.show(getActivity().getSupportFragmentManager(), "nffragment");

        networkDealer = new NetworkDealer(getActivity());

        // The page goes out as a decimal string, so page 3 is sent as "3".
        networkDealer.fileList(new MyOkHttpCallback(null, this, null, UtilityClass.SUCCESS_FILE_LIST, UtilityClass.FAIL_FILE_LIST), folderUuid, String.valueOf(page), "", keyword);
    }

    /**
     * Reads the raw response text from the "body" entry of the message data. Every exit path stops
     * the progress dialog and both spinners before parsing.
     */
    private void endList(Message msg) {
        Bundle bundle = msg.getData();
        final String body = bundle.getString("body");

        // プログレスダイアログの非表示
        if (progressDialogFragment != null) {
            progressDialogFragment.dismiss();
        }

        mainSwipeRefreshLayout.setRefreshing(false);
        emptySwipeRefreshLayout.setRefreshing(false);

        try {
            //body すべての返り値の情報
            try {
                // Any failure here, such as a missing key or text that is not JSON, only clears
                // folderMeta and does not stop the list from being built.
                folderMeta = new JSONObject(body).getJSONObject("result").getJSONObject("folder_meta");
            } catch (Exception ex) {
                folderMeta = null;
            }

            //取得したファイルリストがあるか
            String isSuccessful = ParseDealer.getIsSuccessful(body);
            // Success is a string compare, so only the exact text "true" counts. Any other value
            // reports an error and shows the empty layout.
            if (isSuccessful.equals("true")) {
                //string型からJSON型に変換
                final JSONArray jsonArray = ParseDealer.getResultItems(body);

                // Example: after a pull-to-refresh on a two-page list, nowListPage is 1 again, so
                // the 40 old rows are replaced by the first 20 instead of being appended to.
                if (adapter == null || nowListPage == 1) {
                    adapter = new FileShareAdapter(mContext, jsonArray);
                    listView.setAdapter(adapter);
                    // A new adapter needs the search watcher and close icon wired again.
                    this.afterSetAdapter();
                } else {
                    adapter.addDataArray(jsonArray);
                    adapter.notifyDataSetChanged();
                }

                this.emptyControl(adapter.getDataArray());

                // Reinstalled on each successful reply. The position indexes adapter's data: file
                // rows start a download once storage permission is held, and folder rows open that
                // folder through goList with its name and uuid.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        try {
                            JSONObject jsonObj = adapter.getDataArray().getJSONObject(position);
                            /* フォルダか見分ける */
                            if (jsonObj.getBoolean("is_file")) {
                                // Activityに表示用ファイル名とuuidを引き渡す
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                                    int permissionCheckWrite = ContextCompat.checkSelfPermission(mContext, permission.WRITE_EXTERNAL_STORAGE);
                                    int permissionCheckRead = ContextCompat.checkSelfPermission(mContext, permission.READ_EXTERNAL_STORAGE);

                                    if (permissionCheckWrite == PackageManager.PERMISSION_GRANTED && permissionCheckRead == PackageManager.PERMISSION_GRANTED) {
                                        ((FileShareActivity) getActivity()).startDownload(jsonObj.getString("name"), jsonObj.getString("uuid"));
                                    } else {
                                        if (shouldShowRequestPermissionRationale(permission.WRITE_EXTERNAL_STORAGE)) {
                                            ((FileShareActivity) getActivity()).requestStrageAccessPermission();
                                        } else {
                                            ((FileShareActivity) getActivity()).requestStrageAccessPermission();
                                        }
                                    }
                                } else {
                                    ((FileShareActivity) getActivity()).startDownload(jsonObj.getString("name"), jsonObj.getString("uuid"));
                                }
                            } else {
                                // Activityに表示用ファイル名とuuidを引き渡す
                                ((FileShareActivity) getActivity()).goList(jsonObj.getString("name"), jsonObj.getString("uuid"));
                            }
                        } catch (Exception e) {
                            // A row whose JSON lacks is_file, name or uuid is reported through the
                            // same error path as a network failure.
                            UtilityClass.connectionError(getActivity(), e);
                        }
                    }
                });

                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {

                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        // 1ページ20件が埋まっている状態で末尾まで来たら次のページを読む
                        if (adapter.getCount() == nowListPage * 20) {
                            if (totalItemCount == firstVisibleItem + visibleItemCount) {
                                additionalReading();
                            }
                        }
                    }
                });

            } else {
                // The server answered but did not report success.
                UtilityClass.connectionError(getActivity(), msg);
                this.emptyControl(null);
            }
        } catch (Exception e) {
            // Any parse failure in the body or its items also ends on the empty layout.
            UtilityClass.connectionError(mContext, e);
            this.emptyControl(null);
        }
    }

    /* 空コントロール */
    void emptyControl(JSONArray jsonArray) {
        // Viewのリフレッシュ
        if (jsonArray == null || jsonArray.length() == 0) {
            mainSwipeRefreshLayout.setVisibility(View.GONE);
            emptySwipeRefreshLayout.setVisibility(View.VISIBLE);
        } else {
            mainSwipeRefreshLayout.setVisibility(View.VISIBLE);
            emptySwipeRefreshLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The grid bottom sheet's item ids pick the action. The three picker cases start the system
     * document picker from the activity, so results arrive in the activity's onActivityResult
     * under the given request codes; the remaining case asks the activity for its folder dialog.
     */
    public void showSheetView() {
        GridView gridView = new BottomSheet.Builder(mContext, R.style.BottomSheet_StyleDialog).title("追加メニュー").sheet(R.menu.menu_bottom_sheet).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Before any choice is handled, the activity's current uuid and name arrays are
                // saved to shared preferences.
                SharedPreferenceFactory.setShareFolderUuidSequence(getActivity(), mActivity.uuidArray);
                SharedPreferenceFactory.setShareFolderNameSequence(getActivity(), mActivity.nameArray);
                switch (which) {
                    case R.id.A:
                        // Accepts any type and allows several documents in one pick.
                        String[] mimeTypes = {"*/*"};
                        Intent pickDocumentIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        pickDocumentIntent.addCategory(Intent.CATEGORY_OPENABLE);
                        pickDocumentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        pickDocumentIntent.setType("*/*");
                        pickDocumentIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                        pickDocumentIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        getActivity().startActivityForResult(pickDocumentIntent, FileShareActivity.REQUEST_PICK_DOCUMENT);
                        break;

                    case R.id.C:
                        // Only images, and only one per pick.
                        Intent pickImageIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        pickImageIntent.addCategory(Intent.CATEGORY_OPENABLE);
                        pickImageIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                        pickImageIntent.setType("image/*");
                        pickImageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        getActivity().startActivityForResult(pickImageIntent, FileShareActivity.REQUEST_PICK_IMAGE);
                        break;

                    case R.id.E:
                        // Only videos, several allowed per pick.
                        Intent pickVideoIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        pickVideoIntent.addCategory(Intent.CATEGORY_OPENABLE);
                        pickVideoIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        pickVideoIntent.setType("video/*");
                        pickVideoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        getActivity().startActivityForResult(pickVideoIntent, FileShareActivity.REQUEST_PICK_VIDEO);
                        break;

                    case R.id.B:
                        mActivity.showDialog(FileShareActivity.REQUEST_FOLDER, FileShareActivity.RESULT_OK);
                        break;
                }
            }
        }).grid().show().findViewById(R.id.bottom_sheet_gridview);

        // Pads the sheet's grid by 8 dp on each side. applyDimension turns dp into pixels and the
        // cast truncates, so a display density of 2.0 gives 16 px.
        gridView.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
    }

    /**
     * A long press enters selection mode, which uses detailAdapter, a multiple-choice list and a delete
     * action mode.
     */
    private void setDeleteFunction() {

        // A long press toggles selection mode. If multiple choice is already on, it ends the
        // action mode and puts the normal adapter back. Returning true consumes the press, so no
        // item click follows.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // ActionModeを戻す/listのsetOnItemClickを戻す
                if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
                    if (mActivity.mMode != null) {
                        mActivity.mMode.finish();
                    }
                    listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                    listView.setAdapter(adapter);
                    afterSetAdapter();
                    return true;
                }

                // The mode is stored on the activity so the add button and this toggle can finish
                // it later.
                mActivity.mMode = mActivity.startActionMode(new ActionMode.Callback() {

                    // Called when the action mode is created; startActionMode() was called
                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        // Inflate a menu resource containing context menuitems
                        MenuInflater inflater = mode.getMenuInflater();
                        inflater.inflate(R.menu.fileshare_delete_menu, menu);
                        return true;
                    }

                    // Called each time the action mode is shown. Always called after onCreateActionMode, but
                    // may be called multiple times if the mode is invalidated.
                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        // Returning false tells the framework the menu was left unchanged.
                        return false;
                    }

                    // Called when the user selects a contextual menu item
                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                        // Only checked rows that are files go into the delete list, each as {uuid,
                        // is_file}; folders are never included, even after check-all.
                        if (item.getItemId() == R.id.action_delete) {
                            SparseBooleanArray checkedItems;
                            JSONArray deleteArray;
                            deleteArray = new JSONArray();


                            // チェックされたアイテムを削除する
                            checkedItems = listView.getCheckedItemPositions();
                            try {
                                // The checked-positions array can hold false entries for rows that
                                // were unchecked, so each value is tested, not just its key.
                                for (int i = 0; i < checkedItems.size(); i++) {
                                    int key = checkedItems.keyAt(i);

                                    boolean value = checkedItems.valueAt(i);

                                    // 選択されたアイテムを取得
                                    if (value && ((JSONObject)detailAdapter.getItem(key)).getBoolean("is_file")) {
                                        JSONObject next = new JSONObject();
                                        next.put("uuid", ((JSONObject)detailAdapter.getItem(key)).getString("uuid"));
                                        next.put("is_file", ((JSONObject)detailAdapter.getItem(key)).getBoolean("is_file"));
                                        deleteArray.put(next);
                                    }
                                }

                                // The activity's delete state is filled before startDelete runs.
                                // Ending the action mode then triggers onDestroyActionMode, which
                                // restores the normal list.
                                mActivity = (FileShareActivity) getActivity();
                                mActivity.deletingPosition = 0;
                                mActivity.deletingArray = deleteArray;
                                mActivity.startDelete();
                                mActivity.finishActionMode();
                            } catch (Exception e) {
                                // If any row's JSON cannot be read, deletion does not start and
                                // the action mode stays open.
                                Toast.makeText(getActivity(), "アイテムの削除に失敗しました。", Toast.LENGTH_SHORT).show();
                            }

                        } else if (item.getItemId() == R.id.action_check_all) {
                            detailAdapter.getDataArray();
                            // Marks every row, folders included. The delete filter skips folders
                            // later.
                            for (int i = 0; i < listView.getCount(); i++) {
                                listView.setItemChecked(i, true);
                            }
                            // The adapter keeps its own copy of the checks for drawing, so it is
                            // updated and redrawn after the ListView state changes.
                            detailAdapter.updateChoiseArray(listView.getCheckedItemPositions());
                            detailAdapter.notifyDataSetChanged();
                        } else if (item.getItemId() == R.id.action_uncheck_all) {

                            for (int i = 0; i < listView.getCount(); i++) {
                                listView.setItemChecked(i, false);
                            }
                            detailAdapter.updateChoiseArray(listView.getCheckedItemPositions());
                            detailAdapter.notifyDataSetChanged();
                        }
                        // Returning false marks the item as not handled, so the mode stays open
                        // after check-all or uncheck-all.
                        return false;
                    }

                    // Called when the user exits the action mode
                    @Override
                    public void onDestroyActionMode(ActionMode mode) {

                        // Restores the normal list and its search wiring, then reinstalls the
                        // normal click behaviour, because selection mode replaced the click
                        // listener.
                        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                        listView.setAdapter(adapter);
                        afterSetAdapter();
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                                try {
                                    JSONObject jsonObject = adapter.getDataArray().getJSONObject(position);
                                    /* ファイルかフォルダかを見分ける */
                                    if (jsonObject.getBoolean("is_file")) {
                                        // Activityに表示用ファイル名とuuidを引き渡す
                                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                                            int permissionCheckWrite = ContextCompat.checkSelfPermission(mContext, permission.WRITE_EXTERNAL_STORAGE);
                                            int permissionCheckRead = ContextCompat.checkSelfPermission(mContext, permission.READ_EXTERNAL_STORAGE);

                                            if (permissionCheckWrite == PackageManager.PERMISSION_GRANTED && permissionCheckRead == PackageManager.PERMISSION_GRANTED) {
                                                ((FileShareActivity) getActivity()).startDownload(jsonObject.getString("name"), jsonObject.getString("uuid"));
                                            } else {
                                                if (shouldShowRequestPermissionRationale(permission.WRITE_EXTERNAL_STORAGE)) {
                                                    ((FileShareActivity) getActivity()).requestStrageAccessPermission();
                                                } else {
                                                    ((FileShareActivity) getActivity()).requestStrageAccessPermission();
                                                }
                                            }
                                        } else {
                                            ((FileShareActivity) getActivity()).startDownload(jsonObject.getString("name"), jsonObject.getString("uuid"));
                                        }
                                    } else {
                                        // Activityに表示用ファイル名とuuidを引き渡す
                                        ((FileShareActivity) getActivity()).goList(jsonObject.getString("name"), jsonObject.getString("uuid"));
                                    }
                                } catch (Exception e) {
                                    UtilityClass.connectionError(getActivity(), e);
                                }
                            }
                        });
                    }
                });

                // Must come before getCheckedItemPositions, which returns null while the choice
                // mode is none.
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                // detailAdapter is built from the current data of adapter, so positions in selection
                // mode match the normal list's positions.
                detailAdapter = new FileShareDetailAdapter(getActivity(), adapter.getDataArray());
                detailAdapter.updateChoiseArray(listView.getCheckedItemPositions());
                listView.setAdapter(detailAdapter);
                afterSetAdapter();

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            // フォルダが選択されたらClickを無効にする
                            if (!((JSONObject) detailAdapter.getItem(position)).getBoolean("is_file")) {
                                listView.setItemChecked(position, false);
                            } else {
                                detailAdapter.updateChoiseArray(listView.getCheckedItemPositions());
                                ImageView noCheckedImage = view.findViewById(R.id.no_check_image);
                                ImageView checkedImage = view.findViewById(R.id.check_image);
                                if (checkedImage.getVisibility() == View.VISIBLE) {
                                    checkedImage.setVisibility(View.INVISIBLE);
                                    noCheckedImage.setVisibility(View.VISIBLE);
                                } else {
                                    checkedImage.setVisibility(View.VISIBLE);
                                    noCheckedImage.setVisibility(View.INVISIBLE);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                });

                return true;
            }
        });
    }

    /**
     * Keys 1 and 2 sort by title ascending and descending, and keys 3 and 4 by date ascending and
     * descending. Any other key rebuilds the arrays in their current order. Each adapter's data is
     * copied into a list, sorted, written back as a new JSONArray and redrawn.
     */
    public void sort(int sortKey) {
        // detailAdapterがnullの可能性を考えて分岐する
        try {
            if (adapter != null) {

                JSONArray jArray = adapter.getDataArray();
                List<JSONObject> list = new ArrayList<>();
                for (int i = 0; i < jArray.length(); i++) {
                    list.add(jArray.getJSONObject(i));
                }

                switch (sortKey) {
                    case 1:
                        Collections.sort(list, new UtilityClass.shareItemsComparatorTitleASC());
                        break;
                    case 2:
                        Collections.sort(list, new UtilityClass.shareItemsComparatorTitleDESC());
                        break;
                    case 3:
                        Collections.sort(list, new UtilityClass.shareItemsComparatorDateASC());
                        break;
                    case 4:
                        Collections.sort(list, new UtilityClass.shareItemsComparatorDateDESC());
                        break;
                }
                adapter.setDataArray(new JSONArray(list));
                adapter.notifyDataSetChanged();
            }

            // Because detailAdapter stays set after selection mode ends, it is sorted whenever one
            // has ever been created. The same comparator on both keeps their row orders matching.
            if (detailAdapter != null) {
                JSONArray jArray = detailAdapter.getDataArray();
                List<JSONObject> list = new ArrayList<>();
                for (int i = 0; i < jArray.length(); i++) {
                    list.add(jArray.getJSONObject(i));
                }

                switch (sortKey) {
                    case 1:
                        Collections.sort(list, new UtilityClass.shareItemsComparatorTitleASC());
                        break;
                    case 2:
                        Collections.sort(list, new UtilityClass.shareItemsComparatorTitleDESC());
                        break;
                    case 3:
                        Collections.sort(list, new UtilityClass.shareItemsComparatorDateASC());
                        break;
                    case 4:
                        Collections.sort(list, new UtilityClass.shareItemsComparatorDateDESC());
                        break;
                }
                detailAdapter.setDataArray(new JSONArray(list));
                detailAdapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            // Any JSON failure in either copy shows a toast. The adapter sorted before the failure
            // keeps its new order.
            Toast.makeText(getActivity(), "並び替えに失敗しました。", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Inner class, so nowListPage refers to the enclosing fragment's field. The page reset before
     * startList(1) makes the reply replace the list instead of appending.
     */
    private class MyRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

        FileShareFragment fragment;

        MyRefreshListener(FileShareFragment fragment) {
            this.fragment = fragment;
        }

        // リフレッシュを改めて実行する
        @Override
        public void onRefresh() {
            nowListPage = 1;
            fragment.startList(1);
        }
    }

    /**
     * Called after every setAdapter. It needs the fragment's view, which exists because it only
     * runs from a reply or a long press, after onCreateView has returned.
     */
    void afterSetAdapter() {
        final InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // On the first call watcher is still null.
        searchEdit.removeTextChangedListener(watcher);
        watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // 変換中（下線付き）の入力では検索しない
                int start, end;
                boolean flag = false;
                start = 0;
                end = s.length();
                // An input method marks text that is still being composed with an UnderlineSpan.
                // While any such span exists no search is sent; once the text is committed the
                // spans go away and a page-1 search runs with the new keyword.
                for (Object obj : s.getSpans(start, end, Object.class)) {
                    if (obj instanceof UnderlineSpan) {
                        flag = true;
                    }
                }
                if (!flag) {
                    nowListPage = 1;
                    startList(nowListPage);
                }
            }
        };
        searchEdit.addTextChangedListener(watcher);
        this.getView().findViewById(R.id.close_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the query, drops focus, reloads from page 1 and hides the soft keyboard
                // using the parent layout's window token.
                searchEdit.setText("");
                searchEdit.clearFocus();
                nowListPage = 1;
                startList(nowListPage);
                inputMethodManager.hideSoftInputFromWindow(parentLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
    }
}
