/*
 * Shows the latest reading for one inverter, chosen by the serial number passed in the "INVERTER"
 * extra. onCreate looks the inverter up and calls refresh. refresh then runs a lifecycle coroutine
 * that hides the content behind a progress bar, collects a fresh reading, saves it or falls back
 * to the stored one, and hands the result to setInfo. setInfo fills each value view, wires taps to
 * a detail screen keyed by a property name, and wires a long press on the energy total that resets
 * its zero point. The isLoading flag, written only through setLoading, stops a second refresh from
 * starting while one is suspended.
 */
package com.brireria.trannergymonitor.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope

import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.google.android.material.snackbar.Snackbar
import com.brireria.trannergymonitor.R
import com.brireria.trannergymonitor.controller.InverterController
import com.brireria.trannergymonitor.controller.InverterInfoController
import com.brireria.trannergymonitor.model.Inverter
import com.brireria.trannergymonitor.model.InverterInfo
import com.brireria.trannergymonitor.util.notNull
import com.brireria.trannergymonitor.util.parentView
import com.brireria.trannergymonitor.view.InverterInfoView
import com.brireria.trannergymonitor.view.PrefixSuffixTextView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import kotlinx.coroutines.launch

class InverterInfoActivity : AppCompatActivity() {

    /**
     * Set once in onCreate before refresh runs; the reset dialog changes and saves this same
     * object.
     */
    private lateinit var inverter: Inverter
    private var isLoading = false
    /**
     * Kept so code inside the coroutine lambdas can name the activity, since a bare this there is
     * the coroutine scope.
     */
    private val context = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inverter_info)

        // Both !! here throw if the extra is absent or no inverter matches the serial number, so
        // this screen needs a known inverter.
        val serialNumber = intent.getStringExtra("INVERTER")!!
        title = "Inverter $serialNumber"

        inverter = InverterController.getInverter(serialNumber)!!

        refresh()
    }

    /**
     * Everything runs on the main thread, so the guard only blocks a call made while collectInfo
     * is suspended; isLoading is cleared as soon as it returns.
     */
    private fun refresh() {
        if (isLoading)
            return

        lifecycleScope.launch {
            setLoading(true)
            var info = InverterInfoController.collectInfo(inverter)
            setLoading(false)

            // A fresh reading is saved before it is shown; null means none came back, and the
            // stored reading is used with a 4000 ms snackbar.
            if (info != null) {
                info.save()
            } else {
                // Fall back to the last stored reading
                info = InverterInfoController.getLatestInfo(inverter)
                Snackbar.make(
                    findViewById<ConstraintLayout>(R.id.mainLayout),
                    R.string.error_no_inverter_info_received,
                    4000
                ).show()
            }
            // The fallback can also be null, for example when nothing was ever stored; the views
            // then keep whatever they showed before.
            info.notNull { setInfo(it) }
        }
    }

    /**
     * Each call looks the views up again and sets their listeners anew, which replaces rather than
     * stacks the handlers from an earlier refresh. Each tap passes a property key that reaches
     * InverterInfoDetailActivity as the "PROPERTY" extra.
     */
    fun setInfo(info: InverterInfo) {
        // Medium date style and short time style, in the device locale.
        findViewById<TextView>(R.id.timestamp)
            .text = SimpleDateFormat.getDateTimeInstance(
                SimpleDateFormat.MEDIUM,
                SimpleDateFormat.SHORT
            ).format(Date(info.timestamp))
        findViewById<TextView>(R.id.serial_number)
            .text = info.serialNumber
        findViewById<PrefixSuffixTextView>(R.id.temperature)
            .text = "%.1f".format(info.temperature)

        // Only uIn1, iIn1, uOut1, iOut1 and pOut1 are shown. Most values get one decimal,
        // frequency gets two, and wattage is printed unformatted.
        findViewById<InverterInfoView>(R.id.input_voltage)
            .setValue("%.1f".format(info.uIn1))
        findViewById<InverterInfoView>(R.id.input_voltage)
            .parentView.setOnClickListener { showInfoDetails("input_voltage") }

        findViewById<InverterInfoView>(R.id.input_amperage)
            .setValue("%.1f".format(info.iIn1))
        findViewById<InverterInfoView>(R.id.input_amperage)
            .parentView.setOnClickListener { showInfoDetails("input_amperage") }

        findViewById<InverterInfoView>(R.id.output_voltage)
            .setValue("%.1f".format(info.uOut1))
        findViewById<InverterInfoView>(R.id.output_voltage)
            .parentView.setOnClickListener { showInfoDetails("output_voltage") }

        findViewById<InverterInfoView>(R.id.output_amperage)
            .setValue("%.1f".format(info.iOut1))
        findViewById<InverterInfoView>(R.id.output_amperage)
            .parentView.setOnClickListener { showInfoDetails("output_amperage") }

        findViewById<InverterInfoView>(R.id.output_frequency)
            .setValue("%.2f".format(info.fOut))
        findViewById<InverterInfoView>(R.id.output_frequency)
            .parentView.setOnClickListener { showInfoDetails("output_frequency") }

        findViewById<InverterInfoView>(R.id.output_wattage)
            .setValue(info.pOut1.toString())
        findViewById<InverterInfoView>(R.id.output_wattage)
            .parentView.setOnClickListener { showInfoDetails("output_wattage") }

        findViewById<InverterInfoView>(R.id.energy_total)
            .setValue("%.1f".format(info.totalEnergy))
        // A long press, not a tap, opens the reset dialog; returning true consumes the press.
        findViewById<InverterInfoView>(R.id.energy_total)
            .parentView.setOnLongClickListener {
                lifecycleScope.launch {
                    val dialog = MaterialStyledDialog.Builder(context)
                        .setDescription(R.string.reset_energy_total)
                        .setIcon(R.drawable.ic_reset_white_24dp)
                        .setIconAnimation(R.anim.rotate)
                        .setHeaderColor(R.color.colorPrimary)
                        .setPositiveText(R.string.reset)
                        .setNegativeText(android.R.string.cancel)
                        .onPositive {
                            // The current eTotal becomes the new baseline and is saved at once, so
                            // it applies to later readings too.
                            inverter.energyZero = info.eTotal
                            inverter.save()

                            // This redraws from the same info object, whose totalEnergy counts
                            // from its inverter's energyZero; a stored reading loads its own copy
                            // of the inverter, so it is pointed at this one.
                            info.inverter = inverter
                            findViewById<InverterInfoView>(R.id.energy_total)
                                .setValue("%.1f".format(info.totalEnergy))
                        }.build()
                    // negativeButton() may return null, hence the safe call before recolouring it.
                    dialog.negativeButton()?.updateTextColor(Color.GRAY)
                    dialog.show()
                }
                true
            }

        // Only the day of month is reset here; getInfo widens the window to the start of the 1st,
        // so readings from all of that day count.
        val startOfMonth = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1) }
        val infoThisMonth = InverterInfoController.getInfo(
            inverter,
            startOfMonth.time,
            Date()
        )
        // At least two readings are needed because the figure is a difference: last eTotal 1520.4
        // minus first 1493.9 shows 26.5. Fewer readings or null shows "?".
        if (infoThisMonth != null && infoThisMonth.count() > 1)
            findViewById<InverterInfoView>(R.id.energy_this_month)
                .setValue("%.1f".format(infoThisMonth.last().eTotal - infoThisMonth.first().eTotal))
        else
            findViewById<InverterInfoView>(R.id.energy_this_month)
                .setValue("?")
        findViewById<InverterInfoView>(R.id.energy_this_month)
            .parentView.setOnClickListener { showInfoDetails("energy_month") }

        findViewById<InverterInfoView>(R.id.energy_today)
            .setValue("%.1f".format(info.eToday))
        findViewById<InverterInfoView>(R.id.energy_today)
            .parentView.setOnClickListener { showInfoDetails("energy_today") }
    }

    /**
     * Passes the serial number rather than the object, so the detail screen looks the inverter up
     * itself.
     */
    private fun showInfoDetails(property: String) {
        val intent = Intent(this, InverterInfoDetailActivity::class.java)
        intent.putExtra("INVERTER", inverter.serialNumber)
        intent.putExtra("PROPERTY", property)
        startActivity(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_inverter, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        val id = item.itemId

        // Refresh consumes the event; changing inverter falls through to super after starting the
        // finder.
        if (id == R.id.action_refresh) {
            refresh()
            return true
        } else if (id == R.id.action_change_inverter) {
            // finish removes this screen so Back from the finder does not return to the old
            // inverter.
            startActivity(Intent(this, FindInvertersActivity::class.java))
            finish()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * The progress bar and the scroll view swap visibility, so stale values stay hidden while
     * loading.
     */
    fun setLoading(isLoading: Boolean) {
        this.isLoading = isLoading

        if (isLoading) {
            findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
            findViewById<ScrollView>(R.id.content).visibility = View.GONE
        } else {
            findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
            findViewById<ScrollView>(R.id.content).visibility = View.VISIBLE
        }
    }
}
