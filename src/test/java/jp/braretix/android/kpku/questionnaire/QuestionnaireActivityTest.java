/*
 * Tests QuestionnaireActivity, which swaps its screens as fragments in R.id.container: the list, a
 * questionnaire's detail, one fragment per kind of question, and the confirm screen. Each test
 * starts a StubServer of its own and sets its origin as the kpku.server property. open then signs
 * in through StubServerRule's helpers and starts the questionnaire screen from the home menu. The
 * static helpers at the end act as the user does, tapping rows, choices, toolbar items and
 * buttons, and mostly wait for the screen they expect before returning. The tests cover paging,
 * refreshing and filtering the list, which questionnaires open, answering each kind of question
 * with branching, answers kept from an earlier send, and attachment downloads with their
 * permission checks.
 */
package jp.braretix.android.kpku.questionnaire;

import static jp.braretix.android.kpku.StubServerRule.pull;
import static jp.braretix.android.kpku.StubServerRule.texts;
import static jp.braretix.android.kpku.StubServerRule.waitUntil;
import static jp.braretix.android.kpku.StubServerRule.whole;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.StubServerRule;
import jp.braretix.android.kpku.questionnaire.attachment.QuestionnaireAttachmentFragment;
import jp.braretix.android.kpku.questionnaire.confirm.QuestionnaireConfirmFragment;
import jp.braretix.android.kpku.questionnaire.detail.QuestionnaireDetailFragment;
import jp.braretix.android.kpku.questionnaire.freetext.QuestionnaireFreeTextFragment;
import jp.braretix.android.kpku.questionnaire.list.QuestionnaireListAdapter;
import jp.braretix.android.kpku.questionnaire.list.QuestionnaireListFragment;
import jp.braretix.android.kpku.questionnaire.multichoice.QuestionnaireMultiChoiceFragment;
import jp.braretix.android.kpku.timetable.TimeTableActivity;
import stub.StubServer;

/** Questionnaires (issue 9): the list, opening one, the four kinds of question, branching, download, confirm and send. */
@RunWith(RobolectricTestRunner.class)
public class QuestionnaireActivityTest {
	/**
	 * The rule stays in place beside this test's own server; open signs in through the rule's
	 * helpers.
	 */
	@Rule public StubServerRule app = new StubServerRule();
	/** A server of its own per test: sending answers changes what the next test would see. */
	StubServer server;

	@Before public void ownServer() throws Exception {
		// Started before every test, with its origin set as the kpku.server property so this
		// test's requests go to it.
		server = StubServer.start(0);
		System.setProperty("kpku.server", server.origin());
	}

	@After public void stopServer() { server.stop(); }

	@Test public void listFiltersPagesAndRefreshes() throws Exception {
		QuestionnaireActivity a = open();
		ListView list = list(a);
		// The first page holds 20 questionnaires.
		assertEquals(20, list.getAdapter().getCount());
		List<String> first = texts(list.getAdapter().getView(0, null, list));
		assertTrue(first.contains("2026年度 学生生活アンケート"));
		assertTrue(first.contains("学生生活"));
		assertTrue(first.contains("未回答"));
		// Period lines are compared as whole strings, so the date and time format must match
		// exactly.
		assertTrue(first.contains("実施期間：2026年12月01日 09:00〜2030年01月31日 17:00"));
		assertTrue(first.contains("発信元：学生支援課"));
		for (int id : new int[] {R.id.implementation_period, R.id.answer_open_period, R.id.result_open_period})
			assertTrue(whole(list.getChildAt(0).findViewById(id)));                // the periods wrap, nothing cut
		// row finds the position by uuid, and getView with a null convertView builds that row even
		// when it is off screen.
		assertTrue(texts(list.getAdapter().getView(row(a, "qn-report"), null, list)).contains("回答済み"));

		list.setSelection(19);                                                   // scrolled to the end: page 2
		// Page 2 adds 2 rows, making 22.
		waitUntil(() -> list(a).getAdapter().getCount() == 22);
		list.setSelection(0);
		waitUntil(() -> list.getFirstVisiblePosition() == 0);
		pull(a.findViewById(R.id.main_swipe_refresh));                           // pull to refresh: page 1 again
		// The count falling back to 20 shows the rows were replaced, not appended to.
		waitUntil(() -> list(a).getAdapter().getCount() == 20);

		menu(a, "学生生活");
		// The 学生生活 filter leaves 2 questionnaires.
		waitUntil(() -> list(a).getAdapter() != null && list(a).getAdapter().getCount() == 2);
		menu(a, "進路・就職");
		// No questionnaire belongs to 進路・就職, so the empty layout shows instead, with its message.
		waitUntil(() -> a.findViewById(R.id.empty_swipe_refresh).getVisibility() == View.VISIBLE && list(a).getAdapter() != null && list(a).getAdapter().getCount() == 0);
		assertEquals("アンケートはありません。", ((TextView) a.findViewById(R.id.empty_textview)).getText().toString());
	}

