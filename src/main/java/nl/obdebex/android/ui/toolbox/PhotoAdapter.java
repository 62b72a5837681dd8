package nl.obdebex.android.ui.toolbox;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.p.g_2;
import com.bumptech.glide.load.p.j_2;

import f.z.d.l;

import java.util.ArrayList;
import java.util.List;

import nl.obdebex.android.R;
import nl.obdebex.android.binding.PhotoBindingBase;
import nl.obdebex.android.model.objects.Photo;
import nl.obdebex.android.repository.Model;
import nl.obdebex.android.ui.shared.photofullscreen.FullScreenPhotoActivity;
import nl.obdebex.android.ui.shared.photofullscreenslider.FullScreenPhotoSliderActivity;

/**
 * Shows photo thumbnails; a tap opens a single full-screen view when the list holds one photo,
 * otherwise a slider over all photos.
 */
public final class PhotoAdapter extends RecyclerView.g_2<PhotoAdapter.PhotoViewHolder> {
    private final Context context;
    private final List<Photo> photos;

    public static final class PhotoViewHolder extends RecyclerView.d0 {
        private final PhotoBindingBase binding;

        public PhotoViewHolder(View view, PhotoBindingBase photoBindingBase) {
            super(view);
            l.c(view, "view");
            l.c(photoBindingBase, "binding");
            this.binding = photoBindingBase;
        }

        public final PhotoBindingBase getBinding() {
            return this.binding;
        }
    }

    public final Context getContext() {
        return this.context;
    }

    public final List<Photo> getPhotos() {
        return this.photos;
    }

    @Override
    public PhotoViewHolder o(ViewGroup viewGroup, int i) {
        l.c(viewGroup, "parent");
        ViewDataBinding binding = androidx.databinding.e_2.d(LayoutInflater.from(this.context), R.layout.photo_row, viewGroup, false);
        l.b(binding, "DataBindingUtil.inflate(…photo_row, parent, false)");
        PhotoBindingBase photoBindingBase = (PhotoBindingBase) binding;
        View root = photoBindingBase.l();
        l.b(root, "binding.root");
        return new PhotoViewHolder(root, photoBindingBase);
    }

    public PhotoAdapter(Context context, List<? extends Photo> list) {
        l.c(context, "context");
        l.c(list, "photos");
        this.context = context;
        // The caller's list is kept as-is, so later changes to it show up here only after the
        // adapter is notified.
        this.photos = (List) list;
    }

    @Override
    public int c() {
        return this.photos.size();
    }

    @Override
    public void m(final PhotoViewHolder photoViewHolder, int i) {
        l.c(photoViewHolder, "holder");
        final Photo photo = this.photos.get(i);
        // Null entries are bound without an image or click listener, so a recycled holder keeps
        // whatever it showed before.
        if (photo != null) {
            // The current token is read at bind time, so each image request carries the token
            // valid when that row was bound.
            String bearer = (String) Model.INSTANCE.getTokenSubject().C();
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("https://portal.service.example/api/photo/");
            stringBuilder.append(photo.getPhoto());
            // The Authorization header is attached per request because the photo endpoint needs
            // the bearer token.
            g_2 glideUrl = new g_2(stringBuilder.toString(), new j_2.a_2().b("Authorization", "Bearer " + bearer).c());
            com.bumptech.glide.b_2.t(this.context).s(glideUrl).F0(photoViewHolder.getBinding().photoImage);
            photoViewHolder.getBinding().photoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // Invalid photos ignore taps.
                    if (photo.isValid()) {
                        // Counts list entries including nulls, so one real photo among nulls still
                        // opens the slider.
                        if (PhotoAdapter.this.c() == 1) {
                            Intent intent = new Intent(PhotoAdapter.this.getContext(), FullScreenPhotoActivity.class);
                            intent.putExtra("intent_photoUrl", photo.getPhoto());
                            intent.putExtra("intent_caption", photo.getTitle());
                            PhotoAdapter.this.getContext().startActivity(intent);
                        } else {
                            Intent intent = new Intent(PhotoAdapter.this.getContext(), FullScreenPhotoSliderActivity.class);
                            ArrayList<String> list = new ArrayList<>();
                            int count = PhotoAdapter.this.c();
                            // Null photos and null URLs are skipped, so the slider list can be
                            // shorter than the adapter.
                            for (int index = 0; index < count; index++) {
                                Photo item = PhotoAdapter.this.getPhotos().get(index);
                                if (item != null) {
                                    String url = item.getPhoto();
                                    if (url != null) {
                                        list.add(url);
                                    }
                                }
                            }
                            intent.putExtra("intent_photos", list);
                            // The adapter position is passed as the start index; after skipped
                            // entries it may not match the same photo in the shortened list.
                            intent.putExtra("intent_current_photo", photoViewHolder.j());
                            PhotoAdapter.this.getContext().startActivity(intent);
                        }
                    }
                }
            });
        }
    }
}
