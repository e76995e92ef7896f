/*
 * Binds each gallery item to a list row. A reused or newly inflated row gets the item's thumbnail
 * and name, and its play, upload and remove buttons carry the item as their tag, so a click
 * handler can tell which media it acts on.
 */
package az.elbey.ireporter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import az.elbey.ireporter.R;

import java.util.List;

public class GalleryAdapter extends ArrayAdapter<GalleryAdapterItem> {

	private int layoutResourceId;

	public GalleryAdapter(Context context, int layoutResourceId,
			List<GalleryAdapterItem> items) {
		super(context, layoutResourceId, items);
		this.layoutResourceId = layoutResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A row is inflated only when the list has none to reuse; false leaves attaching the new
		// row to the list itself.
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(layoutResourceId,
					parent, false);
		}
		GalleryAdapterItem item = getItem(position);
		((ImageView) row.findViewById(R.id.thumbnail)).setImageBitmap(item
				.getThumbnail());
		((TextView) row.findViewById(R.id.name)).setText(item.getName());
		// Tags are set again on every bind, so a reused row never points at the item it showed
		// before.
		row.findViewById(R.id.play).setTag(item);
		row.findViewById(R.id.upload).setTag(item);
		row.findViewById(R.id.remove).setTag(item);
		return row;
	}
}
