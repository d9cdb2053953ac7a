/*
 * Converts between the prompt's function definitions and the cloudcode_pa request and response
 * model types. Outbound, convertFunctionDeclarations builds one declaration per prompt function,
 * describing its parameters as an object schema whose properties keep parameter order and whose
 * required list names the mandatory ones. Inbound, extractFunctionContentFromResponse turns each
 * function call of a response into Content.FunctionCall and sends it to the given channel. The
 * object holds no state between calls.
 */
package com.google.tools.intellij.aiplugin.function

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.api.services.cloudcode_pa.v1internal.model.GenerateChatResponse
import com.google.api.services.cloudcode_pa.v1internal.model.GoogleCloudAiplatformMasterFunctionDeclaration
import com.google.api.services.cloudcode_pa.v1internal.model.GoogleCloudAiplatformMasterSchema

import kotlinx.coroutines.channels.SendChannel

/**
 * Utilities for adapting to the CCPA schema to support function calling.
 */
internal object FunctionCallingCcpaAdapter {
  /**
   * Converts the function declarations of a [Prompt] to a CCPA-based [GoogleCloudAiplatformMasterFunctionDeclaration] list.
   */
  fun convertFunctionDeclarations(prompt: Prompt): List<GoogleCloudAiplatformMasterFunctionDeclaration> {
    return prompt.functions.map {
      GoogleCloudAiplatformMasterFunctionDeclaration().apply {
        name = it.name
        description = it.description

        val parametersSchema = GoogleCloudAiplatformMasterSchema().apply {
          type = "object"
          // LinkedHashMap keeps parameters in declaration order; a repeated parameter name
          // replaces the earlier schema but keeps its original position.
          properties = LinkedHashMap<String, GoogleCloudAiplatformMasterSchema>()
          required = mutableListOf()
        }

        for (parameter in it.parameters) {
          parametersSchema.properties!![parameter.name] = GoogleCloudAiplatformMasterSchema().apply {
            // An enum parameter is sent as type "string" with format "enum" and its allowed
            // values; inside also, format and enum set fields of the schema being built, not of
            // the string. Other types send their name unchanged.
            type = when (val parameterType = parameter.type) {
              is Prompt.FunctionParameterType.Enum ->
                "string".also {
                  format = "enum"
                  enum = parameterType.values
                }
              else -> parameter.type.name
            }
            description = parameter.description
          }

          if (parameter.required) {
            // Required names are appended in parameter order, so with parameters a (required) and
            // b (optional) the list is just a.
            parametersSchema.required!!.add(parameter.name)
          }
        }

        // A function with no parameters gets no parameters field at all rather than an empty
        // object schema.
        if (parametersSchema.properties!!.isNotEmpty()) {
          parameters = parametersSchema
        }
      }
    }
  }

  /**
   * Extracts the function calls from the response and puts them in a function call content [Content.FunctionCall].
   */
  suspend fun extractFunctionContentFromResponse(response: GenerateChatResponse, channel: SendChannel<in Content>) {
    val functionCalls = response.functionCalls

    // Calls are sent in response order; with no calls nothing is sent, and each send may suspend
    // until the channel accepts it.
    for (functionCall in functionCalls) {
      val crafted = Content.FunctionCall(
        name = functionCall.name,
        args = functionCall.args
      )
      channel.send(crafted)
    }
  }
}
