package com.android.studio.ml.bot.history

import com.google.protobuf.ListValue
import com.google.protobuf.NullValue
import com.google.protobuf.Struct
import com.google.protobuf.Value

/** Converts tool call arguments (strings, numbers, booleans, lists and maps of them) to and from protobuf Values. */
object StructProtoUtil {
  fun toValue(value: Any?): Value =
    when (value) {
      null -> Value.newBuilder().setNullValue(NullValue.NULL_VALUE).build()
      is String -> Value.newBuilder().setStringValue(value).build()
      is Boolean -> Value.newBuilder().setBoolValue(value).build()
      is Number -> Value.newBuilder().setNumberValue(value.toDouble()).build()
      is Map<*, *> ->
        Value.newBuilder()
          .setStructValue(Struct.newBuilder().putAllFields(value.entries.associate { it.key.toString() to toValue(it.value) }))
          .build()
      is Iterable<*> -> Value.newBuilder().setListValue(ListValue.newBuilder().addAllValues(value.map(::toValue))).build()
      is Array<*> -> toValue(value.asList())
      else -> Value.newBuilder().setStringValue(value.toString()).build()
    }

  /** The value [value] holds; a whole number comes back as an Int or a Long, a null as "". */
  fun from(value: Value): Any =
    when (value.kindCase) {
      Value.KindCase.STRING_VALUE -> value.stringValue
      Value.KindCase.BOOL_VALUE -> value.boolValue
      Value.KindCase.NUMBER_VALUE -> {
        val number = value.numberValue
        when {
          number % 1.0 != 0.0 -> number
          number in Int.MIN_VALUE.toDouble()..Int.MAX_VALUE.toDouble() -> number.toInt()
          else -> number.toLong()
        }
      }
      Value.KindCase.STRUCT_VALUE -> value.structValue.fieldsMap.mapValues { from(it.value) }
      Value.KindCase.LIST_VALUE -> value.listValue.valuesList.map(::from)
      Value.KindCase.NULL_VALUE, Value.KindCase.KIND_NOT_SET, null -> ""
    }
}
