/*
 * Commands queued to PredictionService: record a document change in the edit history, or predict
 * the next edit.
 */
package com.google.tools.aiplugin.editor.predictionservices

import com.google.tools.aiplugin.editor.prediction.DocumentChange

sealed class PredictionCommand {
  data class UpdateHistory(val change: DocumentChange) : PredictionCommand()
  object Predict : PredictionCommand()
}
