/*
 * Drives the app's activities under Robolectric against a local HTTP server process on port 80,
 * which setUp starts when nothing answers there yet. Tests reach the lesson list through shared
 * helpers. launch waits out the splash delay, and login fills and confirms the dialog, then waits
 * for either of EpisodeActivity's two login flags. list, row, icon and click locate a tab's
 * ListView by its adapter. Background work and toasts are awaited with waitUntil, which polls in
 * real time while advancing the main looper.
 */
package com.app.melnyks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

// Runs each job from SplashScreen against the lesson server replacement, stubs/LessonServer.java
@RunWith(RobolectricTestRunner.class)
public class LessonsAppTest {

	/**
	 * These are the only credentials the server process accepts for paths under premium_audio, so
	 * any other password fails the login check.
	 */
	static final String MEMBER = "member", PASSWORD = "secret";

	@Before
	public void setUp() throws Exception {
		server(true);
	}

	@Test
	public void splashOpensLoginOrLessonsAfterThreeSeconds() throws Exception {
		assertTrue(launch() instanceof MainActivity);
		// Storing connected as true switches the splash target from MainActivity to
		// EpisodeActivity.
		prefs().edit().putBoolean("connected", true).commit();
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// Idling 2900 ms and then 100 ms more pins the delay: nothing starts before 3000 ms, and
		// the next activity starts at that point.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(EpisodeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loginFromMainActivityConnectsTheMember() throws Exception {
		EpisodeActivity episodes = login(MEMBER, PASSWORD);
		assertTrue(prefs().getBoolean("connected", false));
		assertEquals(MEMBER, prefs().getString("username", ""));
		assertFalse(episodes.isFinishing());
	}

