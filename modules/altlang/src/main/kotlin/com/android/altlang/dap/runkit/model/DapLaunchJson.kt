package com.android.altlang.dap.runkit.model

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.Strictness
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken

/**
 * The launch template's text form: a JSON object (comments and trailing commas tolerated) read into ordered maps
 * and lists, whole numbers as Long, and written back pretty-printed.
 */
object DapLaunchJson {
  private val gson = GsonBuilder()
    .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
    .setPrettyPrinting()
    .serializeNulls()
    .disableHtmlEscaping()
    .create()

  /** Parses [json] into a map; throws when it is not a JSON object. */
  fun parse(json: String): Map<String, Any?> {
    val reader = com.google.gson.stream.JsonReader(java.io.StringReader(json)).apply { strictness = Strictness.LENIENT }
    val element = JsonParser.parseReader(reader)
    require(element.isJsonObject) { "A launch template must be a JSON object" }
    return gson.fromJson(element, object : TypeToken<LinkedHashMap<String, Any?>>() {}.type)
  }

  fun serialize(document: Map<String, Any?>): String = gson.toJson(document)
}
