/*
 * Turns one recorded sensor-session snapshot into emulator control calls. Car property values
 * become serialized vehicle-property messages, the first location with a GPS point becomes a GPS
 * state, and events for subscribed sensors become sensor values. sendSensorRecordToEmulator builds
 * all three batches, then counts them: with none it returns, with one it makes a direct call, and
 * otherwise it launches every call concurrently and waits for them all. mapAndroidSensorType,
 * convertCarPropertyValue and hasGpsPoint decide what enters each batch, and nothing is kept
 * between calls.
 */
package com.android.tools.idea.streaming.emulator.dialogs

import com.android.emulation.control.incubating.CarEvent
import com.android.emulation.control.incubating.EmulatorMessage
import com.android.emulation.control.incubating.MsgType
import com.android.emulation.control.incubating.Status
import com.android.emulation.control.incubating.VehiclePropStatus
import com.android.emulation.control.incubating.VehiclePropValue
import com.android.emulator.control.GpsState
import com.android.emulator.control.ParameterValue
import com.android.emulator.control.SensorSession
import com.android.emulator.control.SensorValue
import com.android.tools.idea.streaming.emulator.EmulatorController
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Locations store degrees times ten million as integers, so dividing gives degrees: latE7
 * 374220000 becomes 37.422.
 */
private const val E7 = 1e7

/**
 * GPS speed is sent in knots, so a recorded 10 m/s becomes about 19.44.
 */
private const val MPS_TO_KNOTS = 1.94384

// Number of satellites reported with each GPS state.
private const val DEFAULT_SATELLITES = 4

// android.hardware.Sensor.TYPE_* values.
private const val ANDROID_SENSOR_TYPE_ACCELEROMETER = 1
private const val ANDROID_SENSOR_TYPE_MAGNETIC_FIELD = 2
private const val ANDROID_SENSOR_TYPE_ORIENTATION = 3
private const val ANDROID_SENSOR_TYPE_GYROSCOPE = 4
private const val ANDROID_SENSOR_TYPE_LIGHT = 5
private const val ANDROID_SENSOR_TYPE_PRESSURE = 6
private const val ANDROID_SENSOR_TYPE_PROXIMITY = 8
private const val ANDROID_SENSOR_TYPE_RELATIVE_HUMIDITY = 12
private const val ANDROID_SENSOR_TYPE_AMBIENT_TEMPERATURE = 13
private const val ANDROID_SENSOR_TYPE_MAGNETIC_FIELD_UNCALIBRATED = 14
private const val ANDROID_SENSOR_TYPE_GYROSCOPE_UNCALIBRATED = 16
private const val ANDROID_SENSOR_TYPE_HEART_RATE = 21
private const val ANDROID_SENSOR_TYPE_ACCELEROMETER_UNCALIBRATED = 35
private const val ANDROID_SENSOR_TYPE_HEADING = 42

/**
 * Sends a [SensorSession.SensorRecord] to the emulator. Car property events, the GPS state and
 * sensor readings are sent with a single call when there is only one of them, and otherwise all
 * in parallel.
 */
