/*
 * Shows photos full screen in a swipeable pager with a circle page indicator and a close button.
 * The photo paths arrive as a string list extra, and each becomes a Photo whose photo and file are
 * both that path; an optional start index arrives as another extra. onCreate picks the start page
 * and builds the pager. onPause records the page on screen in currentItem, so a later setupPager
 * call reopens on that page.
 */
package nl.obdebex.android.ui.shared.photofullscreenslider;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.jvm.internal.DefaultConstructorMarker;

import nl.obdebex.android.R;
import nl.obdebex.android.base.SplashActivity;
import nl.obdebex.android.model.objects.Photo;

@SuppressLint("Registered")
public final class FullScreenPhotoSliderActivity extends SplashActivity {
    public static final Companion Companion = new Companion(null);
    private PhotoSliderAdapter adapter;
    /**
     * Index of the page to show; set in onCreate, updated in onPause and applied by setupPager.
     */
    private int currentItem;
    private HashMap viewCache;

    /**
     * Detaches any previous adapter before building a new one, so repeated calls rebuild the pager
     * from the intent extras. With no extras or no path list the adapter gets an empty list.
     */
    public final void setupPager() {
        adapter = null;
        ViewPager pager = (PhotoViewPager) findCachedView(R.id.viewPager);
        pager.setAdapter(null);
        ArrayList<Photo> photos = new ArrayList<>();
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            ArrayList<String> photoPaths = extras.getStringArrayList("intent_photos");
            if (photoPaths != null) {
                for (String path : photoPaths) {
                    Photo photo = new Photo();
                    photo.setPhoto(path);
                    photo.setFile(path);
                    photos.add(photo);
                }
            }
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        adapter = new PhotoSliderAdapter(this, fragmentManager, photos);
        int viewPagerId = R.id.viewPager;
        ViewPager adapterPager = (PhotoViewPager) findCachedView(viewPagerId);
        // The adapter goes in before the page is chosen and the indicator is attached, since both
        // work on the pager's pages.
        adapterPager.setAdapter(adapter);
        ViewPager currentPager = (PhotoViewPager) findCachedView(viewPagerId);
        currentPager.setCurrentItem(currentItem);
        ((CirclePageIndicator) findCachedView(R.id.pageIndicator))
                .setViewPager((PhotoViewPager) findCachedView(viewPagerId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_photo_slider);
        ((ImageView) findCachedView(R.id.btnClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                FullScreenPhotoSliderActivity.this.finish();
            }
        });
        // An intent extra takes precedence; without it the saved-state value is used, or 0 on a
        // fresh start. Example: an intent carrying 3 opens on the fourth photo even after
        // recreation.
        currentItem = getIntent().getIntExtra("intent_current_photo",
                savedInstanceState != null ? savedInstanceState.getInt("currentItem") : 0);
        setupPager();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ViewPager pager = (PhotoViewPager) findCachedView(R.id.viewPager);
        // Remembers the visible page so rebuilding the pager returns to it.
        currentItem = pager.getCurrentItem();
    }

    // Looks up a view by id once and caches it for later calls
    public View findCachedView(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = (View) viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
