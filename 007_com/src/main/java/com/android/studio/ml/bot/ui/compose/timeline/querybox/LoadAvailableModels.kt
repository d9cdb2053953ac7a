/*
 * Fills a produceState value with the model ids that the picker reports, replacing any earlier
 * value.
 */
package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.runtime.ProduceStateScope
import com.android.studio.ml.bot.ChatModelPicker
import com.android.studio.ml.bot.ModelId

private suspend fun ProduceStateScope<List<ModelId>>.loadAvailableModels(chatModelPicker: ChatModelPicker) {
  value = chatModelPicker.availableModelIds()
}
