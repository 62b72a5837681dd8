/*
 * Fills a RecyclerView with photo rows bound through a data-binding layout and loaded by Glide.
 * Each image request carries a Bearer token, read from the shared model's token subject when the
 * row is bound. Tapping a valid photo opens a single full-screen view when the list has one item.
 * With more items it opens a slider that gets every non-null URL and the tapped row's position.
 */
package nl.obdebex.android.ui.toolbox;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

import nl.obdebex.android.R;
import nl.obdebex.android.binding.PhotoBindingBase;
import nl.obdebex.android.model.objects.Photo;
import nl.obdebex.android.network.ApiClient;
import nl.obdebex.android.repository.Model;
import nl.obdebex.android.ui.shared.photofullscreen.FullScreenPhotoActivity;
import nl.obdebex.android.ui.shared.photofullscreenslider.FullScreenPhotoSliderActivity;

public final class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {
    private final Context context;
    private final List<Photo> photos;

    public static final class PhotoViewHolder extends RecyclerView.ViewHolder {
        /**
         * The binding inflated for this row, kept so onBindViewHolder can reach photoView without
         * looking it up again.
         */
        private final PhotoBindingBase binding;

        public PhotoViewHolder(View view, PhotoBindingBase photoBindingBase) {
            super(view);
            Intrinsics.checkParameterIsNotNull(view, "view");
            Intrinsics.checkParameterIsNotNull(photoBindingBase, "binding");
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
    public PhotoViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        Intrinsics.checkParameterIsNotNull(viewGroup, "parent");
        // Inflated without attaching to the parent, as RecyclerView adds the row itself.
        ViewDataBinding binding = DataBindingUtil.inflate(LayoutInflater.from(this.context), R.layout.photo_row, viewGroup, false);
        Intrinsics.checkExpressionValueIsNotNull(binding, "DataBindingUtil.inflate(…photo_row, parent, false)");
        PhotoBindingBase photoBindingBase = (PhotoBindingBase) binding;
        View root = photoBindingBase.getRoot();
        Intrinsics.checkExpressionValueIsNotNull(root, "binding.root");
        return new PhotoViewHolder(root, photoBindingBase);
    }

    public PhotoAdapter(Context context, List<? extends Photo> list) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(list, "photos");
        this.context = context;
        // The list is kept by reference, so later changes to it show only after the adapter is
        // notified.
        this.photos = (List) list;
    }

    @Override
    public int getItemCount() {
        return this.photos.size();
    }

    @Override
    public void onBindViewHolder(final PhotoViewHolder photoViewHolder, int i) {
        Intrinsics.checkParameterIsNotNull(photoViewHolder, "holder");
        final Photo photo = this.photos.get(i);
        // A null entry gets no image load and no click listener.
        if (photo != null) {
            // The token is read at bind time, so rows bound before a token change keep the header
            // they were built with.
            String bearer = (String) Model.INSTANCE.getTokenSubject().getValue();
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(ApiClient.url("https://portal.service.example/", "api/photo/"));
            stringBuilder.append(photo.getPhoto());
            // The Authorization header rides on the GlideUrl, so Glide sends it with the image
            // request.
            GlideUrl glideUrl = new GlideUrl(stringBuilder.toString(), new LazyHeaders.Builder().addHeader("Authorization", "Bearer " + bearer).build());
            Glide.with(this.context).load(glideUrl).into(photoViewHolder.getBinding().photoView);
            photoViewHolder.getBinding().photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // Taps on photos that are not valid do nothing.
                    if (photo.isValid()) {
                        // Uses the total row count, so a one-item list opens the single-photo
                        // screen with its URL and title as caption.
                        if (PhotoAdapter.this.getItemCount() == 1) {
                            Intent intent = new Intent(PhotoAdapter.this.getContext(), FullScreenPhotoActivity.class);
                            intent.putExtra("intent_photoUrl", photo.getPhoto());
                            intent.putExtra("intent_caption", photo.getTitle());
                            PhotoAdapter.this.getContext().startActivity(intent);
                        } else {
                            Intent intent = new Intent(PhotoAdapter.this.getContext(), FullScreenPhotoSliderActivity.class);
                            ArrayList<String> list = new ArrayList<>();
                            int count = PhotoAdapter.this.getItemCount();
                            // Collects URLs in list order, skipping null photos and null URLs;
                            // rows [a, null, c] give the list [a, c].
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
                            // Takes the holder's current adapter position at tap time rather than
                            // the index captured at bind time.
                            intent.putExtra("intent_current_photo", photoViewHolder.getAdapterPosition());
                            PhotoAdapter.this.getContext().startActivity(intent);
                        }
                    }
                }
            });
        }
    }
}
