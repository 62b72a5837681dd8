/*
 * Shows one to-do item as a dashboard card. newInstance keeps the item object and also stores its
 * id and assign id in the arguments. onCreate uses those ids to look the item up through Model
 * when the fragment was recreated without it. onAttach requires the host to implement
 * ItemActionListener, and the execute button passes the item to that host. onStart fills the card
 * each time the fragment starts, choosing between a toolbox-meeting layout and a regular item
 * layout.
 */
package nl.obdebex.android.ui.dashboard

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import org.ocpsoft.prettytime.PrettyTime

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import nl.obdebex.android.R
import nl.obdebex.android.icons.CategoryIconResolver
import nl.obdebex.android.icons.OrganizationIconResolver
import nl.obdebex.android.model.objects.ToDoItem
import nl.obdebex.android.repository.Model

class DashboardItemFragment : Fragment() {

    /**
     * Set directly by newInstance or looked up in onCreate. If the lookup finds nothing it stays
     * null, and onStart then only wires the button and leaves the card's texts and icons as the
     * layout defines them.
     */
    private var toDoItem: ToDoItem? = null

    private var listener: ItemActionListener? = null

    /**
     * Both formats use Dutch month names.
     */
    private val dateFormat = SimpleDateFormat("d MMMM yyyy", Locale.forLanguageTag("nl-NL"))
    private val dateTimeFormat = SimpleDateFormat("d MMMM yyyy HH:mm", Locale.forLanguageTag("nl-NL"))

    override fun onStart() {
        super.onStart()
        requireView().findViewById<Button>(R.id.executeButton).apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    toDoItem?.let {
                        listener?.onItemExecute(it)
                    }
                }
            })
        }

        toDoItem?.let {
            // Show the certification icons
            requireView().findViewById<LinearLayout>(R.id.certifiedContainer).apply {
                // onStart runs again each time the fragment returns to the foreground, so clearing
                // first keeps certification icons from piling up.
                removeAllViews()
            }
            toDoItem?.certified?.forEach {
                ImageView(context).apply {
                    adjustViewBounds = true
                    // An organisation without a resolved icon still gets an empty ImageView added
                    // to the row.
                    OrganizationIconResolver.INSTANCE.getOrganizationIcon(it)?.let {
                        setImageDrawable(ResourcesCompat.getDrawable(context.resources, it, null))
                    }
                    // addView has to come before the cast below: layoutParams is null until the
                    // view has a parent, and LinearLayout then supplies its own params, which are
                    // MarginLayoutParams.
                    requireView().findViewById<LinearLayout>(R.id.certifiedContainer).addView(this)

                    (layoutParams as ViewGroup.MarginLayoutParams).let {
                        it.marginStart = resources.getDimensionPixelSize(R.dimen.medium_margin)
                    }
                }
            }

            // Check if we're meeting.
            val meetingDate = toDoItem?.toolbox?.blocks?.firstOrNull { it.meetingBlock != null }?.meetingBlock?.let {
                // The meeting date is taken from the first block that has a meetingBlock.
                it.meetingDate
            }

            // Initialize the text elements
            if (meetingDate != null) {
                // The button text changes only while the meeting is still ahead; for a past
                // meeting the layout's default text stays.
                if (Date().before(meetingDate)) {
                    requireView().findViewById<Button>(R.id.executeButton).apply {
                        text = getString(R.string.show_meeting_button_text)
                    }
                }

                requireView().findViewById<TextView>(R.id.date).apply {
                    text = dateTimeFormat.format(meetingDate) + " " + getString(R.string.toolbox_meeting_hour_def)
                }

                // Load the category icon
                requireView().findViewById<ImageView>(R.id.categoryIcon).setImageResource(R.drawable.cat_toolbox_meeting)

                // Set toolbox meeting name
                requireView().findViewById<TextView>(R.id.title).apply {
                    text = getString(R.string.toolbox_meeting_title)
                }

                // Set toolbox meeting location
                toDoItem?.toolbox?.blocks?.first()?.meetingBlock?.let {
                    // The location is read from the first block only. If that block has no
                    // meetingBlock or the location is empty, the description keeps its layout
                    // text.
                    if (!it.location.isNullOrEmpty()) {
                        requireView().findViewById<TextView>(R.id.description).apply {
                            text = getString(R.string.toolbox_meeting_location_label) + " " + it.location
                        }
                    }
                }
            } else {
                // Initialize the text elements
                if (toDoItem?.inspection != null) {
                    // Inspection items show their deadline as a plain date; without a deadline the
                    // date field is left untouched.
                    toDoItem?.deadline?.let {
                        requireView().findViewById<TextView>(R.id.date).apply {
                            text = dateFormat.format(it)
                        }
                    }
                } else {
                    requireView().findViewById<TextView>(R.id.date).apply {
                        // Other items show their date relative to now, in Dutch.
                        text = PrettyTime(Locale.forLanguageTag("nl-NL")).format(toDoItem?.date)
                    }
                }
                requireView().findViewById<TextView>(R.id.author).apply {
                    text = toDoItem?.author
                }
                requireView().findViewById<TextView>(R.id.title).apply {
                    text = toDoItem?.title
                }
                requireView().findViewById<TextView>(R.id.description).apply {
                    text = toDoItem?.description
                }

                // Load the category icon
                if (toDoItem?.inspection != null) {
                    // The inspection icon is set first, so a category icon resolved below replaces
                    // it.
                    requireView().findViewById<ImageView>(R.id.categoryIcon).setImageResource(R.drawable.cat_werkplekinspectie)
                }
                CategoryIconResolver.INSTANCE.getCategoryIcon(toDoItem?.category)?.let { iconId ->
                    requireView().findViewById<ImageView>(R.id.categoryIcon).apply {
                        setImageDrawable(
                            ResourcesCompat.getDrawable(
                                context.resources,
                                iconId,
                                null
                            )
                        )
                    }
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the listener makes attaching fail with a
        // RuntimeException.
        if (context is ItemActionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement ItemActionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A card the system makes again (rotation, process restore) finds its item by the ids in
        // its arguments.
        if (toDoItem == null) {
            toDoItem = Model.getCurrentUser()?.toDoItems?.where()?.equalTo(ToDoItem.ID, arguments?.getString(ToDoItem.ID))
                ?.equalTo(ToDoItem.ASSIGNID, arguments?.getString(ToDoItem.ASSIGNID))?.findFirst()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_dashboard_item, container, false)
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the reference keeps the fragment from holding on to the host after it detaches.
        listener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    interface ItemActionListener {
        fun onItemExecute(item: ToDoItem)
    }

    companion object {

        fun newInstance(item: ToDoItem): DashboardItemFragment {
            val fragment = DashboardItemFragment()
            // The direct reference saves a lookup for a new card, while the arguments are what
            // survive recreation and feed onCreate.
            fragment.toDoItem = item
            fragment.arguments = Bundle().apply {
                putString(ToDoItem.ID, item.id)
                putString(ToDoItem.ASSIGNID, item.assignId)
            }
            return fragment
        }
    }
}
