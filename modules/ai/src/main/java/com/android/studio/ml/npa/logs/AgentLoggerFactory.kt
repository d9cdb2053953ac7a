package com.android.studio.ml.npa.logs

import com.google.aiplugin.agents.logs.AgentLogger
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** The new-project agents' logging sessions: each names its agents' loggers, which write to the IDE log. */
class AgentLoggerFactory {
  private val sessions = ConcurrentHashMap<String, String>()

  /** Opens a session named [name] (under [parentSessionId], if any) for [project]'s agents; returns its id. */
  fun startSession(project: Project, parentSessionId: String?, name: String): String {
    val id = (parentSessionId?.let { "$it/" } ?: "") + name + "-" + UUID.randomUUID().toString().take(8)
    sessions[id] = project.name
    return id
  }

  /** The logger of the agent [agentName] in the session [sessionId]. */
  fun getLogger(agentName: String, sessionId: String): AgentLogger =
    AgentLogger(Logger.getInstance("#npa.$sessionId.$agentName"))

  fun endSession(sessionId: String) {
    sessions.remove(sessionId)
  }

  companion object {
    private val instance = AgentLoggerFactory()

    fun getInstance(): AgentLoggerFactory = instance
  }
}
