/*
 * Hosts the calendar screen: it fetches calendar categories, lists them as options-menu entries
 * and shows a CalendarListFragment filtered by the chosen category's uuid, or unfiltered with an
 * empty string. On first creation startCategory shows a progress fragment and sends the request;
 * messages carrying the success or failure code given to MyOkHttpCallback are handled in
 * processMessage, and endCategory parses the body, stores categoryJSONArray, rebuilds the menu and
 * shows the full list. A failure or parse error leaves an empty array, so the menu holds only the
 * all-calendars entry. The array is saved as a JSON string, which lets recreation rebuild the menu
 * without refetching.
 */
package jp.braretix.android.kpku.calendar;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.network.NetworkDealer;
import jp.braretix.android.kpku.network.ParseDealer;
import jp.braretix.android.kpku.util.BaseHandlerActivity;
import jp.braretix.android.kpku.util.MyOkHttpCallback;
import jp.braretix.android.kpku.util.ProgressDialogFragment;
import jp.braretix.android.kpku.util.UtilityClass;

import org.json.JSONArray;

public class CalendarActivity extends BaseHandlerActivity  {

    Context mContext;
    Activity mActivity;
    FragmentManager myFragmentManager;

    // calendarcategory
    public JSONArray categoryJSONArray;
    @Override
    protected void onSaveInstanceState(Bundle saveInstanceState) {
        // A null array is saved as "[]" so the restore path in onCreate always has valid JSON to
        // parse.
        if (categoryJSONArray != null) {
            saveInstanceState.putString("categoryJSONArray", categoryJSONArray.toString());
        } else {
            saveInstanceState.putString("categoryJSONArray", "[]");
        }

        super.onSaveInstanceState(saveInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_single_container_with_action_bar);

        mContext = this;
        mActivity = this;
        myFragmentManager = getSupportFragmentManager();

        Toolbar mToolbar = (Toolbar) findViewById(R.id.tool_bar);
        mToolbar.setTitle(mContext.getString(R.string.ca_calendar));
        setSupportActionBar(mToolbar);

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            // A fresh start fetches categories; on recreation the saved array is parsed and the
            // menu rebuilt, and no list fragment is added here.
            if (UtilityClass.isNull(savedInstanceState)) {
                startCategory();
            } else {
                categoryJSONArray = new JSONArray(savedInstanceState.getString("categoryJSONArray"));
                invalidateOptionsMenu();
            }
        } catch(Exception e) {
            // Any exception here, such as malformed saved JSON, reports an error and closes the
            // screen.
            UtilityClass.connectionError(this, e);
            this.finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        try {
            // Item id 0 is the all-calendars entry and category i gets id i+1; the third category
            // (index 2) has id 3, which is why selection subtracts 1.
            menu.add(0,0,0,"すべての学年暦");
            if (categoryJSONArray != null) {
                for (int i = 0; i < categoryJSONArray.length(); i++) {
                    menu.add(0,i+1,0,categoryJSONArray.getJSONObject(i).getString("title"));
                }
            }

        } catch(Exception e) {
            UtilityClass.connectionError(this, e);
            this.finish();
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Up pops one fragment from the back stack, or closes the screen when the stack is empty.
        if (itemId == android.R.id.home) {
            if (myFragmentManager.getBackStackEntryCount() == 0) {
                this.finish();
            } else {
                myFragmentManager.popBackStack();
            }
        } else {
            try {
                // Id 0 passes an empty uuid, meaning no category filter.
                if (itemId == 0) {
                    goCalendarList("");
                    Toolbar mToolbar = (Toolbar) findViewById(R.id.tool_bar);
                    mToolbar.setTitle("学年暦");
                } else {
                    // With itemId 3 this reads index 2 for both the uuid passed to the list and
                    // the toolbar title.
                    goCalendarList(categoryJSONArray.getJSONObject(itemId - 1).getString("uuid"));
                    Toolbar mToolbar = (Toolbar) findViewById(R.id.tool_bar);
                    mToolbar.setTitle(categoryJSONArray.getJSONObject(itemId - 1).getString("title"));
                }
            } catch (Exception e) {
                UtilityClass.connectionError(this, e);
                this.finish();
            }
        }


        return super.onOptionsItemSelected(item);
    }

    ProgressDialogFragment progressDialogFragment;
    @Override
    public void processMessage(Message message) {
        // Any incoming message first closes the progress dialog.
        if(progressDialogFragment != null){progressDialogFragment.dismiss();}
        switch (message.what) {
            // The failure case falls through to the success case, so endCategory handles both and
            // sorts them out by parsing the body.
            case UtilityClass.FAIL_CALENDAR_CATEGORY:
                // APIaccess fail
            case UtilityClass.SUCCESS_CALENDAR_CATEGORY:
                endCategory(message);
                break;
        }
    }

    // Calendar Category
    void startCategory() {
        if(progressDialogFragment != null){
            progressDialogFragment.dismiss();
        }
        // Any earlier progress dialog is closed above before this new one is shown, so only one is
        // open at a time.
        progressDialogFragment = ProgressDialogFragment.newInstance(
                getString(R.string.ti_connecting),
                getString(R.string.ti_getting_news_category),
                true,
                null);
        progressDialogFragment.show(getSupportFragmentManager(), "calendaractivity");

        networkDealer = new NetworkDealer(this);
        MyOkHttpCallback callback = new MyOkHttpCallback(this,
                null, null,
                UtilityClass.SUCCESS_CALENDAR_CATEGORY,
                UtilityClass.FAIL_CALENDAR_CATEGORY);
        networkDealer.calendarCategory(callback);
    }
    void endCategory(Message message) {
        // 接続完了

        Bundle bundle= message.getData();

        String responseBody = bundle.getString("body");

        try {
            // Any value other than the string "true", or any exception while reading the body,
            // leads to the catch block.
            String isSuccessful = ParseDealer.getIsSuccessful(responseBody);

            if (isSuccessful.equals("true")) {
                // ここでパース
                categoryJSONArray = ParseDealer.getResultItems(responseBody);
            } else {
                throw new Exception();
            }
            invalidateOptionsMenu();
            goCalendarList("");
        } catch (Exception e) {
            // On failure the categories become empty, so the menu shows only the all-calendars
            // entry and the full list is still displayed.
            categoryJSONArray = new JSONArray();
            invalidateOptionsMenu();
            goCalendarList("");
        }

    }

    /**
     * Clears the whole back stack, then replaces the container with a new list fragment whose
     * "ccuuid" argument selects the category.
     */
    public void goCalendarList(String ccuuid) {
        // Calendar list
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        FragmentTransaction transaction = myFragmentManager.beginTransaction();
        Fragment calendarListFragment = CalendarListFragment.newInstance();

        Bundle bundle = new Bundle();
        bundle.putString("ccuuid", ccuuid);
        calendarListFragment.setArguments(bundle);

        transaction.replace(R.id.container, calendarListFragment, "nffragment");
        transaction.commit();
        // Running pending transactions applies the replacement now instead of on a later
        // main-thread pass.
        myFragmentManager.executePendingTransactions();

    }
}
