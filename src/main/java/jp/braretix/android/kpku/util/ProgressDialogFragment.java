/*
 * Shows a modal alert dialog with a title, a message, and either a progress spinner or up to three
 * buttons. What it shows is decided by the arguments Bundle that the newInstance factories fill
 * in. Button clicks and cancels go to listeners chosen in onAttach: the target fragment first,
 * then the host activity, else a fallback that only dismisses. The shared PortalApplication slot
 * is what lets each new dialog close the one before it.
 */
package jp.braretix.android.kpku.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.application.PortalApplication;

public class ProgressDialogFragment extends DialogFragment {

    /**
     * Keys of the arguments Bundle read in onCreateDialog. The presence of FIELD_PROGRESS_BOOL
     * selects spinner mode over button mode.
     */
    public static final String  FIELD_TITLE = "title";
    public static final String  FIELD_MESSAGE = "message";
    public static final String  FIELD_LABEL_POSITIVE = "label_positive";
    public static final String  FIELD_LABEL_NEGATIVE = "label_negative";
    public static final String  FIELD_LABEL_NEUTRAL = "label_neutral";
    public static final String  FIELD_PROGRESS_BOOL = "PROGRESS";

    /**
     * Every newInstance dismisses the instance PortalApplication is tracking and registers the new
     * one before it is shown, so at most one dialog is tracked at a time. Arguments are always set
     * here; a dialog built with the bare constructor would fail in onCreateDialog. A fragment given
     * here becomes the target fragment, which onAttach asks first for the listeners.
     */
    public static ProgressDialogFragment newInstance(String title,  String message, String label_positive, Fragment fragment) {
        ProgressDialogFragment prev = PortalApplication.getInstance().getProgressDialogFragment();

        if (prev != null) {
            prev.dismiss();
        }
        ProgressDialogFragment fragmentDialog = new ProgressDialogFragment();

        Bundle args = new Bundle();
        args.putString(FIELD_TITLE, title);
        args.putString(FIELD_MESSAGE, message);
        args.putString(FIELD_LABEL_POSITIVE, label_positive);
        fragmentDialog.setArguments(args);
        fragmentDialog.setCancelable(false);
        fragmentDialog.setTargetFragment(fragment, 0);
        PortalApplication.getInstance().setProgressDialogFragment(fragmentDialog);

        return fragmentDialog;
    }

    /**
     * Same as the one-button factory, with a negative label added, so the dialog gets positive and
     * negative buttons.
     */
    public static ProgressDialogFragment newInstance(String title,  String message, String label_positive, String label_negative, Fragment fragment) {
        ProgressDialogFragment prev = PortalApplication.getInstance().getProgressDialogFragment();

        if (prev != null) {
            prev.dismiss();
        }
        ProgressDialogFragment fragmentDialog = new ProgressDialogFragment();

        Bundle args = new Bundle();
        args.putString(FIELD_TITLE, title);
        args.putString(FIELD_MESSAGE, message);
        args.putString(FIELD_LABEL_POSITIVE, label_positive);
        args.putString(FIELD_LABEL_NEGATIVE, label_negative);
        fragmentDialog.setArguments(args);
        fragmentDialog.setCancelable(false);
        fragmentDialog.setTargetFragment(fragment, 0);
        PortalApplication.getInstance().setProgressDialogFragment(fragmentDialog);

        return fragmentDialog;
    }

    /**
     * Three-button variant. Each label that is stored makes onCreateDialog add the matching
     * button.
     */
    public static ProgressDialogFragment newInstance(String title, String message, String label_positive, String label_negative, String label_neutral , Fragment fragment) {
        ProgressDialogFragment prev = PortalApplication.getInstance().getProgressDialogFragment();

        if (prev != null) {
            prev.dismiss();
        }

        ProgressDialogFragment fragmentDialog = new ProgressDialogFragment();

        Bundle args = new Bundle();
        args.putString(FIELD_TITLE, title);
        args.putString(FIELD_MESSAGE, message);
        args.putString(FIELD_LABEL_POSITIVE, label_positive);
        args.putString(FIELD_LABEL_NEGATIVE, label_negative);
        args.putString(FIELD_LABEL_NEUTRAL, label_neutral);
        fragmentDialog.setArguments(args);
        fragmentDialog.setCancelable(false);
        fragmentDialog.setTargetFragment(fragment, 0);
        PortalApplication.getInstance().setProgressDialogFragment(fragmentDialog);

        return fragmentDialog;
    }

