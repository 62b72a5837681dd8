package nl.obdebex.android.ui.shared.photofullscreenslider

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.github.chrisbanes.photoview.PhotoView

import nl.obdebex.android.R
import nl.obdebex.android.model.objects.Photo

class PhotoSliderFragment : Fragment() {

    /**
     * Set by newInstance, which also keeps its source and file in the fragment arguments, so a
     * fragment the system recreates takes it up again in onStart.
     */
    private var photo: Photo? = null

    override fun onStart() {
        super.onStart()

        if (photo == null) {
            photo = arguments?.let { Photo().apply { photo = it.getString(Photo.PHOTO); file = it.getString(Photo.FILE) } }
        }

        photo?.apply {
            // requireView is valid here because onStart runs after onCreateView has returned the
            // inflated view.
            display(requireView().findViewById<PhotoView>(R.id.photoView))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_photo_slider_item, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Wrapper for instantiating a fragment containing one photo
     */
    companion object Factory {

        /**
         * Private extension, so the photo can only be set through newInstance.
         */
        private fun PhotoSliderFragment.setPhoto(photo: Photo) {
            this.photo = photo
            arguments = Bundle().apply { putString(Photo.PHOTO, photo.photo); putString(Photo.FILE, photo.file) }
        }

        fun newInstance(photo: Photo): PhotoSliderFragment {
            return PhotoSliderFragment().apply { setPhoto(photo) }
        }
    }
}
