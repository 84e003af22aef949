/*
 * Shows the consent screen: it fills fixed texts, makes links in the license text clickable, and
 * hands control back to the host InitializeActivity when the agree button is tapped.
 */
package jp.braretix.android.kpku.initialize;

import android.content.Context;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.util.SharedPreferenceFactory;
import jp.braretix.android.kpku.util.UtilityClass;

/**
 * Consent screen. Tapping agree stores the flag and calls checkAgreement again, which then moves past
 * agreement because the flag is now set.
 */
public class AgreementFragment extends Fragment {

    InitializeActivity mActivity;
    Context mContext;

    public static AgreementFragment newInstance() {
        AgreementFragment fragment = new AgreementFragment();
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be an InitializeActivity; any other host throws
        // ClassCastException here, and the click handler below relies on this reference.
        mActivity = (InitializeActivity) getActivity();
        mContext = mActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_agreement, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        final String string_license = getString(R.string.ag_license_sentence);
        final TextView textView0 = (TextView) view.findViewById(R.id.text0);
        textView0.setText(mContext.getString(R.string.ag_invitation));
        UtilityClass.setAutoSizingTextView(textView0);
        final TextView textView1 = (TextView) view.findViewById(R.id.text1);
        textView1.setText(mContext.getString(R.string.ag_invitation_sub));
        final TextView textView2 = (TextView) view.findViewById(R.id.text2);
        // The mask must be set before setText, because links are found when the text is set;
        // Linkify.ALL covers web, email and phone patterns.
        textView2.setAutoLinkMask(Linkify.ALL);
        textView2.setText(string_license);
        final Button button0 = (Button) view.findViewById(R.id.button0);
        button0.setText(mContext.getString(R.string.ag_agree));
        button0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled on the first tap so that repeated taps cannot run checkAgreement more than
                // once.
                button0.setClickable(false);
                // The flag is written only when it is still false, so a repeat visit after
                // agreeing does not write preferences again.
                boolean agreeFlag = SharedPreferenceFactory.getAgreeFlag(mContext);
                if(!agreeFlag) {
                    SharedPreferenceFactory.setAgreeFlag(mContext,true);
                }
                // checkAgreement now reads true and goes on to checkLogin, which replaces this
                // fragment or finishes the activity.
                mActivity.checkAgreement();
            }
        });
    }


}
