/*
 * Converts a model id to and from the text form provider/id for XML persistence; any text without
 * exactly one slash reads back as the default model.
 */
package com.android.studio.ml.bot.configuration

import com.android.studio.ml.bot.ModelId
import com.android.studio.ml.bot.defaultModelId
import com.intellij.util.xmlb.Converter

class ModelIdConverter : Converter<ModelId>() {
  override fun fromString(value: String): ModelId? {
    val parts = value.split("/")
    return if (parts.size != 2) defaultModelId else ModelId(parts[0], parts[1])
  }

  override fun toString(value: ModelId) = "${value.providerName}/${value.id}"
}
