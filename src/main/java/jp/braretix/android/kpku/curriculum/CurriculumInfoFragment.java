/*
 * Shows one category of notices as a pull-to-refresh list; the category is the "cic" string that
 * the hosting activity puts in the arguments. startRefresh shows a progress dialog and sends the
 * request that matches that string. The reply comes back to processMessage, which on success has
 * endRefresh parse it into a CompleteAdapter and otherwise reports the error. emptyControl
 * switches between the list layout and an empty-state layout, and both layouts carry a refresh
 * listener, so a pull works in either state.
 */
package jp.braretix.android.kpku.curriculum;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.network.NetworkDealer;
import jp.braretix.android.kpku.util.BaseHandlerFragment;
import jp.braretix.android.kpku.util.MyOkHttpCallback;
import jp.braretix.android.kpku.util.ProgressDialogFragment;
import jp.braretix.android.kpku.util.UtilityClass;

import org.json.JSONArray;
import org.json.JSONObject;

public class CurriculumInfoFragment extends BaseHandlerFragment {

    SwipeRefreshLayout mainSwipeRefreshLayout;
    SwipeRefreshLayout emptySwipeRefreshLayout;
    ListView listView;
    EditText searchEdit;
    /**
     * Localised category name taken from the arguments; it is both the header text and the key
     * startRefresh compares with string resources to choose the endpoint.
     */
    String category;

    LinearLayout mainLayout;
    LinearLayout emptyHeader;

    CurriculumInfoAdapter adapter;


    FragmentActivity mActivity;
    Context mContext;


    /**
     * Public no-argument constructor for the framework to use when it recreates the fragment; data
     * is passed through setArguments instead.
     */
    public CurriculumInfoFragment(){}


    /**
     * Sets no arguments, while onCreateView reads "cic" from getArguments(), so an instance made
     * here needs setArguments before it is shown.
     */
    public static CurriculumInfoFragment newInstance() {

        CurriculumInfoFragment fragment = new CurriculumInfoFragment();

        return fragment;
    }


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        mContext=getActivity();
        mActivity=getActivity();

        Iconify.with(new FontAwesomeModule());

        View fragmentLayout = inflater.inflate(
                R.layout.fragment_curriculum_list,
                container,
                false
        );

        listView= (ListView) fragmentLayout.findViewById(R.id.list);
        mainSwipeRefreshLayout =(SwipeRefreshLayout) fragmentLayout.findViewById(R.id.main_swipe_refresh);
        emptySwipeRefreshLayout =(SwipeRefreshLayout) fragmentLayout.findViewById(R.id.empty_swipe_refresh);
        emptyHeader=(LinearLayout) fragmentLayout.findViewById(R.id.empty_header_layout);

        // Requires the "cic" argument; each go method in CurriculumInfoActivity sets it.
        category=getArguments().getString("cic");

        TextView headerText=(TextView) fragmentLayout.findViewById(R.id.header_text);
        headerText.setText(category);

        // Starts in the empty layout until the first reply arrives.
        emptyControl(null);

        // Every category is given the same empty-state text.
        if(category.equals(getActivity().getString(R.string.cu_all))){

            TextView emptyText=(TextView) fragmentLayout.findViewById(R.id.empty_textview);
            emptyText.setText("情報がありません。\n\n（教職員は休講情報登録画面から確認ください）");

        }else if(category.equals(getActivity().getString(R.string.cu_kyuukou))){

            TextView emptyText=(TextView) fragmentLayout.findViewById(R.id.empty_textview);
            emptyText.setText("情報がありません。\n\n（教職員は休講情報登録画面から確認ください）");

        }else if(category.equals(getActivity().getString(R.string.cu_hokou))){

            TextView emptyText=(TextView) fragmentLayout.findViewById(R.id.empty_textview);
            emptyText.setText("情報がありません。\n\n（教職員は休講情報登録画面から確認ください）");

        }else if(category.equals(getActivity().getString(R.string.cu_henkou))){

            TextView emptyText=(TextView) fragmentLayout.findViewById(R.id.empty_textview);
            emptyText.setText("情報がありません。\n\n（教職員は休講情報登録画面から確認ください）");

        }

        mainSwipeRefreshLayout.setOnRefreshListener(new RefreshListener());
        emptySwipeRefreshLayout.setOnRefreshListener(new RefreshListener());

        // The first load starts here, before mainLayout and the search row are set up; neither of
        // those steps depends on the reply.
        startRefresh();

