/*
 * Hosts a photo-selection test screen. The activity builds a full-screen frame, gives it an
 * existing id so it can serve as the fragment container, and adds the test fragment. The fragment
 * opens the default Realm, creates a Remark in a transaction, and binds it to the photo picker
 * along with handlers that open the image source dialog on add and a full-screen view on photo
 * tap. The Realm is closed in onDestroy and the view cache is cleared in onDestroyView.
 */
package nl.obdebex.android.ui.shared.photoselection;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.realm.Realm;

import java.util.HashMap;

import nl.obdebex.android.R;
import nl.obdebex.android.base.SplashActivity;
import nl.obdebex.android.model.objects.Remark;

public final class TestActivity extends SplashActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Test fotoselectie");
        FrameLayout layout = new FrameLayout(this);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The fragment transaction below needs a container id that matches this view.
        layout.setId(R.id.introViewPager);
        setContentView(layout);
        TestPhotoFragment fragment = new TestPhotoFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.introViewPager, fragment).commit();
    }

    public static final class TestPhotoFragment extends PhotoPickerFragment {
        private Remark remark;
        private Realm realm;
        private HashMap viewCache;

        public final void setRemark(Remark remark) {
            this.remark = remark;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.activity_test, container, false);
            // A new default Realm instance is opened on each view creation and kept in the realm
            // field, so onDestroy closes it.
            Realm defaultRealm = realm = Realm.getDefaultInstance();
            // Nothing is wired if the Realm or the inflated view is missing, or if the layout has
            // no PhotoPickerView with that id.
            if (defaultRealm != null && view != null) {
                PhotoPickerView photoPicker = (PhotoPickerView) view.findViewById(R.id.photoPickerView);
                if (photoPicker != null) {
                    // The new Remark is created inside a write transaction; executeTransaction
                    // runs synchronously, so remark is set before the picker receives it.
                    defaultRealm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public final void execute(Realm transactionRealm) {
                            TestPhotoFragment.this.setRemark(transactionRealm.createObject(Remark.class));
                        }
                    });
                    // Setting the remark attaches the photo change listener and refreshes the
                    // strip.
                    photoPicker.setRemark(remark);
                    photoPicker.setOnAddClickListener(new RemarkAddClickHandler(defaultRealm, this, view));
                    photoPicker.setOnPhotoClickListener(new RemarkPhotoClickHandler(defaultRealm, this, view));
                }
            }
            return view;
        }

        @Override
        public void onDestroy() {
            // Closes the instance last opened in onCreateView.
            Realm realm = this.realm;
            if (realm != null) {
                realm.close();
            }
            super.onDestroy();
        }

        @Override
        public void notifyRemarkChanged(Remark remark, boolean photoAdded) {}

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Drops cached views once the view hierarchy is gone, so a recreated view is not
            // served stale references.
            clearCache();
        }

        @Override
        public void clearCache() {
            HashMap cache = this.viewCache;
            if (cache != null) {
                cache.clear();
            }
        }
    }
}
