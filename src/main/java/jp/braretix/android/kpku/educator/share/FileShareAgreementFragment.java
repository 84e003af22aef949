/*
 * Shows a terms sentence with an agree button and, on a tap, sends the agreement over the network
 * while a progress dialog is up. The reply arrives as a Message in processMessage, which
 * re-enables the button and sends success codes to endAgree and failure codes to an error report.
 * endAgree opens the file list in the host activity only when the reply body parses as successful.
 */
package jp.braretix.android.kpku.educator.share;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.network.NetworkDealer;
import jp.braretix.android.kpku.network.ParseDealer;
import jp.braretix.android.kpku.util.BaseHandlerFragment;
import jp.braretix.android.kpku.util.MyOkHttpCallback;
import jp.braretix.android.kpku.util.ProgressDialogFragment;
import jp.braretix.android.kpku.util.UtilityClass;

public class FileShareAgreementFragment extends BaseHandlerFragment {

    /**
     * Both hold the host activity, set in onCreate; the cast there requires the host to be a
     * FileShareActivity.
     */
    Context mContext;
    FileShareActivity mActivity;
    public static FileShareAgreementFragment newInstance(){
        return new FileShareAgreementFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity=(FileShareActivity)getActivity();
        mContext=getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sharefile_agreement, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // newInstance sets no arguments, so whoever creates this fragment must supply a bundle
        // with agreeSentence before the view is created.
        String agreeSentence=getArguments().getString("agreeSentence");
        ((TextView) view.findViewById(R.id.text1)).setText("こちらの機能を利用するためには利用規約への同意が必要です。");
        ((TextView) view.findViewById(R.id.text2)).setText(agreeSentence);
        final Button button0=(Button) view.findViewById(R.id.button0);
        button0.setText(mContext.getString(R.string.ag_agree));
        button0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before sending so a second tap cannot send the agreement twice. A failed
                // send turns it back on, so the user can try again.
                button0.setClickable(false);
                try{
                    startAgree();
                }
                catch (Exception e){
                    button0.setClickable(true);
                    UtilityClass.connectionError(getActivity(),"データの送信に失敗しました。");
                }
            }
        });
    }

    void startAgree() throws Exception{
        // Any earlier dialog is dismissed before the inherited field is replaced, so it cannot
        // stay on screen with no reference left to close it.
        if(progressDialogFragment != null){
            progressDialogFragment.dismiss();
        }
        progressDialogFragment = ProgressDialogFragment.newInstance(getActivity().getString(R.string.ne_connecting),"規約への同意を送信しています。",true,null);
        progressDialogFragment.show(getActivity().getSupportFragmentManager(), "fileshare_agreement_fragment");
        networkDealer=new NetworkDealer(getActivity());
        // The success and failure codes given to the callback are the two codes processMessage
        // switches on.
        networkDealer.doShareAgree(new MyOkHttpCallback(null,this,null,UtilityClass.SUCCESS_CONFIRM_AGREEMENT,UtilityClass.FAIL_CONFIRM_AGREEMENT));
    }

    void endAgree(Message msg){
        Bundle data = msg.getData();
        if(progressDialogFragment != null){
            progressDialogFragment.dismiss();
        }
        String body=data.getString("body");
        try {
            // A null body, a parse error or a null result from getIsSuccessful lands in the catch
            // with its own message; any result other than true gets the refusal message.
            if(ParseDealer.getIsSuccessful(body).equals("true")){
                mActivity.goList("ファイル共有","");
            }
            else{
                UtilityClass.connectionError(getActivity(),"規約の同意に失敗しました。");
            }
        }
        catch (Exception e){
            UtilityClass.connectionError(mActivity,"規約の取得に失敗しました。");
        }

    }

    @Override
    public void processMessage(Message msg) {
        // Every reply ends the send, so the agree button is on again; after a failure the user can
        // try again. Codes other than 35 and -35 are otherwise ignored.
        getView().findViewById(R.id.button0).setClickable(true);
        switch (msg.what) {
            case UtilityClass.SUCCESS_CONFIRM_AGREEMENT:
                endAgree(msg);
                break;
            case UtilityClass.FAIL_CONFIRM_AGREEMENT:
                if (progressDialogFragment != null) {
                    progressDialogFragment.dismiss();
                }
                UtilityClass.connectionError(getActivity(), msg);
                break;
        }
    }
}
