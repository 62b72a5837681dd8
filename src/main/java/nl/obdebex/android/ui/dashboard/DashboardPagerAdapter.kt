package nl.obdebex.android.ui.dashboard

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import nl.obdebex.android.model.objects.ToDoItem
import nl.obdebex.android.model.objects.User

/**
 * A dashboard card per open to-do item of the user (the completed ones are in the bottom sheet).
 * The number of cards goes to countCallback whenever the items are read again.
 */
class DashboardPagerAdapter(
    private val context: Context,
    fragmentManager: FragmentManager,
    private val user: User,
    private val countCallback: (Int) -> Unit
) : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    /**
     * Read during construction, so countCallback is already called while the adapter is being
     * built.
     */
    private var items: List<ToDoItem> = openItems()

    private fun openItems(): List<ToDoItem> {
        // A deleted user gives no cards. An item is open unless its toolbox or inspection results
        // are complete; missing results count as open.
        val open = if (!user.isValid) emptyList() else user.toDoItems.filter {
            it.isValid && it.toolbox?.results?.isComplete != true && it.inspection?.results?.isComplete != true
        }
        countCallback(open.size)
        return open
    }

    override fun notifyDataSetChanged() {
        // Read again before super, so the pager counts the new list.
        items = openItems()
        super.notifyDataSetChanged()
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Fragment = DashboardItemFragment.newInstance(items[position])

    // Every card is made anew after a change, so a card never shows another item's data.
    override fun getItemPosition(`object`: Any): Int = POSITION_NONE
}
