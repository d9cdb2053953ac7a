package com.android.tools.idea.streaming.emulator.dialogs

import com.android.emulator.control.SensorSession
import com.android.tools.idea.protobuf.CodedInputStream
import com.android.tools.idea.protobuf.InvalidProtocolBufferException
import com.android.tools.idea.protobuf.WireFormat
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlin.io.use

/**
 * Parses a `.binproto` sensor session file directly from disk, without loading all records at once.
 *
 * Data is read **incrementally** from the file channel. Parsed records are fed into a
 * [SensorSessionAccumulator], which produces the resulting [SensorSessionItem].
 *
 * The [checkCancelled] callback is invoked for every top-level field so long-running work
 * can be interrupted cooperatively.
 *
 * The message structure parsed here mirrors the following protos:
 * ```
 *   message SensorSession {
 *     message SessionMetadata {
 *       message Version { uint32 major = 1; uint32 minor = 2; uint32 patch = 3; }
 *       message Sensor { string name = 1; int32 type = 5; }
 *       message CarPropertyConfig { ... }
 *       Version version = 2;
 *       map<int32, CarPropertyConfig> car_property_configs = 6;
 *       map<string, Sensor> subscribed_sensors = 7;
 *     }
 *     message SensorRecord {
 *       message PositionProto { ... }
 *       message CarPropertyValue { ... }
 *       message SensorEvent { repeated float values = 1; }
 *       map<int32, CarPropertyValue> car_property_values = 3;
 *       map<string, SensorEvent> sensor_events = 5;
 *       repeated PositionProto locations = 2;
 *       int64 timestamp_ns = 1;
 *     }
 *     repeated SensorRecord sensor_records = 2;
 *     SessionMetadata session_metadata = 1;
 *   }
 * ```
 */
object SensorSessionBinaryProtoLoader {

  // Field tags for SensorSession.
  private const val SESSION_METADATA_TAG = 10   // field 1, LENGTH_DELIMITED
  /**
   * A tag is (field number shl 3) or wire type, e.g. 2 shl 3 or 2 = 18. The same number means
   * different fields in different messages, so each constant is compared only inside its own
   * message.
   */
  private const val SENSOR_RECORDS_TAG = 18     // field 2, LENGTH_DELIMITED (repeated)

  // Field tags for SensorSession.SessionMetadata.
  private const val METADATA_VERSION_TAG = 18                   // field 2
  private const val METADATA_CAR_PROPERTY_CONFIGS_TAG = 50      // field 6
  private const val METADATA_SUBSCRIBED_SENSORS_TAG = 58        // field 7

  // Field tags for SensorSession.SessionMetadata.Version.
  private const val VERSION_MAJOR_TAG = 8                       // field 1, VARINT
  private const val VERSION_MINOR_TAG = 16                      // field 2, VARINT
  private const val VERSION_PATCH_TAG = 24                      // field 3, VARINT

  // Field tags for SensorSession.SessionMetadata.Sensor.
  private const val SENSOR_NAME_TAG = 10                        // field 1, LENGTH_DELIMITED
  private const val SENSOR_TYPE_TAG = 40                        // field 5, VARINT

  // Field tags for protobuf map entries (shared by all map fields).
  private const val MAP_INT32_KEY_TAG = 8                       // field 1, VARINT (int32 keys)
  private const val MAP_STRING_KEY_TAG = 10                     // field 1, LENGTH_DELIMITED (string keys)
  private const val MAP_MESSAGE_VALUE_TAG = 18                  // field 2, LENGTH_DELIMITED (message values)

  // Field tags for SensorSession.SensorRecord.
  private const val RECORD_TIMESTAMP_NS_TAG = 8                 // field 1, VARINT
  private const val RECORD_LOCATIONS_TAG = 18                   // field 2, LENGTH_DELIMITED (repeated)
  private const val RECORD_CAR_PROPERTY_VALUES_TAG = 26         // field 3
  private const val RECORD_SENSOR_EVENTS_TAG = 42               // field 5

  // Field tags for SensorSession.SensorRecord.PositionProto.
  private const val POSITION_POINT_TAG = 10                     // field 1, LENGTH_DELIMITED
  private const val POSITION_SPEED_MPS_TAG = 45                 // field 5, FIXED32
  /**
   * 6 shl 3 or 1 = 49, a 64-bit field read as a double.
   */
  private const val POSITION_ALTITUDE_M_TAG = 49                // field 6, FIXED64
  private const val POSITION_PROVIDER_TAG = 64                  // field 8, VARINT (enum)
  private const val POSITION_BEARING_DEG_TAG = 77               // field 9, FIXED32

