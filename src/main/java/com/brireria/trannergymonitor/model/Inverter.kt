/*
 * A SugarRecord-persisted inverter identified by ip, mac and serial number, plus an optional
 * energy offset.
 */
package com.brireria.trannergymonitor.model

import com.orm.SugarRecord

class Inverter : SugarRecord() {
    var ip: String? = null
    var mac: String? = null
    var serialNumber: String? = null
    var energyZero: Float? = null

    override fun toString() =
        "Inverter(ip=$ip, mac=$mac, serialNumber=$serialNumber)"

    /**
     * Equality and hashCode ignore energyZero and the record id.
     */
    override fun equals(other: Any?) =
        other is Inverter && ip == other.ip && mac == other.mac && serialNumber == other.serialNumber

    override fun hashCode() = listOf(ip, mac, serialNumber).hashCode()
}