    /**
     * Progress variant. It stores no button labels, and the PROGRESS key makes onCreateDialog show
     * or hide the spinner instead of adding buttons.
     */
    public static ProgressDialogFragment newInstance(String title, String message, boolean PROGRESS, Fragment fragment) {
        ProgressDialogFragment prev = PortalApplication.getInstance().getProgressDialogFragment();

        if (prev != null) {
            prev.dismiss();
        }

        ProgressDialogFragment fragmentDialog = new ProgressDialogFragment();

        Bundle args = new Bundle();
        args.putString(FIELD_TITLE, title);
        args.putString(FIELD_MESSAGE, message);
        args.putBoolean(FIELD_PROGRESS_BOOL, PROGRESS);
        fragmentDialog.setArguments(args);
        fragmentDialog.setCancelable(false);
        fragmentDialog.setTargetFragment(fragment, 0);
        PortalApplication.getInstance().setProgressDialogFragment(fragmentDialog);

        return fragmentDialog;
    }

    /**
     * Same as the progress variant, except the cancelable flag is passed to setCancelable instead
     * of false.
     */
    public static ProgressDialogFragment newInstance(String title, String message, boolean PROGRESS, boolean canceleable, Fragment fragment) {
        ProgressDialogFragment prev = PortalApplication.getInstance().getProgressDialogFragment();

        if (prev != null) {
            prev.dismiss();
        }

        ProgressDialogFragment fragmentDialog = new ProgressDialogFragment();

        Bundle args = new Bundle();
        args.putString(FIELD_TITLE, title);
        args.putString(FIELD_MESSAGE, message);
        args.putBoolean(FIELD_PROGRESS_BOOL, PROGRESS);
        fragmentDialog.setArguments(args);
        fragmentDialog.setCancelable(canceleable);
        fragmentDialog.setTargetFragment(fragment, 0);
        PortalApplication.getInstance().setProgressDialogFragment(fragmentDialog);

        return fragmentDialog;
    }

