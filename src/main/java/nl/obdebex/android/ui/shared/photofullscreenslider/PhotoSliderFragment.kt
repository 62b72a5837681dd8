package nl.obdebex.android.ui.shared.photofullscreenslider

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.github.chrisbanes.photoview.PhotoView

import nl.obdebex.android.R
import nl.obdebex.android.R.id as ViewIds
import nl.obdebex.android.model.objects.Photo

class PhotoSliderFragment : Fragment() {

    /**
     * Held only in this field, not in the fragment arguments; when it is null, onStart shows
     * nothing.
     */
    private var photo: Photo? = null

    override fun onStart() {
        super.onStart()

        photo?.apply {
            // requireView is valid here because onStart runs after onCreateView has returned the
            // inflated view.
            display(requireView().findViewById<PhotoView>(ViewIds.photoView))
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
        }

        fun newInstance(photo: Photo): PhotoSliderFragment {
            return PhotoSliderFragment().apply { setPhoto(photo) }
        }
    }
}
