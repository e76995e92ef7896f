/*
 * Lists only the JPEG photos in the LiderVideo folder under the public Pictures directory, each
 * with a 48 by 48 thumbnail. onCreateView binds an empty GalleryAdapter to the ListView and fills
 * it with refreshView. MainActivity calls refreshView again after a capture or delete to rescan
 * the folder.
 */
package az.elbey.ireporter;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ListView;

import az.elbey.ireporter.adapter.GalleryAdapter;
import az.elbey.ireporter.adapter.GalleryAdapterItem;

import java.io.File;
import java.util.ArrayList;

public class PhotoFragment extends Fragment {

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

	public PhotoFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_photo, container,
				false);
		listView = (ListView) rootView
				.findViewById(R.id.EnterPays_atomPaysList);
		// Stored first, because setupListViewAdapter builds the adapter with this context.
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
		listView.setAdapter(adapter);
	}

	public static String getMimeType(String url) {
		// The Math.max guard turns a missing dot (index -1) into 0, so the whole path goes to the
		// lookup instead of failing. An unknown extension gives null and matches nothing below.
		String suffix = url.substring(Math.max(url.lastIndexOf("."), 0));
		String extension = MimeTypeMap.getFileExtensionFromUrl(suffix);
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}

	public void refreshView() {
		// Each call rebuilds the list from scratch, so a deleted file drops out and none appear
		// twice.
		adapter.clear();
		File sdcard = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		String path = sdcard + "/LiderVideo";
		Log.d("Files", "Path: " + path);

		File f = new File(path);

		File[] file = f.listFiles();
		// listFiles gives null for a missing or unreadable folder; an empty array then means an
		// empty list.
		if (file == null) {
			file = new File[0];
		}
		System.out.println("no files");
		if (file.length == 0) {
			System.out.println("no files");
		}
		for (int i = 0; i < file.length; i++) {

			// Only JPEG files are shown here; videos in the same folder are left to the other
			// tabs.
			if ("image/jpeg".equals(getMimeType(file[i].getAbsolutePath()))) {
				Bitmap ThumbImage = ThumbnailUtils.extractThumbnail(
						BitmapFactory.decodeFile(file[i].getAbsolutePath()), 48,
						48);
				// Inserting at index 0 puts each file above the ones added before it, reversing
				// the listing order.
				adapter.insert(new GalleryAdapterItem(file[i].getName(), 0,
						ThumbImage, getMimeType(file[i].getAbsolutePath())), 0);
				Log.d("Files", "FileName:" + adapter.getCount());
			}
		}

	}

	/**
	 * Removes only the row; MainActivity deletes the file itself.
	 */
	public void removeAdapterItem(GalleryAdapterItem object) {
		adapter.remove(object);
	}

}
