/*
 * Feeds the photo strip for one remark. When not completed, position 0 is an add tile and the
 * remark's photos follow, shifted by one; when completed, only photos are shown and long press no
 * longer offers deletion. setRemark moves a Realm change listener to the new remark's photo list,
 * and each change schedules a full refresh 400 ms later on the main thread. Taps go to the
 * optional callbacks with the remark, and a confirmed long press cascades the photo's delete in a
 * Realm transaction.
 */
package nl.obdebex.android.ui.shared.photoselection;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;

import nl.obdebex.android.R;
import nl.obdebex.android.cascade.RealmCascadeKt;
import nl.obdebex.android.model.objects.Photo;
import nl.obdebex.android.model.objects.Remark;
import nl.obdebex.android.util.ExtensionsKt;

public final class PhotoSelectionAdapter extends RecyclerView.Adapter<PhotoSelectionAdapter.PhotoViewHolder> {
    /**
     * View-type ids returned by getItemViewType and checked in onCreateViewHolder and
     * onBindViewHolder.
     */
    private static final int TYPE_ADD;
    public static final Companion Companion;
    private static int TYPE_PHOTO;
    private Function2<? super Remark, ? super Photo, Unit> onPhotoClickListener;
    private Function1<? super Remark, Unit> onAddClickListener;
    /**
     * The remark whose photos are listed; when null or deleted, only the add tile shows, and only
     * if not completed.
     */
    private Remark remark;
    /**
     * When true the add tile and delete-on-long-press are dropped, and the photo index equals the
     * position.
     */
    private boolean completed;
    private final Context context;
    private final boolean large;
    /**
     * The single callback instance, built in the constructor, that setRemark wraps as a Realm
     * listener.
     */
    private Function1<? super RealmList<Photo>, Unit> photosChangeListener;

    static {
        TYPE_ADD = 0;
        TYPE_PHOTO = 1;
        Companion = new Companion(null);
        TYPE_PHOTO = 1;
    }

