/*
 * Shows one news item, given as a JSONObject through setData or restored from saved state, in a
 * non-cancelable AlertDialog built in onCreateDialog. Setup fills the text views, renders the HTML
 * body in a WebView whose link taps go to goWeb, lists attachments that hand off to the host
 * DownloadActivity, and loads the first header image with Picasso. The like toggle and the pin
 * buttons send requests through NetworkDealer, whose callbacks run off the main thread and post
 * view changes to the UI thread. Those callbacks write the new state back into newsFeedItemData,
 * so the next click and onSaveInstanceState both see the latest values.
 */
package jp.braretix.android.kpku.newsfeed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.network.NetworkDealer;
import jp.braretix.android.kpku.network.ParseDealer;
import jp.braretix.android.kpku.util.DownloadActivity;
import jp.braretix.android.kpku.util.SharedPreferenceFactory;
import jp.braretix.android.kpku.util.UtilityClass;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity is cast to DownloadActivity by the attachment buttons and to NewsFeedActivity
 * on close, so it must be of both types or those taps throw ClassCastException.
 */
public class NewsFeedDialogFragment extends DialogFragment {

    /**
     * Every view is filled from this object, and the like and pin handlers update its good_count,
     * is_reacted_good and is_pinned in place; it must be set through setData before the dialog is
     * created unless saved state exists.
     */
    protected JSONObject newsFeedItemData;
    protected NewsFeedDialogFragment newsFeedDialogFragment;

    protected ScrollView scrollView;

    /**
     * Looked up in setPinFunction; refreshPin keeps exactly one of the two buttons visible and
     * shows pinImage only while pinned.
     */
    protected View pinImage, pinButton, unPinButton;
    protected NetworkDealer networkDealer;
    /**
     * Item uuid, read in setPinFunction and again on each like click; the pin listeners send
     * whatever value it holds at tap time.
     */
    protected String uuid;

    /**
     * Its text color marks whether the user has liked the item, blue when liked and gray when not.
     */
    protected TextView goodInterested;
    protected TextView goodCounter;
    protected LinearLayout goodLayout;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and outside taps do not close the dialog, so the user closes it through the
        // positive button, which also runs dismissAction.
        setCancelable(false);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View newsfeeedView = inflater.inflate(R.layout.dialog_fragment_news_feed_detail, null);

        scrollView = (ScrollView)newsfeeedView.findViewById(R.id.scroll);
        newsFeedDialogFragment = this;

        UtilityClass.setPicasso(getActivity());

