/*
 * Shows a reorderable menu grid of entries numbered 0 to 2 and swaps a BusTimeListFragment into
 * the container for the chosen entry. onCreate builds the menu, wires the sliding layer and starts
 * a timetable update check. The network callback sends a success or failure code to
 * processMessage, which leads either to an update prompt or to endBusTimeUpdate, and
 * endBusTimeUpdate loads the entry 0 list. Each go* method passes three parallel lists under the
 * keys bta, bha and bhia. The activity, its context, the sliding layer and the adapter sit in
 * static fields so the static nested adapter can reach them, and each onCreate replaces them.
 */
package jp.braretix.android.kpku.bustime.list;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wunderlist.slidinglayer.SlidingLayer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.bustime.list.update.BusTimeUpdateDialogFragment;
import jp.braretix.android.kpku.network.NetworkDealer;
import jp.braretix.android.kpku.network.ParseDealer;
import jp.braretix.android.kpku.util.BaseHandlerActivity;
import jp.braretix.android.kpku.util.MyOkHttpCallback;
import jp.braretix.android.kpku.util.MyRecyclerViewHolder;
import jp.braretix.android.kpku.util.ProgressDialogFragment;
import jp.braretix.android.kpku.util.SharedPreferenceFactory;
import jp.braretix.android.kpku.util.UtilityClass;

