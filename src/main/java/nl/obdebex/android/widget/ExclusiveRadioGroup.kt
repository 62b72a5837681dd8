package nl.obdebex.android.widget

import android.widget.CompoundButton

/**
 * Makes a set of buttons act like radio buttons: checking one unchecks the others and calls
 * onChecked with it, also when it is checked from code. The checked button can't be unchecked by
 * tapping it again, so one answer always stays chosen.
 */
class ExclusiveRadioGroup(private val buttons: Array<CompoundButton>, private val onChecked: (CompoundButton) -> Unit) {
    init {
        buttons.forEach { button ->
            button.setOnCheckedChangeListener { checkedButton, isChecked ->
                if (isChecked) {
                    // Each uncheck re-enters this listener with isChecked false. That branch sees
                    // this button checked and does nothing.
                    buttons.filter { it !== checkedButton }.forEach { it.isChecked = false }
                    onChecked(checkedButton)
                } else if (buttons.none { it.isChecked }) {
                    // Only a tap on the chosen button empties the group. Checking it again also
                    // calls onChecked once more.
                    checkedButton.isChecked = true
                }
            }
        }
    }
}
