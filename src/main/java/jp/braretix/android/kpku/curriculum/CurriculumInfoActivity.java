/*
 * Hosts a curriculum notice screen made of a side menu of four entries that can be dragged into a
 * new order, plus a container that shows one CurriculumInfoFragment at a time. The menu order is
 * loaded from shared preferences when the adapter is built and saved again after each drag step.
 * Each entry is identified by its stored value 0–3, not by its position. Tapping an entry records
 * that value in indicatorPosition, redraws the menu and calls a go method, which replaces the
 * container with a fragment whose "cic" argument names the category. goSyllabus instead requests
 * an SSO token, and processMessage passes the reply to endSSOToken, which opens a web page.
 */
package jp.braretix.android.kpku.curriculum;

import android.content.Context;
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
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wunderlist.slidinglayer.SlidingLayer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.network.NetworkDealer;
import jp.braretix.android.kpku.network.ParseDealer;
import jp.braretix.android.kpku.util.BaseHandlerActivity;
import jp.braretix.android.kpku.util.MyOkHttpCallback;
import jp.braretix.android.kpku.util.MyRecyclerViewHolder;
import jp.braretix.android.kpku.util.ProgressDialogFragment;
import jp.braretix.android.kpku.util.SharedPreferenceFactory;
import jp.braretix.android.kpku.util.UtilityClass;

import org.json.JSONObject;

public class CurriculumInfoActivity extends BaseHandlerActivity {

    /**
     * Static so that the static MyAdapter and the static menu helpers can reach the activity;
     * onCreate overwrites these on every creation, so they refer to the most recently created
     * instance.
     */
    static Context mContext;
    Handler mHandler;

    NetworkDealer networkDealer;
    ParseDealer parseDealer;

    static SlidingLayer mSlidingLayer;
    static MyAdapter adapter;
    /**
     * Stored menu value (0–3) of the category on screen, not an adapter position; onBindViewHolder
     * compares each cell's value with it, and onCreate resets it to 0 because goAll is shown
     * first.
     */
    static private Integer indicatorPosition;
    static CurriculumInfoActivity mActivity;

