package com.google.aiplugin.agents

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.Project
import java.nio.file.Path

/** The files an agent session keeps, under one folder. */
interface SessionStorage {
  val root: Path
}

/** A session's storage under the IDE's system folder, one folder per project and session. */
class DefaultSessionStorage(project: Project, sessionId: String) : SessionStorage {
  override val root: Path = Path.of(PathManager.getSystemPath(), "agent-sessions", project.name, sessionId)
}
