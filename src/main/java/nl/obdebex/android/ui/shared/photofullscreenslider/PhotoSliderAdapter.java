/*
 * Feeds a full-screen photo slider one fragment per photo, built on demand. Because of
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on screen is resumed.
 */
package nl.obdebex.android.ui.shared.photofullscreenslider;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

import nl.obdebex.android.model.objects.Photo;

/**
 * One PhotoSliderFragment page per photo, in list order.
 */
public final class PhotoSliderAdapter extends FragmentStatePagerAdapter {
    private final List<Photo> photos;

    public PhotoSliderAdapter(Context context, FragmentManager fm, List<Photo> photos) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.photos = photos;
    }

    @Override
    public int getCount() {
        // The page count is read from the list each time, so the pager must be told when the list
        // changes.
        return photos.size();
    }

    @Override
    public Fragment getItem(int position) {
        return PhotoSliderFragment.Factory.newInstance(photos.get(position));
    }
}
