/*
 * Holds process-wide state for the app: a shared context, an OkHttp client with its SSL socket
 * factory, a fragment manager slot and the current progress dialog. onCreate replaces the static
 * instance, and getInstance creates one on demand when none exists. The HTTP client is built
 * either by getInstance or lazily by getOkhttpClient. Every request sent through the client has
 * its URL rewritten by UtilityClass.serverUrl before it goes out.
 */
package jp.braretix.android.kpku.application;

import android.app.Application;
import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.squareup.okhttp.OkHttpClient;

import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import jp.braretix.android.kpku.util.ProgressDialogFragment;
import jp.braretix.android.kpku.util.UtilityClass;

public class PortalApplication extends Application {
    private static Context sContext = null;
    private static final String TAG = "PortalApplication";
    private static PortalApplication MY_APPRICATION = null;
    public FragmentManager appFragmentManager = null;
    private OkHttpClient mOkHttpClient = null;
    public SSLSocketFactory sslSocketFactory = null;
    public SSLContext sslContext = null;
    private ProgressDialogFragment progressDialogFragment = null;

    /**
     * Creates the shared instance and its client only when none exists yet. Once onCreate has
     * stored an instance, that one is returned, and its client is built on the first
     * getOkhttpClient call instead.
     */
    public static PortalApplication getInstance() {
        if (MY_APPRICATION == null) {
            MY_APPRICATION = new PortalApplication();
            MY_APPRICATION.setOkhttpClient();
        }
        return MY_APPRICATION;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept in a static field so that any instance, including one made by getInstance, can
        // reach the application context through getsContext.
        sContext = getApplicationContext();
        MY_APPRICATION = new PortalApplication();
    }

    public Context getsContext() {
        if (sContext == null) {
            sContext = getApplicationContext();
        }
        return sContext;
    }

    public OkHttpClient getOkhttpClient() {
        if (this.mOkHttpClient == null) {
            setOkhttpClient();
        }
        return this.mOkHttpClient;
    }

    /**
     * Each call builds a new client, so an earlier client's interceptors are not carried over.
     * Connect, read and write each time out after one minute, and redirects are handed back to the
     * caller rather than followed.
     */
    public void setOkhttpClient() {
        this.mOkHttpClient = new OkHttpClient();
        this.mOkHttpClient.setConnectTimeout(1L, TimeUnit.MINUTES);
        this.mOkHttpClient.setReadTimeout(1L, TimeUnit.MINUTES);
        this.mOkHttpClient.setWriteTimeout(1L, TimeUnit.MINUTES);
        this.mOkHttpClient.setFollowSslRedirects(false);
        this.mOkHttpClient.setFollowRedirects(false);
        // Rebuilds each outgoing request with the URL that UtilityClass.serverUrl derives from the
        // original URL string; the builder copies the rest of the request.
        this.mOkHttpClient.interceptors().add(chain -> chain.proceed(chain.request().newBuilder().url(UtilityClass.serverUrl(chain.request().urlString())).build()));
        try {
            // null trust managers select the platform's default certificate validation
            this.sslContext = SSLContext.getInstance("SSL");
            this.sslContext.init(null, null, new SecureRandom());
            this.sslSocketFactory = this.sslContext.getSocketFactory();
        } catch (Exception e) {
            // On failure the factory keeps its previous value (null on a first call), and that
            // value is still passed to the client below.
            e.printStackTrace();
        }
        this.mOkHttpClient.setSslSocketFactory(this.sslSocketFactory);
    }

    public ProgressDialogFragment getProgressDialogFragment() {
        return this.progressDialogFragment;
    }

    public void setProgressDialogFragment(ProgressDialogFragment progressDialogFragment) {
        this.progressDialogFragment = progressDialogFragment;
    }
}
