package jp.braretix.android.kpku.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;

import jp.braretix.android.kpku.network.NetworkDealer;

/**
 * 通信結果などをメインスレッドで受け取るアクティビティの基底クラス
 * sendMessage can be called from any thread; the message reaches processMessage on the main
 * looper.
 */
public class BaseHandlerActivity extends AppCompatActivity {

    protected NetworkDealer networkDealer;
    protected ProgressDialogFragment progressDialogFragment;

    private final Handler baseHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            processMessage(msg);
            return true;
        }
    });

    /**
     * data may be null; processMessage then gets an empty Bundle from getData().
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
