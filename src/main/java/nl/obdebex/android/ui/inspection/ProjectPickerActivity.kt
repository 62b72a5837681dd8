/*
 * Lets the user pick the project for an inspection's results, either from the projects stored in
 * Realm or by entering a new one. Either way, the choice goes back to the caller as "project_id".
 */
package nl.obdebex.android.ui.inspection

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import io.realm.Realm
import java.util.UUID
import nl.obdebex.android.R
import nl.obdebex.android.base.SplashActivity
import nl.obdebex.android.model.objects.Project
import nl.obdebex.android.repository.Model

/**
 * Picks the project of an inspection's results: one of the known projects, or a new one entered
 * here. A new project gets a local id until the server has taken it in; Model.submitProject reuses
 * a matching known project or posts the new one. The chosen id goes back as "project_id".
 */
class ProjectPickerActivity : SplashActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_project_picker)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val projects = Realm.getDefaultInstance().where(Project::class.java).findAll()
                .sortedBy { it.omschrijving?.lowercase() }
        findViewById<ListView>(R.id.projectList).apply {
            adapter = ArrayAdapter(this@ProjectPickerActivity, android.R.layout.simple_list_item_1,
                    projects.map { listOfNotNull(it.externalId?.ifBlank { null }, it.omschrijving, it.opdrachtgever).joinToString(" - ") })
            setOnItemClickListener { _, _, position, _ -> returnProject(projects[position]) }
        }

        findViewById<Button>(R.id.newProjectButton).setOnClickListener {
            val name = findViewById<EditText>(R.id.newProjectName).text.toString().trim()
            val customer = findViewById<EditText>(R.id.newProjectCustomer).text.toString().trim()
            // Both fields are required; they are trimmed first, so spaces alone count as empty.
            if (name.isEmpty() || customer.isEmpty()) {
                Toast.makeText(this, R.string.project_picker_fill_in, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val project = Project().apply {
                // A random local id stands for the project until the server has taken it in.
                id = UUID.randomUUID().toString()
                omschrijving = name
                opdrachtgever = customer
            }
            // Both callbacks are posted to the UI thread, because they may arrive on another one.
            // The success callback gets the project to return, which may be a matching known
            // project rather than this new one.
            Model.submitProject(project, { runOnUiThread { returnProject(it) } }, {
                runOnUiThread { Toast.makeText(this, R.string.project_picker_failed, Toast.LENGTH_SHORT).show() }
            })
        }
    }

    private fun returnProject(project: Project) {
        // Only the id goes back, so the caller has to look the project up again itself.
        setResult(Activity.RESULT_OK, Intent().putExtra("project_id", project.id))
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Leaving this way sets no result, so the caller gets RESULT_CANCELED and no project id.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
