/*
 * Hosts a single BusTimeContentFragment beneath a toolbar with an up button, handing it the "but"
 * string the activity was started with. The fragment is swapped in synchronously, so it is
 * attached before onCreate returns. The up button either pops the fragment back stack or closes
 * the activity.
 */
package jp.braretix.android.kpku.bustime.content;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.util.UtilityClass;

public class BusTimeContentActivity extends AppCompatActivity {
    Activity mActivity;
    Context mContext;
    FragmentManager myFragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_single_container_with_action_bar);
        this.mContext = this;
        this.mActivity = this;
        this.myFragmentManager = getSupportFragmentManager();
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(this.mContext.getString(R.string.qu_questionnaire_list));
        setSupportActionBar(toolbar);
        // getSupportActionBar can return null; any exception here is reported through
        // UtilityClass.connectionError and onCreate carries on.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        } catch (Exception e) {
            UtilityClass.connectionError(this.mContext, e);
        }
        String but = getIntent().getStringExtra("but");
        // Both branches call goBustimeContent, so a restored activity also gets a fresh fragment
        // built from the intent extra.
        if (UtilityClass.isNull(savedInstanceState)) {
            goBustimeContent(but);
        } else {
            goBustimeContent(but);
        }
    }

    public void goBustimeContent(String but) {
        FragmentTransaction ft = this.myFragmentManager.beginTransaction();
        Fragment nextFragment = BusTimeContentFragment.newInstance();
        Bundle b = new Bundle();
        b.putString("but", but);
        nextFragment.setArguments(b);
        // Replaces the container without addToBackStack, so this fragment never becomes a
        // back-stack entry.
        ft.replace(R.id.container, nextFragment, "btcdcf");
        ft.commit();
        // Runs the commit now instead of on a later main-thread pass.
        this.myFragmentManager.executePendingTransactions();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home; any other item goes to the default
        // handling.
        if (item.getItemId() == android.R.id.home) {
            // A count of zero means nothing was pushed above the initial fragment, so the activity
            // closes.
            if (this.myFragmentManager.getBackStackEntryCount() == 0) {
                finish();
            } else {
                this.myFragmentManager.popBackStack();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
