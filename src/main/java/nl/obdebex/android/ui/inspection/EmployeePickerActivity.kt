/*
 * Shows every known employee in a multiple-choice list and ticks those whose ids the inspection's
 * results already hold. Each tap is written straight into those results in a Realm transaction,
 * which also flags them modified. There is no separate save step: the up button just closes the
 * screen.
 */
package nl.obdebex.android.ui.inspection

import android.os.Bundle
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.ListView
import io.realm.Realm
import nl.obdebex.android.R
import nl.obdebex.android.base.SplashActivity
import nl.obdebex.android.model.objects.ToDoItem
import nl.obdebex.android.repository.Model

/**
 * Ticks the employees taking part in the inspection given as "inspectionId". The ticked ones are
 * kept as employee ids in the inspection's results, which are then marked modified.
 */
class EmployeePickerActivity : SplashActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_employee_picker)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Several to-do items can share this id, so the first one that has an inspection is used.
        // If none matches, results stays null and taps change nothing stored.
        val results = Realm.getDefaultInstance().where(ToDoItem::class.java)
                .equalTo(ToDoItem.ID, intent.getStringExtra("inspectionId")).findAll()
                .firstOrNull { it.inspection != null }?.inspection?.results
        val employees = Model.getEmployees()?.toList() ?: emptyList()
        findViewById<ListView>(R.id.employeeList).apply {
            choiceMode = ListView.CHOICE_MODE_MULTIPLE
            adapter = ArrayAdapter(this@EmployeePickerActivity, android.R.layout.simple_list_item_multiple_choice,
                    employees.map { it.fullNameReverse })
            // List rows and employees share positions, so row i stands for employee i.
            employees.forEachIndexed { index, employee -> setItemChecked(index, results?.employees?.contains(employee.id) == true) }
            setOnItemClickListener { _, _, position, _ ->
                Realm.getDefaultInstance().executeTransaction {
                    val id = employees[position].id
                    // The id is removed first and added back only when the row is now ticked. A
                    // tap therefore never adds a second copy, and unticking a row drops the id.
                    results?.employees?.remove(id)
                    // By the time this listener runs, ListView has already toggled the row, so
                    // this reads the state after the tap.
                    if (isItemChecked(position)) {
                        results?.employees?.add(id)
                    }
                    results?.isModified = true
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
