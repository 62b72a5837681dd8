/*
 * Shows and edits one remark (text, unsafe flag and photos) for an inspection item, writing each
 * user change straight into Realm. Callers build it with create, which sets the display flags, and
 * then call bind with the remark. The views are filled in updateViews, which bind calls and
 * onResume calls again, so a bind made before the view exists takes effect on the next resume. The
 * text subscription is the only state torn down and rebuilt: it is disposed when a new remark is
 * assigned and in onPause, and recreated by updateViews.
 */
package nl.obdebex.android.ui.inspection

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import com.jakewharton.rxbinding3.widget.textChanges
import io.reactivex.disposables.Disposable
import io.realm.Realm
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import nl.obdebex.android.R
import nl.obdebex.android.cascade.deleteAllFromRealmCascade
import nl.obdebex.android.model.objects.Remark
import nl.obdebex.android.model.objects.inspection.InspectionItem
import nl.obdebex.android.ui.shared.photoselection.PhotoPickerFragment
import nl.obdebex.android.ui.shared.photoselection.PhotoPickerView
import nl.obdebex.android.util.letIfValid
import nl.obdebex.android.util.setOnKeyboardToggleListener

class InspectionRemarkFragment : PhotoPickerFragment() {

    private var inspectionItem: InspectionItem? = null
    /**
     * Live subscription to the text field's changes; it writes into the current remark until
     * disposed.
     */
    private var disposable: Disposable? = null

    var remark: Remark? = null
        set(value) {
            // Disposing here stops the old subscription from writing typed text into the previous
            // remark once a new one is assigned.
            disposable?.dispose()
            field = value
        }
    var hideAppBar: Boolean = false
    var completed: Boolean = false
    var showTextInput = true
    var closeCallback: () -> Unit = {}

    private val photoPicker get() = requireView().findViewById<PhotoPickerView>(R.id.photoPicker)
    private val remarkTitle get() = requireView().findViewById<TextView>(R.id.remarkTitle)
    private val remarkText get() = requireView().findViewById<EditText>(R.id.remarkText)
    private val unsafeSwith get() = requireView().findViewById<CompoundButton>(R.id.unsafeSwith)
    private val remarkAppBarLayout get() = requireView().findViewById<View>(R.id.remarkAppBarLayout)
    private val textInputLayout get() = requireView().findViewById<View>(R.id.textInputLayout)
    private val remarkToolbar get() = requireView().findViewById<Toolbar>(R.id.remarkToolbar)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_remark, container, false)
    }

    /**
     * The views are only updated if the fragment already has a view; otherwise onResume applies
     * this binding later.
     */
    fun bind(item: InspectionItem? = null, remark: Remark) {
        this.inspectionItem = item
        this.remark = remark
        updateViews()
    }

    private fun updateViews() {
        // Bind can run before onCreateView, when there are no views to fill yet.
        if (view != null) {
            remark.letIfValid { remark ->

                // Photo list
                photoPicker.setRemark(remark)
                photoPicker.setCompleted(completed)

                inspectionItem.letIfValid { inspectionItem ->
                    remarkTitle.text = inspectionItem.title
                }

                // Text
                remarkText.setText(remark.text)

                // Unsafe; the previous remark's listener is detached first, so it doesn't take
                // this remark's value
                unsafeSwith.setOnCheckedChangeListener(null)
                unsafeSwith.isChecked = remark.isUnsafe

                // A completed inspection is read-only: without a key listener the text cannot be
                // typed into, and the switch ignores taps.
                if (completed) {
                    remarkText.isFocusable = false
                    remarkText.keyListener = null
                    unsafeSwith.isClickable = false
                }

                disposable?.dispose()
                // RxBinding's textChanges also emits the current text on subscribe, so the text
                // just set above is written back once. Blank input such as "  " is stored as null,
                // not as an empty string.
                disposable = remarkText.textChanges().subscribe { text ->
                    Realm.getDefaultInstance()?.executeTransaction {
                    if (text.isNullOrBlank()) {
                        remark.text = null
                    } else {
                        remark.text = text.toString()
                    }
                    }
                }
                // Attached only after isChecked is set, so loading the remark's own value does not
                // start a Realm transaction.
                unsafeSwith.setOnCheckedChangeListener { _, isChecked ->
                    Realm.getDefaultInstance()?.executeTransaction { remark.isUnsafe = isChecked }
                }
            }
        }

        inspectionItem.letIfValid {
            // While the soft keyboard is open, the photo list is hidden to leave room for the text
            // field.
            view?.setOnKeyboardToggleListener { show ->
                if (show) {
                    photoPicker?.visibility = View.GONE
                } else {
                    photoPicker?.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Runs on every resume, so it rebuilds all listeners and ends by re-running updateViews to
     * replace the subscription that onPause disposed.
     */
    override fun onResume() {
        super.onResume()
        photoPicker.setCompleted(completed)

        if (hideAppBar) {
            remarkAppBarLayout.visibility = View.GONE
            remarkTitle.visibility = View.GONE
        }

        if (!showTextInput) {
            textInputLayout.visibility = View.GONE
        }

        remarkToolbar.setNavigationOnClickListener {
            activity?.currentFocus?.let { focus ->
                val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(focus.windowToken, 0)
            }
            // The close callback is posted 300 ms later instead of being called directly, which
            // gives the keyboard just hidden time to go away first.
            Handler().postDelayed({ closeCallback() }, 300)
        }
        remarkToolbar.title = getString(R.string.remark)
        photoPicker.setOnAddClickListener {
            remark.letIfValid { remark ->
                showImageSourceDialog(remark)
            }
        }
        photoPicker.setOnPhotoClickListener { remark, photo ->
            remark.letIfValid(photo) { remark, photo ->
                showFullScreenPhoto(remark, photo, completed)
            }
        }

        // onResume can run many times on the same toolbar, so the menu is inflated only when the
        // delete item is not already there, which avoids duplicate entries.
        if (remarkToolbar.menu?.findItem(R.id.menu_delete) == null) {
            remarkToolbar.inflateMenu(R.menu.menu_remark_fragment)
        }
        remarkToolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.menu_delete) {
                // Delete empties the remark rather than removing it: the flag is reset, the text
                // is cleared and its photos are cascade-deleted in one transaction. The fragment
                // closes even when the remark does not pass the check.
                remark.letIfValid {
                    Realm.getDefaultInstance()?.executeTransaction {
                        remark?.isUnsafe = false
                        remark?.text = null
                        remark?.photos?.deleteAllFromRealmCascade()
                    }
                }
                this.closeCallback()
            }
            true
        }

        updateViews()
    }

    override fun onPause() {
        super.onPause()
        // Stops text writes while paused; updateViews subscribes again on resume.
        disposable?.dispose()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object Factory {
        /**
         * Only sets fields; the fragment reads them in onResume and updateViews, so they must be
         * set before it is shown.
         */
        fun create(
            hideAppBar: Boolean = false,
            completed: Boolean = false,
            showTextInput: Boolean = true,
            closeCallback: () -> Unit = {}
        ): InspectionRemarkFragment {
            val fragment = InspectionRemarkFragment()
            fragment.hideAppBar = hideAppBar
            fragment.completed = completed
            fragment.showTextInput = showTextInput
            fragment.closeCallback = closeCallback
            return fragment
        }
    }

    override fun notifyRemarkChanged(remark: Remark?, photoAdded: Boolean) {

    }

}
