package com.google.tools.intellij.aiplugin.analytics.senders

import com.google.api.services.cloudcode_pa.v1internal.model.RecordCodeAssistMetricsRequest
import com.google.cloud.tools.intellij.analytics.firelog.ClearcutEventPayload
import com.google.cloud.tools.intellij.analytics.firelog.EventMetadata
import com.google.cloud.tools.intellij.analytics.firelog.LogEvent
import com.google.cloud.tools.intellij.analytics.firelog.MetricsSender
import com.google.cloud.tools.intellij.analytics.firelog.SourceExtensionJson
import com.google.tools.intellij.aiplugin.AiPluginApi
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service

/** Where the AI plug-in's usage events go: the Cloud Code API's metrics. */
private val senders: List<MetricsSender> by lazy { listOf(CcpaHttpSender()) }

/**
 * Sends the usage event [name] with its [metadata] (a `trace_id` as the event's trace id, the others as its metadata;
 * null values left out) to each sender, on a pooled thread.
 */
internal fun sendUsageEvent(name: String, metadata: List<Pair<String, Any?>>) {
  val present = metadata.filter { it.second != null }
  val event = SourceExtensionJson(
    name,
    present.filter { it.first != "trace_id" }.map { EventMetadata(it.first, it.second.toString()) },
    present.firstOrNull { it.first == "trace_id" }?.second?.toString(),
  )
  val payload = ClearcutEventPayload(listOf(LogEvent(System.currentTimeMillis(), MetricsSender.GSON.toJson(event))))
  ApplicationManager.getApplication().executeOnPooledThread { senders.forEach { it.sendPing(payload) } }
}

/**
 * Sends [body]'s usage events through [sender] as the Cloud Code API's metrics of the Cloud project [projectId]
 * (`recordCodeAssistMetrics`); a batch with no event that has a metric sends nothing.
 */
internal suspend fun sendPingSuspending(projectId: String, sender: CcpaHttpSender, body: ClearcutEventPayload) {
  val metrics = sender.payloadToCodeAssistMetrics(body)
  if (metrics.isEmpty()) return
  service<AiPluginApi>().recordCodeAssistMetrics(RecordCodeAssistMetricsRequest().setProject(projectId).setMetrics(metrics))
}