  // Field tags for SensorSession.SensorRecord.PositionProto.PointProto.
  private const val POINT_LAT_E7_TAG = 13                       // field 1, FIXED32
  private const val POINT_LNG_E7_TAG = 21                       // field 2, FIXED32

  // Field tags for SensorSession.SensorRecord.CarPropertyValue.
  private const val CAR_PROP_AREA_ID_TAG = 8                    // field 1, VARINT
  private const val CAR_PROP_STATUS_TAG = 16                    // field 2, VARINT
  private const val CAR_PROP_BOOL_VALUE_TAG = 24                // field 3, VARINT
  private const val CAR_PROP_INT32_VALUES_TAG = 32              // field 4, VARINT (repeated, unpacked)
  private const val CAR_PROP_INT32_VALUES_PACKED_TAG = 34       // field 4, LENGTH_DELIMITED (repeated, packed)
  private const val CAR_PROP_INT64_VALUES_TAG = 40              // field 5, VARINT (repeated, unpacked)
  private const val CAR_PROP_INT64_VALUES_PACKED_TAG = 42       // field 5, LENGTH_DELIMITED (repeated, packed)
  /**
   * 6 shl 3 or 5 = 53. Repeated floats can arrive unpacked (wire type 5) or packed (50, wire type
   * 2), and both forms are accepted.
   */
  private const val CAR_PROP_FLOAT_VALUES_TAG = 53              // field 6, FIXED32 (repeated, unpacked)
  private const val CAR_PROP_FLOAT_VALUES_PACKED_TAG = 50       // field 6, LENGTH_DELIMITED (repeated, packed)
  private const val CAR_PROP_STRING_VALUE_TAG = 58              // field 7, LENGTH_DELIMITED
  private const val CAR_PROP_BYTES_VALUE_TAG = 66               // field 8, LENGTH_DELIMITED

  // Field tags for SensorSession.SensorRecord.SensorEvent.
  private const val SENSOR_EVENT_VALUES_TAG = 13                // field 1, FIXED32 (repeated, unpacked)
  private const val SENSOR_EVENT_VALUES_PACKED_TAG = 10         // field 1, LENGTH_DELIMITED (repeated, packed)

  /**
   * Loads the binary proto file at [file] by streaming it: each record is parsed and
   * handed to a [SensorSessionAccumulator], which is closed once the [SensorSessionItem]
   * has been built from it.
   */
  fun loadBinarySensorSession(
      file: Path,
      maxInMemoryBytes: Int,
      checkpointIntervalBytes: Int,
      maxMergeFanIn: Int,
      checkCancelled: () -> Unit,
  ): SensorSessionItem {
    // use closes the accumulator after buildSessionItem returns, and also when parsing throws.
    SensorSessionAccumulator(maxInMemoryBytes, checkpointIntervalBytes, maxMergeFanIn, checkCancelled).use { accumulator ->
      Files.newByteChannel(file, StandardOpenOption.READ).use { channel ->
        // Stream directly from the file channel via a buffered plain InputStream instead of
        // loading the whole file into a ByteArray.
        val codedInput = CodedInputStream.newInstance(SeekableChannelInputStream(channel), 1 shl 16)
        // Disable the size limit; the size counter is reset for every top-level field.
        codedInput.setSizeLimit(Int.MAX_VALUE)
        while (true) {
          // Cancellation is checked once per top-level field, so one very large record is parsed
          // to the end before the next check.
          checkCancelled()
          // Reset the size counter periodically to avoid size limit overflow.
          codedInput.resetSizeCounter()
          val tag = codedInput.readTag()
          // At end of input readTag returns 0. Ending the stream is the only way out of this loop
          // other than an exception.
          if (tag == 0) {
            break
          }
          when (tag) {
            SESSION_METADATA_TAG -> {
              accumulator.markSessionMetadataPresent()
              // Several metadata fields in one file are all parsed into the same builder, so later
              // occurrences merge into earlier ones instead of replacing them.
              parseSessionMetadata(codedInput, accumulator.metadataBuilder)
            }
            // Only one record at a time is held here. It is fully built before being handed to the
            // accumulator.
            SENSOR_RECORDS_TAG -> accumulator.addRecord(parseSensorRecord(codedInput))
            else -> codedInput.skipFieldOrThrow(tag)
          }
        }
        codedInput.checkLastTagWas(0)
      }
      return accumulator.buildSessionItem(file)
    }
  }

  // region Top-level

