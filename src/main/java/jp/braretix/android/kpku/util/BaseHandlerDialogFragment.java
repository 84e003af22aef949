package jp.braretix.android.kpku.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.fragment.app.DialogFragment;

import jp.braretix.android.kpku.network.NetworkDealer;

/**
 * 通信結果などをメインスレッドで受け取るダイアログの基底クラス
 * A message that arrives once the dialog is no longer added is dropped.
 */
public class BaseHandlerDialogFragment extends DialogFragment {

    protected NetworkDealer networkDealer;
    protected ProgressDialogFragment progressDialogFragment;

    private final Handler baseHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (isAdded()) processMessage(msg);
            return true;
        }
    });

    /**
     * Callable from any thread. data may be null; processMessage then gets an empty Bundle.
     */
    public void sendMessage(int what, Bundle data) {
        Message message = baseHandler.obtainMessage(what);
        if (data != null) message.setData(data);
        baseHandler.sendMessage(message);
    }

    /**
     * サブクラスで結果を処理する
     */
    public void processMessage(Message msg) {
    }
}
