/*
 * Hosts four swipeable pages (Photo, Video, Gallery, Settings) behind action bar tabs. It also
 * handles camera capture, viewing, deleting and FTP upload of the media kept in the LiderVideo
 * folder under the public Pictures directory. Reselecting the Photo or Video tab starts the camera
 * with a timestamped target file, and onActivityResult then asks the matching fragments to rescan
 * the folder. The list rows call the public click handlers, which rebuild each file path from the
 * row's GalleryAdapterItem tag. Uploads run on a worker thread, and their ProgressDialog is
 * touched only on the UI thread through mHandler.
 */
package az.elbey.ireporter;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import az.elbey.ireporter.adapter.GalleryAdapter;
import az.elbey.ireporter.adapter.GalleryAdapterItem;
import az.elbey.ireporter.adapter.TabsPagerAdapter;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends FragmentActivity implements
		ActionBar.TabListener {

	/**
	 * Host used when the prefFtpHost preference is unset; the login always uses the user and
	 * password constants below.
	 */
	static final String FTP_HOST = "203.0.113.10";
	static final String FTP_USER = "FTP_USER_PLACEHOLDER";
	static final String FTP_PASS = "FTP_PASSWORD_PLACEHOLDER";

	private ViewPager viewPager;
	private TabsPagerAdapter mAdapter;
	private ActionBar actionBar;
	// Tab titles
	private String[] tabs = { "Photo", "Video", "Gallery", "Settings" };
	public static TextView output;
	ListView listView;
	boolean pausing = false;
	MediaPlayer mediaPlayer;
	SurfaceView surfaceView;
	SurfaceHolder surfaceHolder;
	ImageButton btnUpload;
	ImageButton btnRemove;
	/**
	 * Worker running the current upload; it is replaced on each upload and interrupted when the
	 * progress dialog is dismissed.
	 */
	Thread thread;
	View copyofRootView;
	private GalleryAdapter adapter;

	Context context;
	/**
	 * Dialog of the most recent upload, shared by the click handler, the runnables posted from the
	 * worker thread and cancelUpload.
	 */
	private ProgressDialog pd;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from the
	 * upload thread run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Request codes tie each onActivityResult call back to the capture that started it.
	 */
	private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;

	// activity and file capture intent
	private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;

	/**
	 * Set by the capture methods; the camera app writes its output to this file.
	 */
	private Uri fileUri; // file url to store image/video

	/**
	 * Type codes for getOutputMediaFile: 1 gives an IMG_ .jpg name and 2 gives a VID_ .mp4 name.
	 */
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Installs a thread policy that permits all operations, so disk and network calls on the
		// main thread are not flagged.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		// Check whether LiderVideo exists or not.
		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"LiderVideo");
		// Makes sure the shared media folder exists before the fragments scan it.
		if (!mediaStorageDir.exists()) {
			File sdcard = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			File f = new File(sdcard + "/LiderVideo");
			f.mkdir();
		}
		viewPager = (ViewPager) findViewById(R.id.pager);
		actionBar = getActionBar();
		mAdapter = new TabsPagerAdapter(getFragmentManager());

		viewPager.setAdapter(mAdapter);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Adds one tab per title; the title text itself is not used, because each tab gets a
		// custom view by position below.
		for (String tab_name : tabs) {
			actionBar.addTab(actionBar.newTab().setTabListener(this));

		}
		// These positions must match the pager's page order, because onTabSelected maps a tab
		// position straight to a page index.
		actionBar.getTabAt(0).setCustomView(R.layout.photo_tab);
		actionBar.getTabAt(1).setCustomView(R.layout.video_tab);
		actionBar.getTabAt(2).setCustomView(R.layout.gallery_tab);
		actionBar.getTabAt(3).setCustomView(R.layout.settings_tab);

		/**
		 * on swiping the viewpager make respective tab selected
		 * */
		viewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					// Keeps the tab bar in step when the user swipes instead of tapping.
					@Override
					public void onPageSelected(int position) {
						// on changing the page
						// make respected tab selected
						actionBar.setSelectedNavigationItem(position);
					}

					@Override
					public void onPageScrolled(int position, float positionOffset,
							int positionOffsetPixels) {
					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// An empty prefUsername blocks capture and moves the pager to page 3, the Settings tab;
		// the username becomes part of every captured file name.
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Only Video (1) and Photo (0) react to a second tap; reselecting Gallery or Settings does
		// nothing.
		if (tab.getPosition() == 1) {
			if (sharedPrefs.getString("prefUsername", "").isEmpty()) {
				Toast.makeText(getApplicationContext(),
						"Please enter mobile number", 10).show();
				viewPager.setCurrentItem(3);
			} else {
				startVideoCapture();
			}
		} else if (tab.getPosition() == 0) {
			if (sharedPrefs.getString("prefUsername", "").isEmpty()) {
				Toast.makeText(getApplicationContext(),
						"Please enter mobile number", 10).show();
				viewPager.setCurrentItem(3);
			} else {
				startPhotoCapture();
			}
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Tab and page positions share the same index.
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	public void startPhotoCapture() {
		// The file name is fixed before the camera starts, so fileUri records where the photo will
		// land.
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// create a file to save the image
		fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);

		// set the image file name
		i.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

		// start the image capture Intent
		startActivityForResult(i, CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
	}

	public void startVideoCapture() {
		// Same flow as startPhotoCapture, but with an .mp4 target whose result comes back under
		// the video request code.
		Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		// create a file to save the video
		fileUri = getOutputMediaFileUri(MEDIA_TYPE_VIDEO);

		// set the video file name
		i.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

		// set the video image quality to high
		i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

		// start the Intent
		startActivityForResult(i, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
	}

	/**
	 * Creating file uri to store image/video
	 */
	private Uri getOutputMediaFileUri(int type) {
		// Passes on the result of getOutputMediaFile, which is null when the folder cannot be
		// created or the type is neither constant.
		return Uri.fromFile(getOutputMediaFile(type));
	}

	private File getOutputMediaFile(int type) {

		// External sdcard location
		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"LiderVideo");
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			// mkdirs also creates any missing parent folders.
			if (!mediaStorageDir.mkdirs()) {
				Log.d("MyCameraVideo", "Failed to create directory MyCameraVideo.");

				return null;
			}
		}

		File mediaFile = null;
		Date date = new Date();
		// The stamp has one-second resolution and uses the device's default time zone. When no
		// username is set, the text NULL takes its place in the name.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(date.getTime());
		if (type == MEDIA_TYPE_VIDEO) {
			mediaFile = new File(mediaStorageDir.getPath()
					+ File.separator + "VID_" + timeStamp + "_"
					+ sharedPrefs.getString("prefUsername", "NULL") + ".mp4");
		} else if (type == MEDIA_TYPE_IMAGE) {
			mediaFile = new File(mediaStorageDir.getPath()
					+ File.separator + "IMG_" + timeStamp + "_"
					+ sharedPrefs.getString("prefUsername", "NULL") + ".jpg");
		}

		return mediaFile;
	}

	/**
	 * Receiving activity result method will be called after closing the camera
	 * */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled capture, or any result other than RESULT_OK, leaves the lists untouched.
		if (requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				// Both the Video page and the Gallery page list .mp4 files, so both rescan after a
				// recording.
				VideoFragment frag = (VideoFragment) findFragmentByPosition(1);
				frag.refreshView();
				GalleryFragment galfrag = (GalleryFragment) findFragmentByPosition(2);
				galfrag.refreshView();
			}
		}
		if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				// refreshing gallery
				PhotoFragment frag = (PhotoFragment) findFragmentByPosition(0);
				// Only the Photo page is rescanned after a photo.
				frag.refreshView();
			}
		}
	}

	public void PlayFileOnClickHandler(View v) {
		// Each row carries its GalleryAdapterItem as the view tag. Only its name is used, and the
		// file path is rebuilt under the LiderVideo folder.
		GalleryAdapterItem itemToPlay = (GalleryAdapterItem) v.getTag();
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		File file = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
						+ "/LiderVideo/" + itemToPlay.getName());
		// The viewer is chosen by extension; files of other types open nothing.
		if (getMimeType(itemToPlay.getName()).equals("video/mp4")) {
			intent.setDataAndType(Uri.fromFile(file), "video/*");
			startActivity(intent);
		} else if (getMimeType(itemToPlay.getName()).equals("image/jpeg")) {
			intent.setDataAndType(Uri.fromFile(file), "image/*");
			startActivity(intent);
		}
	}

	public void removeAtomPayOnClickHandler(View v) {

		GalleryAdapterItem itemToRemove = (GalleryAdapterItem) v.getTag();
		File file = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
						+ "/LiderVideo/" + itemToRemove.getName());
		// The lists change only when the file was actually deleted.
		boolean deleted = file.delete();
		if (deleted) {
			// The lists updated depend on the page showing. On Video, the row goes and Gallery
			// rescans. On Photo, the Photo list updates. On Gallery, the row goes and the tab
			// matching its stored type rescans. On Settings, nothing updates.
			if (viewPager.getCurrentItem() == 1) {
				VideoFragment frag = (VideoFragment) findFragmentByPosition(1);
				frag.removeAdapterItem(itemToRemove);
				GalleryFragment galfrag = (GalleryFragment) findFragmentByPosition(2);
				galfrag.refreshView();
			} else if (viewPager.getCurrentItem() == 0) {

				PhotoFragment frag = (PhotoFragment) findFragmentByPosition(0);
				frag.removeAdapterItem(itemToRemove);
				frag.refreshView();
			} else if (viewPager.getCurrentItem() == 2) {

				GalleryFragment frag = (GalleryFragment) findFragmentByPosition(2);
				frag.removeAdapterItem(itemToRemove);
				if (itemToRemove.getType().equals("video/mp4")) {

					VideoFragment videofrag = (VideoFragment) findFragmentByPosition(1);
					videofrag.refreshView();
				} else if (itemToRemove.getType().equals("image/jpeg")) {
					PhotoFragment photofrag = (PhotoFragment) findFragmentByPosition(0);
					photofrag.refreshView();
				}

			}
		}
	}

	public void UploadFileOnClickHandler(View v) {
		GalleryAdapterItem itemToUpload = (GalleryAdapterItem) v.getTag();
		final File f = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
						+ "/LiderVideo/" + itemToUpload.getName());
		Log.d("test", f.getPath());

		// The dialog stays indeterminate until the first transferred callback reports a percentage
		// out of 100.
		pd = new ProgressDialog(MainActivity.this);
		pd.setTitle("Uploading");
		pd.setMessage(itemToUpload.getName());
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMax(100);

		pd.setIndeterminate(true);
		pd.show();
		// Dismissing the dialog by any route interrupts the upload thread held in the thread
		// field.
		pd.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// stop the upload thread
				thread.interrupt();
			}
		});
		thread = new Thread(new Runnable() {
			public void run() {
				uploadFile(f);
			}
		});

		// The FTP work runs off the UI thread, and every dialog update comes back through
		// mHandler.
		thread.start();

	}

	public void uploadFile(File fileName) {

		FTPClient client = new FTPClient();
		try {

			// Connects to port 21 on the host from the prefFtpHost preference, or on FTP_HOST when
			// that preference is unset.
			client.connect(PreferenceManager.getDefaultSharedPreferences(this)
					.getString("prefFtpHost", FTP_HOST), 21);

			client.login(FTP_USER, FTP_PASS);
			client.setType(FTPClient.TYPE_BINARY);
			// Files go into the server's /MOBIL/ folder in binary mode, so their bytes are not
			// altered by line-ending conversion.
			client.changeDirectory("/MOBIL/");
			// upload blocks until the transfer ends, and the listener reports progress and outcome
			// along the way.
			client.upload(fileName, new MyTransferListener(fileName.length()));
			client.disconnect(true);
		} catch (Exception e) {
			e.printStackTrace();
			// The isShowing check prevents a second dismiss and toast when a listener callback has
			// already closed the dialog.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// a failure that no transfer reported
					if (pd.isShowing()) {
						pd.dismiss();
						Toast.makeText(getApplicationContext(), "Upload failed",
								10).show();
					}
				}
			});
			try {
				// Disconnecting is tried again after a failure, and any error from it is ignored.
				client.disconnect(true);
			} catch (Exception e2) {

			}
		}
	}

	/**
	 * Turns ftp4j transfer callbacks into dialog updates. Each update is posted through mHandler,
	 * because the callbacks come from the upload thread.
	 */
	public class MyTransferListener implements FTPDataTransferListener {

		int percentage;
		long fileLength;
		long progress;

		/**
		 * length is the file size in bytes and serves as the 100 percent mark.
		 */
		public MyTransferListener(long length) {
			fileLength = length;
			progress = 0;
		}

		public void started() {

			// Transfer started
		}

		public void transferred(int length) {

			// Each callback gives the bytes sent since the previous call, so they are summed. For
			// a 2,000,000 byte file, after 500,000 bytes the result is 500,000 × 100 / 2,000,000 =
			// 25. Multiplying before dividing keeps integer division from turning every partial
			// step into 0.
			progress = progress + length;
			percentage = (int) ((progress * 100) / fileLength);
			// Yet other length bytes has been transferred since the last time
			// this
			// method was called
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// The first progress report switches the dialog from indeterminate to a
					// determinate bar.
					pd.setIndeterminate(false);
					pd.setProgress(percentage);

				}
			});

		}

		/**
		 * Completion, abort and failure all just close the dialog, which also interrupts the
		 * thread through the dismiss listener.
		 */
		public void completed() {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					pd.dismiss();

				}
			});
			// Transfer completed
		}

		public void aborted() {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					pd.dismiss();

				}
			});
			// Transfer aborted
		}

		public void failed() {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					pd.dismiss();

				}
			});
			// Transfer failed
		}

	}

	public void cancelUpload() {
		// Dismissing fires the listener that interrupts the upload thread.
		pd.dismiss();
	}

	public static String getMimeType(String url) {
		// For "VID_x.mp4" the suffix ".mp4" gives the extension "mp4" and, through the platform
		// map, "video/mp4". An extension the map does not know yields null.
		String suffix = url.substring(url.lastIndexOf("."));
		String extension = MimeTypeMap.getFileExtensionFromUrl(suffix);
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}

	public Fragment findFragmentByPosition(int position) {
		FragmentManager fm = getFragmentManager();
		// Looks up a pager page by the tag its fragment was added under, built from the pager's
		// view id and the adapter's item id for that position. The lookup gives null if no
		// fragment carries that tag.
		return fm.findFragmentByTag("android:switcher:" + viewPager.getId()
				+ ":" + mAdapter.getItemId(position));
	}
}