	@Test
	public void loginWithAnEmptyFieldOpensNothing() throws Exception {
		MainActivity main = (MainActivity) launch();
		main.findViewById(R.id.activity_main_btn_login).performClick();
		// A blank password only produces a toast. No activity starts and MainActivity stays open.
		answer(MEMBER, "");
		assertEquals("Please enter username and password", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(main.isFinishing());
	}

	@Test
	public void wrongPasswordAsksForLoginDetailsAndRejectsAWrongRetry() throws Exception {
		// With a wrong password the list still opens but connected stays false, so tapping the
		// first lesson brings back the login dialog instead of downloading.
		EpisodeActivity episodes = login(MEMBER, "wrong");
		assertFalse(prefs().getBoolean("connected", false));
		click(episodes, 0, 0);
		assertEquals("Please enter login details", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		answer(MEMBER, "wrong again");
		// The retry is checked off the main thread, so the test polls for the rejection toast and
		// then confirms that no file was written.
		waitUntil(() -> "Incorrect username or password".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(new File(data(), "L1.mp3").exists());
	}

	@Test
	public void feedsButtonLogsOutToMainActivity() throws Exception {
		EpisodeActivity episodes = login(MEMBER, PASSWORD);
		// The Feeds button acts as a logout. It clears connected and the stored password,
		// finishes, and leads through SplashScreen back to MainActivity.
		episodes.findViewById(R.id.episodelist_btn_Feeds).performClick();
		assertFalse(prefs().getBoolean("connected", true));
		assertEquals("", prefs().getString("password", null));
		assertTrue(episodes.isFinishing());
		Activity splash = follow(episodes);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(follow(splash) instanceof MainActivity);
	}

	@Test
	public void lessonListShowsTheChannelAndSplitsTheLessonsIntoThreeTabs() throws Exception {
		EpisodeActivity episodes = login(MEMBER, PASSWORD);
		assertEquals("Melnyks Premium Lessons", ((TextView) episodes.findViewById(R.id.episodelist_tv_detail)).getText());
		assertEquals("Audio lessons and lesson notes for members",
				((TextView) episodes.findViewById(R.id.episodelist_tv_subdetail)).getText());
		// Each tab is checked through its adapter's contents, so this holds whether or not the
		// tab's ListView has been laid out.
		assertEquals(List.of("Lesson 001 Greetings", "Lesson 068 Numbers"), titles(episodes, 0));
		assertEquals(List.of("Lesson 069 Time", "Lesson 157 Travel"), titles(episodes, 1));
		assertEquals(List.of("Lesson 158 Food", "Lesson 159 Weather"), titles(episodes, 2));
		// Tapping the third tab header moves the pager to page index 2 and moves the selected
		// state from tab1 to tab3.
		episodes.findViewById(R.id.tab3).performClick();
		assertEquals(2, episodes.mViewPager.getCurrentItem());
		assertTrue(episodes.findViewById(R.id.tab3).isSelected());
		assertFalse(episodes.findViewById(R.id.tab1).isSelected());
	}

	@Test
	public void noFeedToastsNoInternetConnection() throws Exception {
		// With the server stopped, the feed cannot be fetched, so EpisodeActivity toasts and the
		// first tab stays empty. login still has to return, or its waitUntil would fail the test.
		server(false);
		EpisodeActivity episodes = login(MEMBER, PASSWORD);
		assertTrue(ShadowToast.showedToast("No internet connection"));
		assertEquals(List.of(), titles(episodes, 0));
	}

	@Test
	public void episodeHandlerFailsOnAFeedItCannotRead() {
		// Any failure to open or parse the URL is caught, so parseXML returns false, and
		// arritemtitle keeps the empty list created before connecting.
		assertFalse(new EpisodeHandler().parseXML("http://lessons.example/amember/audio/missing.xml"));
		assertTrue(EpisodeHandler.arritemtitle.isEmpty());
	}

	@Test
	public void tappingAnMp3LessonDownloadsItWithTheMembersLogin() throws Exception {
		EpisodeActivity episodes = login(MEMBER, PASSWORD);
		// The row's progress bar shows while the download runs. Afterwards the saved file matches
		// the served copy byte for byte, the bar is gone and the icon turns to ic_delete.
		assertEquals(View.VISIBLE, click(episodes, 0, 0).findViewById(R.id.episodelistrow_progress).getVisibility());
		downloaded();
		assertArrayEquals(Files.readAllBytes(new File("stubs/lessons/amember/premium_audio/L1.mp3").toPath()),
				Files.readAllBytes(new File(data(), "L1.mp3").toPath()));
		assertEquals(View.GONE, row(episodes, 0, 0).findViewById(R.id.episodelistrow_progress).getVisibility());
		assertEquals(R.drawable.ic_delete, icon(episodes, 0, 0));
	}

	@Test
	public void tappingAnotherLessonCancelsTheDownload() throws Exception {
		EpisodeActivity episodes = login(MEMBER, PASSWORD);
		List<Runnable> background = new ArrayList<Runnable>();
		// Background tasks are queued in this list instead of running, so the test decides when
		// each download runs.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		click(episodes, 0, 0);
		ListView list = list(episodes, 0);
		background.remove(0).run();
		assertTrue(new File(data(), "L1.mp3").exists());
		// The first task has written L1.mp3, but its result has not reached the main looper yet.
		// Tapping row 1 now leaves one toast in total, no L1.mp3, and the delete icon only on the
		// PDF row.
		list.performItemClick(list.getChildAt(1), 1, 1);
		background.remove(0).run();
		downloaded();
		assertEquals(1, ShadowToast.shownToastCount());
		assertFalse(new File(data(), "L1.mp3").exists());
		// The expected PDF name is the lesson title followed directly by the file name.
		assertTrue(new File(data(), "Lesson 068 NumbersL68.pdf").exists());
		assertEquals(R.drawable.grey, icon(episodes, 0, 0));
		assertEquals(R.drawable.ic_delete, icon(episodes, 0, 1));
	}

	@Test
	public void aPdfDownloadCutOffMidwayIsNoDownload() throws Exception {
		EpisodeActivity episodes = login(MEMBER, PASSWORD);
		ProxySelector direct = ProxySelector.getDefault();
		// The proxy listens on a free loopback port with a backlog of one and serves a single
		// connection.
		try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket socket = proxy.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					// The loop reads request lines up to the blank line that ends the headers.
					while (!request.readLine().isEmpty()) {
					}
					// The reply sends one 4-byte chunk and no terminating zero-length chunk before
					// the socket closes, so the body ends early.
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4\r\n%PDF".getBytes());
				} catch (IOException e) {
				}
			}).start();
			// Setting the default ProxySelector routes the app's HTTP through this proxy. The
			// finally block restores the direct selector so later tests reach the server again.
			ProxySelector.setDefault(ProxySelector.of((InetSocketAddress) proxy.getLocalSocketAddress()));
			click(episodes, 0, 1);
			waitUntil(() -> ShadowToast.shownToastCount() > 0);
		} finally {
			ProxySelector.setDefault(direct);
		}
		// A cut-off body is reported like a network failure: no file is kept and the row stays
		// grey.
		assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(data(), "Lesson 068 NumbersL68.pdf").exists());
		assertEquals(R.drawable.grey, icon(episodes, 0, 1));
	}

	@Test
	public void withoutStorageTheListStillOpensAndADownloadFails() throws Exception {
		// External storage is placed under a path whose parent is a regular file, so no folder can
		// be created there. The list still loads, and a download tap fails with the network toast.
		ShadowEnvironment.setExternalStorageDirectory(new File(File.createTempFile("storage", null), "sd").toPath());
		EpisodeActivity episodes = login(MEMBER, PASSWORD);
		assertEquals(2, titles(episodes, 0).size());
		click(episodes, 0, 0);
		waitUntil(() -> ShadowToast.shownToastCount() > 0);
		assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tappingADownloadedPdfSendsItToAPdfViewer() throws Exception {
		EpisodeActivity episodes = login(MEMBER, PASSWORD);
		click(episodes, 2, 0);
		downloaded();
		click(episodes, 2, 0);
		// After the download, a second tap on the PDF row sends ACTION_VIEW with the
		// application/pdf type and a file Uri.
		Intent view = shadowOf(episodes).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(Uri.fromFile(new File(data(), "Lesson 158 FoodL158.pdf")), view.getData());

		// With activity checking on, startActivity fails when no activity resolves the intent, and
		// the app answers with an alert.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(episodes, 2, 0);
		assertEquals("No application found to view PDF file",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void deleteIconRemovesTheDownloadedLesson() throws Exception {
		EpisodeActivity episodes = login(MEMBER, PASSWORD);
		click(episodes, 1, 1);
		downloaded();
		// Idling 100 ms lets the main looper run what the delete click posted, after which the
		// file is gone and the icon is grey again.
		row(episodes, 1, 1).findViewById(R.id.episodelistrow_im_arrow).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("File removed", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(data(), "L157.mp3").exists());
		assertEquals(R.drawable.grey, icon(episodes, 1, 1));
	}

	@Test
	public void tappingADownloadedMp3PlaysItInTheMusicPlayer() throws Exception {
		EpisodeActivity episodes = login(MEMBER, PASSWORD);
		click(episodes, 1, 0);
		downloaded();
		click(episodes, 1, 0);
		// The shadow player needs media info for this exact path, here 2000 ms long with no
		// preparation delay. It is registered before follow because MusicPlayerActivity prepares
		// and starts in onCreate.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(data(), "L69.mp3").getPath()),
				new ShadowMediaPlayer.MediaInfo(2000, 0));
		MusicPlayerActivity player = follow(episodes);
		assertEquals("Lesson 069 Time", ((TextView) player.findViewById(R.id.player_tv_lessonname)).getText());
		assertTrue(player.mp.isPlaying());
		View play = player.findViewById(R.id.player_imbtn_play);
		// Each press flips playback: playing becomes paused and shows btnplay, and the next press
		// resumes.
		play.performClick();
		assertFalse(player.mp.isPlaying());
		assertEquals(R.drawable.btnplay, shadowOf(((ImageView) play).getDrawable()).getCreatedFromResId());
		play.performClick();
		assertTrue(player.mp.isPlaying());
	}

	// Starts the lesson server once, or stops it, and waits until it answers or no longer does
	static void server(boolean up) throws Exception {
		// Nothing starts when port 80 already answers, and the shutdown hook destroys a started
		// server when the test JVM exits. Stopping destroys every child process of this JVM.
		if (up && !listening()) {
			Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/LessonServer.java",
					"stubs/lessons", MEMBER, PASSWORD).redirectErrorStream(true)
					.redirectOutput(new File("target/lessonserver.log")).start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		} else if (!up) {
			ProcessHandle.current().children().forEach(ProcessHandle::destroy);
		}
		// Waiting in both directions means callers can rely on the port state when this returns.
		waitUntil(() -> listening() == up);
	}

	static boolean listening() {
		try (Socket socket = new Socket("127.0.0.1", 80)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times, each with a real 20 ms sleep so other threads make progress, and
		// 20 ms of main-looper time so posted results and toasts run. That is about 10 s before
		// the assertion fails.
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out", i < 500);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("logindata", Context.MODE_PRIVATE);
	}

	static File data() {
		// This is the same folder MusicPlayerActivity plays downloads from.
		return new File(Environment.getExternalStorageDirectory() + "/System/Has/data/");
	}

	// The launcher starts SplashScreen; after its 3 s it opens the next activity
	static Activity launch() throws Exception {
		// Only a fresh splash is started here, so the activity returned depends on the connected
		// flag already stored.
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return follow(splash);
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T follow(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		// The class comes from the started intent's component, so the caller's T must match it or
		// the assignment throws ClassCastException.
		Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
		// Passing the original intent keeps its extras, such as Title, for the new activity.
		return Robolectric.buildActivity(type, next).setup().get();
	}

	// Logs in from MainActivity's dialog and waits for EpisodeActivity's feed and login check
	static EpisodeActivity login(String name, String password) throws Exception {
		MainActivity main = (MainActivity) launch();
		main.findViewById(R.id.activity_main_btn_login).performClick();
		answer(name, password);
		EpisodeActivity episodes = follow(main);
		// The two flags are the signal that the login check has ended, whether it passed or
		// failed.
		waitUntil(() -> episodes.IN_ITEM_LOGINFLAG || episodes.IN_LOGIN_FAILED_ALERTFLAG);
		return episodes;
	}

	static void answer(String name, String password) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.alert_et_name)).setText(name);
		((EditText) dialog.findViewById(R.id.alert_et_password)).setText(password);
		// Always uses the most recent dialog, then presses Ok and runs whatever the press posted
		// on the main looper.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ListView list(EpisodeActivity episodes, int tab) {
		// Idling 100 ms first lets the pager lay out its pages. The pager's children need not
		// follow tab order, so the page whose first child's adapter is the tab's adapter is
		// chosen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		for (int i = 0; i < episodes.mViewPager.getChildCount(); i++) {
			ListView list = (ListView) ((android.view.ViewGroup) episodes.mViewPager.getChildAt(i)).getChildAt(0);
			if (list.getAdapter() == episodes.mCustomAdaptorList[tab])
				return list;
		}
		throw new AssertionError("no tab " + tab);
	}

	static List<String> titles(EpisodeActivity episodes, int tab) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < episodes.mCustomAdaptorList[tab].getCount(); i++)
			titles.add(((Model) episodes.mCustomAdaptorList[tab].getItem(i)).getitemtitle());
		return titles;
	}

	static View row(EpisodeActivity episodes, int tab, int position) {
		// getChildAt counts visible rows, so the position matches the item only while the list is
		// scrolled to the top.
		return list(episodes, tab).getChildAt(position);
	}

	static int icon(EpisodeActivity episodes, int tab, int position) {
		ImageView icon = (ImageView) row(episodes, tab, position).findViewById(R.id.episodelistrow_im_arrow);
		// Returns the resource id the icon's drawable was created from, for comparison with
		// R.drawable values.
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	static View click(EpisodeActivity episodes, int tab, int position) {
		ListView list = list(episodes, tab);
		// The position is passed as both the position and the row id of the click.
		list.performItemClick(list.getChildAt(position), position, position);
		return list.getChildAt(position);
	}

	static void downloaded() throws InterruptedException {
		// The end of a download is recognised by the latest toast reading "Download complete".
		waitUntil(() -> "Download complete".equals(ShadowToast.getTextOfLatestToast()));
	}
}