	@Test public void failedNextPageKeepsTheRowsAndFailedRefreshStopsItsSpinner() throws Exception {
		QuestionnaireActivity a = open();
		// With the server stopped the next-page request fails; toasts are cleared first so that
		// the wait matches only the new error.
		server.stop();
		ShadowToast.reset();
		list(a).setSelection(19);
		waitUntil(() -> a.getString(R.string.unexpected_connection_error).equals(ShadowToast.getTextOfLatestToast()));
		// The main list stays visible with its 20 rows; the failure does not switch to the empty
		// layout.
		assertEquals(View.VISIBLE, a.findViewById(R.id.main_swipe_refresh).getVisibility());
		assertEquals(20, list(a).getAdapter().getCount());
		list(a).setSelection(0);
		waitUntil(() -> list(a).getFirstVisiblePosition() == 0);
		// Cleared again so that the refresh's own error toast is awaited, not the earlier one.
		ShadowToast.reset();
		pull(a.findViewById(R.id.main_swipe_refresh));
		waitUntil(() -> a.getString(R.string.unexpected_connection_error).equals(ShadowToast.getTextOfLatestToast()));
		// The refresh spinner must be stopped after the failure.
		assertFalse(((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) a.findViewById(R.id.main_swipe_refresh)).isRefreshing());
	}

	@Test public void rowWithAMalformedTimeIsStillShown() throws Exception {
		QuestionnaireActivity a = open();
		((QuestionnaireListAdapter) list(a).getAdapter()).getDataArray().getJSONObject(0).put("perform_end_at", "2030-01-31");
		View row = list(a).getAdapter().getView(0, null, list(a));
		assertTrue(texts(row).contains("2026年度 学生生活アンケート"));
	}

	@Test public void opensInsideItsPeriodOnly() {
		QuestionnaireActivity a = open();
		tap(a, "qn-midterm");                                                    // once-only, already answered
		// The tap is refused with a toast instead of opening the detail screen.
		assertEquals("このアンケートは一度のみ回答可能です。", ShadowToast.getTextOfLatestToast());
		tap(a, "qn-festival");                                                   // its period is over
		assertEquals("現在の時刻がアンケート実施期間に含まれません。", ShadowToast.getTextOfLatestToast());
		// qn-life is inside its period and not yet answered, so its detail opens.
		detail(a, "qn-life");
		View v = shown(a).getView();
		// The detail sets the action bar title to the questionnaire's name.
		assertEquals("2026年度 学生生活アンケート", a.getSupportActionBar().getTitle().toString());
		List<String> t = texts(v);
		assertTrue(t.contains("公開期間：2026年12月01日 09:00〜2030年03月31日 17:00"));
		assertTrue(t.contains("結果公開期間：2030年02月15日 09:00〜2030年03月31日 17:00"));
		assertTrue(t.contains("発信元：学生支援課"));
		assertEquals(View.VISIBLE, v.findViewById(R.id.anonymous).getVisibility());
		// The description HTML is loaded into the WebView as data.
		assertTrue(shadowOf((WebView) v.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data.contains("所要時間は約5分です。"));
	}

	@Test public void answersEachKindAndSendsWithItsFile() throws Exception {
		QuestionnaireActivity a = open();
		start(a, "qn-life");
		pick(a, "電車");
		pick(a, "電車");                                                          // a second tap clears the pick
		next(a);
		// With nothing picked, next is refused with a toast and the question stays.
		assertEquals("選択肢を選んでください。", ShadowToast.getTextOfLatestToast());
		pick(a, "電車");
		next(a);
		assertTrue(shown(a) instanceof QuestionnaireMultiChoiceFragment);
		// Cleared because the same toast text is expected again below.
		ShadowToast.reset();
		next(a);
		assertEquals("選択肢を選んでください。", ShadowToast.getTextOfLatestToast());
		pick(a, "食堂");
		pick(a, "購買");
		next(a);                                                                 // no bus, no library: on to the file
		assertTrue(shown(a) instanceof QuestionnaireAttachmentFragment);
		shown(a).getView().findViewById(R.id.add_button).performClick();
		// add_button starts an ACTION_GET_CONTENT picker for a result; receiveResult answers it as
		// if the user had picked the file.
		ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file(a, "memo.txt", "正門前の段差")));
		// The picked file's name is shown in text0.
		assertEquals("memo.txt", ((TextView) shown(a).getView().findViewById(R.id.text0)).getText().toString());
		next(a);