        mainLayout=(LinearLayout) fragmentLayout.findViewById(R.id.main_layout);

        View searchLayout=fragmentLayout.findViewById(R.id.search_layout);
        searchLayout.setVisibility(View.GONE);


        return fragmentLayout;
    }


    private class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            startRefresh();
        }
    }


    /**
     * Both spinners are stopped because either layout may have started the refresh. A failure
     * reply shows the empty layout, and an exception thrown while endRefresh parses the body is
     * caught below and also leaves the empty layout showing.
     */
    @Override
    public void processMessage(Message msg){

        if(progressDialogFragment!=null){
            progressDialogFragment.dismiss();
        }

        mainSwipeRefreshLayout.setRefreshing(false);
        emptySwipeRefreshLayout.setRefreshing(false);

        try{

            switch (msg.what){

                case UtilityClass.SUCCESS_KEIJI_LIST:

                    endRefresh(msg);
                    break;

                case UtilityClass.FAIL_KEIJI_LIST:

                    UtilityClass.connectionError(getActivity(),msg);
                    emptyControl(new JSONArray());

                    break;


            }

        } catch (Exception e){

            UtilityClass.connectionError(getActivity(),e);
            emptyControl(null);
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }


    @Override
    public void onResume(){
        super.onResume();

    }


    /**
     * Any dialog still open from an earlier request is dismissed first. All four requests use the
     * same success and failure codes, so processMessage handles them alike; a category that
     * matches none of the four strings sends no request.
     */
    void startRefresh(){

        if(progressDialogFragment!=null){
            progressDialogFragment.dismiss();
        }

        progressDialogFragment = ProgressDialogFragment.newInstance(
                getActivity().getString(R.string.cu_connectiong),
                getActivity().getString(R.string.cu_getting_keiji),
                true,
                null);
        progressDialogFragment.show(getActivity().getSupportFragmentManager(),"flogin");

        networkDealer=new NetworkDealer(getActivity());

        if (category.equals(getActivity().getString(R.string.cu_all))){

            networkDealer.keijiList(new MyOkHttpCallback(null,this,null, UtilityClass.SUCCESS_KEIJI_LIST,UtilityClass.FAIL_KEIJI_LIST));


        }else if(category.equals(getActivity().getString(R.string.cu_kyuukou))){

            networkDealer.kyuukouList(new MyOkHttpCallback(null,this,null, UtilityClass.SUCCESS_KEIJI_LIST,UtilityClass.FAIL_KEIJI_LIST));


        }else if(category.equals(getActivity().getString(R.string.cu_hokou))){

            networkDealer.hokouList(new MyOkHttpCallback(null,this,null, UtilityClass.SUCCESS_KEIJI_LIST,UtilityClass.FAIL_KEIJI_LIST));


        }else if(category.equals(getActivity().getString(R.string.cu_henkou))){

            networkDealer.henkouList(new MyOkHttpCallback(null,this,null, UtilityClass.SUCCESS_KEIJI_LIST,UtilityClass.FAIL_KEIJI_LIST));
        }

    }


    /**
     * Expects a body of the form {"result":{"items":[...]}}; a missing key throws a JSONException,
     * which processMessage catches. The list adapter is replaced on every refresh, and
     * emptyControl picks the layout from the item count.
     */
    void endRefresh(Message msg)throws Exception{

        Bundle bun=msg.getData();

        if (progressDialogFragment != null) {
            progressDialogFragment.dismiss();
        }

        String response=bun.getString("body");

        JSONObject jsonObject = new JSONObject(response);
        JSONObject result = jsonObject.getJSONObject("result");
        JSONArray ja_result = result.getJSONArray("items");

        adapter=new CompleteAdapter(ja_result,getActivity(),this);
        listView.setAdapter(adapter);

        emptyControl(ja_result);
    }


    /**
     * A null array (no reply yet, or a parse failure) and an empty array both show the empty
     * layout; only a non-empty array shows the list.
     */
    void emptyControl(JSONArray ja_result){

        if(ja_result==null||ja_result.length()==0){

            mainSwipeRefreshLayout.setVisibility(View.GONE);
            emptySwipeRefreshLayout.setVisibility(View.VISIBLE);

        }else {

            mainSwipeRefreshLayout.setVisibility(View.VISIBLE);
            emptySwipeRefreshLayout.setVisibility(View.GONE);

        }
    }
}
