package jp.braretix.android.kpku;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import jp.braretix.android.kpku.initialize.InitializeActivity;
import stub.StubServer;

/**
 * The start command (README): the stand-in server on 127.0.0.1, the launcher under Robolectric pointed at it,
 * the texts of the first screen printed and a PNG of it written. Surefire runs it only when it is named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		StubServer server = StubServer.start(Integer.getInteger("port", 0));
		System.setProperty("kpku.server", server.origin());
		System.out.println("stand-in server: " + server.origin());
		InitializeActivity a = Robolectric.buildActivity(InitializeActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View decor = a.getWindow().getDecorView();
		System.out.println("first screen: " + a.getSupportFragmentManager().findFragmentById(R.id.container).getClass().getSimpleName());
		for (String s : StubServerRule.texts(decor)) System.out.println("  " + s);
		Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(b));
		String png = System.getProperty("png", "target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
		System.out.println("screen written to " + png);
		server.stop();
	}
}