        try{
            // After recreation the item comes from the JSON text that onSaveInstanceState stored,
            // so likes and pins changed earlier in the session are kept.
            if(savedInstanceState != null){
                newsFeedItemData = new JSONObject(savedInstanceState.getString("newsitemdata"));
            }
            ((TextView)newsfeeedView.findViewById(R.id.category_name)).setText(newsFeedItemData.getJSONObject("category").getString("name"));
            ((TextView)newsfeeedView.findViewById(R.id.category_name_bottom)).setText(newsFeedItemData.getJSONObject("category").getString("name"));
            ((TextView)newsfeeedView.findViewById(R.id.title)).setText(newsFeedItemData.getString("title"));
            ((TextView)newsfeeedView.findViewById(R.id.publish_from)).setText(newsFeedItemData.getString("publish_from"));
            ((TextView)newsfeeedView.findViewById(R.id.create_date)).setText(UtilityClass.convertTimeStampToString(newsFeedItemData.getString("publish_start_at")));
            // Runs after the restore above because it reads is_pinned and uuid from
            // newsFeedItemData.
            setPinFunction(newsfeeedView);

            final WebView webView = ((WebView)newsfeeedView.findViewById(R.id.content));
            // The body HTML is wrapped in a div with word-wrap: break-word so long unbroken text
            // wraps instead of widening the page.
            webView.loadDataWithBaseURL("", "<div style=\"word-wrap: break-word;\">" + newsFeedItemData.getString("content") + "</div>", "text/html", "UTF-8", "");
            webView.setWebViewClient(new WebViewClient(){
                // Returning true stops the WebView from loading the link itself and sends it to
                // goWeb instead; this overload is called on API 24 and later, the String overload
                // below on older versions.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    goWeb(request.getUrl().toString());
                    return true;
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url){
                    goWeb(url);
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageFinished(null, null);
                    // Resets the WebView to full width and wrap-content height, so it takes the
                    // height of the content being loaded.
                    webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(null, null);
                    webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    // The scroll is posted so it runs after the layout pass caused by the new
                    // WebView height; scrolling straight away could act on the old height and
                    // leave the dialog partway down.
                    if(scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(View.FOCUS_UP);
                                scrollView.smoothScrollTo(0, 0);
                            }
                        });
                    }
                }

                // Only this older error overload is overridden; it shows a short error toast and
                // leaves the page as it is.
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Toast.makeText(getActivity(),"通信エラー", Toast.LENGTH_SHORT).show();
                }
            });


            // Priority picks the tag: "1" hides both, "2" shows tag1, "3" shows tag2, and any
            // other value hides both, so at most one tag is ever shown.
            if(newsFeedItemData.getString("priority").equals("1")){
                newsfeeedView.findViewById(R.id.tag1).setVisibility(View.GONE);
                newsfeeedView.findViewById(R.id.tag2).setVisibility(View.GONE);
            }else if(newsFeedItemData.getString("priority").equals("2")){
                newsfeeedView.findViewById(R.id.tag1).setVisibility(View.VISIBLE);
                newsfeeedView.findViewById(R.id.tag2).setVisibility(View.GONE);
            }else if(newsFeedItemData.getString("priority").equals("3")){
                newsfeeedView.findViewById(R.id.tag1).setVisibility(View.GONE);
                newsfeeedView.findViewById(R.id.tag2).setVisibility(View.VISIBLE);
            }else{
                newsfeeedView.findViewById(R.id.tag1).setVisibility(View.GONE);
                newsfeeedView.findViewById(R.id.tag2).setVisibility(View.GONE);
            }

            ((TextView)newsfeeedView.findViewById(R.id.url)).setText("http://www.university.example/");

            ((TextView)newsfeeedView.findViewById(R.id.publish_date)).setText(UtilityClass.convertTimeStampToDateTimeString(newsFeedItemData.getString("publish_start_at")) + "→" + UtilityClass.convertTimeStampToDateTimeString(newsFeedItemData.getString("publish_end_at")));
            ((TextView)newsfeeedView.findViewById(R.id.publish_from_bottom)).setText(newsFeedItemData.getString("publish_from"));
            ((TextView)newsfeeedView.findViewById(R.id.category_name_bottom)).setText(newsFeedItemData.getJSONObject("category").getString("name"));
            // The top category and publisher copies are hidden; the bottom copies set just above
            // show the same text.
            newsfeeedView.findViewById(R.id.category_name).setVisibility(View.GONE);
            newsfeeedView.findViewById(R.id.publish_from).setVisibility(View.GONE);

            /** 添付ファイルの処理 **/
            if(newsFeedItemData.getString("files").equals("null")){
                // A JSON null files value reads back through getString as the text "null" and
                // hides the attachment section, while a missing files key throws and ends setup in
                // the outer catch.
                newsfeeedView.findViewById(R.id.attachment_layout).setVisibility(View.GONE);
            }else {
                final JSONArray files = newsFeedItemData.getJSONArray("files");
                for(int i=0; i<files.length(); i++) {
                    // The index is copied into a final local so each row's listener captures its
                    // own position; with three files the rows download index 0, 1 and 2.
                    final int position = i;
                    View attachmentView = LayoutInflater.from(getActivity()).inflate(R.layout.includer_attachment_layout, null);
                    ((TextView) attachmentView.findViewById(R.id.attachment_name)).setText(files.getJSONObject(i).getString("file_name"));
                    attachmentView.findViewById(R.id.attachment_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((DownloadActivity)getActivity()).requestFiles = files;
                            ((DownloadActivity) getActivity()).requestPosition = position;
                            // The selection is stored on the activity before the permission call,
                            // so the activity still holds it when the call returns true and this
                            // listener does nothing more; when it returns false the download
                            // starts here, and null fields show a receive-failure error.
                            if (!((DownloadActivity) getActivity()).requestStorageAccessPermission()) {
                                if (((DownloadActivity) getActivity()).requestFiles != null && ((DownloadActivity) getActivity()).requestPosition != null) {
                                    ((DownloadActivity) getActivity()).startDownload(((DownloadActivity) getActivity()).requestFiles, ((DownloadActivity) getActivity()).requestPosition);
                                } else {
                                    UtilityClass.connectionError(getActivity(), "ファイル受信に失敗しました。");
                                }
                            }
                        }
                    });
                    ((LinearLayout) newsfeeedView.findViewById(R.id.attachment_layout)).addView(attachmentView);
                }
            }

            final FrameLayout layout = (FrameLayout)newsfeeedView.findViewById(R.id.info_header_layout);
            final ImageView infoHeaderImage = (ImageView)newsfeeedView.findViewById(R.id.info_header_image);
            final ProgressBar infoHeaderProgress = (ProgressBar)newsfeeedView.findViewById(R.id.info_header_progress);
            final TextView infoHeaderError = (TextView)newsfeeedView.findViewById(R.id.info_header_error);
            // Starts empty so a missing or non-array images value, swallowed by the catch, leaves
            // the length at zero and hides the header.
            JSONArray array = new JSONArray();
            try{
                array = newsFeedItemData.getJSONArray("images");
            }catch(Exception e){
            }
            if(array.length() > 0){
                layout.setVisibility(View.VISIBLE);
                // The progress bar shows until the Picasso callback swaps it for the image on
                // success or the error text on failure.
                infoHeaderProgress.setVisibility(View.VISIBLE);
                infoHeaderImage.setVisibility(View.GONE);
                infoHeaderError.setVisibility(View.GONE);
                // Only the first image is shown as the header; any others in the array are
                // ignored.
                JSONObject jsonObject = array.getJSONObject(0);
                // The URL is the stored connection domain plus "/file/view/" plus the image uuid,
                // for example "<domain>/file/view/ab12" for uuid "ab12".
                String imageUrl = SharedPreferenceFactory.getConnectionDomain(getActivity()) + "/file/view/" + jsonObject.getString("uuid");
                Picasso.get().load(imageUrl).into(infoHeaderImage, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        infoHeaderImage.setVisibility(View.VISIBLE);
                        infoHeaderProgress.setVisibility(View.GONE);
                        infoHeaderError.setVisibility(View.GONE);
                    }
                    @Override
                    public void onError(Exception e) {
                        infoHeaderImage.setVisibility(View.GONE);
                        infoHeaderProgress.setVisibility(View.GONE);
                        infoHeaderError.setVisibility(View.VISIBLE);
                    }
                });
            }else{
                layout.setVisibility(View.GONE);
            }

            // 良いねボタンの処理
            goodLayout = (LinearLayout)newsfeeedView.findViewById(R.id.good_layout);
            goodInterested = (TextView)newsfeeedView.findViewById(R.id.good_interested);
            goodCounter = (TextView)newsfeeedView.findViewById(R.id.good_counter);

            int goodCount = newsFeedItemData.getInt("good_count");
            // The counter text and color are the same in both branches; only the label color tells
            // whether the user has already liked the item.
            if(newsFeedItemData.getBoolean("is_reacted_good")){
                goodInterested.setTextColor(ContextCompat.getColor(getActivity(), R.color.ku_good_blue));
                goodCounter.setText(String.valueOf(goodCount));
                goodCounter.setTextColor(ContextCompat.getColor(getActivity(), R.color.ku_black));
            }else{
                goodInterested.setTextColor(ContextCompat.getColor(getActivity(), R.color.ku_text_gray));
                goodCounter.setText(String.valueOf(goodCount));
                goodCounter.setTextColor(ContextCompat.getColor(getActivity(), R.color.ku_black));
            }

            goodLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        // Both values are read at click time, so the flag written back by the last
                        // successful reply decides whether this tap adds or removes.
                        uuid = newsFeedItemData.getString("uuid");
                        final boolean isGoodExist = newsFeedItemData.getBoolean("is_reacted_good");
                        NetworkDealer dealer = new NetworkDealer(getActivity());
                        // A true flag sends removeGood and a false flag sends addGood; the flag
                        // changes only after a successful reply, so a second tap before then sends
                        // the same kind of request again.
                        if(isGoodExist){
                            Callback callback = new Callback() {
                                @Override
                                public void onFailure(Request request, IOException e) {
                                    showGoodError();
                                }
                                @Override
                                public void onResponse(Response response) throws IOException{
                                    try {
                                        // The body is read on the network thread; success needs
                                        // getIsSuccessful to return "true" and a result.count
                                        // number, for example a reply with count 4 sets the
                                        // counter to "4".
                                        String responseString = response.body().string();
                                        if (ParseDealer.getIsSuccessful(responseString).equals("true")) {
                                            final int count = new JSONObject(responseString).getJSONObject("result").getInt("count");
                                            // If the dialog has closed, getActivity() is null, the
                                            // NullPointerException is caught below, and
                                            // showGoodError drops the message.
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        goodInterested.setTextColor(ContextCompat.getColor(getActivity(), R.color.ku_text_gray));
                                                        goodCounter.setText(String.valueOf(count));
                                                        goodCounter.setTextColor(ContextCompat.getColor(getActivity(), R.color.ku_black));
                                                        // Writing the new count and flag back makes the next
                                                        // tap send addGood, and onSaveInstanceState keeps
                                                        // the unliked state.
                                                        newsFeedItemData.put("good_count", count);
                                                        newsFeedItemData.put("is_reacted_good", false);
                                                    }catch (Exception e){
                                                        showGoodError();
                                                    }
                                                }
                                            });
                                        }else{
                                            // A reply that is not successful is thrown so the
                                            // catch below reports it with showGoodError.
                                            throw new Exception();
                                        }
                                    } catch(Exception e){
                                        showGoodError();
                                    }
                                }
                            };
                            dealer.removeGood(callback, uuid);
                        }else{
                            Callback callback = new Callback() {
                                @Override
                                public void onFailure(Request request, IOException e) {
                                    showGoodError();
                                }
                                @Override
                                public void onResponse(Response response) throws IOException{
                                    try{
                                        String responseString = response.body().string();
                                        if (ParseDealer.getIsSuccessful(responseString).equals("true")) {
                                            // Mirror of the remove path: a successful reply turns
                                            // the label blue, shows the returned count and sets
                                            // is_reacted_good to true.
                                            final int count = new JSONObject(responseString).getJSONObject("result").getInt("count");
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        goodInterested.setTextColor(ContextCompat.getColor(getActivity(), R.color.ku_good_blue));
                                                        goodCounter.setText(String.valueOf(count));
                                                        goodCounter.setTextColor(ContextCompat.getColor(getActivity(), R.color.ku_black));
                                                        newsFeedItemData.put("good_count", count);
                                                        newsFeedItemData.put("is_reacted_good", true);
                                                    }catch (Exception e){
                                                        showGoodError();
                                                    }
                                                }
                                            });
                                        }else{
                                            throw new Exception();
                                        }
                                    } catch(Exception e){
                                        showGoodError();
                                    }
                                }
                            };
                            // Request failures, unsuccessful replies and UI update errors in
                            // either path all end in showGoodError.
                            dealer.addGood(callback, uuid);
                        }
                    }catch (Exception e){
                        showGoodError();
                    }
                }
            });
            /** レイアウトのセットや ボタンの指定を行う **/
            builder.setView(newsfeeedView).setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Runs when the positive button is pressed, as the AlertDialog closes.
                    dismissAction();
                }
            });

        }catch(Exception e){
            // Any exception during setup, including a JSONException for a missing key or a
            // NullPointerException when no item was set, goes to connectionError with the builder,
            // and the dialog is still created from that builder.
            UtilityClass.connectionError(e, builder);
        }

        // Built from the builder whether or not setup finished, so the fragment always returns a
        // dialog.
        return builder.create();
    }

    /**
     * Sends the host activity back to the news feed list for its current listCategoryUuid.
     */
    public void dismissAction() {
        ((NewsFeedActivity)getActivity()).goNewsFeed(((NewsFeedActivity) getActivity()).listCategoryUuid);
    }

    /**
     * Must be called before the fragment is shown; onCreateDialog reads the field when no saved
     * state is present.
     */
    public void setData(JSONObject newsFeedItemData){
        this.newsFeedItemData = newsFeedItemData;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored as JSON text under the same key onCreateDialog reads back; it includes the like
        // and pin changes made in place.
        outState.putString("newsitemdata", newsFeedItemData.toString());
        super.onSaveInstanceState(outState);
    }

    void goWeb(String uriString){
        // Link taps from the WebView client end here, so all opened links pass through
        // UtilityClass.goWeb.
        UtilityClass.goWeb(getActivity(), uriString);
    }

    void setPinFunction(View view) throws JSONException {

        pinImage = view.findViewById(R.id.pin_image);
        pinButton = view.findViewById(R.id.pin_button);
        unPinButton = view.findViewById(R.id.unpin_button);

        // A missing is_pinned key counts as unpinned, showing the pin button and hiding the pin
        // image.
        if(newsFeedItemData.has("is_pinned") && newsFeedItemData.getBoolean("is_pinned")){
            view.findViewById(R.id.pin_image).setVisibility(View.VISIBLE);
            pinButton.setVisibility(View.GONE);
            unPinButton.setVisibility(View.VISIBLE);
        }else{
            view.findViewById(R.id.pin_image).setVisibility(View.GONE);
            pinButton.setVisibility(View.VISIBLE);
            unPinButton.setVisibility(View.GONE);
        }

        networkDealer = new NetworkDealer(getContext());
        try {
            // When the item has no readable uuid, both buttons are hidden below, so no pin request
            // can be sent for it.
            uuid = newsFeedItemData.getString("uuid");
        }catch (Exception e){
            Toast.makeText(getContext(), "正常なデータではありませんでした。ピン留め操作を行うことができません。", Toast.LENGTH_SHORT).show();
            pinButton.setVisibility(View.GONE);
            unPinButton.setVisibility(View.GONE);
        }
        pinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // Sends the uuid held in the shared field at tap time; the listener is
                    // attached even when the buttons were hidden above.
                    networkDealer.setPin(new Callback() {
                        @Override
                        public void onFailure(Request request, IOException e) {
                            // Network callbacks run off the main thread, so the toast is posted to
                            // the UI thread; after the dialog has closed there is none to tell.
                            final FragmentActivity activity = getActivity();
                            // Network callbacks run off the main thread; the activity is captured
                            // once so the null check and the posted toast use the same reference.
                            if (activity == null) return;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, "何らかの通信エラーによりピン留め処理が失敗しました。", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onResponse(Response response) {
                            try{
                                // The body is read on the network thread, then refreshPin runs on
                                // the UI thread because it changes view visibility.
                                final String body = response.body().string();
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try{
                                            // refreshPin throws for a reply that is not
                                            // successful, which the catch turns into the pin
                                            // failure toast.
                                            refreshPin(true, body);
                                        }catch (Exception e){
                                            Toast.makeText(getContext(), "何らかの通信エラーによりピン留め処理が失敗しました。", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }catch (Exception e){
                                // onFailure posts the same toast to the UI thread
                                onFailure(null, null);
                            }
                        }
                    }, uuid);
                }catch (Exception e){
                    // Catches exceptions thrown while starting the request, before any callback
                    // runs.
                    Toast.makeText(getContext(), "何らかの通信エラーによりピン留め処理が失敗しました。", Toast.LENGTH_SHORT).show();
                }
            }
        });
        unPinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // Mirror of the pin listener for unpinning; a successful reply goes to
                    // refreshPin with false.
                    networkDealer.unsetPin(new Callback() {
                        @Override
                        public void onFailure(Request request, IOException e) {
                            final FragmentActivity activity = getActivity();
                            if (activity == null) return;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, "何らかの通信エラーによりピン留め解除処理が失敗しました。", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onResponse(Response response) {
                            try{
                                final String body = response.body().string();
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try{
                                            // A successful unpin reply sets is_pinned to false and
                                            // brings back the pin button; anything else shows the
                                            // unpin failure toast.
                                            refreshPin(false, body);
                                        }catch (Exception e){
                                            Toast.makeText(getContext(), "何らかの通信エラーによりピン留め解除処理が失敗しました。", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }catch (Exception e){
                                // onFailure posts the same toast to the UI thread
                                onFailure(null, null);
                            }
                        }
                    }, uuid);
                }catch (Exception e){
                    // Catches exceptions thrown while starting the unpin request, before any
                    // callback runs.
                    Toast.makeText(getContext(), "何らかの通信エラーによりピン留め解除処理が失敗しました。", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Applies a pin reply when bool is true and an unpin reply when it is false; only a
     * getIsSuccessful result of "true" updates is_pinned and the views, anything else throws so
     * the caller toasts, and it must run on the UI thread.
     */
    void refreshPin(boolean bool, String body) throws Exception{
        final String result = ParseDealer.getIsSuccessful(body);
        if(result.equals("true")){
            if(bool) {
                newsFeedItemData.put("is_pinned", true);
                pinButton.setVisibility(View.GONE);
                unPinButton.setVisibility(View.VISIBLE);
                pinImage.setVisibility(View.VISIBLE);
            }else{
                newsFeedItemData.put("is_pinned", false);
                pinButton.setVisibility(View.VISIBLE);
                unPinButton.setVisibility(View.GONE);
                pinImage.setVisibility(View.GONE);
            }
        }else{
            throw new Exception();
        }
    }

    /**
     * Can be called from network callback threads, so the toast is always posted to the UI thread.
     * A reply that comes after the dialog has closed has no screen to tell, and is dropped.
     */
    void showGoodError(){
        // Captured in a local so the null check and the posted toast use the same activity even if
        // the fragment detaches before the runnable runs.
        final FragmentActivity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, R.string.ne_good_error, Toast.LENGTH_LONG).show();
            }
        });
    }
}
