/*
 * Drives MainActivity under Robolectric through its tabs, media lists, camera captures, file
 * actions and FTP upload. Helpers write media files into the public pictures folder, move the
 * pager or tap tabs and then idle the main looper, and read the gallery adapter from a page's
 * fragment. Each test starts the activity itself, after seeding preferences or files where it
 * needs them. Upload tests run a local FTP server whose ftplet holds each upload at its start on
 * the release latch, so a test can act mid-transfer. The @After method stops that server.
 */
package az.elbey.ireporter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import az.elbey.ireporter.adapter.GalleryAdapter;
import az.elbey.ireporter.adapter.GalleryAdapterItem;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Set by start; every helper reads the activity from here, so start must run before any of
	 * them.
	 */
	private MainActivity activity;

	/**
	 * Folder the tests write media into and expect captures to land in; start is expected to
	 * create it.
	 */
	private static File dir() {
		return new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "LiderVideo");
	}

	private void start(String number) {
		if (number != null) {
			// With null nothing is written, so the activity sees whatever number is already
			// stored, which in a fresh test is none.
			PreferenceManager.getDefaultSharedPreferences(
					RuntimeEnvironment.getApplication()).edit()
					.putString("prefUsername", number).commit();
		}
		// Preferences are written first, so they are in place before the activity starts.
		activity = Robolectric.setupActivity(MainActivity.class);
	}

	/** Writes what the camera would: a real JPEG, or some bytes for a video. */
	private static File media(String name, int size) throws IOException {
		File file = new File(dir(), name);
		// Creates the folder as well, so files can be written before start has made it.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			// Photos get a decodable 8x8 JPEG and size is ignored; any other name gets size bytes.
			if (name.endsWith(".jpg")) {
				Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(
						Bitmap.CompressFormat.JPEG, 90, out);
			} else {
				byte[] bytes = new byte[size];
				// Seeding with size makes the content repeatable: the same size always gives the
				// same bytes.
				new Random(size).nextBytes(bytes);
				out.write(bytes);
			}
		}
		return file;
	}

	/** Swipes the pager to the page, which selects its tab. */
	private void page(int position) {
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position);
		// Idling runs the queued main-thread work, such as the pager's fragment transactions and
		// tab updates, before the caller checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the tab; tapping the Photo or Video tab again starts a capture. */
	private void tab(int position) {
		activity.getActionBar().getTabAt(position).select();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Stands in for the device's media provider, which the platform asks
	 * to scan a capture's output file: it answers with the file's own Uri. */
	public static class MediaProvider extends ContentProvider {
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		/**
		 * Only call gives an answer; the other provider methods return null or 0.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	private ListView listView(int position) {
		// The list lives in the fragment's view, so the pager must already have created that page,
		// which for the Gallery page means paging to it first.
		return (ListView) activity.findFragmentByPosition(position).getView()
				.findViewById(R.id.EnterPays_atomPaysList);
	}

	private List<String> names(int position) {
		GalleryAdapter adapter = (GalleryAdapter) listView(position).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(adapter.getItem(i).getName());
		}
		// Sorting makes comparisons independent of the order the files were listed in; the gallery
		// then gives IMG_1.jpg before VID_1.mp4.
		Collections.sort(names);
		return names;
	}

	/** Starts with a photo and a video, showing the Gallery tab. */
	private void startOnGallery() throws IOException {
		// Size 0 is ignored for the JPEG; the video gets 16 bytes.
		media("IMG_1.jpg", 0);
		media("VID_1.mp4", 16);
		start(null);
		page(2);
	}

	/** The button of the row that shows the name. */
	private View button(int position, String name, int id) {
		ListView list = listView(position);
		// Binds row after row into new views until one shows the name; the loop has no bound, so
		// the name must be in the list.
		for (int i = 0;; i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.name)).getText().toString()
					.equals(name)) {
				return row.findViewById(id);
			}
		}
	}

	/**
	 * Tab titles are read from each tab's custom view; the test also checks that start creates the
	 * media folder.
	 */
	@Test
	public void startShowsFourTabsAndPagerFollowsThem() {
		start(null);
		ActionBar bar = activity.getActionBar();
		String[] titles = { "Photo", "Video", "Gallery", "Settings" };
		assertEquals(4, bar.getTabCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) bar.getTabAt(i).getCustomView())
					.getText().toString());
		}
		assertTrue(dir().isDirectory());
		assertTrue(activity.findFragmentByPosition(0) instanceof PhotoFragment);
		assertTrue(activity.findFragmentByPosition(1) instanceof VideoFragment);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// Tab to pager: selecting tab 2 must move the pager and create the Gallery page.
		tab(2);
		assertEquals(2, pager.getCurrentItem());
		assertTrue(activity.findFragmentByPosition(2) instanceof GalleryFragment);
		// Pager to tab: swiping to page 3 must select the Settings tab.
		page(3);
		assertEquals(3, bar.getSelectedNavigationIndex());
		assertTrue(activity.findFragmentByPosition(3) instanceof SettingsFragment);
	}

	@Test
	public void mobileNumberEnteredInSettingsIsStored() {
		start(null);
		page(3);
		SettingsFragment settings = (SettingsFragment) activity
				.findFragmentByPosition(3);
		EditTextPreference number = (EditTextPreference) settings
				.findPreference("prefUsername");
		ListView list = (ListView) settings.getView().findViewById(
				android.R.id.list);
		// Item 0 is taken to be the number preference; clicking it opens its edit dialog, and the
		// positive button saves the typed text.
		list.performItemClick(null, 0, 0);
		number.getEditText().setText("0501234567");
		((AlertDialog) number.getDialog()).getButton(
				DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0501234567", PreferenceManager
				.getDefaultSharedPreferences(activity).getString("prefUsername",
						null));
	}

	/**
	 * Files ending neither in .jpg nor .mp4 must stay out of every list: the gallery shows both
	 * media, the Video page only the video, the Photo page only the photo.
	 */
	@Test
	public void tabsListTheirMediaWithItemAsButtonTag() throws IOException {
		media("notes.tmp", 1);
		media("README", 1);
		startOnGallery();
		assertEquals(Arrays.asList("IMG_1.jpg", "VID_1.mp4"), names(2));
		// Each of the row's three buttons must carry the row's own item as its tag.
		for (int id : new int[] { R.id.play, R.id.upload, R.id.remove }) {
			assertEquals("VID_1.mp4", ((GalleryAdapterItem) button(2,
					"VID_1.mp4", id).getTag()).getName());
		}
		assertEquals(Arrays.asList("VID_1.mp4"), names(1));
		// Paging back first makes sure page 0 has a view to read.
		page(0);
		assertEquals(Arrays.asList("IMG_1.jpg"), names(0));
	}

	/** Taps the shown tab again, stands in for the camera, returns its file. */
	private File capture(int position, String action, String name)
			throws IOException {
		// Registers the provider before the capture, so it is in place when the capture's file is
		// scanned.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		page(position);
		// Paging first makes this tab the shown one, so this tap is the repeat that starts the
		// capture.
		tab(position);
		IntentForResult started = shadowOf(activity)
				.getNextStartedActivityForResult();
		assertEquals(action, started.intent.getAction());
		// The output Uri the activity hands the camera must point into dir() and match the
		// expected name pattern.
		File file = new File(((Uri) started.intent
				.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertEquals(dir(), file.getParentFile());
		assertTrue(file.getName(), file.getName().matches(name));
		// No camera runs, so the test writes 32 bytes to the output file itself, then delivers
		// RESULT_OK with no data Intent.
		media(file.getName(), 32);
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
				null);
		return file;
	}

	@Test
	public void photoCaptureListsNewPhoto() throws IOException {
		start("0501234567");
		// The pattern is IMG_, eight digits, an underscore, six digits, an underscore, then the
		// stored number; the video capture uses VID_ and .mp4 the same way.
		File photo = capture(0, MediaStore.ACTION_IMAGE_CAPTURE,
				"IMG_\\d{8}_\\d{6}_0501234567\\.jpg");
		assertEquals(Arrays.asList(photo.getName()), names(0));
	}

	@Test
	public void videoCaptureListsNewVideo() throws IOException {
		start("0501234567");
		File video = capture(1, MediaStore.ACTION_VIDEO_CAPTURE,
				"VID_\\d{8}_\\d{6}_0501234567\\.mp4");
		assertEquals(Arrays.asList(video.getName()), names(1));
		// A new video must show on both the Video and the Gallery page.
		assertEquals(Arrays.asList(video.getName()), names(2));
	}

	/**
	 * Without a stored number, a repeat tap on Photo or Video must start no capture, show the
	 * toast and move the pager to Settings.
	 */
	@Test
	public void emptyMobileNumberAsksForItInstead() {
		start(null);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// The pager ends on page 3 after each round, and page(position) brings it back for the
		// next.
		for (int position : new int[] { 0, 1 }) {
			page(position);
			tab(position);
			assertNull(shadowOf(activity).getNextStartedActivityForResult());
			assertEquals("Please enter mobile number",
					ShadowToast.getTextOfLatestToast());
			assertEquals(3, pager.getCurrentItem());
		}
	}

	@Test
	public void playViewsFileByType() throws IOException {
		startOnGallery();
		File photo = new File(dir(), "IMG_1.jpg");
		File video = new File(dir(), "VID_1.mp4");
		button(2, "IMG_1.jpg", R.id.play).performClick();
		// Each started Intent is taken right after its own click, so the two cannot be mixed up.
		Intent viewPhoto = shadowOf(activity).getNextStartedActivity();
		button(2, "VID_1.mp4", R.id.play).performClick();
		Intent viewVideo = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewPhoto.getAction());
		assertEquals(Uri.fromFile(photo), viewPhoto.getData());
		assertEquals("image/*", viewPhoto.getType());
		assertEquals(Uri.fromFile(video), viewVideo.getData());
		assertEquals("video/*", viewVideo.getType());
	}

	@Test
	public void removeDeletesFileAndRow() throws IOException {
		startOnGallery();
		File photo = new File(dir(), "IMG_1.jpg");
		File video = new File(dir(), "VID_1.mp4");
		// Removing from the gallery deletes the file and drops the row from both the gallery and
		// the Video page.
		button(2, "VID_1.mp4", R.id.remove).performClick();
		assertFalse(video.exists());
		assertEquals(Arrays.asList("IMG_1.jpg"), names(2));
		assertEquals(Collections.emptyList(), names(1));
		// Remove on the Photo page works the same way once it has been paged back to.
		page(0);
		button(0, "IMG_1.jpg", R.id.remove).performClick();
		assertFalse(photo.exists());
		assertEquals(Collections.emptyList(), names(0));
	}

	/**
	 * Counted down by the server when an upload reaches it, so a test knows the transfer has
	 * begun.
	 */
	private final CountDownLatch storing = new CountDownLatch(1);
	/**
	 * Holds each upload at its start until counted down; a test must count it down, or the upload
	 * never goes on.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Null unless the test called ftpServer; stopServer checks it.
	 */
	private FtpServer server;
	/**
	 * The server's root, a fresh temporary folder per run.
	 */
	private File home;

	/** Starts an FTP server on this machine's port 21 and points the app at
	 * it; each upload waits at its start until release is counted down. */
	private void ftpServer() throws Exception {
		home = Files.createTempDirectory("ftp").toFile();
		// Uploads are expected to land in MOBIL under the home; the first upload test removes it
		// to force a failure.
		new File(home, "MOBIL").mkdir();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(21);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		// The server accepts exactly the user and password MainActivity holds as constants, so the
		// app's login succeeds.
		user.setName(MainActivity.FTP_USER);
		user.setPassword(MainActivity.FTP_PASS);
		user.setHomeDirectory(home.getPath());
		user.setAuthorities(Arrays.<Authority> asList(new WritePermission(),
				new ConcurrentLoginPermission(0, 0)));
		factory.getUserManager().save(user);
		factory.setFtplets(new HashMap<String, Ftplet>(Collections.singletonMap("gate",
				new DefaultFtplet() {
					public FtpletResult onUploadStart(FtpSession session,
							FtpRequest request) throws IOException {
						// Signals storing first, then blocks this server thread on release; an
						// interrupt while waiting fails the upload with an IOException.
						storing.countDown();
						try {
							release.await();
						} catch (InterruptedException e) {
							throw new IOException(e);
						}
						return null;
					}
				})));
		server = factory.createServer();
		server.start();
		// Only the host is handed to the app, through the prefFtpHost preference.
		PreferenceManager.getDefaultSharedPreferences(
				RuntimeEnvironment.getApplication()).edit()
				.putString("prefFtpHost", "127.0.0.1").commit();
	}

	/**
	 * Runs after each test; server is null in tests that never called ftpServer.
	 */
	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Clicks the row's upload button and returns the ProgressDialog that must show at once.
	 */
	private ProgressDialog upload(String name) {
		button(2, name, R.id.upload).performClick();
		ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(pd.isShowing());
		return pd;
	}

	private void awaitUploadThread() throws InterruptedException {
		// thread is the activity's upload thread. The 60-second join bounds a hung upload, and
		// idling afterwards runs pending main-thread work, so the dialog and toast are updated
		// before the checks.
		activity.thread.join(60000);
		assertFalse(activity.thread.isAlive());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void uploadCopiesFileToServerWithProgress() throws Exception {
		ftpServer();
		// Released up front, so no upload in this test waits at its start.
		release.countDown();
		startOnGallery();
		// 100000 bytes replace the 16-byte video; FTPClient.upload's 8192-byte buffer sends that
		// as 13 writes, 12 full ones and one of 1696 bytes.
		File video = media("VID_1.mp4", 100000);
		// Without MOBIL the upload must fail: the dialog closes and the toast reads Upload failed.
		new File(home, "MOBIL").delete();
		ProgressDialog failed = upload("VID_1.mp4");
		awaitUploadThread();
		assertFalse(failed.isShowing());
		assertEquals("Upload failed", ShadowToast.getTextOfLatestToast());
		// With the folder back, the second upload must end at progress 100 and store the same
		// bytes.
		new File(home, "MOBIL").mkdir();
		ProgressDialog pd = upload("VID_1.mp4");
		awaitUploadThread();
		assertFalse(pd.isShowing());
		assertEquals(100, pd.getProgress());
		assertArrayEquals(Files.readAllBytes(video.toPath()), Files
				.readAllBytes(new File(home, "MOBIL/VID_1.mp4").toPath()));
	}

	@Test
	public void cancelStopsRunningUpload() throws Exception {
		ftpServer();
		startOnGallery();
		// 1 << 20 is 1048576 bytes, 128 writes of 8192, leaving many block boundaries at which the
		// transfer can stop.
		File video = media("VID_1.mp4", 1 << 20);
		ProgressDialog pd = upload("VID_1.mp4");
		// Waits until the server holds the upload at its start, failing after 60 seconds.
		assertTrue(storing.await(60, TimeUnit.SECONDS));
		// The cancel comes while the server still holds the transfer, and release is counted down
		// only afterwards, so the stored file must end up shorter than the source.
		activity.cancelUpload();
		shadowOf(Looper.getMainLooper()).idle();
		release.countDown();
		awaitUploadThread();
		assertFalse(pd.isShowing());
		assertTrue(new File(home, "MOBIL/VID_1.mp4").length() < video.length());
	}
}
