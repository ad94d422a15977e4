/*
 * Lists the name/value pairs from InverterInfo.getInfo() as two-line rows, with a label looked up
 * from each name and the raw value beneath it. The count, item and id methods each call getInfo()
 * again, so the rows follow whatever list it returns at that moment.
 */
package com.brireria.trannergymonitor.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.brireria.trannergymonitor.model.InverterInfo
import com.brireria.trannergymonitor.util.getStringByIdentifier

/**
 * An adapter to show inverter info in a list.
 */
class InverterInfoAdapter(val context: Context, val inverterInfo: InverterInfo) : BaseAdapter() {
    override fun getCount(): Int {
        return inverterInfo.getInfo().size
    }

    override fun getItem(position: Int): Pair<String, String>? {
        return inverterInfo.getInfo().getOrNull(position)
    }

    override fun getItemId(position: Int): Long {
        val item = getItem(position)
        // Rows are identified by the hash of the property name, and past the end the item is null,
        // so the id becomes 0.
        return item?.first.hashCode().toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val convertView = convertView ?: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, null)

        val info = getItem(position)
        if (info != null) {
            // Translate property description
            val description = context.resources
                    .getStringByIdentifier(info.first, info.first)
            val text1 = convertView.findViewById<TextView>(android.R.id.text1)
            text1.text = description

            // Use the property value as text in second line
            val text2 = convertView.findViewById<TextView>(android.R.id.text2)
            text2.text = info.second
        }

        return convertView
    }

    /**
     * Returns the untranslated property key at a position rather than the label shown in the row,
     * or null past the end.
     */
    fun getPropertyName(position: Int): String? {
        return getItem(position)?.first
    }
}
