package com.android.studio.ml.backends.local.openai

import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.gson.Gson
import com.openai.core.JsonValue
import com.openai.models.FunctionDefinition
import com.openai.models.FunctionParameters
import com.openai.models.chat.completions.ChatCompletionTool

/** [function] as a tool of an OpenAI chat request: its name, description and parameters as a JSON schema. */
fun toOpenAiTool(function: Prompt.Function): ChatCompletionTool {
  val parameters = FunctionParameters.builder()
    .putAdditionalProperty("type", JsonValue.from("object"))
    .putAdditionalProperty("properties", JsonValue.from(function.parameters.associate { it.name to schema(it.type, it.description) }))
    .putAdditionalProperty("required", JsonValue.from(function.parameters.filter { it.required }.map { it.name }))
    .build()
  return ChatCompletionTool.builder()
    .function(FunctionDefinition.builder().name(function.name).description(function.description).parameters(parameters).build())
    .build()
}

private fun schema(type: Prompt.FunctionParameterType, description: String = ""): Map<String, Any> {
  val schema: MutableMap<String, Any> = when (type) {
    Prompt.FunctionParameterType.String -> mutableMapOf("type" to "string")
    Prompt.FunctionParameterType.Number -> mutableMapOf("type" to "number")
    Prompt.FunctionParameterType.Integer -> mutableMapOf("type" to "integer")
    Prompt.FunctionParameterType.Boolean -> mutableMapOf("type" to "boolean")
    is Prompt.FunctionParameterType.List -> mutableMapOf("type" to "array", "items" to schema(type.elementType))
    is Prompt.FunctionParameterType.Enum -> (schema(type.type) + ("enum" to type.values)).toMutableMap()
    is Prompt.FunctionParameterType.Object ->
      mutableMapOf("type" to "object", "properties" to type.properties.mapValues { schema(it.value) }, "required" to type.required)
  }
  if (description.isNotEmpty()) schema["description"] = description
  return schema
}

/**
 * [raw] with the line breaks and tabs that stand unescaped inside its JSON strings escaped, or null when
 * it has none, so that arguments a model wrote as multiline strings can be parsed by [gson].
 */
fun sanitizeMultilineString(raw: String, gson: Gson): String? {
  val out = StringBuilder(raw.length)
  var inString = false
  var escaped = false
  var changed = false
  for (c in raw) {
    when {
      escaped -> { out.append(c); escaped = false }
      inString && c == '\\' -> { out.append(c); escaped = true }
      c == '"' -> { out.append(c); inString = !inString }
      inString && c == '\n' -> { out.append("\\n"); changed = true }
      inString && c == '\r' -> { out.append("\\r"); changed = true }
      inString && c == '\t' -> { out.append("\\t"); changed = true }
      else -> out.append(c)
    }
  }
  return out.toString().takeIf { changed }
}