    String ssoUuid;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_left_menu);

        this.mContext=this;
        this.mActivity=this;

        mHandler=new Handler();

        networkDealer=new NetworkDealer(mContext);
        parseDealer=new ParseDealer();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager()
                .getDefaultDisplay()
                .getMetrics(metrics);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler0);
        mSlidingLayer = (SlidingLayer) findViewById(R.id.slidingLayer1);

        indicatorPosition=0;

        recyclerView.setHasFixedSize(true);
        // Seven spans laid out horizontally, so cells fill a column top to bottom before a new
        // column starts, and the four entries fit in a single column.
        GridLayoutManager rLayoutManager = new GridLayoutManager(mContext, 7,GridLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(rLayoutManager);

        adapter = new MyAdapter();
        recyclerView.setAdapter(adapter);
        // Long-press drag reorders the cells through SimpleItemTouchHelperCallback, which forwards
        // each move to MyAdapter.onItemMove.
        ItemTouchHelper.Callback callback=new SimpleItemTouchHelperCallback(adapter);
        ItemTouchHelper touchHelper=new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);

        // Tapping the list area only closes an open side layer; opening it is left to the
        // sidemenu_more button below.
        recyclerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mSlidingLayer.isClosed()) {
                    mSlidingLayer.closeLayer(true);
                }
            }
        });

        ImageButton sidemenu_more = (ImageButton) findViewById(R.id.sidemenu_more);
        sidemenu_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSlidingLayer.isClosed()) {
                    mSlidingLayer.openLayer(true);
                } else {
                    mSlidingLayer.closeLayer(true);
                }
            }
        });

        ImageView headerImage=(ImageView)findViewById(R.id.logo);

        headerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Shows the cu_all category first, which matches indicatorPosition 0 set above.
        goAll();
    }


    @Override
    public void onResume() {
        super.onResume();

    }


    /**
     * Gson needs this reflected type to rebuild a List<Integer>; List.class alone would lose the
     * element type.
     */
    static Type listType = new TypeToken<List<Integer>>(){}.getType();


    /**
     * Returns the saved order, or the default 0,1,2,3 when the stored string is empty or the
     * literal "null". For example, a stored "[2,0,1,3]" gives a menu whose first cell is value 2.
     */
    private static List<Integer> getMenuSequence(){

        List<Integer> items=new ArrayList<Integer>(){
            {
                add(0);
                add(1);
                add(2);
                add(3);
            }
        };

        String itemStr=SharedPreferenceFactory.getCurriculumInfoSequence(mContext);

        if (!itemStr.equals("")&&!itemStr.equals("null")){

            items = new Gson().fromJson(itemStr, listType);
        }

        return items;
    }



    /**
     * Called after each drag step; getMenuSequence reads the result back the next time a MyAdapter
     * is constructed.
     */
    private static void saveMenuSequence(List<Integer> mItems){

        SharedPreferenceFactory.setCurriculumInfoSequence(mContext,mItems);
    }



    /**
     * Each go method builds a new fragment and replaces whatever is in R.id.container, so only one
     * category list is shown at a time. The fragment compares the "cic" string with these same
     * string resources to choose its request.
     */
    public void goAll() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        CurriculumInfoFragment fragment = new CurriculumInfoFragment();

        Bundle bundle = new Bundle();
        bundle.putString("cic",getString(R.string.cu_all));
        fragment.setArguments(bundle);

        FragmentTransaction transaction=fragmentManager.beginTransaction();

        transaction.replace(R.id.container,
                        fragment )
                .commit();
    }


    public void goKyuukou() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        CurriculumInfoFragment fragment = new CurriculumInfoFragment();

        Bundle bundle = new Bundle();
        bundle.putString("cic",getString(R.string.cu_kyuukou));
        fragment.setArguments(bundle);

        FragmentTransaction transaction=fragmentManager.beginTransaction();

        transaction.replace(R.id.container,
                        fragment )
                .commit();
    }


    public void goHokou() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        CurriculumInfoFragment fragment = new CurriculumInfoFragment();

        Bundle bundle = new Bundle();
        bundle.putString("cic",getString(R.string.cu_hokou));
        fragment.setArguments(bundle);

        FragmentTransaction transaction=fragmentManager.beginTransaction();

        transaction.replace(R.id.container,
                        fragment )
                .commit();
    }


    public void goHenkou() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        CurriculumInfoFragment fragment = new CurriculumInfoFragment();

        Bundle bundle = new Bundle();
        bundle.putString("cic",getString(R.string.cu_henkou));
        fragment.setArguments(bundle);

        FragmentTransaction transaction=fragmentManager.beginTransaction();

        transaction.replace(R.id.container,
                        fragment )
                .commit();
    }


    /**
     * Guest users go straight to a fixed web page; other users need a token first. Any earlier
     * progress dialog is dismissed before the new one is shown, and the token reply reaches
     * processMessage as SUCCESS_SSO_TOKEN or FAIL_SSO_TOKEN.
     */
    public void goSyllabus() {
        if (SharedPreferenceFactory.getUserId(this).equals("guest")){
            goWeb("http://career.university.example/");
        }else {
                // endSSOToken places this value in the jump path, so it has to be set before the
                // token request is sent.
                ssoUuid = "00000000-0000-0000-0000-000000000000";

                if (progressDialogFragment != null) {
                    progressDialogFragment.dismiss();
                }
                progressDialogFragment = ProgressDialogFragment.newInstance(
                        getString(R.string.ti_connecting),
                        getString(R.string.ti_getting_sso_token),
                        true,
                        null);
                progressDialogFragment.show(getSupportFragmentManager(), "timeactivi");
                networkDealer = new NetworkDealer(this);
                networkDealer.ssoToken(new MyOkHttpCallback(this,
                        null,
                        null,
                        UtilityClass.SUCCESS_SSO_TOKEN,
                        UtilityClass.FAIL_SSO_TOKEN));
            }
    }


    /**
     * The dialog is dismissed before the switch so it closes on both outcomes; codes other than
     * the two SSO ones are ignored.
     */
    @Override
    public void processMessage(Message msg) {

        if(progressDialogFragment!=null){
            progressDialogFragment.dismiss();
        }

        switch (msg.what) {

            case UtilityClass.SUCCESS_SSO_TOKEN:

                endSSOToken(msg);

                break;

            case UtilityClass.FAIL_SSO_TOKEN:

                UtilityClass.connectionError(this,msg);

                break;

            default:

                break;

        }
    }


    /**
     * Reads temp_token from the "result" object of the JSON body and opens the connection domain's
     * /sso-link/app-jump/ path with the token as a query parameter. A missing key or a body that
     * cannot be parsed throws, and the error is reported through connectionError instead of
     * opening a page.
     */
    void endSSOToken(Message msg){

        Bundle bun=msg.getData();

        String response=bun.getString("body");

        try{
            JSONObject holder = new JSONObject(response);
            JSONObject result = holder.getJSONObject("result");
            String temp_token=result.getString("temp_token");

            goWeb(SharedPreferenceFactory.getConnectionDomain(this)+"/sso-link/app-jump/"+ssoUuid+"?temp_token="+temp_token);

        }catch (Exception e){
            UtilityClass.connectionError(this,e);
        }
    }


    void goWeb(String url){

        UtilityClass.goWeb(this,url);
    }


    /**
     * Connects ItemTouchHelper gestures to MyAdapter: each drag step reports the source and target
     * adapter positions to onItemMove.
     */
    private class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

        private final MyAdapter mAdapter;

        private SimpleItemTouchHelperCallback(MyAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

            // drag in every direction, no swipe
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN
                    | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        }


        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {

            // Returning true tells ItemTouchHelper the move was applied, so the drag continues
            // from the new position.
            mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
        }
    }


    /**
     * Static, so it reaches activity state only through the static fields. mItems is static too,
     * so one list is shared and replaced whenever a new adapter is constructed.
     */
    private static class MyAdapter extends RecyclerView.Adapter<MyRecyclerViewHolder> {

        static List<Integer> mItems;

        private MyAdapter(){

            mItems = getMenuSequence();
        }

        /**
         * Moves the dragged item one slot at a time, so the items in between each shift by one
         * instead of the two ends being swapped. Example: [0,1,2,3] moving 0 to 2 swaps (0,1) then
         * (1,2), giving [1,2,0,3]. The new order is saved at once.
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

            notifyItemMoved(fromPosition, toPosition);

            saveMenuSequence(mItems);
        }

        private void onItemDismiss(int position) {

            mItems.remove(position);
            notifyItemRemoved(position);
        }

        @Override
        public MyRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_cell_navigation_drawer, parent, false);
            // Clicks on the cell body only close the side layer; clicks on the cell item read the
            // value that onBindViewHolder stored as the view's tag.
            MyRecyclerViewHolder vh = new MyRecyclerViewHolder(v, new MyRecyclerViewHolder.ViewHolderClicks() {
                @Override
                public void onClickListener(View caller) {
                    if (!mSlidingLayer.isClosed()) {
                        mSlidingLayer.closeLayer(false);
                    }
                }

                @Override
                public void onCellItemClickListener(View caller) {
                    // The tag holds the menu value, not the adapter position, so a reordered menu
                    // still opens the matching category; a value outside 0–3 matches no case.
                    Integer index = (Integer) caller.getTag();

                    if (!mSlidingLayer.isClosed()) {
                        mSlidingLayer.closeLayer(false);
                    }

                    switch (index) {
                        case 0:
                            indicatorPosition = 0;
                            // notifyDataSetChanged rebinds every cell, so the indicator leaves the
                            // previously selected cell and appears on this one.
                            adapter.notifyDataSetChanged();
                            mActivity.goAll();
                            break;


                        case 1:
                            indicatorPosition = 1;
                            adapter.notifyDataSetChanged();
                            mActivity.goKyuukou();
                            break;


                        case 2:
                            indicatorPosition = 2;
                            adapter.notifyDataSetChanged();
                            mActivity.goHokou();
                            break;


                        case 3:
                            indicatorPosition = 3;
                            adapter.notifyDataSetChanged();
                            mActivity.goHenkou();
                            break;
                    }
                }
            });
            return vh;
        }

        @Override
        public void onBindViewHolder(MyRecyclerViewHolder holder, int position) {

            // The icon and both captions are looked up by the stored value num, so each entry
            // keeps its look wherever it is dragged.
            Integer num = mItems.get(position);

            if (num.equals(indicatorPosition)) {
                holder.indicatorTriangle.setVisibility(View.VISIBLE);
            } else {
                holder.indicatorTriangle.setVisibility(View.GONE);
            }

            holder.mImageView.setImageResource(UtilityClass.curriculumSequence.get(num));
            UtilityClass.curriculumIconCompose(mContext,num,holder.mTextView1,holder.mTextView2);

            // This tag is the value onCellItemClickListener switches on.
            holder.mView.setTag(num);
        }


        @Override
        public int getItemCount() {
            return mItems.size();
        }
    }
}
