/*
 * Supplies five fixed intro pages to a ViewPager. Each page is inflated from intro_page and filled
 * with the image, title and text resources of one IntroPage. The pager uses the inflated view
 * itself as the page key: instantiateItem adds and returns it, isViewFromObject compares by
 * identity, and destroyItem removes it from the container. IntroPage is a value holder of three
 * resource ids with field-by-field equality.
 */
package nl.obdebex.android.ui.intro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import kotlin.jvm.internal.Intrinsics;

import nl.obdebex.android.R;

/**
 * Pager adapter responsible for showing the intro pages.
 */
public final class IntroPagerAdapter extends PagerAdapter {
    private final Context context;
    /**
     * The array order is the page order, and its length is the page count.
     */
    private final IntroPage[] pages;

    public IntroPagerAdapter(Context context) {
        super();
        Intrinsics.checkParameterIsNotNull(context, "context");
        this.context = context;
        // The constructor takes its arguments as image, title, text, so the text id comes last.
        this.pages = new IntroPage[]{
                new IntroPage(R.drawable.cat_overig, R.string.intro_toolboxen_title, R.string.intro_toolboxen_description),
                new IntroPage(R.drawable.cat_werkplekinspectie, R.string.intro_werkplekinspecties_title, R.string.intro_werkplekinspecties_description),
                new IntroPage(R.drawable.cat_voorkomen, R.string.intro_incidentmelden_title, R.string.intro_incidentmelden_description),
                new IntroPage(R.drawable.cat_archief, R.string.intro_archief_title, R.string.intro_archief_description),
                new IntroPage(R.drawable.cat_qr_code_scan, R.string.intro_startdirect_title, R.string.intro_startdirect_description),
        };
    }

    /** @inheritDoc */
    @Override
    public void destroyItem(ViewGroup container, int position, Object obj) {
        Intrinsics.checkParameterIsNotNull(container, "container");
        Intrinsics.checkParameterIsNotNull(obj, "obj");
        // Objects that are not views are ignored, which matches instantiateItem only ever
        // returning views.
        if (obj instanceof View) {
            container.removeView((View) obj);
        }
    }

    /** @inheritDoc */
    @Override
    public int getCount() {
        // Always 5 for the array built in the constructor.
        return pages.length;
    }

    /** @inheritDoc */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // position must lie in 0..4, or pages[position] throws ArrayIndexOutOfBoundsException.
        Intrinsics.checkParameterIsNotNull(container, "container");

        // First, inflate our layout
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without attaching, then added by hand below, because the pager expects
        // instantiateItem to add the page to the container.
        View view = inflater.inflate(R.layout.intro_page, container, false);

        // Then, fill in the data
        IntroPage page = pages[position];
        Intrinsics.checkExpressionValueIsNotNull(view, "view");
        ((ImageView) view.findViewById(R.id.introImage)).setImageResource(page.getImageResId());
        ((TextView) view.findViewById(R.id.introTitle)).setText(page.getTitleResId());
        ((TextView) view.findViewById(R.id.introText)).setText(page.getTextResId());

        container.addView(view);

        // Returning the view makes it the key object that isViewFromObject and destroyItem later
        // receive.
        return view;
    }

    /** @inheritDoc */
    @Override
    public boolean isViewFromObject(View view, Object obj) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        Intrinsics.checkParameterIsNotNull(obj, "obj");
        // Identity comparison works because the key object is the page view itself.
        return obj == view;
    }

    /**
     * Represents a single page in the intro.
     */
    public static final class IntroPage {
        private final int imageResId;
        private final int textResId;
        private final int titleResId;

        /**
         * The parameter order (image, title, text) differs from the field declaration order.
         */
        public IntroPage(int imageResId, int titleResId, int textResId) {
            this.imageResId = imageResId;
            this.titleResId = titleResId;
            this.textResId = textResId;
        }

        public final int getImageResId() {
            return imageResId;
        }

        public final int getTextResId() {
            return textResId;
        }

        public final int getTitleResId() {
            return titleResId;
        }

        @Override
        public boolean equals(Object o) {
            // The same instance is equal; otherwise only an IntroPage with all three ids equal is.
            if (this != o) {

                if (o instanceof IntroPage) {
                    IntroPage other = (IntroPage) o;
                    if (imageResId == other.imageResId && titleResId == other.titleResId && textResId == other.textResId) {
                        return true;
                    }

                    return false;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        }

        @Override
        public int hashCode() {
            // Combines the ids as ((image*31)+title)*31+text, e.g. ids 1, 2, 3 give (31+2)*31+3 =
            // 1026. Int overflow wraps and stays consistent with equals.
            return ((imageResId * 31) + titleResId) * 31 + textResId;
        }

        @Override
        public String toString() {
            // Lists the ids in image, title, text order.
            return "IntroPage(imageResId=" + imageResId + ", titleResId=" + titleResId + ", textResId=" + textResId + ")";
        }


    }
}