internal suspend fun sendSensorRecordToEmulator(
  emulator: EmulatorController,
  record: SensorSession.SensorRecord,
  metadata: SensorSession.SessionMetadata,
) {
  // Prepare batches from the SensorRecord tap.
  val carEvents =
    if (record.carPropertyValuesCount > 0) {
      // Sorting by property id gives a fixed send order whatever the map's iteration order. Each
      // property gets its own message, serialized to bytes inside a CarEvent.
      record.carPropertyValuesMap.entries
        .sortedBy { it.key }
        .map { (propId, valProto) ->
          val msg =
            EmulatorMessage.newBuilder()
              .setMsgType(MsgType.SET_PROPERTY_CMD)
              .setStatus(Status.RESULT_OK)
              .addValue(convertCarPropertyValue(propId, valProto))
              .build()
          CarEvent.newBuilder().setData(msg.toByteString()).build()
        }
    } else emptyList()

  val gpsState =
    if (record.locationsCount > 0) {
      // Only the first location that passes hasGpsPoint is used and later ones are ignored. If
      // none passes, gpsState stays null even when locations exist.
      record.locationsList.firstOrNull { it.hasGpsPoint() }?.let { posProto ->
        val point = posProto.point
        GpsState.newBuilder()
          .setPassiveUpdate(true)
          .setLatitude(point.latE7 / E7)
          .setLongitude(point.lngE7 / E7)
          .setAltitude(posProto.altitudeM)
          .setSpeed(posProto.speedMps * MPS_TO_KNOTS)
          .setBearing(posProto.bearingDegFullAccuracy.toDouble())
          .setSatellites(DEFAULT_SATELLITES)
          .build()
      }
    } else null

  val sensorValues =
    if (record.sensorEventsCount > 0) {
      // Keyed by emulator type, so when two subscriptions map to the same emulator sensor, the one
      // with the higher subscription id wins. The map keeps the position where that type was first
      // inserted.
      val latestByType = LinkedHashMap<SensorValue.SensorType, SensorValue>()
      for ((subscriptionId, event) in record.sensorEventsMap.entries.sortedBy { it.key }) {
        // Events whose subscription id is missing from the metadata, or whose Android type has no
        // emulator mapping, are dropped without error.
        val subscribed = metadata.subscribedSensorsMap[subscriptionId] ?: continue
        val (emulatorType, expectedValues) = mapAndroidSensorType(subscribed.type) ?: continue
        // Short events are dropped, not padded, and extra values are cut off: a 4-value
        // accelerometer event sends only its first 3.
        if (event.valuesCount >= expectedValues) {
          latestByType[emulatorType] =
            SensorValue.newBuilder()
              .setTarget(emulatorType)
              .setValue(ParameterValue.newBuilder().addAllData(event.valuesList.take(expectedValues)))
              .build()
        }
      }
      latestByType.values.toList()
    } else emptyList()

  // Send everything at once.

  val callCount = carEvents.size + (if (gpsState != null) 1 else 0) + sensorValues.size

  // For example, one car event plus a GPS state gives callCount 2, which takes the concurrent
  // branch.
  when {
    callCount == 0 -> return
    // Fast paths for a single call - use proper API and don't call coroutineScope.
    callCount == 1 && carEvents.isNotEmpty() -> emulator.sendCarEvent(carEvents[0])
    callCount == 1 && gpsState != null -> emulator.setGps(gpsState)
    callCount == 1 -> emulator.setSensor(sensorValues[0])
    // Multiple calls - use coroutineScope
    else -> coroutineScope {
      carEvents.forEach { launch { emulator.sendCarEvent(it) } }
      if (gpsState != null) launch { emulator.setGps(gpsState) }
      sensorValues.forEach { launch { emulator.setSensor(it) } }
    }
  }
}

/**
 * Maps an Android sensor type to an emulator [SensorValue.SensorType] and the number of float
 * values that type sends. Returns null for sensor types that don't map.
 */