    /**
     * mProgressView is only assigned in onCreateDialog, so calling this before the dialog exists
     * throws NullPointerException. Visibility is set before the 200 ms alpha animation and again
     * when it ends.
     */
    public void showProgress(final boolean show) {
        mProgressView.setVisibility(show? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(200)
                .alpha(show ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mProgressView.setVisibility(show? View.VISIBLE : View.GONE);
                    }
                });
    }

    private View mProgressView;

    /**
     * Callbacks for button presses and cancels. The tag passed to them is the fragment tag given
     * to show().
     */
    public interface MovariProgressDialogInterface {
        public interface onClickListener {
            public void onDialogButtonClick(String tag, MOVARIDIALOGBUTTON MDIALOGBUTTON);
        }
        public interface onCancelListener {
            public void onCancel(String tag);
        }
    }
    public enum MOVARIDIALOGBUTTON { POSITIVE, NEGATIVE, NEUTRAL }

    /**
     * Chosen in onAttach. The click listener is cleared again in onDetach.
     */
    private MovariProgressDialogInterface.onClickListener mListenerOnClick;
    private MovariProgressDialogInterface.onCancelListener mListenerOnCancel;

    /**
     * The framework needs a public no-argument constructor to recreate the fragment. Arguments
     * must still be set, because onCreateDialog reads them without a null check.
     */
    public ProgressDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {

        // A dialog rebuilt from saved state, for example after rotation, is dismissed at once
        // instead of being kept on screen.
        if (savedInstanceState != null) {
            dismiss();
        }

        // Cancelability is set to false each time the dialog is built.
        setCancelable(false);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.DialogTheme);
        setCancelable(false);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View loginLayout = inflater.inflate(R.layout.dialog_fragment_progress, null);
        TextView title = (TextView) loginLayout
                .findViewById(R.id.dialog_title);
        TextView bodyMessage = (TextView) loginLayout
                .findViewById(R.id.dialog_message);
        mProgressView = loginLayout.findViewById(R.id.dialog_progress_circular);
        builder.setView(loginLayout);

        // getArguments() must be non-null. Every factory sets it; a dialog made with the bare
        // constructor would throw here.
        Bundle args = getArguments();
        if (args.containsKey(FIELD_TITLE)) {
            title.setText(args.getString(FIELD_TITLE));
        }
        if (args.containsKey(FIELD_MESSAGE)) {
            bodyMessage.setText(args.getString(FIELD_MESSAGE));
        }
        // Example: newInstance("t", "m", true, f) stores PROGRESS=true, so the spinner is shown
        // and no buttons are added. The label factories never store this key, so they take the
        // else branch.
        if (args.containsKey(FIELD_PROGRESS_BOOL)) {
            boolean b = args.getBoolean(FIELD_PROGRESS_BOOL);
            showProgress(b);
        } else {
            // Each button is added only when its key was stored. containsKey is true even if a
            // null label was put.
            if (args.containsKey(FIELD_LABEL_POSITIVE)) {
                builder.setPositiveButton(
                        args.getString(FIELD_LABEL_POSITIVE),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The listener is null after onDetach, so clicks then do nothing
                                // beyond the AlertDialog closing itself after a button press.
                                if (mListenerOnClick != null) {
                                    mListenerOnClick.onDialogButtonClick(ProgressDialogFragment.this.getTag(), MOVARIDIALOGBUTTON.POSITIVE);
                                }
                            }
                        });
            }
            if (args.containsKey(FIELD_LABEL_NEGATIVE)) {
                builder.setNegativeButton(
                        args.getString(FIELD_LABEL_NEGATIVE),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mListenerOnClick != null) {
                                    mListenerOnClick.onDialogButtonClick(ProgressDialogFragment.this.getTag(), MOVARIDIALOGBUTTON.NEGATIVE);
                                }
                            }
                        });
            }
            if (args.containsKey(FIELD_LABEL_NEUTRAL)) {
                builder.setNeutralButton(
                        args.getString(FIELD_LABEL_NEUTRAL),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mListenerOnClick != null) {
                                    mListenerOnClick.onDialogButtonClick(ProgressDialogFragment.this.getTag(), MOVARIDIALOGBUTTON.NEUTRAL);
                                }
                            }
                        });
            }
        }
        AlertDialog dialog = builder.create();
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // MODIFY: 呼び出し画面の画面回転に対応させる場合、ここにコードを追加
    }

    /**
     * Resolves the listeners every time the dialog attaches. If a target fragment implements the
     * interface it wins over the activity. If neither does, the fallback listeners just dismiss
     * the dialog.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        if (getTargetFragment()!=null && getTargetFragment() instanceof MovariProgressDialogInterface.onClickListener) {
            mListenerOnClick = (MovariProgressDialogInterface.onClickListener) getTargetFragment();
        } else if (activity instanceof MovariProgressDialogInterface.onClickListener) {
            mListenerOnClick = (MovariProgressDialogInterface.onClickListener) activity;
        } else {
            mListenerOnClick = new MovariProgressDialogInterface.onClickListener() {
                @Override
                public void onDialogButtonClick(String tag, MOVARIDIALOGBUTTON MDIALOGBUTTON) {
                    dismiss();
                }
            };
        }

        if (getTargetFragment()!=null && getTargetFragment() instanceof MovariProgressDialogInterface.onCancelListener) {
            mListenerOnCancel = (MovariProgressDialogInterface.onCancelListener) getTargetFragment();
        } else if (activity instanceof MovariProgressDialogInterface.onCancelListener) {
            mListenerOnCancel = (MovariProgressDialogInterface.onCancelListener) activity;
        } else {
            mListenerOnCancel = new MovariProgressDialogInterface.onCancelListener() {
                @Override
                public void onCancel(String tag) {
                    dismiss();
                }
            };
        }
    }

    /**
     * Only the click listener is released here. The cancel listener stays set until the next
     * onAttach replaces it.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListenerOnClick = null;
    }

    /**
     * Called when the dialog is cancelled. The cancel is passed on with this fragment's tag.
     */
    @Override
    public void onCancel(DialogInterface dialogInterface)
    {
        super.onCancel(dialogInterface);
        if (mListenerOnCancel != null) {
            mListenerOnCancel.onCancel(this.getTag());
        }
    }

    @Override
    public void show(FragmentManager fm, String tag) {
        super.show(fm, tag);
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception e) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Puts an entry in the saved Bundle; onCreateDialog dismisses any dialog recreated with a
        // non-null saved Bundle.
        outState.putBoolean("is_saved", true);
        super.onSaveInstanceState(outState);
    }

}