  private fun parseSessionMetadata(input: CodedInputStream, builder: SensorSession.SessionMetadata.Builder) {
    input.forEachTagInMessage { tag ->
      when (tag) {
        METADATA_VERSION_TAG -> parseVersion(input, builder.versionBuilder)
        METADATA_CAR_PROPERTY_CONFIGS_TAG -> {
          // An entry without a key field is stored under key 0.
          var key = 0
          input.forEachTagInMessage { mapTag ->
            when (mapTag) {
              MAP_INT32_KEY_TAG -> key = input.readInt32()
              else -> input.skipFieldOrThrow(mapTag)
            }
          }
          // The entry's value payload falls through to skipFieldOrThrow, so only the key is kept
          // and every config is stored as the default instance. A repeated key overwrites the
          // earlier entry.
          builder.putCarPropertyConfigs(key, SensorSession.SessionMetadata.CarPropertyConfig.getDefaultInstance())
        }
        METADATA_SUBSCRIBED_SENSORS_TAG -> {
          // An entry without a key field keeps this initial key.
          var key = ""
          val valueBuilder = SensorSession.SessionMetadata.Sensor.newBuilder()
          input.forEachTagInMessage { mapTag ->
            when (mapTag) {
              MAP_STRING_KEY_TAG -> key = input.readString()
              MAP_MESSAGE_VALUE_TAG -> parseSubscribedSensor(input, valueBuilder)
              else -> input.skipFieldOrThrow(mapTag)
            }
          }
          // A later entry with the same key replaces the earlier one.
          builder.putSubscribedSensors(key, valueBuilder.build())
        }
        else -> input.skipFieldOrThrow(tag)
      }
    }
  }

  private fun parseVersion(input: CodedInputStream, builder: SensorSession.SessionMetadata.Version.Builder) {
    input.forEachTagInMessage { tag ->
      when (tag) {
        // readUInt32 returns an Int, so values above Int.MAX_VALUE come out negative.
        VERSION_MAJOR_TAG -> builder.setMajor(input.readUInt32())
        VERSION_MINOR_TAG -> builder.setMinor(input.readUInt32())
        VERSION_PATCH_TAG -> builder.setPatch(input.readUInt32())
        else -> input.skipFieldOrThrow(tag)
      }
    }
  }

  private fun parseSubscribedSensor(input: CodedInputStream, builder: SensorSession.SessionMetadata.Sensor.Builder) {
    input.forEachTagInMessage { tag ->
      when (tag) {
        SENSOR_NAME_TAG -> builder.setName(input.readString())
        SENSOR_TYPE_TAG -> builder.setType(input.readInt32())
        else -> input.skipFieldOrThrow(tag)
      }
    }
  }

  private fun parseSensorRecord(input: CodedInputStream): SensorSession.SensorRecord {
    val builder = SensorSession.SensorRecord.newBuilder()
    input.forEachTagInMessage { tag ->
      when (tag) {
        RECORD_TIMESTAMP_NS_TAG -> builder.setTimestampNs(input.readInt64())
        RECORD_LOCATIONS_TAG -> builder.addLocations(parsePositionProto(input))
        RECORD_CAR_PROPERTY_VALUES_TAG -> {
          var key = 0
          val valueBuilder = SensorSession.SensorRecord.CarPropertyValue.newBuilder()
          input.forEachTagInMessage { mapTag ->
            when (mapTag) {
              MAP_INT32_KEY_TAG -> key = input.readInt32()
              MAP_MESSAGE_VALUE_TAG -> parseCarPropertyValue(input, valueBuilder)
              else -> input.skipFieldOrThrow(mapTag)
            }
          }
          // A missing value field stores an empty CarPropertyValue.
          builder.putCarPropertyValues(key, valueBuilder.build())
        }
        RECORD_SENSOR_EVENTS_TAG -> {
          var key = ""
          val valueBuilder = SensorSession.SensorRecord.SensorEvent.newBuilder()
          input.forEachTagInMessage { mapTag ->
            when (mapTag) {
              MAP_STRING_KEY_TAG -> key = input.readString()
              MAP_MESSAGE_VALUE_TAG -> parseSensorEvent(input, valueBuilder)
              else -> input.skipFieldOrThrow(mapTag)
            }
          }
          builder.putSensorEvents(key, valueBuilder.build())
        }
        else -> input.skipFieldOrThrow(tag)
      }
    }
    return builder.build()
  }

  // endregion

  // region Records composites

