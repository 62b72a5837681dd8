package nl.obdebex.android.ui.inspection

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmList
import io.realm.RealmObjectChangeListener
import nl.obdebex.android.R
import nl.obdebex.android.model.objects.Remark
import nl.obdebex.android.model.objects.ToDoItem
import nl.obdebex.android.model.objects.inspection.Inspection
import nl.obdebex.android.model.objects.inspection.InspectionCategory
import nl.obdebex.android.model.objects.inspection.InspectionItem
import nl.obdebex.android.model.objects.inspection.InspectionItemResult
import nl.obdebex.android.ui.shared.photoselection.PhotoPickerFragment

class InspectionQuestionsFragment : PhotoPickerFragment() {
    /**
     * Saved in onPause from the first visible row and the top pixel offset of the first child,
     * then reapplied in onResume.
     */
    private var scrollPosition: Int = 0
    private var scrollOffset: Int = 0
    /**
     * Default Realm instance opened in onAttach and closed in onDetach.
     */
    private var realm: Realm? = null
    private var listener: OnInspectionQuestionInteractionListener? = null
    private var toDoItem: ToDoItem? = null
    private var adapter: InspectionQuestionsAdapter? = null
    private var inspection: Inspection? = null

    /**
     * Called from newInstance before the fragment is attached. The adapter does not exist yet, so
     * every listener uses a null-safe call. onDestroy removes them again.
     */
    private fun observeToDoItem(toDoItem: ToDoItem?) {
        this.toDoItem = toDoItem
        toDoItem?.addChangeListener(toDoItemListener)

        // The inspection is kept in its own field so onDestroy removes the listeners from the same
        // object they were added to.
        inspection = toDoItem?.inspection
        inspection?.addChangeListener(inspectionListener)
        inspection?.categories?.addChangeListener(categoriesListener)
    }

    private val toDoItemListener = RealmChangeListener<ToDoItem> {
        adapter?.notifyDataSetChanged()
    }

    private val inspectionListener = RealmObjectChangeListener<Inspection> { _, _ ->
        adapter?.notifyDataSetChanged()
    }

    private val categoriesListener = RealmChangeListener<RealmList<InspectionCategory>> {
        adapter?.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()

        // onStart has already built the adapter before onResume runs, so this refresh and the
        // scroll restore act on the current list.
        adapter?.notifyDataSetChanged()

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.inspectionRecyclerView)
        (recyclerView.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(scrollPosition, scrollOffset)
    }

    override fun notifyRemarkChanged(remark: Remark?, photoAdded: Boolean) {
        // Do nothing
    }

