/*
 * Screen for choosing an inverter. It shows inverters already stored through Sugar ORM and runs a
 * network discovery through InverterController that fills a second list. Tapping an entry in
 * either list goes through showInverter, which asks for a serial number if one is missing, saves
 * the inverter, stores it as the default and opens InverterInfoActivity. Long-pressing a saved
 * entry offers to delete it. Discovery results arrive through callbacks that post every UI change
 * with runOnUiThread, and the isLoading flag stops a second discovery from starting while one is
 * running.
 */
package com.brireria.trannergymonitor.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.google.android.material.snackbar.Snackbar
import com.orm.SugarRecord
import com.brireria.trannergymonitor.R
import com.brireria.trannergymonitor.adapter.InverterAdapter
import com.brireria.trannergymonitor.controller.InverterController
import com.brireria.trannergymonitor.model.Inverter
import com.brireria.trannergymonitor.util.getDimensionFromAttribute
import com.brireria.trannergymonitor.util.notNull
import kotlinx.android.synthetic.main.activity_find_inverters.*
import kotlinx.coroutines.launch

class FindInvertersActivity : AppCompatActivity() {

    /**
     * Alias for the activity, so code inside lambdas and apply blocks can pass it without a
     * qualified this.
     */
    val context = this
    /**
     * Filled by discovery callbacks and cleared at the start of each refresh; the saved list below
     * is loaded once in onCreate and shrinks when entries are deleted.
     */
    val foundInverters = arrayListOf<Inverter>()
    val savedInverters = arrayListOf<Inverter>()
    /**
     * Stays true from the start of refresh until onComplete, and refresh returns early while it is
     * set.
     */
    private var isLoading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_find_inverters)

        setTitle(R.string.activity_find_inverters)

        val inverterListAdapter = InverterAdapter(this, savedInverters)
        savedInvertersList.adapter = inverterListAdapter

        // One listener serves both lists because it reads the adapter from whichever AdapterView
        // was clicked.
        val onItemClickListener = AdapterView.OnItemClickListener { adapterView, _, position, _ ->
            val adapter = adapterView.adapter as InverterAdapter
            adapter.getItem(position).notNull {
                showInverter(it)
            }
        }

        foundInvertersList.setOnItemClickListener(onItemClickListener)
        savedInvertersList.setOnItemClickListener(onItemClickListener)

        savedInvertersList.setOnItemLongClickListener { _, _, position, _ ->
            val inverter = inverterListAdapter.getItem(position)

            // Only inverters with a database id can be removed. Returning false leaves the long
            // press unconsumed, so no dialog opens.
            if (inverter?.id == null) {
                return@setOnItemLongClickListener false
            }

            lifecycleScope.launch {
                val dialog = MaterialStyledDialog.Builder(context)
                    .setDescription(R.string.remove_saved_inverter)
                    .setIcon(R.drawable.ic_delete_white_24dp)
                    .setHeaderColor(android.R.color.holo_red_light)
                    .setPositiveText(R.string.remove)
                    .setNegativeText(android.R.string.cancel)
                    .onPositive { _ ->
                        inverter.delete()
                        // The list and adapter are updated by hand after the row is deleted, and
                        // the saved section is hidden once it becomes empty.
                        savedInverters.remove(inverter)
                        inverterListAdapter.notifyDataSetChanged()
                        if (savedInverters.size == 0) {
                            savedInvertersView.visibility = View.GONE
                        }
                    }
                    .build()

                dialog.positiveButton()?.updateTextColor(resources.getColor(android.R.color.holo_red_light))
                dialog.negativeButton()?.updateTextColor(Color.GRAY)

                dialog.show()
            }

            true
        }

        // Passing null as the where clause loads every stored Inverter row.
        val allInverters = SugarRecord.find(Inverter::class.java, null)
        savedInverters.addAll(allInverters)
        if (savedInverters.size > 0) {
            savedInvertersView.visibility = View.VISIBLE
            inverterListAdapter.notifyDataSetChanged()
        }

        // Discovery starts as soon as the screen opens.
        refresh()
    }

    private fun refresh() {
        if (isLoading) {
            return
        }

        setLoading(true)

        // Old results are dropped before each scan. The list on screen keeps showing the previous
        // adapter until the first new result replaces it.
        foundInverters.clear()

        InverterController.discoverInverters(
            context,
            onComplete = {
                runOnUiThread {
                    setLoading(false)

                    if (foundInverters.isEmpty()) {
                        Snackbar.make(mainLayout, R.string.error_no_inverters_found, 4000).show()
                    } else {
                        (foundInvertersList.adapter as InverterAdapter).apply {
                            notifyDataSetChanged()
                        }
                    }
                }
            },
            onDiscover = { inverter ->
                runOnUiThread {
                    // Duplicates are detected with Inverter equality, so an inverter reported more
                    // than once appears in the list only once.
                    if (!foundInverters.contains(inverter)) {
                        foundInverters.add(inverter)
                    }

                    // These prints are debug output only and have no effect on the screen.
                    println("Found inverter list ${System.identityHashCode(foundInvertersList)} updated")
                    println("Notify data set changed")

                    foundInvertersList.visibility = View.VISIBLE
                    // A fresh adapter is attached on every find because the list may have had none
                    // before the first result; onComplete casts the existing adapter and would
                    // fail if nothing was found yet.
                    foundInvertersList.adapter = InverterAdapter(context, foundInverters)
                }
            }
        )
    }

    fun showInverter(inverter: Inverter) {
        // If the serial number is null or blank, a dialog asks for one first. OK with non-blank
        // text stores the text and calls this method again, which then reaches the save path.
        // Blank input or Cancel closes the dialog and leaves the inverter unchanged.
        if (inverter.serialNumber == null || inverter.serialNumber!!.isBlank()) {
            val builder = AlertDialog.Builder(this)

            builder.setTitle(R.string.serial_number_dialog_title)

            val containerParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            val container = LinearLayout(this).apply {
                val padding = getDimensionFromAttribute(this@FindInvertersActivity, R.attr.dialogPreferredPadding)
                setPadding(padding, padding, padding, padding)
                layoutParams = containerParams
            }

            val input = EditText(this).apply {
                // Asks for a numeric keyboard that also allows a decimal point.
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                layoutParams = containerParams
                hint = "0123456789"
            }

            container.addView(input)

            builder.setView(container)

            builder.setPositiveButton(android.R.string.ok) { _, _ ->
                if (input.text.toString().isBlank()) {
                    return@setPositiveButton
                }

                inverter.serialNumber = input.text.toString()

                showInverter(inverter)
            }
            builder.setNegativeButton(android.R.string.cancel, null)

            builder.show()

            return
        }

        // Saving here is what lets a newly discovered inverter show up in the saved list the next
        // time this screen opens.
        inverter.save()

        // Stores the serial number under default_inverter in the private settings preferences.
        getSharedPreferences("settings", MODE_PRIVATE).edit {
            putString("default_inverter", inverter.serialNumber)
        }

        println("Showing ${inverter.serialNumber}")

        val i = Intent(this, InverterInfoActivity::class.java)
        // The next screen receives only the serial number. Calling finish removes this screen, so
        // Back does not return to it.
        i.putExtra("INVERTER", inverter.serialNumber)
        startActivity(i)

        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_find_inverters, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_refresh -> {
                // A tap while a scan is running is ignored because refresh checks isLoading.
                refresh()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Shows the progress indicator in place of the found list while loading and swaps them back
     * afterwards.
     */
    fun setLoading(isLoading: Boolean) {
        this.isLoading = isLoading

        if (isLoading) {
            loading.visibility = View.VISIBLE
            foundInvertersList.visibility = View.GONE
        } else {
            loading.visibility = View.GONE
            foundInvertersList.visibility = View.VISIBLE
        }
    }
}