  private fun parsePositionProto(input: CodedInputStream): SensorSession.SensorRecord.PositionProto {
    val builder = SensorSession.SensorRecord.PositionProto.newBuilder()
    input.forEachTagInMessage { tag ->
      when (tag) {
        // Repeated point fields merge into the same nested builder.
        POSITION_POINT_TAG -> parsePointProto(input, builder.pointBuilder)
        POSITION_SPEED_MPS_TAG -> builder.setSpeedMps(input.readFloat())
        POSITION_ALTITUDE_M_TAG -> builder.setAltitudeM(input.readDouble())
        POSITION_PROVIDER_TAG -> {
          // Provider numbers unknown to the enum are dropped, and the provider keeps whatever
          // value it had before.
          val providerNumber = input.readEnum()
          SensorSession.SensorRecord.PositionProto.PositionProvider.forNumber(providerNumber)?.let {
            builder.setProvider(it)
          }
        }
        POSITION_BEARING_DEG_TAG -> builder.setBearingDegFullAccuracy(input.readFloat())
        else -> input.skipFieldOrThrow(tag)
      }
    }
    return builder.build()
  }

  private fun parsePointProto(input: CodedInputStream, builder: SensorSession.SensorRecord.PositionProto.PointProto.Builder) {
    input.forEachTagInMessage { tag ->
      when (tag) {
        POINT_LAT_E7_TAG -> builder.setLatE7(input.readFixed32())
        POINT_LNG_E7_TAG -> builder.setLngE7(input.readFixed32())
        else -> input.skipFieldOrThrow(tag)
      }
    }
  }

  private fun parseCarPropertyValue(input: CodedInputStream, builder: SensorSession.SensorRecord.CarPropertyValue.Builder) {
    input.forEachTagInMessage { tag ->
      when (tag) {
        CAR_PROP_AREA_ID_TAG -> builder.setAreaId(input.readInt32())
        CAR_PROP_STATUS_TAG -> builder.setStatus(input.readInt32())
        CAR_PROP_BOOL_VALUE_TAG -> builder.setBoolValue(input.readBool())
        CAR_PROP_INT32_VALUES_TAG -> builder.addInt32Values(input.readSInt32())
        // Unpacked and packed elements both append to the same list, in the order they appear on
        // the wire.
        CAR_PROP_INT32_VALUES_PACKED_TAG -> input.readPackedElements { builder.addInt32Values(input.readSInt32()) }
        CAR_PROP_INT64_VALUES_TAG -> builder.addInt64Values(input.readSInt64())
        CAR_PROP_INT64_VALUES_PACKED_TAG -> input.readPackedElements { builder.addInt64Values(input.readSInt64()) }
        CAR_PROP_FLOAT_VALUES_TAG -> builder.addFloatValues(input.readFloat())
        CAR_PROP_FLOAT_VALUES_PACKED_TAG -> input.readPackedElements { builder.addFloatValues(input.readFloat()) }
        CAR_PROP_STRING_VALUE_TAG -> builder.setStringValue(input.readString())
        CAR_PROP_BYTES_VALUE_TAG -> builder.setBytesValue(input.readBytes())
        else -> input.skipFieldOrThrow(tag)
      }
    }
  }

  private fun parseSensorEvent(input: CodedInputStream, builder: SensorSession.SensorRecord.SensorEvent.Builder) {
    input.forEachTagInMessage { tag ->
      when (tag) {
        SENSOR_EVENT_VALUES_PACKED_TAG -> input.readPackedElements { builder.addValues(input.readFloat()) }
        SENSOR_EVENT_VALUES_TAG -> builder.addValues(input.readFloat())
        else -> input.skipFieldOrThrow(tag)
      }
    }
  }

  // endregion

  // region Parsing helpers

  /** Runs [onTag] for each field tag inside a length-delimited submessage, then validates consumption. */
  private inline fun CodedInputStream.forEachTagInMessage(onTag: (tag: Int) -> Unit) {
    val length = readRawVarint32()
    // A varint above Int.MAX_VALUE reads as negative. The sum check keeps pushLimit from
    // overflowing, e.g. totalBytesRead 100 with length Int.MAX_VALUE - 50.
    if (length < 0 || totalBytesRead > Int.MAX_VALUE - length) {
      throw InvalidProtocolBufferException("Invalid submessage length: $length")
    }
    // pushLimit makes readTag return 0 at the end of this submessage. popLimit must restore the
    // outer limit, or the parent message would stop early.
    val oldLimit = pushLimit(length)
    while (true) {
      val tag = readTag()
      if (tag == 0) {
        break
      }
      onTag(tag)
    }
    checkLastTagWas(0)
    // If the stream ends before the limit, readTag also returns 0. Bytes still left before the
    // limit then mean the submessage is truncated.
    if (bytesUntilLimit != 0) {
      throw InvalidProtocolBufferException("Truncated sensor session message")
    }
    popLimit(oldLimit)
  }

