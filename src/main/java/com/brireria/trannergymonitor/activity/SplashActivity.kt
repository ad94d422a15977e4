package com.brireria.trannergymonitor.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.brireria.trannergymonitor.R
import com.brireria.trannergymonitor.controller.InverterController
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * SplashActivity displays a splash screen and then opens the default inverter or the find inverters screen
 */
class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // The coroutine is tied to the activity lifecycle, so leaving the screen within the 2000
        // ms delay cancels it and nothing is started.
        lifecycleScope.launch {
            delay(2000L)

            val settings = getSharedPreferences("settings", Context.MODE_PRIVATE)
            val serialNumber = settings.getString("default_inverter", null)
            // A serial number that is saved but no longer resolves to an inverter falls through to
            // the find screen, as does a missing one.
            val inverter = if (serialNumber != null) InverterController.getInverter(serialNumber) else null
            if (serialNumber != null && inverter != null) {
                // If there is a default inverter, go there
                val inverterIntent = Intent(this@SplashActivity, InverterInfoActivity::class.java)
                // The receiving screen reads the serial number from the "INVERTER" extra.
                inverterIntent.putExtra("INVERTER", serialNumber)
                startActivity(inverterIntent)
            } else {
                // Else go to find inverters screen
                val findIntent = Intent(this@SplashActivity, FindInvertersActivity::class.java)
                startActivity(findIntent)
            }
        }
    }
}