		List<String> confirm = texts(shown(a).getView());
		assertTrue(shown(a) instanceof QuestionnaireConfirmFragment);
		assertTrue(confirm.containsAll(List.of("電車", "食堂", "購買", "memo.txt")));
		assertFalse(confirm.contains("Q3"));
		send(a, "集計結果は結果公開期間に学生支援課からお知らせします。");
		// After sending, the list row shows the questionnaire as answered.
		assertTrue(texts(list(a).getAdapter().getView(row(a, "qn-life"), null, list(a))).contains("回答済み"));

		start(a, "qn-life");                                                     // the answers sent are shown again
		ListView choices = shown(a).getView().findViewById(R.id.choise_list);
		// Position 0, 電車, is the choice that was sent.
		assertEquals(0, choices.getCheckedItemPosition());
		next(a);
		pick(a, "食堂");                                                          // unchecks an answer sent
		shadowOf(a).clickMenuItem(android.R.id.home);                            // back to the first question
		waitUntil(() -> !(shown(a) instanceof QuestionnaireMultiChoiceFragment));
		next(a);
		ListView facilities = shown(a).getView().findViewById(R.id.choise_list);
		// Positions 1 and 3 are 食堂 and 購買; the uncheck made before going back is kept, not
		// replaced by the answer sent.
		assertFalse(facilities.isItemChecked(1));                                // 食堂 stays unchecked
		assertTrue(facilities.isItemChecked(3));                                 // 購買
	}

	@Test public void branchesOnSingleAndMultipleChoice() {
		QuestionnaireActivity a = open();
		start(a, "qn-life");
		pick(a, "バス");
		next(a);
		// Picking バス and then 図書館 opens both branches: the bus question comes first, then the
		// library one.
		pick(a, "図書館");
		next(a);
		assertEquals("通学バスの混雑について、気づいたことを書いてください。", text(a, R.id.content_text));
		((TextView) shown(a).getView().findViewById(R.id.edit_text)).setText("朝の便が満員です");
		next(a);
		assertEquals("図書館に望むことを書いてください。", text(a, R.id.content_text));
		next(a);
		// An empty free-text answer is refused with a toast.
		assertEquals("回答を入力してください", ShadowToast.getTextOfLatestToast());
		((TextView) shown(a).getView().findViewById(R.id.edit_text)).setText("試験前は夜も開けてほしい");
		next(a);
		next(a);                                                                 // the file is optional
		List<String> confirm = texts(shown(a).getView());
		// The confirm screen lists both picks and both texts.
		assertTrue(confirm.containsAll(List.of("バス", "図書館", "朝の便が満員です", "試験前は夜も開けてほしい")));
		send(a, "ご協力ありがとうございました。");
	}

	@Test public void fileQuestionWithoutRequiredFlagIsOptional() throws Exception {
		QuestionnaireActivity a = open();
		// The key is removed from the activity's questionArray after start, before the file
		// question is shown.
		start(a, "qn-life");
		for (int i = 0; i < a.questionArray.length(); i++)                      // its data has no is_required key
			if (a.questionArray.getJSONObject(i).getString("uuid").equals("li-photo")) a.questionArray.getJSONObject(i).remove("is_required");
		pick(a, "電車");
		next(a);
		pick(a, "食堂");
		next(a);
		assertEquals(View.VISIBLE, shown(a).getView().findViewById(R.id.tag2).getVisibility());   // shown as optional
		next(a);
		// Next passes with no file added.
		assertTrue(shown(a) instanceof QuestionnaireConfirmFragment);
	}

	@Test public void earlierFileAnswerIsKeptAndSent() {
		QuestionnaireActivity a = open();
		start(a, "qn-report");
		// qn-report was answered before, so its file question opens showing the file sent then.
		assertEquals("report_week10.txt", text(a, R.id.text0));
		next(a);
		assertTrue(shown(a) instanceof QuestionnaireFreeTextFragment);
		// The free text sent earlier fills the edit box.
		assertEquals("図表は別紙にまとめました。", text(a, R.id.edit_text));
		next(a);
		assertTrue(texts(shown(a).getView()).containsAll(List.of("report_week10.txt", "図表は別紙にまとめました。")));
		send(a, "提出状況を受け付けました。");
	}

	@Test public void attachedFileDownloadsAndOpens() throws Exception {
		QuestionnaireActivity a = open();
		// Both storage permissions are granted, so the download does not stop at a permission
		// request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
		// Registers a viewer activity with Robolectric's package manager; with the filter below it
		// accepts ACTION_VIEW for text/plain.
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataType("text/plain");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(viewer, filter);
		start(a, "qn-life");
		assertEquals("回答の手引き.txt", text(a, R.id.attachment_name));
		shown(a).getView().findViewById(R.id.attachment_button).performClick();
		waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		// filePath holds where the activity saved the download.
		File saved = new File(a.filePath);
		// The file is opened through the app's FileProvider, whose authority is the package name
		// plus ".provider".
		assertEquals(FileProvider.getUriForFile(a, a.getPackageName() + ".provider", saved), view.getData());
		assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).startsWith("学生生活アンケート 回答の手引き"));
		// The toast is the saved path followed by the download message.
		assertEquals(a.filePath + "にファイルをダウンロードしました。", ShadowToast.getTextOfLatestToast());
	}

	@Test public void downloadFailureClosesTheProgress() {
		QuestionnaireActivity a = open();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		start(a, "qn-life");
		// Stopped after the detail has loaded, so only the download request fails.
		server.stop();
		shown(a).getView().findViewById(R.id.attachment_button).performClick();
		// Waits until the fragment tagged nfactivity is gone and a toast has been shown.
		waitUntil(() -> a.getSupportFragmentManager().findFragmentByTag("nfactivity") == null && ShadowToast.getTextOfLatestToast() != null);
		assertEquals(a.getString(R.string.unexpected_connection_error), ShadowToast.getTextOfLatestToast());
	}

	@Test public void readPermissionIsAskedForBeforeDownload() {
		QuestionnaireActivity a = open();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Write is granted but read is denied, so the tap must ask for read first.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		start(a, "qn-life");
		shown(a).getView().findViewById(R.id.attachment_button).performClick();
		ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
		// The request may name more permissions; read must be among them.
		assertTrue(List.of(asked.requestedPermissions).contains(Manifest.permission.READ_EXTERNAL_STORAGE));
	}

	// ---- the steps a user takes ----

	/** Signs in and opens the questionnaires from the home screen's main menu; returns them with the list loaded. */
	static QuestionnaireActivity open() {
		TimeTableActivity t = StubServerRule.home(StubServerRule.STUDENT, StubServerRule.STUDENT_PASS);
		// The side menu is opened only when slidingLayer1 is not already visible.
		if (t.findViewById(R.id.slidingLayer1).getVisibility() != View.VISIBLE) t.findViewById(R.id.sidemenu_more).performClick();
		waitUntil(() -> true);
		// The questionnaire entry is found by its tag, the Integer 9.
		t.findViewById(R.id.recycler0).findViewWithTag(9).performClick();
		// Robolectric records the intent the tap started; the activity is built from it and set
		// up.
		QuestionnaireActivity a = Robolectric.buildActivity(QuestionnaireActivity.class, shadowOf(t).getNextStartedActivity()).setup().get();
		// Returns once the list fragment is shown and its list has an adapter.
		waitUntil(() -> shown(a) instanceof QuestionnaireListFragment && list(a).getAdapter() != null);
		return a;
	}

	/**
	 * Whatever fragment currently fills the container.
	 */
	static Fragment shown(QuestionnaireActivity a) { return a.getSupportFragmentManager().findFragmentById(R.id.container); }

	static ListView list(QuestionnaireActivity a) { return a.findViewById(R.id.list); }

	static String text(QuestionnaireActivity a, int id) { return ((TextView) shown(a).getView().findViewById(id)).getText().toString(); }

	/** The list position of a questionnaire. */
	static int row(QuestionnaireActivity a, String uuid) {
		// Searches the adapter's JSON data, not the views, so rows off screen are found too.
		JSONArray rows = ((QuestionnaireListAdapter) list(a).getAdapter()).getDataArray();
		for (int i = 0; i < rows.length(); i++) if (rows.optJSONObject(i).optString("uuid").equals(uuid)) return i;
		// A missing uuid fails the test here rather than later.
		throw new AssertionError("no row " + uuid);
	}

	static void tap(QuestionnaireActivity a, String uuid) {
		ListView l = list(a);
		int i = row(a, uuid);
		// The child at i minus the first visible position is the row's view while that row is on
		// screen.
		l.performItemClick(l.getChildAt(i - l.getFirstVisiblePosition()), i, i);
		waitUntil(() -> true);
	}

	/** Taps a row and waits for the detail screen. */
	static void detail(QuestionnaireActivity a, String uuid) {
		tap(a, uuid);
		// Waits for the detail fragment and for its view.
		waitUntil(() -> shown(a) instanceof QuestionnaireDetailFragment && shown(a).getView() != null);
	}

	/** Opens a questionnaire and taps "answer": the first question is shown. */
	static void start(QuestionnaireActivity a, String uuid) {
		detail(a, uuid);
		// The detail's button starts answering.
		shown(a).getView().findViewById(R.id.button).performClick();
		// Done once any fragment other than the detail is shown.
		waitUntil(() -> !(shown(a) instanceof QuestionnaireDetailFragment));
	}

	/** Taps the choice with this text on a single or multiple choice question. */
	static void pick(QuestionnaireActivity a, String choice) {
		ListView l = shown(a).getView().findViewById(R.id.choise_list);
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (choice.equals(l.getAdapter().getItem(i))) {
				l.performItemClick(l.getChildAt(i - l.getFirstVisiblePosition()), i, i);
				return;
			}
		// A choice text that is not found fails the test.
		throw new AssertionError("no choice " + choice);
	}

	/** The toolbar's options menu item with this title. */
	static void menu(QuestionnaireActivity a, String title) {
		waitUntil(() -> true);
		Toolbar bar = a.findViewById(R.id.tool_bar);
		for (int i = 0; i < bar.getMenu().size(); i++)
			if (title.contentEquals(bar.getMenu().getItem(i).getTitle())) {
				// Runs the item by its id, as a tap would.
				bar.getMenu().performIdentifierAction(bar.getMenu().getItem(i).getItemId(), 0);
				waitUntil(() -> true);
				return;
			}
		throw new AssertionError("no menu item " + title);
	}

	/** "次へ" in the toolbar. */
	static void next(QuestionnaireActivity a) {
		waitUntil(() -> true);
		((Toolbar) a.findViewById(R.id.tool_bar)).getMenu().performIdentifierAction(R.id.action_next, 0);
		waitUntil(() -> true);
	}

	/** Taps send on the confirm screen, checks the completion message and closes it: back on the list. */
	static void send(QuestionnaireActivity a, String afterMessage) {
		// red_button on the confirm screen sends the answers.
		shown(a).getView().findViewById(R.id.red_button).performClick();
		// The completion dialog is the fragment tagged test.
		waitUntil(() -> a.getSupportFragmentManager().findFragmentByTag("test") != null);
		DialogFragment done = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("test");
		assertEquals("アンケートの回答が完了しました。", ShadowToast.getTextOfLatestToast());
		WebView message = done.getDialog().findViewById(R.id.content);
		assertTrue(shadowOf(message).getLastLoadDataWithBaseURL().data.contains(afterMessage));
		((AlertDialog) done.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> shown(a) instanceof QuestionnaireListFragment && list(a).getAdapter() != null);
	}

	/** A small file the user picks, as a content Uri of the app's FileProvider. */
	static Uri file(Activity a, String name, String text) throws Exception {
		// Written to the app's cache directory and returned as a FileProvider content URI, in the
		// form a picker returns.
		File f = new File(a.getCacheDir(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return FileProvider.getUriForFile(a, a.getPackageName() + ".provider", f);
	}
}
