/*
 * Shows a non-cancelable dialog that renders the "aftermessage" argument as HTML in a WebView and
 * sends each tapped link to UtilityClass.goWeb instead of loading it in place. When the page
 * finishes loading, the WebView is resized to its content height and the enclosing ScrollView goes
 * back to the top. The close button pops the whole back stack of the activity's support fragment
 * manager. If setup throws, the error goes to UtilityClass.connectionError with the builder, and
 * the dialog is still created from that builder.
 */
package jp.braretix.android.kpku.questionnaire.confirm;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.util.UtilityClass;

public class QuestionnaireCompleteDialogFragment extends DialogFragment {
    ScrollView scrollView;
    WebView webView;
    QuestionnaireCompleteDialogFragment questionnaireCompleteDialogFragment;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and outside touches cannot dismiss the dialog, so the close button is the
        // way out.
        setCancelable(false);
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_fragment_questionnaire_complete, null);


        scrollView = (ScrollView) view.findViewById(R.id.scroll);

        questionnaireCompleteDialogFragment = this;
        try {
            webView = (WebView) view.findViewById(R.id.content);

            // The wrapping div makes long unbroken text break within the WebView's width instead
            // of widening the page.
            String head = "<div style=\"word-wrap: break-word;\">";
            String tail = "</div>";


            // If arguments are missing, getArguments returns null and the resulting exception goes
            // to the catch below, skipping the link handling and close button.
            String str = head + getArguments().getString("aftermessage") + tail;
            webView.loadDataWithBaseURL("", str, "text/html", "UTF-8", "");

            WebViewClient wvc = new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    goWeb(request.getUrl().toString());
                    return true;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    goWeb(url);
                    return true;
                }


                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {


                    super.onPageFinished(null, null);

                    webView.setLayoutParams(new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                    ));


                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // WebViewのサイズを変更する
                    super.onPageFinished(null, null);

                    // Wrapping the content height lets the ScrollView, not the WebView, do the
                    // scrolling.
                    webView.setLayoutParams(new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                    ));


                    if (scrollView != null) {


                        // Posting delays the scroll until after the pending layout, so it acts on
                        // the resized content.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {


                                scrollView.fullScroll(ScrollView.FOCUS_UP);
                                scrollView.smoothScrollTo(0, 0);

                            }
                        });

                    }

                }


                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Only a short toast appears; the dialog stays open.
                    Toast.makeText(getActivity(), "通信エラー", Toast.LENGTH_SHORT).show();

                }


            };
            webView.setWebViewClient(wvc);

            builder.setView(view)
                    .setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // A null name with POP_BACK_STACK_INCLUSIVE removes every entry on the
                            // back stack.
                            getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            getActivity().getSupportFragmentManager().beginTransaction().commit();

                        }
                    });
        } catch (Exception e) {
            UtilityClass.connectionError(e, builder);
        }
        return builder.create();
    }


    void goWeb(String url) {
        UtilityClass.goWeb(getActivity(), url);

    }
}
