package nl.obdebex.android.ui.inspection

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import io.realm.Realm
import nl.obdebex.android.R
import nl.obdebex.android.model.objects.ToDoItem
import nl.obdebex.android.model.objects.inspection.InspectionItemResult
import nl.obdebex.android.util.setOnKeyboardToggleListener

class InspectionFinishFragment : Fragment() {
    private var toDoItem: ToDoItem? = null
    private var remarkFragment: InspectionRemarkFragment? = null
    private var listener: OnInspectionRemarkInteractionListener? = null

    /**
     * Stops at the first failing rule. A project id is needed when the item is self-assignable or
     * its project number is "ITI". Then every item of every category needs a stored result, a
     * non-empty answer, and remark text if the answer is "nok". Each failure shows a toast except
     * a missing result row. Example: a second item answered "nok" with empty remark text returns
     * false with the remark message. use closes the Realm even on these early returns.
     */
    private fun validateAnswers(): Boolean {
        Realm.getDefaultInstance()?.use { realm ->
            val results = toDoItem?.inspection?.results?.results
            val selfAssignable = toDoItem?.selfAssignable ?: false
            val projectRequired = selfAssignable || toDoItem?.inspection?.projectNumber == "ITI"

            if (projectRequired && toDoItem?.inspection?.results?.projectId == null) {
                Toast.makeText(context, getString(R.string.no_project_filled_in), Toast.LENGTH_SHORT).show()
                return false
            }

            toDoItem?.inspection?.categories?.forEach {
                it?.items?.forEach {
                    val result = results?.where()?.equalTo(InspectionItemResult.ID, it.id)?.findFirst()
                    if (result == null) {
                        return false
                    }

                    if (result.result.isNullOrEmpty()) {
                        Toast.makeText(context, getString(R.string.answer_all_questions_message), Toast.LENGTH_SHORT).show()
                        return false
                    }

                    if (result.result == "nok" && result.remark?.text.isNullOrEmpty()) {
                        Toast.makeText(context, getString(R.string.answer_add_remark_to_nok_answer), Toast.LENGTH_SHORT).show()
                        return false
                    }
                }
            }
        }

        return true
    }

    fun setToDoItem(toDoItem: ToDoItem?) {
        this.toDoItem = toDoItem
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, so the remark fragment is recreated with the current completion
        // flag and replaces whatever the container held.
        val isComplete = toDoItem?.inspection?.results?.isComplete ?: false
        remarkFragment = InspectionRemarkFragment.create(true, isComplete)

        // Only a remark that is still valid in Realm is bound to the new fragment.
        toDoItem?.inspection?.results?.remarks?.takeIf { it.isValid }?.let { remark ->
            remarkFragment?.bind(null, remark)
        }

        childFragmentManager.beginTransaction().replace(requireView().findViewById<FrameLayout>(R.id.remarkContainer).id, remarkFragment as InspectionRemarkFragment).commit()

        if (toDoItem?.inspection?.results?.isComplete == true) {
            requireView().findViewById<Button>(R.id.finishButton).text = getString(R.string.close_inspection)
        }

        // Failed validation keeps the user on this screen; only a pass reaches the host.
        requireView().findViewById<Button>(R.id.finishButton).setOnClickListener {
            if (validateAnswers()) {
                listener?.onFinishRequested()
            }
        }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Fails fast with a RuntimeException when the host does not implement the listener;
        // onDetach clears the reference again.
        if (context is OnInspectionRemarkInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString()
                    + " must implement OnInspectionRemarkInteractionListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_inspection_remark, container, false).apply {
            // Hides the finish button while the keyboard is shown, looking the button up through
            // the fragment's view when the callback fires.
            this?.setOnKeyboardToggleListener { keyboardVisible ->
                view?.findViewById<Button>(R.id.finishButton)?.apply {
                    visibility = if (keyboardVisible) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                }
            }
        }
    }

    override fun onDetach() {
        super.onDetach()

        listener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    interface OnInspectionRemarkInteractionListener {
        fun onFinishRequested()
    }

    companion object RemarkFragmentFactory {
        fun newInstance(toDoItem: ToDoItem?): InspectionFinishFragment {
            val fragment = InspectionFinishFragment()
            fragment.setToDoItem(toDoItem)
            return fragment
        }
    }
}
