/*
 * Lists only the MP4 videos in the LiderVideo folder under the public Pictures directory, each
 * with a small thumbnail taken from the video. onCreateView binds an empty GalleryAdapter to the
 * ListView and fills it through refreshView. MainActivity calls refreshView again after a
 * recording or delete so the list matches the folder.
 */
package az.elbey.ireporter;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import az.elbey.ireporter.adapter.GalleryAdapter;
import az.elbey.ireporter.adapter.GalleryAdapterItem;

import java.io.File;
import java.util.ArrayList;

public class VideoFragment extends Fragment  {

	ListView listView;
	boolean pausing = false;
	MediaPlayer mediaPlayer;
	SurfaceView surfaceView;
	SurfaceHolder surfaceHolder;
	ImageButton btnUpload;
	ImageButton btnRemove;
	Thread thread;
	View copyofRootView;
	private GalleryAdapter adapter;

	Context context;
	public static TextView output;
	/**
	 * Same value, 200, as the video request code in MainActivity, where the capture is started and
	 * its result received.
	 */
	private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
	public static final int MEDIA_TYPE_VIDEO = 2;

	public VideoFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_video, container,
				false);
		listView = (ListView) rootView
				.findViewById(R.id.EnterPays_atomPaysList);
		// Kept before setupListViewAdapter, which builds the adapter with this context.
		context = container.getContext();
		setupListViewAdapter();
		refreshView();
		copyofRootView = rootView;

		return rootView;
	}

	private void setupListViewAdapter() {

		adapter = new GalleryAdapter(this.context, R.layout.atom_pay_list_item,
				new ArrayList<GalleryAdapterItem>());
		if (copyofRootView == null)
			System.out.println("null view");
		// Logs the item count of the freshly built adapter before refreshView fills it.
		System.out.println(adapter.getCount());
		listView.setAdapter(adapter);
	}

	public static String getMimeType(String url) {
		// With no dot, the index -1 becomes 0 and the whole path is used. For "VID_x.mp4" the
		// suffix ".mp4" maps to "video/mp4". Unknown extensions give null and fail the check
		// below.
		String suffix = url.substring(Math.max(url.lastIndexOf("."), 0));
		String extension = MimeTypeMap.getFileExtensionFromUrl(suffix);
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}

	public void refreshView() {
		// Clearing makes every call a full rebuild from the folder contents.
		adapter.clear();
		File sdcard = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		String path = sdcard + "/LiderVideo";
		Log.d("Files", "Path: " + path);

		File f = new File(path);

		File[] file = f.listFiles();
		// listFiles gives null for a missing or unreadable folder; an empty array then leaves the
		// list empty.
		if (file == null) {
			file = new File[0];
		}
		if (file.length == 0) {
			System.out.println("no files");
		}
		for (int i = 0; i < file.length; i++) {
			// Ensure that the file is a video
			System.out.println(getMimeType(file[i].getPath()));
			if ("video/mp4".equals(getMimeType(file[i].getAbsolutePath()))) {
				// MINI_KIND asks the platform for a small frame from the video; the result can be
				// null if no frame can be read.
				Bitmap ThumbImage = ThumbnailUtils.createVideoThumbnail(
						file[i].getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
				System.out.println(getMimeType(file[i].getPath()));
				// Inserting at 0 reverses the listing order. The stored type "video/mp4" is what
				// MainActivity checks when a Gallery row is deleted.
				adapter.insert(new GalleryAdapterItem(file[i].getName(), 0,
						ThumbImage, getMimeType(file[i].getAbsolutePath())), 0);
				Log.d("Files", "FileName:" + file[i].getName());

			}
		}

	}

	public void printSomething() {
		
		System.out.println("something");
	}

	/**
	 * Removes only the row; MainActivity deletes the file itself.
	 */
	public void removeAdapterItem(GalleryAdapterItem object) {
		adapter.remove(object);
	}

}
