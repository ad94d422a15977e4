/*
 * Drives the inverter search screen under Robolectric. It covers discovery over the emulated Wi-Fi
 * that lists the device StandInInverter describes, the snackbar shown when nothing answers,
 * choosing a saved inverter, and removing one. Each test calls open(), which sets the shared
 * screen field; the list and rows helpers and the @After hook read that field, so open() must run
 * in every test. Inverters are saved before open() so that they are present when the screen is set
 * up.
 */
package com.brireria.trannergymonitor

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.brireria.trannergymonitor.activity.FindInvertersActivity
import com.brireria.trannergymonitor.activity.InverterInfoActivity
import com.brireria.trannergymonitor.adapter.InverterAdapter
import com.brireria.trannergymonitor.model.Inverter
import com.orm.SugarRecord
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FindInvertersTest {
    private lateinit var screen: FindInvertersActivity

    private fun open(): FindInvertersActivity {
        screen = Robolectric.buildActivity(FindInvertersActivity::class.java).setup().get()
        return screen
    }

    private fun list(id: Int) = screen.findViewById<ListView>(id)

    /**
     * A list that has no adapter yet counts as having no rows, instead of failing on a null cast.
     */
    private fun rows(id: Int) = (list(id).adapter as InverterAdapter?)?.inverters ?: emptyList<Inverter>()

    /** Each test waits for the discovery it started, so that the next one can listen on its port. */
    @After
    fun discoveryEnds() {
        runUntil { screen.findViewById<View>(R.id.loading).visibility == View.GONE }
    }

    @Test
    fun discoveryListsTheStandInOnceBesideTheSavedInverters() {
        // Wi-Fi at HOST_IP by default, so that discovery searches the device's network.
        StandInInverter.connectWifi()
        Inverter().apply { serialNumber = "1000" }.save()
        open()
        // The loading view going GONE marks the end of discovery. The result is asserted so that a
        // timeout fails the test here rather than in the list checks.
        assertTrue(runUntil { screen.findViewById<View>(R.id.loading).visibility == View.GONE })

        val found = rows(R.id.foundInvertersList)
        // Exactly one found row: the device is listed once, and the saved inverter 1000 stays in
        // the saved list only.
        assertEquals(1, found.size)
        assertEquals(StandInInverter["SERIAL"], found[0].serialNumber)
        assertEquals(StandInInverter["DEVICE_IP"], found[0].ip)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.savedInvertersView).visibility)
        assertEquals(listOf("1000"), rows(R.id.savedInvertersList).map { it.serialNumber })
    }

    @Test
    fun noAnswerShowsTheSnackbar() {
        // Wi-Fi on the loopback address, where no device answers discovery.
        StandInInverter.connectWifi("127.0.0.1")
        open()
        runUntil { screen.findViewById<View>(R.id.loading).visibility == View.GONE }

        assertTrue(rows(R.id.foundInvertersList).isEmpty())
        // The snackbar text can appear after the loading view hides, so it is awaited rather than
        // checked once.
        assertTrue(runUntil { "No inverters found" in screen.window.decorView.texts() })
    }

    @Test
    fun choosingAnInverterAsksForAMissingSerialAndOpensIt() {
        // A saved inverter with an IP and no serial, so choosing it has to ask for a serial.
        Inverter().apply { ip = "127.0.0.9" }.save()
        open()
        val saved = list(R.id.savedInvertersList)
        saved.performItemClick(null, 0, 0)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Confirming the serial dialog while its field is empty opens nothing; the idle runs any
        // posted work before that is checked.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(screen).nextStartedActivity)

        saved.performItemClick(null, 0, 0)
        val serialDialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog's text field is found by walking its view tree, because the test looks it up
        // by type rather than by id.
        findEditText(serialDialog.window!!.decorView)!!.setText("2468")
        serialDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val opened = shadowOf(screen).nextStartedActivity
        assertEquals(InverterInfoActivity::class.java.name, opened.component!!.className)
        assertEquals("2468", opened.getStringExtra("INVERTER"))
        assertEquals("2468", screen.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("default_inverter", null))
        assertEquals("127.0.0.9", SugarRecord.find(Inverter::class.java, "serial_number = ?", "2468")[0].ip)
        assertTrue(screen.isFinishing)
    }

    /**
     * Depth-first search that returns the first EditText in the tree, or null when there is none.
     */
    private fun findEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEditText(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun removingASavedInverterAsksFirst() {
        Inverter().apply { serialNumber = "1357" }.save()
        open()
        val saved = list(R.id.savedInvertersList)
        // The long-click listener is called directly, with a null view and position 0, the first
        // saved row.
        val longClick = { saved.onItemLongClickListener.onItemLongClick(saved, null, 0, 0) }

        // Cancelling the confirmation keeps the record, and the count is checked right after the
        // click.
        longClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.NEGATIVE).performClick()
        assertEquals(1, SugarRecord.count<Inverter>(Inverter::class.java))

        // Confirming deletes the record, empties the saved list and hides the saved section.
        longClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals(0, SugarRecord.count<Inverter>(Inverter::class.java))
        assertTrue(rows(R.id.savedInvertersList).isEmpty())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.savedInvertersView).visibility)
    }
}
