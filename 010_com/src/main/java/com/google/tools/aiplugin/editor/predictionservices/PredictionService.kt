package com.google.tools.aiplugin.editor.predictionservices

import com.intellij.openapi.diagnostic.Logger

/**
 * File-level logger named after PredictionService.
 */
private val logger = Logger.getInstance(PredictionService::class.java)

private const val NOTIFICATION_GROUP = "android.next.edit.prediction.notifications"
