/*
 * Shows the links of a JSON object passed as the "linkjsonobject" argument, flattening each
 * module's parts into one sticky-header list grouped by module. Tapping a row opens its URL in the
 * browser helper, except for single sign-on links: a guest gets a rewritten web URL directly,
 * while any other user first requests a temporary token through NetworkDealer. That reply arrives
 * as a Message in processMessage, which builds the final URL from the ssoUrl saved when the
 * request was made. The two swipe layouts only switch between the list and the empty message;
 * pull-to-refresh is turned off.
 */
package jp.braretix.android.kpku.link;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.network.NetworkDealer;
import jp.braretix.android.kpku.util.BaseHandlerFragment;
import jp.braretix.android.kpku.util.MyOkHttpCallback;
import jp.braretix.android.kpku.util.ProgressDialogFragment;
import jp.braretix.android.kpku.util.SharedPreferenceFactory;
import jp.braretix.android.kpku.util.UtilityClass;

import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class LinkListFragment extends BaseHandlerFragment {
    int nowListPage = 1;

    StickyListHeadersListView listView;

    LinkListAdapter adapter;

    Context mContext;
    LinkActivity mActivity;
    LinkListFragment fragment;

    String ssoUrl;

    SwipeRefreshLayout mainSwipeRefreshLayout;
    SwipeRefreshLayout emptySwipeRefreshLayout;

    public static LinkListFragment newInstance() {
        LinkListFragment f = new LinkListFragment();
        return f;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // adapter is only set in preEndList, and stays null when that fails. No adapter or a null
        // array is stored as "[]" so the saved value is always valid JSON.
        JSONArray dataArray = adapter == null ? null : adapter.getDataArray();
        if (dataArray == null) {
            savedInstanceState.putString("dataJSONArray", "[]");
        } else {
            savedInstanceState.putString("dataJSONArray", dataArray.toString());
        }
        savedInstanceState.putInt("nowListPage", nowListPage);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        mActivity = (LinkActivity) getActivity();

        fragment = this;
        // Reset on each new view; the scroll check compares the row count against 20 times this
        // page number.
        nowListPage = 1;

        View rootView = inflater.inflate(R.layout.fragment_calendar_list, container, false);

        listView = (StickyListHeadersListView) rootView.findViewById(R.id.list);

        mainSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.main_swipe_refresh);
        emptySwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.empty_swipe_refresh);

        mainSwipeRefreshLayout.setOnRefreshListener(new MyRefreshListener(this));
        emptySwipeRefreshLayout.setOnRefreshListener(new MyRefreshListener(this));

        // Pull-to-refresh is off, so the refresh listeners above are only reached if a layout is
        // enabled again.
        mainSwipeRefreshLayout.setEnabled(false);
        emptySwipeRefreshLayout.setEnabled(false);

        TextView emptyTextView = (TextView) rootView.findViewById(R.id.empty_textview);

        emptyTextView.setText("リンクデータがありません。");

        try {
            if (savedInstanceState == null) {
                // The argument must be a JSON object string with a "modules" array; if parsing
                // fails, the error is reported and adapter stays null.
                preEndList(new JSONObject(getArguments().getString("linkjsonobject")));
            } else {
                preEndList(new JSONObject(getArguments().getString("linkjsonobject")));
            }
        } catch (Exception e) {
            UtilityClass.connectionError(getActivity(), e);
        }

        return rootView;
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
    public void processMessage(Message message) {
        // The dialog and both spinners are cleared first, whether the token request succeeded or
        // failed.
        if (progressDialogFragment != null) progressDialogFragment.dismiss();
        mainSwipeRefreshLayout.setRefreshing(false);
        emptySwipeRefreshLayout.setRefreshing(false);

        // These two codes are the ones passed to the callback in startSSOToken; any other code
        // changes nothing further.
        switch (message.what) {
            case UtilityClass.FAIL_SSO_TOKEN:
                UtilityClass.connectionError(getActivity(), message);
                break;
            case UtilityClass.SUCCESS_SSO_TOKEN:
                endSSOToken(message);
                break;
        }
    }

    void preEndList(JSONObject linkJSONObject) {

        try {
            JSONArray finalJSONArray = new JSONArray();

            JSONArray moduleJSONArray = linkJSONObject.getJSONArray("modules");

            int j = 0;

            // Flatten the parts of every module, tagging each with its module for the sticky headers
            for (int i = 0; i < moduleJSONArray.length(); i++) {
                JSONObject moduleJSONObject = moduleJSONArray.getJSONObject(i);
                JSONArray partJSONArray = moduleJSONObject.getJSONArray("parts");

                for (int k = 0; k < partJSONArray.length(); k++) {
                    JSONObject partJSONObject = partJSONArray.getJSONObject(k);
                    // The part objects are changed in place, so the input object carries these two
                    // added keys too.
                    partJSONObject.put("module_name", moduleJSONObject.getString("name"));
                    partJSONObject.put("module_id", String.valueOf(j));

                    finalJSONArray.put(partJSONObject);
                }
                j++;
            }

            adapter = new LinkListAdapter(mContext, finalJSONArray);

            listView.setAdapter(adapter);

            final JSONArray jsonArray = adapter.getDataArray();

            // Shows the empty layout when flattening produced no rows.
            emptyControl(jsonArray);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Looks up the tapped entry in the same array the adapter was built with, by
                    // list position.
                    startLink(jsonArray, position);
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Fires only when the row count is an exact multiple of the page size and the
                    // last row is visible: with page 1, 20 rows, first visible 12 and 8 visible,
                    // 12 + 8 equals 20, so it calls additionalReading.
                    if ((adapter.getCount() == 20 * nowListPage) && (totalItemCount == firstVisibleItem + visibleItemCount)) {
                        additionalReading();
                    }
                }
            });
        }
        catch (Exception e) {
            UtilityClass.connectionError(getActivity(), e);
        }
    }

    void startSSOToken(JSONObject linkJSONObject) throws Exception {
        // Stored in a field because endSSOToken builds the final URL from it once the token reply
        // arrives later.
        ssoUrl = linkJSONObject.getString("url");
        // Any dialog still showing is dismissed so only one progress dialog is on screen.
        if (progressDialogFragment != null) progressDialogFragment.dismiss();
        progressDialogFragment = ProgressDialogFragment.newInstance(getString(R.string.ti_connecting), getString(R.string.ti_getting_sso_token), true, null);
        progressDialogFragment.show(getActivity().getSupportFragmentManager(), "timeactivi");
        networkDealer = new NetworkDealer(getActivity());
        networkDealer.ssoToken(new MyOkHttpCallback(null, fragment, null, UtilityClass.SUCCESS_SSO_TOKEN, UtilityClass.FAIL_SSO_TOKEN));
    }

    void endSSOToken(Message message) {
        String body = message.getData().getString("body");

        try {
            JSONObject bodyJSONObject = new JSONObject(body);
            JSONObject bodyJSONResult = bodyJSONObject.getJSONObject("result");
            String tempToken = bodyJSONResult.getString("temp_token");

            // The API path becomes a web path: "/api/sso-link/jump/5" turns into
            // "/sso-link/app-jump/5", which is prefixed with the saved domain and given the token
            // as the temp_token query parameter.
            goWeb(SharedPreferenceFactory.getConnectionDomain(getActivity()) + ssoUrl.replace("/api", "").replace("/jump/", "/app-jump/") + "?temp_token=" + tempToken);

        }
        catch (Exception e) {
            // A reply without a result object or temp_token is reported instead of opening a page.
            UtilityClass.connectionError(getActivity(), e);
        }
    }

    void goWeb(String url) {
        UtilityClass.goWeb(getActivity(), url);
    }

    void emptyControl(JSONArray jsonArray) {
        // Null and an empty array both count as no data.
        if (jsonArray == null || jsonArray.length() == 0) {
            mainSwipeRefreshLayout.setVisibility(View.GONE);
            emptySwipeRefreshLayout.setVisibility(View.VISIBLE);
        }
        else {
            mainSwipeRefreshLayout.setVisibility(View.VISIBLE);
            emptySwipeRefreshLayout.setVisibility(View.GONE);
        }
    }

    void startLink(JSONArray jsonArray, int position) {
        try {
            JSONObject jsonObject = jsonArray.getJSONObject(position);

            // Guest accounts skip the token request: an SSO URL is rewritten like in endSSOToken
            // but opened without a temp_token.
            if (SharedPreferenceFactory.getUserId(getActivity()).equals("guest")) {
                // Missing and empty "url" values both produce the same short message and open
                // nothing.
                if (!jsonObject.has("url") || jsonObject.getString("url").equals("")) {
                    Toast.makeText(getActivity(), "このリンクにはURLがありません。", Toast.LENGTH_SHORT).show();
                } else {
                    String url = jsonObject.getString("url");

                    if (url.contains("api/sso-link")) {
                        String connectionDomain = SharedPreferenceFactory.getConnectionDomain(getActivity());
                        String webUrl = url.replace("/api", "").replace("/jump/", "/app-jump/");
                        String wholeUrl = connectionDomain + webUrl;
                        goWeb(wholeUrl);
                    } else {
                        goWeb(jsonObject.getString("url"));
                    }
                }
            }
            else {
                if (!jsonObject.has("url") || jsonObject.getString("url").equals("")) {
                    Toast.makeText(getActivity(), "このリンクにはURLがありません。", Toast.LENGTH_SHORT).show();
                } else {
                    // Signed-in users fetch a token first; the page opens later from endSSOToken.
                    if (jsonObject.getString("url").contains("api/sso-link")) {
                        startSSOToken(jsonObject);
                    } else {
                        goWeb(jsonObject.getString("url"));
                    }
                }
            }
        }
        catch (Exception e) {
            // Any failure on this path, including startSSOToken throwing, shows one fixed error
            // message.
            UtilityClass.connectionError(getActivity(), "リンクを開くことができません。URLの指定が誤っている可能性があります。");
        }
    }

    public void additionalReading() {
    }

    private class MyRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        LinkListFragment fragment;

        MyRefreshListener(LinkListFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onRefresh() {
            // Only stops the spinners; no data is reloaded.
            emptySwipeRefreshLayout.setRefreshing(false);
            mainSwipeRefreshLayout.setRefreshing(false);
        }
    }
}
