/*
 * Checks the links feature from the home screen, following the path a user takes. goLink opens a
 * LinkDialogFragment tagged test, whose grid lists link groups. Tapping a tile starts LinkActivity
 * with that group, whose sticky-header list shows modules as headers and parts as rows. Tapping a
 * part starts a view intent or shows a toast. The static helpers chain these steps: grid waits for
 * the loaded dialog, group taps a tile and builds the started activity from its intent, and tap
 * taps a part and returns what it started. The single sign-on test also fetches the jump URL from
 * the test server to see that its temporary token is accepted.
 */
package jp.braretix.android.kpku.link;

import static jp.braretix.android.kpku.StubServerRule.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.StubServerRule;
import jp.braretix.android.kpku.initialize.InitializeActivity;
import jp.braretix.android.kpku.timetable.TimeTableActivity;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Links (issue 6): the grid of link groups, a group's modules and parts, and opening a part. Seed: stubs/data/links.json. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
	@Rule public StubServerRule app = new StubServerRule();

	/** Opens the links as the home screen's side menu does; returns the dialog once its grid is loaded. */
	static LinkDialogFragment grid(TimeTableActivity t) {
		t.goLink();
		// Ready means the fragment tagged linklistfragment is gone, the dialog tagged test is
		// attached and its grid has an adapter; the cast below relies on the dialog being there.
		waitUntil(() -> t.getSupportFragmentManager().findFragmentByTag("linklistfragment") == null
				&& t.getSupportFragmentManager().findFragmentByTag("test") != null && gridOf(t).getAdapter() != null);
		return (LinkDialogFragment) t.getSupportFragmentManager().findFragmentByTag("test");
	}

	static GridView gridOf(TimeTableActivity t) {
		LinkDialogFragment d = (LinkDialogFragment) t.getSupportFragmentManager().findFragmentByTag("test");
		// Returns null while the dialog or its view does not exist yet, so grid's wait condition
		// can be polled from the start.
		return d == null || d.getView() == null ? null : d.getView().findViewById(R.id.gridView1);
	}

	/** Taps the group's tile and returns the LinkActivity it starts. */
	static LinkActivity group(TimeTableActivity t, String name) {
		GridView g = gridOf(t);
		for (int i = 0; i < g.getAdapter().getCount(); i++)
			if (texts(g.getAdapter().getView(i, null, g)).contains(name)) g.performItemClick(g.getAdapter().getView(i, null, g), i, i);
		// Robolectric only records the started intent, so the test builds the LinkActivity from it
		// itself.
		Intent next = shadowOf(t).getNextStartedActivity();
		assertEquals(LinkActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(LinkActivity.class, next).setup().get();
	}

	static LinkActivity group(String name) {
		// This overload signs in as the student and loads the grid first.
		TimeTableActivity t = home(STUDENT, STUDENT_PASS);
		grid(t);
		return group(t, name);
	}

	static StickyListHeadersListView list(LinkActivity a) { return a.findViewById(R.id.list); }

	/** Taps the part with this text and returns what the screen then starts (null if nothing). */
	static Intent tap(LinkActivity a, String text) {
		StickyListHeadersListView l = list(a);
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (texts(l.getAdapter().getView(i, null, l)).contains(text)) l.getWrappedList().performItemClick(l.getAdapter().getView(i, null, l), i, i);
		waitUntil(() -> a.getSupportFragmentManager().findFragmentByTag("timeactivi") == null);
		// Null when the tap started nothing, as for a part without a URL.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void theGridOpensAGroupWithItsModulesAndParts() {
		TimeTableActivity t = home(STUDENT, STUDENT_PASS);
		LinkDialogFragment d = grid(t);
		GridView g = gridOf(t);
		List<String> tiles = new ArrayList<>();
		for (int i = 0; i < g.getAdapter().getCount(); i++) tiles.addAll(texts(g.getAdapter().getView(i, null, g)));
		assertEquals(List.of("クイックリンク", "教務情報", "学内サービス・リンク集", "キャリア支援"), tiles);
		LinkActivity a = group(t, "教務情報");
		assertEquals("教務情報", ((Toolbar) a.findViewById(R.id.tool_bar)).getTitle().toString());
		StickyListHeadersListView l = list(a);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			rows.add(texts(l.getAdapter().getHeaderView(i, null, l)) + " " + texts(l.getAdapter().getView(i, null, l)));
		assertEquals(List.of("[履修・成績] [履修登録]", "[履修・成績] [成績照会]", "[シラバス] [シラバス検索]"), rows);
		// The toolbar's up item finishes the activity.
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertTrue(a.isFinishing());
		// the close button takes the grid away
		d.getView().findViewById(R.id.button).performClick();
		waitUntil(() -> t.getSupportFragmentManager().findFragmentByTag("test") == null);
	}

	@Test
	public void aPartOpensItsUrlInTheBrowser() {
		Intent web = tap(group("クイックリンク"), "大学公式サイト");
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://www.university.example/", web.getDataString());
	}

	@Test
	public void aSingleSignOnPartOpensTheJumpPathWithATemporaryToken() throws Exception {
		Intent web = tap(group("教務情報"), "履修登録");
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// the connection domain's jump path; the browser's request for it, sent here as kpku.server does for the app
		Uri url = web.getData();
		assertEquals("/api/sso-link/app-jump/1", url.getPath());
		// Only that the token is present and non-empty is checked, not its value.
		assertFalse(url.getQueryParameter("temp_token").isEmpty());
		// The URL is rebuilt on the test server's origin from the encoded path and query, so the
		// token reaches the server unchanged.
		HttpURLConnection c = (HttpURLConnection) new URL(app.server().origin() + url.getEncodedPath() + "?" + url.getEncodedQuery()).openConnection();
		assertEquals(200, c.getResponseCode());
		// The page served for the token must name the signed-in student, tying the token to that
		// user.
		try (InputStream in = c.getInputStream()) { assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("山田 花子")); }
	}

	@Test
	public void aPartWithoutUrlSaysSo() {
		LinkActivity a = group("学内サービス・リンク集");
		assertNull(tap(a, "施設予約"));
		assertEquals("このリンクにはURLがありません。", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aGroupWhoseModuleHasNoPartsOutlivesARotation() {
		InitializeActivity a = login(STUDENT, STUDENT_PASS);
		// a group as the grid passes it on, its one module without parts
		Intent group = new Intent(a, LinkActivity.class).putExtra("linkjsonobject", "{\"name\":\"お知らせ\",\"modules\":[{\"name\":\"準備中\"}]}");
		// recreate() destroys and rebuilds the activity, so the group is read again when its state
		// is restored.
		LinkActivity l = Robolectric.buildActivity(LinkActivity.class, group).setup().recreate().get();
		assertEquals("お知らせ", ((Toolbar) l.findViewById(R.id.tool_bar)).getTitle().toString());
	}
}
