/*
 * Turns vehicle property IDs, area IDs and property values into display text, and decides which
 * properties can be edited. An immutable dictionary pairs per-property metadata (label, lookup
 * table names, optional formatters, description) with named integer-to-label lookup tables.
 * Callers get either the shared built-in DEFAULT or a dictionary from loadFromDirectories, which
 * copies the built-in maps and merges JSON enum files into them in file order. Value type and area
 * kind are read from bit fields of the property ID itself, so they work for properties that have
 * no metadata. Area bitmasks are expanded through the companion's insertion-ordered tables.
 */
package com.android.tools.idea.streaming.emulator.dialogs

import com.android.emulation.control.incubating.VehiclePropStatus
import com.android.emulation.control.incubating.VehiclePropValue
import com.android.tools.idea.streaming.StreamingBundle
import com.android.tools.idea.streaming.core.cleanNegativeZero
import com.android.utils.throwIfCancellation
import com.google.gson.JsonParser
import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import kotlin.io.path.extension
import kotlin.io.path.name
import kotlin.io.path.readText

/**
 * A dictionary of VHAL property definitions, holding an optional human-readable
 * description for each known VHAL property and the lookup tables used to
 * interpret their integer values.
 *
 * Property definitions and lookup tables can be loaded from one or more
 * directories containing `*-types-meta.json` files.
 *
 * If no descriptor files are found, the dictionary is still non-empty,
 * containing built-in property definitions and lookup tables.
 */
