package com.google.tools.aiplugin.editor.predictionservices

/** Processes items as they come, or defers them for later; [ProcessorStatus] tells which it does now. */
class DeferrableItemProcessor {
  enum class ProcessorStatus { ACTIVE, DEFERRED }
}
