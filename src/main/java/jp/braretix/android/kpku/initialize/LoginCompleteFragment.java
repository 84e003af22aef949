/*
 * Shows the screen that confirms a login: it reads the user's group info and name from shared
 * preferences and fills them into formatted strings. A single button leaves start-up by calling
 * the host InitializeActivity's goTimeTable.
 */
package jp.braretix.android.kpku.initialize;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.util.ProgressDialogFragment;
import jp.braretix.android.kpku.util.SharedPreferenceFactory;
import jp.braretix.android.kpku.util.UtilityClass;

public class LoginCompleteFragment extends Fragment {

    InitializeActivity mActivity;
    Context mContext;
    ProgressDialogFragment progressDialogFragment;

    public static LoginCompleteFragment newInstance() {
        LoginCompleteFragment fragment = new LoginCompleteFragment();
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be an InitializeActivity; the button handler below calls
        // goTimeTable on it.
        mActivity = (InitializeActivity) getActivity();
        mContext = mActivity;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_complete, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        final TextView textView0 = (TextView) view.findViewById(R.id.text0);
        textView0.setText(mContext.getString(R.string.loco_complete));
        final TextView textViewGuide = (TextView) view.findViewById(R.id.text_guide);
        textViewGuide.setText(mContext.getString(R.string.loco_guide));
        UtilityClass.setAutoSizingTextView(textViewGuide);
        final TextView textViewTenantGroup = (TextView) view.findViewById(R.id.text_tenant_and_group);
        // The group info is the text built by UtilityClass.parceGroupInfo and stored during login
        // handling; it is passed as the format argument of loco_tenant_and_group.
        textViewTenantGroup.setText(mContext.getString(R.string.loco_tenant_and_group,SharedPreferenceFactory.getUserAddInfo(mContext)));
        final TextView textViewUserName = (TextView) view.findViewById(R.id.text_name);
        // The name stored at login is passed as the format argument of loco_name.
        textViewUserName.setText(mContext.getString(R.string.loco_name,SharedPreferenceFactory.getUserName(mContext)));
        final Button button0 = (Button) view.findViewById(R.id.button0);
        button0.setText(mContext.getString(R.string.loco_letsgo));
        button0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // goTimeTable starts the timetable activity and finishes the host, so this
                // fragment goes away along with the host.
                mActivity.goTimeTable();
            }
        });
    }
}
