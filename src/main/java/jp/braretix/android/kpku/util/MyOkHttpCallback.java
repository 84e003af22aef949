/*
 * Passes the results of asynchronous OkHttp calls to whichever of an activity, a fragment and a
 * dialog fragment were supplied, by calling sendMessage on each one that is non-null. The two
 * message codes are fixed at construction. On success the response body is read as a string and
 * sent in a Bundle under "body". On failure only the failure code is sent, with a null Bundle.
 */
package jp.braretix.android.kpku.util;

import android.os.Bundle;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONObject;

/*
バックグランドで処理をする際に使う
onFailure・onResponseの処理を実装する
 */
public class MyOkHttpCallback implements Callback {


    private BaseHandlerFragment fragment;
    private BaseHandlerDialogFragment dialogFragment;
    private BaseHandlerActivity activity;
    private int successMessage;
    private int failMessage;


    /**
     * Any of the three receivers may be null. Every non-null one is notified, in the order
     * fragment, dialog fragment, activity.
     */
    public MyOkHttpCallback(BaseHandlerActivity activity, BaseHandlerFragment fragment, BaseHandlerDialogFragment dialogFragment, int successMessage, int failMessage) {
        this.fragment = fragment;
        this.dialogFragment = dialogFragment;
        this.activity = activity;
        this.successMessage = successMessage;
        this.failMessage = failMessage;
    }


    @Override
    public void onFailure(Request request, IOException e) {

        Bundle bundle = new Bundle();
        try {
            JSONObject json = new JSONObject();
            JSONObject jsonResult = new JSONObject();
            jsonResult.put("message", e.getMessage());
            json.put("result", jsonResult);
            bundle.putString("body", json.toString());

            // Receivers get the failure code with no Bundle, so they cannot read the error text
            // from the message.
            if (fragment != null) fragment.sendMessage(failMessage, null);
            if (dialogFragment != null) dialogFragment.sendMessage(failMessage, null);
            if (activity != null) activity.sendMessage(failMessage, null);
        } catch (Exception e1) {
            // exceptionはそもそも起こらないはずなんだけど、とりあえずごまかし
            if (fragment != null)fragment.sendMessage(failMessage, null);
            if (dialogFragment != null) dialogFragment.sendMessage(failMessage, null);
            if (activity != null) activity.sendMessage(failMessage, null);
        }
    }

    @Override
    public void onResponse(Response response) throws IOException {

        Bundle bundle = new Bundle();
        // ResponseBody.string() reads the whole body into memory and consumes it, so the body can
        // be read only once per response.
        bundle.putString("body", response.body().string());

        // Every notified receiver is handed the same Bundle instance.
        if (fragment != null) fragment.sendMessage(successMessage, bundle);
        if (dialogFragment != null) dialogFragment.sendMessage(successMessage, bundle);
        if (activity != null) activity.sendMessage(successMessage, bundle);
    }
}