public class BusTimeListActivity extends BaseHandlerActivity {
    /**
     * Holds the menu item value whose cell shows the indicator triangle. It is compared against
     * item values, not grid positions. onCreate resets it to 0 to match the list that
     * endBusTimeUpdate loads.
     */
    private static Integer indicatorPosition;
    static Context mContext;
    static BusTimeListActivity mActivity;
    static SlidingLayer mSlidingLayer;
    static MyAdapter adapter;
    ParseDealer parseDealer;
    NetworkDealer networkDealer;
    Handler mHandler;
    Integer dbRevision;
    /**
     * Gson type for decoding the stored sequence as List<Integer>. The anonymous TypeToken
     * subclass keeps the generic argument, which would otherwise be erased at runtime.
     */
    static Type listType = new TypeToken<List<Integer>>() {
    }.getType();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_left_menu);
        mContext = this;
        mActivity = this;
        // Created on the main thread in onCreate, so runnables posted to it later also run on the
        // main thread, where the fragment transactions and dialogs below are made.
        mHandler = new Handler();
        networkDealer = new NetworkDealer(mContext);
        parseDealer = new ParseDealer();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        RecyclerView rv = (RecyclerView) findViewById(R.id.recycler0);
        mSlidingLayer = (SlidingLayer) findViewById(R.id.slidingLayer1);
        indicatorPosition = 0;
        rv.setHasFixedSize(true);
        // In horizontal orientation the span count of 7 sets the number of rows, and cells fill
        // columns.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 7, RecyclerView.HORIZONTAL, false);
        rv.setLayoutManager(gridLayoutManager);
        adapter = new MyAdapter();
        rv.setAdapter(adapter);
        // Attaches drag reordering to the menu through the callback class below, which forwards
        // moves to MyAdapter.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(adapter);
        ItemTouchHelper mResultTouchHelper = new ItemTouchHelper(callback);
        mResultTouchHelper.attachToRecyclerView(rv);
        // Tapping the grid area itself closes the sliding layer if it is open.
        rv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mSlidingLayer.isClosed()) {
                    mSlidingLayer.closeLayer(true);
                }
            }
        });
        ImageButton im = findViewById(R.id.sidemenu_more);
        im.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSlidingLayer.isClosed()) {
                    mSlidingLayer.openLayer(true);
                } else {
                    mSlidingLayer.closeLayer(true);
                }
            }
        });

        ImageView logo = findViewById(R.id.logo);
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Runs on every creation of the activity. No list fragment is shown until the check
        // finishes and one of its paths calls a go* method.
        startBusUpdateCheck();

    }

    /**
     * Returns the saved order of menu item values, decoded from JSON. If the stored text is empty
     * or the word null, it returns 0,1,2. It reads the static mContext, so it must run after
     * onCreate sets that field; MyAdapter's constructor calls it from onCreate after the
     * assignment.
     */
    private static List<Integer> getMenuSequence() {
        List<Integer> initialValue = new ArrayList<Integer>() {
            {
                add(0);
                add(1);
                add(2);
            }
        };
        String listString = SharedPreferenceFactory.getBusTimeSequence(mContext);
        if (!(listString.equals("") || listString.equals("null"))) {
            Gson gson = new Gson();
            List<Integer> res = gson.fromJson(listString, listType);
            return res;
        } else {
            return initialValue;
        }
    }

    private static void saveMenuSequence(List<Integer> mItems) {
        SharedPreferenceFactory.setBusTimeSequence(mContext, mItems);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds the list for entry 0: two rows, both under header id 0, so the sticky list shows them
     * under one header. The three lists must stay the same length because BusStickyAdapter indexes
     * them all with the same position.
     */
    public void goFukakusa() {
        FragmentManager beginFragmentManager = getSupportFragmentManager();
        BusTimeListFragment fragment = new BusTimeListFragment();
        Bundle args = new Bundle();
        ArrayList<String> busTimeArray = new ArrayList<>();
        busTimeArray.add(mContext.getString(R.string.bu_f_to_o));
        busTimeArray.add(mContext.getString(R.string.bu_f_to_s));
        ArrayList<String> busTimeHeaderArray = new ArrayList<>();
        busTimeHeaderArray.add(mContext.getString(R.string.bu_school));
        busTimeHeaderArray.add(mContext.getString(R.string.bu_school));
        ArrayList<Integer> busTimeHeaderIdArray = new ArrayList<>();
        busTimeHeaderIdArray.add(0);
        busTimeHeaderIdArray.add(0);
        args.putStringArrayList("bta", busTimeArray);
        args.putStringArrayList("bha", busTimeHeaderArray);
        args.putIntegerArrayList("bhia", busTimeHeaderIdArray);
        fragment.setArguments(args);
        // replace removes any list fragment already in the container, so only one list is shown at
        // a time.
        beginFragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * Builds the list for entry 1: a single row under header id 0.
     */
    public void goOhmiya() {
        FragmentManager beginFragmentManager = getSupportFragmentManager();
        BusTimeListFragment fragment = new BusTimeListFragment();
        Bundle args = new Bundle();
        ArrayList<String> busTimeArray = new ArrayList<>();
        busTimeArray.add(mContext.getString(R.string.bu_o_to_f));
        ArrayList<String> busTimeHeaderArray = new ArrayList<>();
        busTimeHeaderArray.add(mContext.getString(R.string.bu_school));
        ArrayList<Integer> busTimeHeaderIdArray = new ArrayList<>();
        busTimeHeaderIdArray.add(0);
        args.putStringArrayList("bta", busTimeArray);
        args.putStringArrayList("bha", busTimeHeaderArray);
        args.putIntegerArrayList("bhia", busTimeHeaderIdArray);
        fragment.setArguments(args);
        beginFragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * Builds the list for entry 2. The rows depend on whether the current time is before the fixed
     * epoch-millisecond value termEnd. Before it there are seven rows with header ids
     * 0,1,1,1,2,2,3, giving four header groups. After it the two extra rows under id 1 are left
     * out, giving five rows with ids 0,1,2,2,3. Both branches list bu_timetable once under id 2
     * and once under id 3, and the fragment's click handler tells them apart by id.
     */
    public void goSeta() {
        FragmentManager beginFragmentManager = getSupportFragmentManager();
        BusTimeListFragment fragment = new BusTimeListFragment();
        Bundle args = new Bundle();
        ArrayList<String> busTimeArray = new ArrayList<>();
        ArrayList<String> busTimeHeaderArray = new ArrayList<>();
        ArrayList<Integer> busTimeHeaderIdArray = new ArrayList<>();
        long termEnd = 1609858800000L;
        long nowTime = System.currentTimeMillis();
        if (nowTime < termEnd) {
            busTimeArray.add(mContext.getString(R.string.bu_s_to_f));
            busTimeArray.add(mContext.getString(R.string.bu_normal_dia));
            busTimeArray.add(mContext.getString(R.string.bu_winter_dia));
            busTimeArray.add(mContext.getString(R.string.bu_ny_holidays_dia));
            busTimeArray.add(mContext.getString(R.string.bu_timetable));
            busTimeArray.add(mContext.getString(R.string.bu_calendar));
            busTimeArray.add(mContext.getString(R.string.bu_timetable));
            busTimeHeaderArray.add(mContext.getString(R.string.bu_school));
            busTimeHeaderArray.add(mContext.getString(R.string.bu_teisan));
            busTimeHeaderArray.add(mContext.getString(R.string.bu_teisan));
            busTimeHeaderArray.add(mContext.getString(R.string.bu_teisan));
            busTimeHeaderArray.add(mContext.getString(R.string.bu_keihan));
            busTimeHeaderArray.add(mContext.getString(R.string.bu_keihan));
            busTimeHeaderArray.add(mContext.getString(R.string.bu_omi_tetsudo));
            busTimeHeaderIdArray.add(0);
            busTimeHeaderIdArray.add(1);
            busTimeHeaderIdArray.add(1);
            busTimeHeaderIdArray.add(1);
            busTimeHeaderIdArray.add(2);
            busTimeHeaderIdArray.add(2);
            busTimeHeaderIdArray.add(3);
        } else {
            busTimeArray.add(mContext.getString(R.string.bu_s_to_f));
            busTimeArray.add(mContext.getString(R.string.bu_normal_dia));
            busTimeArray.add(mContext.getString(R.string.bu_timetable));
            busTimeArray.add(mContext.getString(R.string.bu_calendar));
            busTimeArray.add(mContext.getString(R.string.bu_timetable));
            busTimeHeaderArray.add(mContext.getString(R.string.bu_school));
            busTimeHeaderArray.add(mContext.getString(R.string.bu_teisan));
            busTimeHeaderArray.add(mContext.getString(R.string.bu_keihan));
            busTimeHeaderArray.add(mContext.getString(R.string.bu_keihan));
            busTimeHeaderArray.add(mContext.getString(R.string.bu_omi_tetsudo));
            busTimeHeaderIdArray.add(0);
            busTimeHeaderIdArray.add(1);
            busTimeHeaderIdArray.add(2);
            busTimeHeaderIdArray.add(2);
            busTimeHeaderIdArray.add(3);
        }

        args.putStringArrayList("bta", busTimeArray);
        args.putStringArrayList("bha", busTimeHeaderArray);
        args.putIntegerArrayList("bhia", busTimeHeaderIdArray);
        fragment.setArguments(args);
        beginFragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * Replaces any open progress dialog with a new one before sending the request, so only one is
     * shown. processMessage dismisses it when the callback's message arrives.
     */
    public void startBusUpdateCheck() {
        if (progressDialogFragment != null) {
            progressDialogFragment.dismiss();
        }
        progressDialogFragment = ProgressDialogFragment.newInstance(getString(R.string.ne_connecting), "時刻表の更新を確認しています。", true, null);
        progressDialogFragment.show(getSupportFragmentManager(), "fragmentbusupdate");

        // 3: update check succeeded, -3: connection error
        networkDealer.bustimeUpdateCheck(new MyOkHttpCallback(BusTimeListActivity.this, null, null, UtilityClass.SUCCESS_BUSTIME_UPDATE_CHECK, UtilityClass.FAIL_BUSTIME_UPDATE_CHECK));
    }

    /**
     * Receives the message from MyOkHttpCallback and dismisses the progress dialog first, whatever
     * the outcome. On failure the error is shown and endBusTimeUpdate still loads the default
     * list. Any other what code only dismisses the dialog.
     */
    @Override
    public void processMessage(Message msg) {
        if (progressDialogFragment != null) {
            progressDialogFragment.dismiss();
        }
        switch (msg.what) {
            case UtilityClass.FAIL_BUSTIME_UPDATE_CHECK:
                UtilityClass.connectionError(BusTimeListActivity.this, msg);
                endBusTimeUpdate();
                break;
            case UtilityClass.SUCCESS_BUSTIME_UPDATE_CHECK:
                endBustimeUpdateCheck(msg);
                break;
        }
    }

    /**
     * Parses the body into key/value pairs, then decides on the handler. Example: with a stored
     * version of 5, a server revision of 6 opens the update prompt, while a revision of 5 or lower
     * loads the default list. A response without a revision key counts as a failed fetch: an error
     * message is shown, then the default list loads.
     */
    void endBustimeUpdateCheck(Message msg) {
        String body = msg.getData().getString("body");
        HashMap<String, String> hashMap = ParseDealer.busTimeUpdateCheck(body);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (hashMap.containsKey("revision")) {
                    int myRevision = SharedPreferenceFactory.getBustimeVersion(mContext);
                    int serverRevision = Integer.parseInt(hashMap.get("revision"));
                    if (serverRevision > myRevision) {
                        //dbアップデート
                        startBusTimeUpdate(hashMap);
                    } else {
                        endBusTimeUpdate();
                    }
                } else {
                    // Posted again from a runnable already on the handler, so the error and the
                    // list load run one message later.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            UtilityClass.connectionError(mContext, "時間割更新情報の取得に失敗しました");
                            endBusTimeUpdate();
                        }
                    });
                }
            }
        });
    }

    /**
     * Keeps the server revision in dbRevision so the positive-button listener can pass it on. The
     * dialog is not cancelable, so the user must choose a button. Yes opens
     * BusTimeUpdateDialogFragment with the revision and a caller code, and this activity then
     * loads no list itself. No loads the default list.
     */
    void startBusTimeUpdate(HashMap<String, String> hashMap) {
        dbRevision = Integer.parseInt(hashMap.get("revision"));
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("時刻表アップデート")
                .setMessage("時刻表のデータが更新されました。\nアップデートしてもよろしいですか？")
                .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BusTimeUpdateDialogFragment fragment = new BusTimeUpdateDialogFragment();
                        Bundle args = new Bundle();
                        fragment.setArguments(null);
                        args.putInt("revision", dbRevision);
                        args.putInt("caller", UtilityClass.BusTimeListActivity);
                        fragment.setArguments(args);
                        fragment.show(getSupportFragmentManager(), "Update_dialog");
                    }
                })
                .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        endBusTimeUpdate();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Posts goFukakusa to mHandler, so the fragment transaction runs on the main thread after the
     * current message is done. Every path through the update check that does not start an update
     * ends here.
     */
    public void endBusTimeUpdate() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                goFukakusa();
            }
        });
    }


    /**
     * Keeps the menu order as item values in the static mItems. Each cell's tag is its item value,
     * so a click chooses the screen by value, and reordering never changes which list an entry
     * opens. The adapter is static, so it reaches the activity only through the static fields set
     * in onCreate.
     */
    private static class MyAdapter extends RecyclerView.Adapter<MyRecyclerViewHolder> {
        static List<Integer> mItems;

        private MyAdapter() {
            mItems = getMenuSequence();
        }

        /**
         * Moves an item by swapping it with each neighbour in turn. Example: moving position 0 to
         * 2 in [0,1,2] swaps 0 and 1 to give [1,0,2], then 1 and 2 to give [1,2,0]. The order is
         * saved after every call, and one drag can make several calls.
         */
        private void onItemMove(int fromPosition, int toPosition) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(mItems, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(mItems, i, i - 1);
                }
            }
            // アイテムの場所が移動したことを伝える.
            notifyItemMoved(fromPosition, toPosition);
            //保存 on move
            saveMenuSequence(mItems);
        }

        /**
         * Changes only the in-memory list. Preferences receive whatever mItems holds the next time
         * onItemMove saves it.
         */
        private void onItemDismiss(int position) {
            mItems.remove(position);
            // アイテムが削除されたことを伝える.
            notifyItemRemoved(position);
        }

        @Override
        public MyRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_cell_navigation_drawer, parent, false);
            return new MyRecyclerViewHolder(view, new MyRecyclerViewHolder.ViewHolderClicks() {
                @Override
                public void onClickListener(View view) {
                    if (!mSlidingLayer.isClosed()) {
                        mSlidingLayer.closeLayer(false);
                    }
                }

                @Override
                public void onCellItemClickListener(View view) {
                    // The tag is the item value set in onBindViewHolder, not the grid position.
                    Integer pos = (Integer) view.getTag();
                    if (!mSlidingLayer.isClosed()) {
                        mSlidingLayer.closeLayer(false);
                    }
                    // Moves the indicator to the chosen value and rebinds every cell to redraw the
                    // triangle before swapping the list. A value outside 0 to 2 only closes the
                    // layer.
                    switch (pos) {
                        case 0:
                            indicatorPosition = 0;
                            adapter.notifyDataSetChanged();
                            mActivity.goFukakusa();
                            break;
                        case 1:
                            indicatorPosition = 1;
                            adapter.notifyDataSetChanged();
                            mActivity.goOhmiya();
                            break;
                        case 2:
                            indicatorPosition = 2;
                            adapter.notifyDataSetChanged();
                            mActivity.goSeta();
                            break;
                    }
                }
            });
        }

        @Override
        public void onBindViewHolder(MyRecyclerViewHolder holder, int position) {
            Integer item = mItems.get(position);
            // Both sides are Integer objects compared with equals, so the match is by value, not
            // identity.
            if (item.equals(indicatorPosition)) {
                holder.indicatorTriangle.setVisibility(View.VISIBLE);
            } else {
                holder.indicatorTriangle.setVisibility(View.GONE);
            }
            // The item value is used as the lookup key into UtilityClass.bustimeSequence for the
            // cell's icon.
            holder.mImageView.setImageResource(UtilityClass.bustimeSequence.get(item));
            UtilityClass.bustimeIconCompose(mContext, item, holder.mTextView1, holder.mTextView2);
            holder.mView.setTag(item);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }
    }

    private class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {
        private final MyAdapter mAdapter;

        private SimpleItemTouchHelperCallback(MyAdapter adapter) {
            mAdapter = adapter;
        }

        /**
         * Allows dragging in all four directions, which fits a grid laid out on two axes. The
         * swipe directions are passed as 0.
         */
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return makeMovementFlags(
                    ItemTouchHelper.UP | ItemTouchHelper.DOWN
                            | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT,
                    0);
        }

        /**
         * Returning true confirms the move, so ItemTouchHelper carries on dragging from the new
         * position. Both positions are read from the holders at the moment of the call.
         */
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder srcHolder, RecyclerView.ViewHolder targetHolder) {
            // 並び替え処理.
            mAdapter.onItemMove(srcHolder.getAdapterPosition(), targetHolder.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
            // スワイプで削除した際の処理.
            mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }
    }
}
