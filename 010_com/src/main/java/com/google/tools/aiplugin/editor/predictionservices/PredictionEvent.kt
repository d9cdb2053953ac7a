/*
 * Events reported by PredictionService and listed by the controller dialog. Each has a fixed
 * title, and only Fail and Success carry data.
 */
package com.google.tools.aiplugin.editor.predictionservices

import com.google.tools.aiplugin.editor.prediction.Prediction
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

sealed class PredictionEvent(val title: String) {
  /**
   * Set once at construction, so it is the time the event object was created.
   */
  val time: LocalDateTime = LocalDateTime.now()
  class Fail(val message: String) : PredictionEvent("Failed to produced prediction")
  class Initiated: PredictionEvent("Request initiated")
  class Success(val prediction: Prediction) : PredictionEvent("Prediction")
  class Flushed : PredictionEvent("Predictions flushed")
  class Forced : PredictionEvent("Prediction forced")
  class LlmRequest : PredictionEvent("Model request sent")
  class LlmResponse : PredictionEvent("Model response received")
  class Outdated : PredictionEvent("Prediction outdated")

  /**
   * This is the combo box label: the time in ISO local form inside brackets, then the title.
   */
  override fun toString(): String {
    return "[${time.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)}] $title"
  }
}
