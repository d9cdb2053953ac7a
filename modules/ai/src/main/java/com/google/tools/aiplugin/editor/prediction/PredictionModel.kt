package com.google.tools.aiplugin.editor.prediction

/** The model behind next-edit prediction: answers a prompt with its whole text. */
interface PredictionModel {
  suspend fun generate(prompt: String): String
}

/** The model's answer, split into its reasoning and the predicted diff (empty when it has no suggestion). */
data class PredictorResponse(val reason: String, val diff: Diff)
