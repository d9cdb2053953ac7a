package com.google.tools.intellij.aiplugin.analytics.senders

import com.google.api.services.cloudcode_pa.v1internal.model.RecordCodeAssistMetricsRequest
import com.google.cloud.tools.intellij.analytics.firelog.ClearcutEventPayload
import com.google.tools.intellij.aiplugin.AiPluginApi
import com.intellij.openapi.components.service

/**
 * Sends [body]'s usage events through [sender] as the Cloud Code API's metrics of the Cloud project [projectId]
 * (`recordCodeAssistMetrics`); a batch with no event that has a metric sends nothing.
 */
internal suspend fun sendPingSuspending(projectId: String, sender: CcpaHttpSender, body: ClearcutEventPayload) {
  val metrics = sender.payloadToCodeAssistMetrics(body)
  if (metrics.isEmpty()) return
  service<AiPluginApi>().recordCodeAssistMetrics(RecordCodeAssistMetricsRequest().setProject(projectId).setMetrics(metrics))
}
