/*
 * Shows a mutable list of Inverter objects as two-line list rows, with the serial number on the
 * first line and the IP address on the second. getView fetches each row's inverter through
 * getItem, which returns null instead of throwing for a position outside the list.
 */
package com.brireria.trannergymonitor.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.brireria.trannergymonitor.R
import com.brireria.trannergymonitor.model.Inverter

/**
 * An adapter to show inverters in a list.
 */
class InverterAdapter(val context: Context, val inverters: MutableList<Inverter>) : BaseAdapter() {
    override fun getCount(): Int {
        return inverters.size
    }

    override fun getItem(position: Int): Inverter? {
        return inverters.getOrNull(position)
    }

    override fun getItemId(position: Int): Long {
        // The id is the item's hashCode, and a position past the end gives a null item and an id
        // of 0.
        return getItem(position).hashCode().toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val convertView = convertView ?: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, null)

        val inverter = getItem(position)
        if (inverter != null) {
            // Create text for serial number
            val serialNumber = if (inverter.serialNumber != null && inverter.serialNumber!!.isNotBlank())
                "S/N: " + inverter.serialNumber
            else
                "S/N: " + context.getText(R.string.unknown)

            val text1 = convertView.findViewById<TextView>(android.R.id.text1)
            text1.text = serialNumber
            // Both branches set the typeface because a recycled row may still be bold from an
            // earlier inverter.
            if (inverter.id == null) {
                text1.setTypeface(null, Typeface.NORMAL)
            } else {
                text1.setTypeface(null, Typeface.BOLD)
            }

            // Set IP as text in second line
            val text2 = convertView.findViewById<TextView>(android.R.id.text2)
            // A null IP clears the line so a reused row does not keep another inverter's address.
            text2.text = inverter.ip ?: ""
        }

        return convertView
    }
}
