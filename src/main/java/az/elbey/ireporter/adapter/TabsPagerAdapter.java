/*
 * Supplies the pager's four pages in tab order, creating a new fragment for each position the
 * pager asks for.
 */
package az.elbey.ireporter.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import az.elbey.ireporter.GalleryFragment;
import az.elbey.ireporter.PhotoFragment;
import az.elbey.ireporter.SettingsFragment;
import az.elbey.ireporter.VideoFragment;

public class TabsPagerAdapter extends FragmentPagerAdapter {

	public TabsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int index) {
		switch (index) {
		case 0:
			return new PhotoFragment();
		case 1:
			return new VideoFragment();
		case 2:
			return new GalleryFragment();
		// Any index other than 0, 1 or 2 falls back to Settings; getCount keeps the pager within 0
		// to 3.
		default:
			return new SettingsFragment();
		}
	}

	@Override
	public int getCount() {
		// Photo, Video, Gallery and Settings tabs
		return 4;
	}
}