private fun mapAndroidSensorType(androidType: Int): EmulatorSensorSpec? =
  when (androidType) {
    // The count is how many leading floats are sent: 3 for three-axis sensors and 1 for scalar
    // readings.
    ANDROID_SENSOR_TYPE_ACCELEROMETER ->
      EmulatorSensorSpec(SensorValue.SensorType.ACCELERATION, 3)
    ANDROID_SENSOR_TYPE_GYROSCOPE -> EmulatorSensorSpec(SensorValue.SensorType.GYROSCOPE, 3)
    ANDROID_SENSOR_TYPE_MAGNETIC_FIELD ->
      EmulatorSensorSpec(SensorValue.SensorType.MAGNETIC_FIELD, 3)
    ANDROID_SENSOR_TYPE_ORIENTATION -> EmulatorSensorSpec(SensorValue.SensorType.ORIENTATION, 3)
    ANDROID_SENSOR_TYPE_LIGHT -> EmulatorSensorSpec(SensorValue.SensorType.LIGHT, 1)
    ANDROID_SENSOR_TYPE_PRESSURE -> EmulatorSensorSpec(SensorValue.SensorType.PRESSURE, 1)
    ANDROID_SENSOR_TYPE_PROXIMITY -> EmulatorSensorSpec(SensorValue.SensorType.PROXIMITY, 1)
    ANDROID_SENSOR_TYPE_RELATIVE_HUMIDITY -> EmulatorSensorSpec(SensorValue.SensorType.HUMIDITY, 1)
    ANDROID_SENSOR_TYPE_AMBIENT_TEMPERATURE ->
      EmulatorSensorSpec(SensorValue.SensorType.TEMPERATURE, 1)
    ANDROID_SENSOR_TYPE_MAGNETIC_FIELD_UNCALIBRATED ->
      EmulatorSensorSpec(SensorValue.SensorType.MAGNETIC_FIELD_UNCALIBRATED, 3)
    ANDROID_SENSOR_TYPE_GYROSCOPE_UNCALIBRATED ->
      EmulatorSensorSpec(SensorValue.SensorType.GYROSCOPE_UNCALIBRATED, 3)
    ANDROID_SENSOR_TYPE_ACCELEROMETER_UNCALIBRATED ->
      EmulatorSensorSpec(SensorValue.SensorType.ACCELERATION_UNCALIBRATED, 3)
    ANDROID_SENSOR_TYPE_HEART_RATE -> EmulatorSensorSpec(SensorValue.SensorType.HEART_RATE, 1)
    ANDROID_SENSOR_TYPE_HEADING -> EmulatorSensorSpec(SensorValue.SensorType.HEADING, 1)
    else -> null
  }

/**
 * Builds the vehicle property value for one property id. A status that is absent, or whose number
 * forNumber doesn't recognize, becomes AVAILABLE. A bool value is stored as int32 1 or 0 and added
 * before the int32 list, so a value carrying both puts the bool first.
 */
private fun convertCarPropertyValue(
  propId: Int,
  valProto: SensorSession.SensorRecord.CarPropertyValue,
): VehiclePropValue {
  val vpv = VehiclePropValue.newBuilder().setProp(propId)
  (if (valProto.hasStatus())
    VehiclePropStatus.forNumber(valProto.status) ?: VehiclePropStatus.AVAILABLE
  else VehiclePropStatus.AVAILABLE).also { vpv.status = it }
  if (valProto.hasAreaId()) vpv.areaId = valProto.areaId
  if (valProto.hasBoolValue()) vpv.addInt32Values(if (valProto.boolValue) 1 else 0)
  vpv.addAllInt32Values(valProto.int32ValuesList)
  vpv.addAllInt64Values(valProto.int64ValuesList)
  vpv.addAllFloatValues(valProto.floatValuesList)
  if (valProto.hasStringValue()) vpv.stringValue = valProto.stringValue
  if (valProto.hasBytesValue()) vpv.bytesValue = valProto.bytesValue
  return vpv.build()
}

/**
 * True only for the GPS or GPS_INJECTED providers when a point is also present. Locations from
 * other providers never reach the GPS state.
 */
fun SensorSession.SensorRecord.PositionProto.hasGpsPoint(): Boolean =
  (provider == SensorSession.SensorRecord.PositionProto.PositionProvider.GPS ||
    provider == SensorSession.SensorRecord.PositionProto.PositionProvider.GPS_INJECTED) &&
    hasPoint()

/** The emulator sensor that an Android sensor type maps to, and how many values it takes. */
private data class EmulatorSensorSpec(val type: SensorValue.SensorType, val valueCount: Int)