    override fun onStart() {
        super.onStart()

        // A new adapter is built on every start. Its remark lambda reads listener at call time, so
        // it forwards nothing once onDetach has cleared it.
        adapter = InspectionQuestionsAdapter(context, this, toDoItem, { inspectionItem, remark ->
            listener?.openRemark(inspectionItem, remark)
        })
        requireView().findViewById<RecyclerView>(R.id.inspectionRecyclerView).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.inspectionRecyclerView).adapter = adapter
    }

    fun getAdapter(): InspectionQuestionsAdapter? {
        return adapter
    }

    fun refreshAdapter() {
        adapter?.notifyDataSetChanged()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        realm = Realm.getDefaultInstance()

        if (context is OnInspectionQuestionInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString()
                    + " must implement OnInspectionQuestionInteractionListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_inspection_questions, container, false)
    }

    override fun onDetach() {
        super.onDetach()

        realm?.close()
        listener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()

        toDoItem?.removeChangeListener(toDoItemListener)
        inspection?.removeChangeListener(inspectionListener)
        inspection?.categories?.removeChangeListener(categoriesListener)
    }

    override fun onPause() {
        super.onPause()

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.inspectionRecyclerView)
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
        if (layoutManager != null) {
            scrollPosition = layoutManager.findFirstVisibleItemPosition()
            val startView = recyclerView.getChildAt(0)
            scrollOffset = startView?.top ?: 0
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface OnInspectionQuestionInteractionListener {
        fun openRemark(inspectionItem: InspectionItem, remark: Remark)
    }

    class InspectionQuestionsAdapter(private val context: Context?, private val photoPickerBaseFragment: PhotoPickerFragment, val toDoItem: ToDoItem?, val openRemarkListener: (item: InspectionItem, remark: Remark)->Unit) : RecyclerView.Adapter<InspectionQuestionViewHolder>() {
        override fun onBindViewHolder(holder: InspectionQuestionViewHolder, position: Int) {
            when (getItemViewType(position)) {
                0 -> {
                    // Binding sets the item and its result, which is created if absent, and
                    // forwards remark requests to openRemarkListener.
                    val view = holder.itemView as InspectionQuestionView

                    view.setInspectionItem(getItemAt(position))
                    view.setInspectionResult(getResultAt(position))
                    view.setOnOpenRemarkListener(object : InspectionQuestionView.OpenRemarkListener {
                        override fun openRemark(inspectionItem: InspectionItem, remark: Remark) {
                            openRemarkListener.invoke(inspectionItem, remark)
                        }
                    })
                    view.setPhotoPickerBaseFragment(photoPickerBaseFragment)
                }
                1 -> {
                    val category = getCategoryAt(position)
                    holder.itemView.findViewById<TextView>(R.id.categoryTitle)?.text = category?.title
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InspectionQuestionViewHolder {
            if (context == null) {
                return InspectionQuestionViewHolder(View(context))
            }
            val view = when (viewType) {
                0 -> {
                    // isComplete is read when the view is created, so a recycled view keeps the
                    // flag it was built with. Unknown types also get a question view.
                    val isComplete = toDoItem?.inspection?.results?.isComplete ?: false
                    InspectionQuestionView(context, isComplete)
                }
                1 -> {
                    LayoutInflater.from(context).inflate(R.layout.row_inspection_header, parent, false)
                }
                else -> {
                    val isComplete = toDoItem?.inspection?.results?.isComplete ?: false
                    InspectionQuestionView(context, isComplete)
                }
            }
            return InspectionQuestionViewHolder(view)
        }

        override fun getItemCount(): Int {
            var count = 0
            toDoItem?.inspection?.categories?.forEach {
                count += (it.items.count() + 1)
            }
            return count
        }

        /**
         * Positions past the last row fall through to 0. Tracing position 3 in the adapter
         * example: A's header and two items take it to 0, so B's header check returns 1.
         */
        override fun getItemViewType(position: Int): Int {
            var position = position

            toDoItem?.inspection?.categories?.forEach {
                if (position == 0) { return 1 }
                position--

                it.items.forEach {
                    if (position == 0) { return 0 }
                    position--
                }
            }
            return 0
        }

        /**
         * Decrements for the header before checking items, so a header position never reaches zero
         * on an item and returns null. Position 4: after A's header and items it is 1, B's header
         * makes it 0, and B's first item is returned.
         */
        private fun getItemAt(index: Int): InspectionItem? {
            var index = index

            toDoItem?.inspection?.categories?.forEach {
                index--

                it.items.forEach {
                    if (index == 0) { return it }
                    index--
                }
            }
            return null
        }

        /**
         * Skips a whole category, its items plus its header, per step and returns the category
         * whose header sits exactly at the index. An item position overshoots below zero and
         * yields null. Position 3: A subtracts 3, leaving 0 at B.
         */
        private fun getCategoryAt(index: Int): InspectionCategory? {
            var index = index

            toDoItem?.inspection?.categories?.forEach {
                if (index == 0) { return it }
                if (index < 0) { return null }
                index -= it!!.items.count()+1
            }

            return null
        }

        /**
         * Looks up the stored result by the item's id. When none exists it creates one with that
         * id in a write transaction and appends it to the inspection's result list, so binding a
         * question row persists an empty result. Header positions yield null.
         */
        private fun getResultAt(index: Int): InspectionItemResult? {
            var result: InspectionItemResult? = null

            val item = getItemAt(index)

            if (item != null) {
                val realmResults = toDoItem?.inspection?.results?.results?.where()?.equalTo(InspectionItemResult.ID, item.id)?.findAll()

                result = realmResults?.getOrNull(0)

                if (result == null) {
                    // No result stored for this item yet, so create one
                    Realm.getDefaultInstance()?.executeTransaction { realm ->
                        val newResult = realm.copyToRealm(InspectionItemResult().apply { id = item.id })
                        toDoItem?.inspection?.results?.results?.add(newResult)
                        result = newResult
                    }
                }
            }

            return result
        }
    }

    companion object InspectionQuestionsFactory {
        fun newInstance(toDoItem: ToDoItem?): InspectionQuestionsFragment {
            val fragment =
                    InspectionQuestionsFragment()
            fragment.observeToDoItem(toDoItem)
            return fragment
        }
    }
}

/**
 * Plain holder shared by header and question rows; the adapter reads the item view directly.
 */
class InspectionQuestionViewHolder(view: View) : RecyclerView.ViewHolder(view)