    public PhotoSelectionAdapter(Context context, boolean large) {
        super();
        this.context = context;
        this.large = large;
        // Refreshes the list shortly after the photos of the remark change
        final class PhotosChangeCallback extends Lambda implements Function1 {
            /**
             * Posting to the main looper keeps notifyDataSetChanged on the UI thread; each change
             * posts its own refresh, so several quick changes give several refreshes 400 ms after
             * each.
             */
            public final void invoke(RealmList<Photo> photos) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        PhotoSelectionAdapter.this.notifyDataSetChanged();
                    }
                }, 400L);
            }

            @Override
            public Object invoke(Object o) {
                invoke((RealmList<Photo>) o);
                return Unit.INSTANCE;
            }

            PhotosChangeCallback() {
                // Arity 1 for the Kotlin Lambda base.
                super(1);
            }
        }
        photosChangeListener = new PhotosChangeCallback();
    }

    public final Remark getRemark() {
        return remark;
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, final int position) {
        int type = getItemViewType(position);
        if (type == TYPE_PHOTO) {
            View view = holder.itemView;
            if (view != null) {
                // Opens the default Realm for the photo lookup and closes it at the end of this
                // block.
                Realm bindRealm = Realm.getDefaultInstance();
                if (bindRealm != null) {
                    Remark currentRemark = remark;
                    if (currentRemark != null && currentRemark.isValid()) {
                        // Maps row to photo index: with the add tile at 0 the index is position
                        // minus 1. Example: not completed with 3 photos gives 4 rows, and position
                        // 2 shows photos.get(1); when completed, position 2 shows photos.get(2).
                        Photo photo = currentRemark.getPhotos().get(completed ? position : position - 1);
                        if (photo != null && photo.isValid()) {
                            int imageSize = context.getResources()
                                    .getDimensionPixelSize(large
                                    ? R.dimen.photo_selection_size_large
                                    : R.dimen.photo_selection_size);
                            ImageView selectionImage = (ImageView) view.findViewById(R.id.photoSelectionImage);
                            // Loads the photo at a square size matching the strip.
                            photo.display(selectionImage, imageSize, imageSize, 25);
                            ImageView invalidIndicator = (ImageView) view.findViewById(R.id.photoInvalidIndicator);
                            // The marker shows only for photos that report themselves invalid;
                            // GONE otherwise, so it takes no space.
                            invalidIndicator.setVisibility(photo.isInvalid() ? View.VISIBLE : View.GONE);
                        }
                    }
                    bindRealm.close();
                }
                // Listeners are set on every bind because holders are recycled: a completed list
                // must clear a long-click left from an earlier bind.
                if (completed) {
                    view.setOnLongClickListener(null);
                } else {
                    view.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public final boolean onLongClick(View clickedView) {
                            // Uses the bind-time position; rebinding after notifyDataSetChanged
                            // replaces this listener with a fresh one.
                            return PhotoSelectionAdapter.this.confirmDelete(position);
                        }
                    });
                }
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View clickedView) {
                        // The remark and photo are looked up again at tap time, so a remark or
                        // photo deleted since binding is skipped instead of passed on.
                        Remark clickedRemark = PhotoSelectionAdapter.this.getRemark();
                        if (clickedRemark != null && clickedRemark.isValid()) {
                            Photo photo = clickedRemark.getPhotos()
                                    .get(PhotoSelectionAdapter.this.getCompleted() ? position : position - 1);
                            if (photo != null && photo.isValid()) {
                                Function2<Remark, Photo, Unit> listener = PhotoSelectionAdapter.this.getOnPhotoClickListener();
                                if (listener != null) {
                                    listener.invoke(clickedRemark, photo);
                                }
                            }
                        }
                    }
                });
            }
        } else if (type == TYPE_ADD) {
            View view = holder.itemView;
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View clickedView) {
                        Remark clickedRemark = PhotoSelectionAdapter.this.getRemark();
                        if (clickedRemark != null && clickedRemark.isValid()) {
                            // Nothing happens without a valid remark or a listener.
                            Function1<Remark, Unit> listener = PhotoSelectionAdapter.this.getOnAddClickListener();
                            if (listener != null) {
                                listener.invoke(clickedRemark);
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // In large mode, photo rows and the add tile get the same square size from the large
        // dimension, with the smallest margin around their images; in normal mode the inflated
        // layout's own size is kept.
        if (viewType == TYPE_PHOTO) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.row_photo_selection_photo, parent, false);
            if (large) {
                int size = context.getResources()
                        .getDimensionPixelSize(R.dimen.photo_selection_size_large);
                view.setLayoutParams(new ViewGroup.LayoutParams(size, size));
                int photoMargin = context.getResources()
                        .getDimensionPixelSize(R.dimen.smallest_margin);
                ImageView selectionImage = (ImageView) view.findViewById(R.id.photoSelectionImage);
                ExtensionsKt.setMargin(selectionImage, photoMargin);
                ImageView invalidIndicator = (ImageView) view.findViewById(R.id.photoInvalidIndicator);
                ExtensionsKt.setMargin(invalidIndicator, photoMargin);
            }
            return new PhotoViewHolder(view);
        }
        // Any view type other than TYPE_PHOTO gets the add layout.
        View view = LayoutInflater.from(context)
                .inflate(R.layout.row_photo_selection_add, parent, false);
        if (large) {
            int size = context.getResources()
                    .getDimensionPixelSize(R.dimen.photo_selection_size_large);
            view.setLayoutParams(new ViewGroup.LayoutParams(size, size));
            int photoMargin = context.getResources()
                    .getDimensionPixelSize(R.dimen.smallest_margin);
            ImageView addImage = (ImageView) view.findViewById(R.id.photoAddImage);
            ExtensionsKt.setMargin(addImage, photoMargin);
        }
        return new PhotoViewHolder(view);
    }

    /**
     * Only stores the flag; rows and count change at the next refresh, such as the one setRemark
     * triggers.
     */
    public final void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public final void setOnAddClickListener(Function1<? super Remark, Unit> onAddClickListener) {
        this.onAddClickListener = onAddClickListener;
    }

    public final void setOnPhotoClickListener(Function2<? super Remark, ? super Photo, Unit> listener) {
        onPhotoClickListener = listener;
    }

    public final void setRemark(Remark remark) {
        // The listener is removed from the old remark's photos first, so changes to a previous
        // remark no longer refresh this list; a deleted remark's photos can no longer be read.
        Remark previousRemark = this.remark;
        if (previousRemark != null && previousRemark.isValid()) {
            RealmList<Photo> photos = previousRemark.getPhotos();
            if (photos != null) {
                Function1<? super RealmList<Photo>, Unit> listener = this.photosChangeListener;
                Object listenerObject = listener;
                photos.removeChangeListener((RealmChangeListener) (listenerObject != null
                        ? new PhotosChangeListenerWrapper(listener) : listenerObject));
            }
        }
        // The new remark replaces the old one even when null or deleted; then no listener is
        // attached and getItemCount counts no photos.
        this.remark = remark;
        if (remark != null && remark.isValid()) {
            RealmList<Photo> photos = remark.getPhotos();
            Function1<? super RealmList<Photo>, Unit> listener = this.photosChangeListener;
            Object listenerObject = listener;
            photos.addChangeListener((RealmChangeListener) (listenerObject != null
                    ? new PhotosChangeListenerWrapper(listener) : listenerObject));
        }
        // Refreshes right away so the rows reflect the new remark without waiting for a change
        // event.
        notifyDataSetChanged();
    }

    /**
     * Always returns true so the long press counts as consumed; the delete runs only after the
     * positive button is pressed.
     */
    public final boolean confirmDelete(final int position) {
        new AlertDialog.Builder(context, R.style.ObdeBexDialogTheme)
                .setTitle(R.string.photo_selection_delete_title)
                .setMessage(R.string.photo_selection_delete_message)
                .setPositiveButton(R.string.photo_selection_delete_positive,
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Opens its own default Realm and closes it after executeTransaction has run the
                // delete.
                Realm realm = Realm.getDefaultInstance();
                if (realm != null) {
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public final void execute(Realm transactionRealm) {
                            Remark currentRemark = PhotoSelectionAdapter.this.getRemark();
                            if (currentRemark != null && currentRemark.isValid()) {
                                // The photo is re-read from the current remark at position minus
                                // 1, because long press is only enabled while the add tile
                                // occupies position 0.
                                Photo photo = currentRemark.getPhotos().get(position - 1);
                                if (photo != null) {
                                    RealmCascadeKt.deleteFromRealmCascade(photo);
                                }
                            }
                        }
                    });
                    realm.close();
                }
            }
        }).setNegativeButton(R.string.photo_selection_delete_negative, null).create().show();
        return true;
    }

    @Override
    public int getItemCount() {
        // Starts at 1 for the add tile when not completed; a null or deleted remark adds nothing.
        // Example: not completed with 2 photos gives 3, completed with 2 gives 2.
        int count = !completed ? 1 : 0;
        Remark checkedRemark = this.remark;
        if (checkedRemark != null && checkedRemark.isValid()) {
            Remark currentRemark = this.remark;
            RealmList<Photo> photos;
            int size;
            if (currentRemark != null && (photos = currentRemark.getPhotos()) != null) {
                size = photos.size();
            } else {
                size = 0;
            }
            count += size;
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Must agree with getItemCount and the index shift in onBindViewHolder: the add tile
        // exists exactly when not completed.
        return !completed && position == 0 ? TYPE_ADD : TYPE_PHOTO;
    }

    public final boolean getCompleted() {
        return completed;
    }

    public final Function1<Remark, Unit> getOnAddClickListener() {
        // Narrows the stored wildcard type for callers that invoke it with a Remark.
        return (Function1<Remark, Unit>) onAddClickListener;
    }

    public final Function2<Remark, Photo, Unit> getOnPhotoClickListener() {
        return (Function2<Remark, Photo, Unit>) onPhotoClickListener;
    }

    /**
     * Holds no extra references; rows are reached through itemView and findViewById on bind.
     */
    public static final class PhotoViewHolder extends RecyclerView.ViewHolder {
        public PhotoViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