class VhalPropertyDictionary private constructor(
  private val properties: Map<Int, PropertyMetadata>,
  private val lookupTables: Map<String, Map<Int, String>>,
) {

  /** Returns a short human-readable name of the property (e.g., "Fuel level (mL)"). */
  fun getPropertyLabel(propId: Int): String {
    // Vendor properties are marked by the property group bits.
    return properties[propId]?.label?.takeIf { it.isNotEmpty() }
           ?: if ((propId and 0xf0000000.toInt()) == 0x20000000) String.format(Locale.US, "Vendor(id: 0x%x)", propId) else "$propId"
  }

  /**
   * Returns a more detailed description, possibly explaining what the property does
   * and the measurement units. This description comes from the "description" field
   * in the types-meta.json file, if available.
   */
  fun getDetailedDescription(propId: Int): String {
    // Unknown properties and properties without a description both give an empty string, so
    // callers cannot tell the two apart from the result alone.
    return properties[propId]?.detailedDescription ?: ""
  }

  /**
   * Returns a lookup table, merged from all non-empty lookup tables of the property, mapping
   * integer values to human-readable labels. Returns `null` if the property is unknown
   * or has no lookup table.
   */
  fun getLookupTable(propId: Int): Map<Int, String>? {
    // Metadata with an empty name list falls through to the empty merge below and yields null, the
    // same as an unknown property.
    val names = properties[propId]?.lookupTableNames ?: return null
    // Tables that are named but absent or empty are dropped, so getLookupTable returns null
    // whenever no usable table exists; isEditable relies on that.
    val merged = names.mapNotNull { lookupTables[it]?.takeIf(Map<*, *>::isNotEmpty) }
    // With several tables they are merged in name order, and putAll lets a later table's label
    // replace an earlier one for the same integer key.
    return when (merged.size) {
      0 -> null
      // A single surviving table is returned as is, without building a new map.
      1 -> merged[0]
      else -> buildMap { merged.forEach(::putAll) }
    }
  }

  /** Returns the value type as encoded in the property ID (bits 23–16). */
  fun getValueType(propId: Int): Int = propId and 0x00ff0000

  /** Returns a human-readable name of the [getValueType] value. */
  fun getValueTypeLabel(propId: Int): String {
    // The mask keeps bits 23–16, so a property ID whose bits 23–16 are 0x60 gives 0x00600000 and
    // the label "Float". Any other pattern falls through to its hex form, for example "0x300000".
    return when (getValueType(propId)) {
      0x00400000 -> "Int32"
      0x00410000 -> "Int32[]"
      0x00500000 -> "Int64"
      0x00510000 -> "Int64[]"
      0x00600000 -> "Float"
      0x00610000 -> "Float[]"
      0x00100000 -> "String"
      0x00200000 -> "Boolean"
      0x00700000 -> "Bytes"
      0x00e00000 -> "Mixed"
      else -> String.format(Locale.US, "0x%x", getValueType(propId))
    }
  }

  /** Returns a human-readable name for a value area. */
  fun getAreaString(propId: Int, areaId: Int): String {
    // Bits 27–24 select the area kind. Global properties return before areaId is examined, and
    // unknown kinds show only the raw area ID.
    val (areaPrefix, tableName) = when (propId and 0x0f000000) {
      0x01000000 -> return "Global"
      0x03000000 -> "Window" to "window"
      0x04000000 -> "Mirror" to "mirror"
      0x05000000 -> "Seat" to "seat"
      0x06000000 -> "Door" to "door"
      0x07000000 -> "Wheel" to "wheel"
      else -> return if (areaId == 0) "Global" else String.format(Locale.US, "0x%x", areaId)
    }
    // Area 0 is shown as the bare kind with no detail, so the table's own 0 entry, such as
    // "Unknown" in the wheel table, is never used here.
    if (areaId == 0) {
      return areaPrefix
    }
    // The short table names used here are built-in keys, and JSON loading never replaces an
    // existing key, so these tables always resolve to the built-in maps.
    val table = lookupTables[tableName]
    // For a seat property with areaId 0x5, the bits 0x1 and 0x4 give "Row 1 L, Row 1 R", so the
    // result is "Seat: Row 1 L, Row 1 R".
    val details = table?.let { multiDetailToString(it, areaId) } ?: ""
    // If no bit of the area matches the table, for example 0x8 for a seat, the hex ID is shown
    // instead: "Seat: 0x8".
    return if (details.isNotEmpty()) "$areaPrefix: $details" else "$areaPrefix: ${String.format(Locale.US, "0x%x", areaId)}"
  }

  /**
   * Returns a human-readable string representation of the value in the given
   * [VehiclePropValue]. Enum values are translated into their symbolic name
   * using the lookup table.
   */
  fun getValueString(propValue: VehiclePropValue): String =
    when (propValue.status) {
      // Values are decoded only for the AVAILABLE status; every other status is reduced to one of
      // the two localized messages below.
      VehiclePropStatus.AVAILABLE -> {
        // The metadata may be null for unknown properties; int32ToString then falls back to the
        // decimal number.
        val meta = properties[propValue.prop]
        when (getValueType(propValue.prop)) {
          0x00400000 -> // Int32
            if (propValue.int32ValuesCount > 0)
              // Only the first element is shown even when the value carries more int32 entries.
              int32ToString(meta, propValue.getInt32Values(0))
            else "N/A"
          0x00410000 -> // Int32[]
            propValue.int32ValuesList.let {
              // A whole-vector formatter replaces per-element formatting. Otherwise each element
              // goes through int32ToString and the results are joined, so [1, 4] under the gear
              // table becomes "N; P".
              meta?.int32VecFormatter?.invoke(it) ?: it.joinToString("; ") { value -> int32ToString(meta, value) }
            }
          // Int64 values never go through lookup tables or formatters.
          0x00500000 -> // Int64
            if (propValue.int64ValuesCount > 0) "${propValue.getInt64Values(0)}" else "N/A"
          0x00510000 -> // Int64[]
            propValue.int64ValuesList.joinToString("; ")
          0x00600000 -> // Float
            if (propValue.floatValuesCount > 0) formatFloat(propValue.getFloatValues(0)) else "N/A"
          0x00610000 -> // Float[]
            propValue.floatValuesList.joinToString("; ", transform = ::formatFloat)
          0x00100000 -> // String
            propValue.stringValue
          0x00200000 -> // Boolean
            if (propValue.int32ValuesCount > 0)
              // Booleans travel in the int32 list, and any nonzero first element counts as true.
              if (propValue.getInt32Values(0) != 0) "${StreamingBundle.message("car.data.dialog.value.true")}"
              else "${StreamingBundle.message("car.data.dialog.value.false")}"
            else "N/A"
          // Byte and mixed payloads are not rendered; only a fixed placeholder is shown.
          0x00700000 -> // Bytes
            "Display N/A (bytes)"
          0x00e00000 -> // Mixed
            "Display N/A (mixed)"
          else ->
            "Unknown value type"
        }
      }
      // ERROR is kept apart from the other non-available statuses so that it shows its own
      // message.
      VehiclePropStatus.ERROR -> "${StreamingBundle.message("car.data.dialog.value.error")}"
      else -> "${StreamingBundle.message("car.data.dialog.value.unavailable")}"
    }

  /**
   * Returns `true` if the value of the property can be edited.
   */
  fun isEditable(propId: Int): Boolean {
    // Scalar types of every kind in the list are editable without further checks on metadata.
    return when (getValueType(propId)) {
      0x00400000, // Int32
      0x00500000, // Int64
      0x00600000, // Float
      0x00100000, // String
      0x00200000 -> true // Boolean
      // An Int32[] is editable only when its elements can be picked from a lookup table one by
      // one; a whole-vector formatter, or no non-empty table at all, makes it read-only.
      0x00410000 -> { // Int32[]
        properties[propId]?.int32VecFormatter == null && getLookupTable(propId) != null
      }
      else -> false
    }
  }

  /**
   * Precedence: the property's own formatter wins. Otherwise the first named table that has the
   * value supplies the label, in list order, and the decimal string is the last resort. For
   * example, fan direction 5 goes through fanDirectionToString to become "Face, Defrost".
   */
  private fun int32ToString(meta: PropertyMetadata?, value: Int): String =
    meta?.int32Formatter?.invoke(value)
    ?: meta?.lookupTableNames?.firstNotNullOfOrNull { lookupTables[it]?.get(value) }
    ?: "$value"

  /**
   * The label may be empty for properties loaded from JSON without a name; getPropertyLabel then
   * falls back to the vendor form or the numeric ID. Formatters are set only in
   * BUILT_IN_PROPERTIES, never by the JSON loader.
   */
  private data class PropertyMetadata(
    val label: String,
    val lookupTableNames: List<String> = emptyList(),
    val int32Formatter: ((Int) -> String)? = null,
    val int32VecFormatter: ((List<Int>) -> String)? = null,
    val detailedDescription: String = "",
  )

  /**
   * All tables here are built once and shared, without copying, by DEFAULT and by every loaded
   * dictionary.
   */
  companion object {
    private val LOG = Logger.getInstance(VhalPropertyDictionary::class.java)

    /**
     * The area tables map single bits to names and are combined as bitmasks by
     * multiDetailToString. linkedMapOf keeps insertion order, which sets the order of names in the
     * output.
     */
    private val MIRROR_MAP = linkedMapOf(
      1 to "Driver left",
      2 to "Driver right",
      4 to "Driver center",
    )

    /**
     * Each seat row takes its own nibble, so 0x11 decodes to "Row 1 L, Row 2 L".
     */
    private val SEAT_MAP = linkedMapOf(
      1 to "Row 1 L",
      2 to "Row 1 C",
      4 to "Row 1 R",
      0x10 to "Row 2 L",
      0x20 to "Row 2 C",
      0x40 to "Row 2 R",
      0x100 to "Row 3 L",
      0x200 to "Row 3 C",
      0x400 to "Row 3 R",
    )

    /**
     * Window bits skip every other bit within a row, so an area of 0x20 matches nothing and is
     * shown in hex.
     */
    private val WINDOW_MAP = linkedMapOf(
      1 to "Front windshield",
      2 to "Rear windshield",
      0x10 to "Row 1 L",
      0x40 to "Row 1 R",
      0x100 to "Row 2 L",
      0x400 to "Row 2 R",
      0x1000 to "Row 3 L",
      0x4000 to "Row 3 R",
      0x10000 to "Roof top 1",
      0x20000 to "Roof top 2",
    )

    /**
     * Hood and rear use high bits apart from the row bits, so they can be combined with row doors
     * in one mask.
     */
    private val DOOR_MAP = linkedMapOf(
      0x1 to "Row 1 L",
      0x4 to "Row 1 R",
      0x10 to "Row 2 L",
      0x40 to "Row 2 R",
      0x100 to "Row 3 L",
      0x400 to "Row 3 R",
      0x10000000 to "Hood",
      0x20000000 to "Rear",
    )

    /**
     * The 0 entry is reached only through multiDetailToString when the value is exactly zero.
     */
    private val WHEEL_MAP = linkedMapOf(
      0 to "Unknown",
      1 to "Front left",
      2 to "Front right",
      4 to "Rear left",
      8 to "Rear right",
    )

    /**
     * Plain enumerated values rather than bits; int32ToString looks up only an exact match.
     */
    private val IGNITION_STATE_MAP = linkedMapOf(
      0 to "Undefined",
      1 to "Locked",
      2 to "Off",
      3 to "Accessories available",
      4 to "On",
      5 to "Engine starting",
    )

    /**
     * Although the keys are single bits, int32ToString looks them up only as whole values, so a
     * combined value such as 3 has no match and shows as "3".
     */
    private val GEAR_MAP = linkedMapOf(
      1 to "N",
      2 to "R",
      4 to "P",
      8 to "D",
      16 to "D1",
      32 to "D2",
      64 to "D3",
      128 to "D4",
      256 to "D5",
      512 to "D6",
      1024 to "D7",
      2048 to "D8",
      4096 to "D9",
    )

    /**
     * Used for state properties; the switch table below adds an "Automatic" value that states do
     * not have.
     */
    private val LIGHT_STATE_MAP = linkedMapOf(
      0 to "Off",
      1 to "On",
      2 to "Daytime running",
    )

    /**
     * The gap to 256 means values from 3 to 255 show as plain numbers.
     */
    private val LIGHT_SWITCH_MAP = linkedMapOf(
      0 to "Off",
      1 to "On",
      2 to "Daytime running lights",
      256 to "Automatic",
    )

    /**
     * Keys start at 48 rather than 0, so a value of 0 shows as "0".
     */
    private val TEMP_UNITS_MAP = linkedMapOf(
      48 to "Celsius",
      49 to "Fahrenheit",
    )

    /**
     * Bit flags; fanDirectionToString joins every set bit, unlike the plain enum lookup used for
     * most tables.
     */
    private val FAN_DIRECTION_MAP = linkedMapOf(
      1 to "Face",
      2 to "Floor",
      4 to "Defrost",
    )

    /**
     * Plain enum values looked up by exact match for the engine oil level property.
     */
    private val OIL_LEVEL_MAP = linkedMapOf(
      0 to "Critically low",
      1 to "Low",
      2 to "Normal",
      3 to "High",
      4 to "Error",
    )

    /**
     * Used per element for the usable-fuels vector, so [1, 10] becomes "Unleaded; Electric".
     */
    private val FUEL_TYPE_MAP = linkedMapOf(
      0 to "Unknown",
      1 to "Unleaded",
      2 to "Leaded",
      3 to "Diesel #1",
      4 to "Diesel #2",
      5 to "Biodiesel",
      6 to "85% ethanol/gasoline blend",
      7 to "Liquified petroleum gas",
      8 to "Compressed natural gas",
      9 to "Liquified natural gas",
      10 to "Electric",
      11 to "Hydrogen",
      12 to "Other",
    )

    /**
     * The jump from 11 to 101 means values in between show as plain numbers.
     */
    private val EV_CONNECTOR_TYPE_MAP = linkedMapOf(
      0 to "Unknown",
      1 to "IEC type 1 AC",
      2 to "IEC type 2 AC",
      3 to "IEC type 3 AC",
      4 to "IEC type 4 DC",
      5 to "IEC type 1 CCS DC",
      6 to "IEC type 2 CCS DC",
      7 to "Tesla Roadster",
      8 to "Tesla HPWC",
      9 to "Tesla Charger",
      10 to "GBT AC",
      11 to "GBT DC",
      101 to "Other",
    )

    /**
     * Shared by the fuel door and EV port location properties and by the list of fuel door
     * locations.
     */
    private val PORT_LOCATION_MAP = linkedMapOf(
      0 to "Unknown",
      1 to "Front left",
      2 to "Front right",
      3 to "Rear right",
      4 to "Rear left",
      5 to "Front",
      6 to "Rear",
    )

    /**
     * Two-value enum for the GSR compliance property; other values show as numbers.
     */
    private val GSR_COMPLIANCE_REQ_MAP = linkedMapOf(
      0 to "GSR compliance not required",
      1 to "GSR compliance required through system image",
    )

    /**
     * Exact-match enum for the turn signal state; values outside 0–2 show as numbers.
     */
    private val TURN_SIGNAL_MAP = linkedMapOf(
      0 to "None",
      1 to "Right",
      2 to "Left",
    )

    /**
     * Used through the "seatOccupancy" name by the seat occupancy property.
     */
    private val SEAT_OCCUPANCY_MAP = linkedMapOf(
      0 to "Unknown",
      1 to "Vacant",
      2 to "Occupied",
    )

    /**
     * Only apPowerStateReqToString reads this, using the first element of the request vector.
     */
    private val AP_POWER_STATE_REQ_MAP = linkedMapOf(
      0 to "Fully on",
      1 to "Shutdown requested",
      2 to "Shutdown canceled",
      3 to "VHAL is ready for shutdown",
    )

    /**
     * Read only when the request state is 1, from the second element of the vector.
     */
    private val AP_POWER_STATE_SHUTDOWN_MAP = linkedMapOf(
      1 to "Must shutdown immediately",
      2 to "Enter deep sleep after Garage Mode",
      3 to "Shutdown after Garage Mode",
      4 to "Enter deep sleep immediately",
      5 to "Enter hibernation immediately",
      6 to "Enter hibernation after Garage Mode",
    )

    /**
     * Read by apPowerStateReportToString; states 4 and 5 also show their second element as a
     * duration.
     */
    private val AP_POWER_STATE_REPORT_MAP = linkedMapOf(
      0x01 to "Waiting for VHAL",
      0x02 to "Entering deep sleep",
      0x03 to "Exiting deep sleep",
      0x04 to "Shutdown postponed",
      0x05 to "Starting shut down",
      0x06 to "Device on",
      0x07 to "Shutdown request received",
      0x08 to "Shutdown cancel received",
      0x09 to "Entering hibernation",
      0x0A to "Exiting hibernation",
    )

    /**
     * Most tables are registered under two names: the short name that BUILT_IN_PROPERTIES refers
     * to, and a longer enum-style name that JSON data_enums can refer to. Both resolve to the same
     * map. Because the loader skips enum names already present, these entries cannot be replaced
     * by files, while "tempUnits", which has only its short key, leaves its enum-style name open
     * to JSON.
     */
    private val BUILT_IN_LOOKUP_TABLES: Map<String, Map<Int, String>> = linkedMapOf(
      "fuelType" to FUEL_TYPE_MAP,
      "FuelType" to FUEL_TYPE_MAP,

      "evConnector" to EV_CONNECTOR_TYPE_MAP,
      "EvConnectorType" to EV_CONNECTOR_TYPE_MAP,

      "portLocation" to PORT_LOCATION_MAP,
      "PortLocationType" to PORT_LOCATION_MAP,

      "seat" to SEAT_MAP,
      "VehicleAreaSeat" to SEAT_MAP,

      "mirror" to MIRROR_MAP,
      "VehicleAreaMirror" to MIRROR_MAP,

      "door" to DOOR_MAP,
      "VehicleAreaDoor" to DOOR_MAP,

      "window" to WINDOW_MAP,
      "VehicleAreaWindow" to WINDOW_MAP,

      "oilLevel" to OIL_LEVEL_MAP,
      "VehicleOilLevel" to OIL_LEVEL_MAP,

      "gear" to GEAR_MAP,
      "VehicleGear" to GEAR_MAP,

      "wheel" to WHEEL_MAP,
      "VehicleAreaWheel" to WHEEL_MAP,

      "ignitionState" to IGNITION_STATE_MAP,
      "VehicleIgnitionState" to IGNITION_STATE_MAP,

      "fanDirection" to FAN_DIRECTION_MAP,
      "VehicleHvacFanDirection" to FAN_DIRECTION_MAP,

      "tempUnits" to TEMP_UNITS_MAP,

      "lightState" to LIGHT_STATE_MAP,
      "VehicleLightState" to LIGHT_STATE_MAP,

      "lightSwitch" to LIGHT_SWITCH_MAP,
      "VehicleLightSwitch" to LIGHT_SWITCH_MAP,

      "gsrComplianceReq" to GSR_COMPLIANCE_REQ_MAP,
      "GsrComplianceRequirementType" to GSR_COMPLIANCE_REQ_MAP,

      "turnSignal" to TURN_SIGNAL_MAP,
      "VehicleTurnSignal" to TURN_SIGNAL_MAP,

      "seatOccupancy" to SEAT_OCCUPANCY_MAP,
      "VehicleSeatOccupancyState" to SEAT_OCCUPANCY_MAP,
    )

    /**
     * Keys are full property IDs, so type and area kind are decoded from the key by getValueType
     * and getAreaString rather than stored here. Lookup table names refer to short keys in
     * BUILT_IN_LOOKUP_TABLES. The loader keeps these labels, table names and formatters whenever
     * they are non-empty, and only fills in the description.
     */
    private val BUILT_IN_PROPERTIES: Map<Int, PropertyMetadata> = linkedMapOf(
      0 to PropertyMetadata("INVALID"),
      286261504 to PropertyMetadata("VIN"),
      286261505 to PropertyMetadata("Manufacturer"),
      286261506 to PropertyMetadata("Model"),
      289407235 to PropertyMetadata("Model year"),
      291504388 to PropertyMetadata("Fuel capacity (mL)"),
      289472773 to PropertyMetadata("Usable fuels", listOf("fuelType")),
      291504390 to PropertyMetadata("Battery capacity (Wh)"),
      289472775 to PropertyMetadata("Usable connectors (EV)", listOf("evConnector")),
      289407240 to PropertyMetadata("Fuel door location", listOf("portLocation")),
      289407241 to PropertyMetadata("EV port location", listOf("portLocation")),
      356516106 to PropertyMetadata("Driver seat location", listOf("seat")),
      289472779 to PropertyMetadata("Exterior dimensions (mm)"),
      289472780 to PropertyMetadata("List of fuel door locations", listOf("portLocation")),
      291504644 to PropertyMetadata("Odometer value (km)"),
      291504647 to PropertyMetadata("Speed (m/s)"),
      291504648 to PropertyMetadata("Speed for displays (m/s)"),
      291504649 to PropertyMetadata("Front bicycle model steering angle (\u00b0)"),
      291504656 to PropertyMetadata("Rear bicycle model steering angle (\u00b0)"),
      291504897 to PropertyMetadata("Engine coolant temperature (\u00b0C)"),
      289407747 to PropertyMetadata("Engine oil level", listOf("oilLevel")),
      291504900 to PropertyMetadata("Engine oil temperature (\u00b0C)"),
      291504901 to PropertyMetadata("Engine RPM"),
      290521862 to PropertyMetadata("Wheel ticks"),
      291504903 to PropertyMetadata("Fuel level (mL)"),
      287310600 to PropertyMetadata("Fuel door open"),
      291504905 to PropertyMetadata("EV battery level (Wh)"),
      287310602 to PropertyMetadata("EV charge port open"),
      287310603 to PropertyMetadata("EV charge port connected"),
      291504908 to PropertyMetadata("EV instantaneous charge rate (mW)"),
      291504904 to PropertyMetadata("Range remaining (m)"),
      392168201 to PropertyMetadata("Tire pressure (kPa)"),
      392168202 to PropertyMetadata("Critically low tire pressure"),
      289408000 to PropertyMetadata("Selected gear", listOf("gear")),
      289408001 to PropertyMetadata("Current gear", listOf("gear")),
      287310850 to PropertyMetadata("Parking brake on"),
      287310851 to PropertyMetadata("Parking brake auto apply on"),
      287310853 to PropertyMetadata("Fuel level low"),
      287310855 to PropertyMetadata("Night mode on"),
      289408008 to PropertyMetadata("Turn signal state", listOf("turnSignal")),
      289408009 to PropertyMetadata("Ignition state", listOf("ignitionState")),
      287310858 to PropertyMetadata("ABS active"),
      287310859 to PropertyMetadata("Traction control active"),
      356517120 to PropertyMetadata("Fan speed"),
      356517121 to PropertyMetadata("Fan direction", listOf("fanDirection"), ::fanDirectionToString),
      358614274 to PropertyMetadata("Current temperature (\u00b0C)"),
      358614275 to PropertyMetadata("Target temperature set (\u00b0C)"),
      320865540 to PropertyMetadata("Defroster on"),
      354419973 to PropertyMetadata("AC on"),
      354419974 to PropertyMetadata("Max AC on"),
      354419975 to PropertyMetadata("Max defrost on"),
      354419976 to PropertyMetadata("Recirculation on"),
      354419977 to PropertyMetadata("Temperature coupling enabled"),
      354419978 to PropertyMetadata("Automatic mode on"),
      356517131 to PropertyMetadata("Seat heating/cooling", int32Formatter = ::heatingCoolingToString),
      339739916 to PropertyMetadata("Side mirror heat"),
      289408269 to PropertyMetadata("Steering wheel heating/cooling", int32Formatter = ::heatingCoolingToString),
      289408270 to PropertyMetadata("User display temperature units", listOf("tempUnits")),
      356517135 to PropertyMetadata("Actual fan speed"),
      354419984 to PropertyMetadata("Global power state"),
      356582673 to PropertyMetadata(
        "Available fan positions", listOf("fanDirection"), ::fanDirectionToString
      ),
      354419986 to PropertyMetadata("Automatic recirculation on"),
      356517139 to PropertyMetadata("Seat ventilation", int32Formatter = ::heatingCoolingToString),
      320865556 to PropertyMetadata("Electric defroster"),
      291570965 to PropertyMetadata("Suggested temperature set (\u00b0C)"),
      289408512 to PropertyMetadata("Distance units for display"),
      289408513 to PropertyMetadata("Fuel volume units for display"),
      289408514 to PropertyMetadata("Tire pressure units for display"),
      289408515 to PropertyMetadata("EV battery units for display"),
      287311364 to PropertyMetadata("Fuel consumption units for display"),
      289408517 to PropertyMetadata("Speed units for display"),
      290457096 to PropertyMetadata("Current time in car (Epoch)"),
      290457094 to PropertyMetadata("Current time in Android (Epoch)"),
      292554247 to PropertyMetadata("External encryption binding seed"),
      291505923 to PropertyMetadata("Outside temperature (\u00b0C)"),
      289475072 to PropertyMetadata(
          "App processor power state control", int32VecFormatter = ::apPowerStateReqToString
      ),
      289475073 to PropertyMetadata(
          "App processor power state report", int32VecFormatter = ::apPowerStateReportToString
      ),
      289409538 to PropertyMetadata("Bootup reason for power on"),
      289409539 to PropertyMetadata("Display brightness"),
      289475088 to PropertyMetadata("H/W input key"),
      289475104 to PropertyMetadata("H/W rotary events"),
      289475120 to PropertyMetadata("Custom OEM partner input"),
      373295872 to PropertyMetadata("Door position"),
      373295873 to PropertyMetadata("Door move"),
      371198722 to PropertyMetadata("Door locked"),
      339741504 to PropertyMetadata("Mirror Z position"),
      339741505 to PropertyMetadata("Mirror Z move"),
      339741506 to PropertyMetadata("Mirror Y position"),
      339741507 to PropertyMetadata("Mirror Y move"),
      287312708 to PropertyMetadata("Mirror locked"),
      287312709 to PropertyMetadata("Mirror folded"),
      356518784 to PropertyMetadata("Seat selection memory preset"),
      356518785 to PropertyMetadata("Seat memory set"),
      354421634 to PropertyMetadata("Seat belt buckled"),
      356518787 to PropertyMetadata("Seat belt height"),
      356518788 to PropertyMetadata("Seat belt height move"),
      356518789 to PropertyMetadata("Seat forward/backward position"),
      356518790 to PropertyMetadata("Seat forward/backward move"),
      356518791 to PropertyMetadata("Backrest angle 1"),
      356518792 to PropertyMetadata("Backrest angle 1 move"),
      356518793 to PropertyMetadata("Backrest angle 2"),
      356518794 to PropertyMetadata("Backrest angle 2 move"),
      356518795 to PropertyMetadata("Seat height"),
      356518796 to PropertyMetadata("Seat height move"),
      356518797 to PropertyMetadata("Seat depth"),
      356518798 to PropertyMetadata("Seat depth move"),
      356518799 to PropertyMetadata("Seat tilt"),
      356518800 to PropertyMetadata("Seat tilt move"),
      356518801 to PropertyMetadata("Lumbar forward/backward position"),
      356518802 to PropertyMetadata("Lumbar forward/backward move"),
      356518803 to PropertyMetadata("Lumbar side support"),
      356518804 to PropertyMetadata("Lumbar side support move"),
      289409941 to PropertyMetadata("Headrest height"),
      356518806 to PropertyMetadata("Headrest height move"),
      356518807 to PropertyMetadata("Headrest angle"),
      356518808 to PropertyMetadata("Headrest angle move"),
      356518809 to PropertyMetadata("Headrest forward/backward position"),
      356518810 to PropertyMetadata("Headrest forward/backward move"),
      356518832 to PropertyMetadata("Seat occupancy", listOf("seatOccupancy")),
      322964416 to PropertyMetadata("Window position"),
      322964417 to PropertyMetadata("Window move"),
      320867268 to PropertyMetadata("Window locked"),
      299895808 to PropertyMetadata("Vehicle maps service msg"),
      299896064 to PropertyMetadata("OBD2 live sensor data"),
      299896065 to PropertyMetadata("OBD2 freeze frame sensor data"),
      299896066 to PropertyMetadata("OBD2 freeze frame info"),
      299896067 to PropertyMetadata("OBD2 freeze frame clear"),
      289410560 to PropertyMetadata("Headlights state", listOf("lightState")),
      289410561 to PropertyMetadata("High beam lights state", listOf("lightState")),
      289410562 to PropertyMetadata("Fog lights state", listOf("lightState")),
      289410563 to PropertyMetadata("Hazard lights state", listOf("lightState")),
      289410576 to PropertyMetadata("Headlights switch", listOf("lightSwitch")),
      289410577 to PropertyMetadata("High beam lights switch", listOf("lightSwitch")),
      289410578 to PropertyMetadata("Fog lights switch", listOf("lightSwitch")),
      289410579 to PropertyMetadata("Hazard lights switch", listOf("lightSwitch")),
      289410817 to PropertyMetadata("Cabin lights", listOf("lightState")),
      289410818 to PropertyMetadata("Cabin lights switch", listOf("lightSwitch")),
      356519683 to PropertyMetadata("Reading lights", listOf("lightState")),
      356519684 to PropertyMetadata("Reading lights switch", listOf("lightSwitch")),
      287313669 to PropertyMetadata("Support customize permissions for vendor properties"),
      286265094 to PropertyMetadata("Allow disabling optional features from VHAL"),
      299896583 to PropertyMetadata("Android user during initialization"),
      299896584 to PropertyMetadata("Request to switch the foreground Android user"),
      299896585 to PropertyMetadata("Android user was created"),
      299896586 to PropertyMetadata("Android user was removed"),
      299896587 to PropertyMetadata("Associate the current user with vehicle-specific identification"),
      289476368 to PropertyMetadata("Enable/request an EVS service"),
      286265121 to PropertyMetadata("Request to apply power policy"),
      286265122 to PropertyMetadata("Request to set the power policy group"),
      286265123 to PropertyMetadata("Current power policy"),
      290459441 to PropertyMetadata("Event telling the car watchdog alive"),
      299896626 to PropertyMetadata("Process terminated by car watchdog and the reason"),
      290459443 to PropertyMetadata("Event VHAL signals to car watchdog as a heartbeat"),
      289410868 to PropertyMetadata("Starts the ClusterUI"),
      289476405 to PropertyMetadata("Changes the state of the cluster display"),
      299896630 to PropertyMetadata("Reports the current display state and ClusterUI state"),
      289410871 to PropertyMetadata("Requests to change the cluster display state to show some ClusterUI"),
      292556600 to PropertyMetadata("Current cluster navigation state"),
      289410873 to PropertyMetadata("Electronic Toll Collection card type"),
      289410874 to PropertyMetadata("Electronic Toll Collection card status"),
      289410875 to PropertyMetadata("Front fog lights state", listOf("lightState")),
      289410876 to PropertyMetadata("Front fog lights switch", listOf("lightSwitch")),
      289410877 to PropertyMetadata("Rear fog lights state", listOf("lightState")),
      289410878 to PropertyMetadata("Rear fog lights switch", listOf("lightSwitch")),
      291508031 to
        PropertyMetadata("EV maximum current draw threshold for charging set by the user"),
      291508032 to PropertyMetadata("EV maximum charge percent threshold set by the user"),
      289410881 to PropertyMetadata("EV charging state"),
      287313730 to PropertyMetadata("EV start or stop charging the battery"),
      289410883 to PropertyMetadata("EV estimated charge time remaining (seconds)"),
      289410884 to PropertyMetadata("EV regenerative braking or one-pedal drive state"),
      289410885 to PropertyMetadata("Trailer present or not"),
      289410886 to PropertyMetadata("Vehicle curb weight"),
      289410887 to PropertyMetadata("EU General Safety Regulation (GSR) compliance requirement", listOf("gsrComplianceReq")),
    )

    /**
     * The default dictionary, holding only built-in property definitions and lookup tables.
     */
    val DEFAULT: VhalPropertyDictionary = VhalPropertyDictionary(BUILT_IN_PROPERTIES, BUILT_IN_LOOKUP_TABLES)

    /**
     * Scans the [directories] for `*-types-meta.json` files and returns a dictionary
     * that combines the files' content with the built-in property definitions and lookup tables.
     * Errors while scanning the directories or reading the files are logged and skipped.
     */
    fun loadFromDirectories(directories: Iterable<Path>): VhalPropertyDictionary {
      // Files from all directories are collected first so the merge below runs over one ordered
      // list. Directory order comes from the caller, and the order within a directory is sorted.
      val jsonFiles = mutableListOf<Path>()
      // distinct compares Path values, so the same directory written two ways is scanned twice;
      // duplicated files are harmless because merging them again changes nothing.
      for (dir in directories.filterNotNull().distinct()) {
        try {
          // Missing paths and non-directories are skipped without logging.
          if (Files.isDirectory(dir)) {
            // use closes the directory stream even when filtering throws. The extension test
            // ignores case but the endsWith test does not, so "x-types-meta.JSON" is rejected.
            Files.list(dir).use { stream ->
              stream
                .filter { Files.isRegularFile(it) && it.extension.equals("json", ignoreCase = true) && it.name.endsWith("types-meta.json") }
                .sorted()
                .forEach { jsonFiles.add(it) }
            }
          }
        }
        catch (e: Exception) {
          // Cancellation is rethrown rather than logged. Any other failure skips the rest of that
          // directory, but files already added from it stay in the list.
          e.throwIfCancellation()
          LOG.warn("Unable to scan directory for VHAL metadata: $dir", e)
        }
      }
      // When there are no files the shared DEFAULT instance is returned, not a new copy.
      if (jsonFiles.isEmpty()) {
        return DEFAULT
      }

      // Copies keep the built-in maps unchanged and keep their order; loaded entries are added
      // after them.
      val mergedProps = LinkedHashMap(BUILT_IN_PROPERTIES)
      val mergedTables = LinkedHashMap(BUILT_IN_LOOKUP_TABLES)
      // The order matters: the first file to define an enum name wins, while a later non-empty
      // property description replaces an earlier one.
      for (file in jsonFiles) {
        loadFromJsonFile(file, mergedProps, mergedTables)
      }
      // The maps stay mutable underneath, but the dictionary exposes no way to change them.
      return VhalPropertyDictionary(mergedProps, mergedTables)
    }

    /**
     * Writes into the two maps in place. An exception part way through a file keeps the entries
     * already added from it and drops the rest of that file.
     */
    private fun loadFromJsonFile(
      file: Path,
      mergedProps: MutableMap<Int, PropertyMetadata>,
      mergedTables: MutableMap<String, Map<Int, String>>,
    ) {
      try {
        // readText decodes as UTF-8, and malformed JSON throws and ends up in the catch below.
        val root = JsonParser.parseString(file.readText())
        // Only a top-level array of enum objects is understood; any other root is ignored without
        // a warning.
        if (!root.isJsonArray) {
          return
        }

        for (element in root.asJsonArray) {
          if (!element.isJsonObject) continue
          val enumObj = element.asJsonObject
          // Objects that lack a primitive name or a values array are skipped silently.
          val enumName = enumObj.get("name")?.takeIf { it.isJsonPrimitive }?.asString ?: continue
          val valuesArray = enumObj.get("values")?.takeIf { it.isJsonArray }?.asJsonArray ?: continue

          // "VehicleProperty" lists property definitions; every other enum name is treated as a
          // lookup table.
          if (enumName == "VehicleProperty") {
            // Property enum - extract individual property definitions.
            for (propEl in valuesArray) {
              if (!propEl.isJsonObject) continue
              val propObj = propEl.asJsonObject
              // Entries without a primitive value are skipped. A non-numeric string value makes
              // asInt throw, which abandons the rest of the file.
              val value = propObj.get("value")?.takeIf { it.isJsonPrimitive } ?: continue
              val propId = value.asInt
              // A missing name leaves an empty label, which getPropertyLabel later replaces with
              // the numeric or vendor form.
              val jsonName = propObj.get("name")?.takeIf { it.isJsonPrimitive }?.asString ?: ""
              val description = propObj.get("description")?.takeIf { it.isJsonPrimitive }?.asString ?: ""

              // Collect the names of the enum types used by the property.
              val enumNames = mutableListOf<String>()
              // Non-primitive entries in data_enums are ignored; the order of the remaining names
              // sets table precedence in int32ToString.
              propObj.get("data_enums")?.takeIf { it.isJsonArray }?.asJsonArray?.forEach {
                if (it.isJsonPrimitive) {
                  enumNames.add(it.asString)
                }
              }
              // The singular field is read only when the plural list gave no names.
              if (enumNames.isEmpty()) {
                // Fall back to the singular data_enum field.
                propObj.get("data_enum")?.takeIf { it.isJsonPrimitive }?.asString?.let { enumNames.add(it) }
              }

              // Only Int32 and Int32[] properties use lookup tables.
              val jsonLookupTableNames = when (propId and 0x00ff0000) {
                // Other value types have their enum names dropped, which matches getValueString
                // applying tables only to Int32 and Int32[].
                0x00400000,
                0x00410000 -> enumNames
                else -> emptyList()
              }

              // Add new property metadata, merging fields with the existing metadata of the same property.
              val existing = mergedProps[propId]
              // A non-empty existing label wins, so a built-in "Fuel level (mL)" is kept even when
              // the file names the property differently.
              val label = existing?.label.takeUnless { it.isNullOrEmpty() } ?: jsonName
              // Existing non-empty table names also win, so files only add tables to properties
              // that had none.
              val lookupTableNames = existing?.lookupTableNames.takeUnless { it.isNullOrEmpty() } ?: jsonLookupTableNames
              // Formatters are kept from the existing metadata.
              val int32Formatter = existing?.int32Formatter
              val int32VecFormatter = existing?.int32VecFormatter
              // Unlike the label, a non-empty description from the file replaces the existing one,
              // so the last file to describe a property sets its text.
              val detailedDescription = description.ifEmpty { existing?.detailedDescription ?: "" }
              // The entry is replaced as a whole by a new immutable metadata object.
              mergedProps[propId] = PropertyMetadata(label, lookupTableNames, int32Formatter, int32VecFormatter, detailedDescription)
            }
          }
          else if (!mergedTables.containsKey(enumName)) {
            // Enum values - build a map from its integer representation to the name.
            val enumMap = mutableMapOf<Int, String>()
            for (valEl in valuesArray) {
              if (!valEl.isJsonObject) continue
              val valObj = valEl.asJsonObject
              // A missing or non-primitive value skips the entry, while a non-numeric string
              // throws as above.
              val intVal = valObj.get("value")?.takeIf { it.isJsonPrimitive }?.asInt ?: continue
              val valName = valObj.get("name")?.takeIf { it.isJsonPrimitive }?.asString ?: continue
              // When two entries share a value, the later name overwrites the earlier one.
              enumMap[intVal] = valName
            }
            // Empty enums are not stored, so a later file can still define that name.
            if (enumMap.isNotEmpty()) {
              mergedTables[enumName] = enumMap
            }
          }
        }
      }
      catch (e: Exception) {
        // Cancellation passes through; any other error is logged and the next file is loaded.
        e.throwIfCancellation()
        LOG.warn("Unable to read VHAL metadata file: $file", e)
      }
    }

    /**
     * Converts a bitmask [value] into a comma-separated list of the corresponding
     * names from the [lookupTable].
     */
    private fun multiDetailToString(lookupTable: Map<Int, String>, value: Int): String {
      // Zero has no set bits, so it gets the table's explicit 0 entry, or an empty string.
      if (value == 0) {
        return lookupTable[0] ?: "" // Special case
      }
      // A key matches only when all its bits are set in value, and key 0 is never matched. For
      // MIRROR_MAP, 3 gives "Driver left, Driver right". Bits with no key are dropped, so 8 gives
      // "".
      return lookupTable.entries.filter { (bit, _) -> bit != 0 && (value and bit) == bit }.joinToString(", ") { it.value }
    }

    /** Converts a fan direction value to its human-readable string representation. */
    private fun fanDirectionToString(value: Int): String = multiDetailToString(FAN_DIRECTION_MAP, value).ifEmpty { "$value" }

    /** Converts a heating/cooling level to its human-readable string representation. */
    private fun heatingCoolingToString(value: Int): String = "$value (${if (value < 0) "Cooling" else if (value == 0) "Off" else "On"})"

    /**
     * Converts a power state request to its human-readable
     * string representation.
     */
    private fun apPowerStateReqToString(values: List<Int>): String {
      // An empty vector is shown like a missing scalar.
      if (values.isEmpty()) {
        return "N/A"
      }
      // Unknown request states fall back to the decimal number.
      val stateText = AP_POWER_STATE_REQ_MAP[values[0]] ?: "${values[0]}"
      // A shutdown request carries the shutdown type as its second value.
      if (values[0] == 1 && values.size >= 2) {
        // For [1, 2] the result is "Shutdown requested (Enter deep sleep after Garage Mode)". An
        // unknown second value, as in [1, 99], drops the parenthesis and leaves "Shutdown
        // requested".
        val paramText = AP_POWER_STATE_SHUTDOWN_MAP[values[1]]
        if (paramText != null) {
          return "$stateText ($paramText)"
        }
      }
      // Extra elements for requests other than shutdown are not shown.
      return stateText
    }

    /**
     * Converts a power state report to its human-readable
     * string representation.
     */
    private fun apPowerStateReportToString(values: List<Int>): String {
      // An empty vector gives the same "N/A" as the request formatter.
      if (values.isEmpty()) {
        return "N/A"
      }
      // Unknown report states fall back to the decimal number.
      val stateText = AP_POWER_STATE_REPORT_MAP[values[0]] ?: "${values[0]}"
      // Only states 4 and 5 show their second element; other states ignore any extra values.
      if (values.size >= 2) {
        when (values[0]) {
          // For [4, 5000] the result is "Shutdown postponed (Time: 5000 ms)".
          4 -> return "$stateText (Time: ${values[1]} ms)"
          // For [5, 3] the result is "Starting shut down (Time to turn on AP: 3 s)", giving the
          // time in seconds.
          5 -> return "$stateText (Time to turn on AP: ${values[1]} s)"
          else -> {}
        }
      }
      // Without a second element, states 4 and 5 also show only the state text.
      return stateText
    }

    /** Formats a float value, using one decimal place when the value is a whole number. */
    fun formatFloat(value: Float): String {
      // IEEE comparison treats 0.0f and -0.0f as equal, so both zeros become positive zero here.
      val clean = if (value == -0.0f) 0.0f else value
      // A whole value survives the round trip through Long. NaN becomes 0 and large magnitudes
      // saturate, so those fail the test and take the plain toString path.
      return if (clean == clean.toLong().toFloat()) {
        // Fixed-point output avoids exponent notation for large whole numbers: 1.0E7f becomes
        // "10000000.0" and 3.0f becomes "3.0".
        cleanNegativeZero(String.format(Locale.US, "%.1f", clean))
      }
      else {
        // Fractions use Float's shortest form, so 2.5f gives "2.5" and NaN gives "NaN".
        cleanNegativeZero("$clean")
      }
    }
  }
}