  /** Reads all elements of a packed repeated field, delimited by a length prefix. */
  private inline fun CodedInputStream.readPackedElements(readOne: () -> Unit) {
    val length = readRawVarint32()
    if (length < 0 || totalBytesRead > Int.MAX_VALUE - length) {
      throw InvalidProtocolBufferException("Invalid packed field length: $length")
    }
    val oldLimit = pushLimit(length)
    // Reading an element that crosses the limit throws, so a packed payload whose length is not a
    // whole number of elements is rejected.
    while (bytesUntilLimit > 0) {
      readOne()
    }
    if (bytesUntilLimit != 0) {
      throw InvalidProtocolBufferException("Truncated packed field")
    }
    popLimit(oldLimit)
  }

  /**
   * Skips the field whose `tag` was just read without using recursion for groups,
   * which prevents StackOverflowError on maliciously nested group payloads.
   */
  private fun CodedInputStream.skipFieldOrThrow(tag: Int) {
    // Fields with unknown tags are skipped, so extra fields in a file do not stop parsing.
    when (WireFormat.getTagWireType(tag)) {
      WireFormat.WIRETYPE_LENGTH_DELIMITED -> {
        // Validate the declared size before skipping over the payload.
        val length = readRawVarint32()
        // Same overflow guard as in forEachTagInMessage. skipRawBytes throws if the input ends
        // before length bytes.
        if (length < 0 || totalBytesRead > Int.MAX_VALUE - length) {
          throw InvalidProtocolBufferException("Invalid length-delimited field size: $length")
        }
        skipRawBytes(length)
      }
      WireFormat.WIRETYPE_START_GROUP -> skipGroupIteratively(tag)
      // An end-group tag reaching this point has no open group to close.
      WireFormat.WIRETYPE_END_GROUP -> throw InvalidProtocolBufferException("Unexpected end-group tag")
      else -> {
        // EXPLICITLY matched above, so the wiretype cannot be an END_GROUP token.
        if (!skipField(tag)) throw InvalidProtocolBufferException("Unexpected end-group tag")
      }
    }
  }

  /** Iteratively skips a group starting at [startGroupTag] using a bookkeeping stack (no recursion). */
  private fun CodedInputStream.skipGroupIteratively(startGroupTag: Int) {
    // Group nesting depth for an untrusted payload is guarded by a strict fixed-size
    // bookkeeping stack to prevent StackOverflowError or OutOfMemoryError:
    // if a field contains more than 64 levels of nested groups, we throw an exception.
    val requiredEndTags = IntArray(64)
    // The end tag differs from the start tag only in wire type, e.g. field 3 starts with 27 (3 shl
    // 3 or 3) and ends with 28 (3 shl 3 or 4).
    requiredEndTags[0] = (WireFormat.getTagFieldNumber(startGroupTag) shl 3) or WireFormat.WIRETYPE_END_GROUP
    var stackSize = 1

    while (stackSize > 0) {
      val tag = readTag()
      if (tag == 0) {
        // The input ended while at least one group was still open.
        throw InvalidProtocolBufferException("Truncated group in sensor session")
      }
      when (WireFormat.getTagWireType(tag)) {
        WireFormat.WIRETYPE_LENGTH_DELIMITED -> {
          // Validate the declared size before skipping over the payload.
          val length = readRawVarint32()
          if (length < 0 || totalBytesRead > Int.MAX_VALUE - length) {
            throw InvalidProtocolBufferException("Invalid length-delimited field size: $length")
          }
          skipRawBytes(length)
        }
        WireFormat.WIRETYPE_START_GROUP -> {
          // The outer group takes slot 0, so at most 63 nested groups fit inside it.
          if (stackSize >= requiredEndTags.size) {
            throw InvalidProtocolBufferException("Protocol message had too many levels of nesting")
          }
          requiredEndTags[stackSize++] = (WireFormat.getTagFieldNumber(tag) shl 3) or WireFormat.WIRETYPE_END_GROUP
        }
        WireFormat.WIRETYPE_END_GROUP -> {
          // The loop condition keeps stackSize above 0 here. Groups must close innermost first, so
          // the tag has to match the most recently opened group.
          val expected = requiredEndTags[--stackSize]
          if (tag != expected) {
            throw InvalidProtocolBufferException("Mismatched end-group tag")
          }
        }
        else -> {
          // EXPLICITLY matched above, so the wiretype cannot be an END_GROUP token.
          if (!skipField(tag)) throw InvalidProtocolBufferException("Unexpected end-group tag")
        }
      }
    }
  }

  // endregion
}
