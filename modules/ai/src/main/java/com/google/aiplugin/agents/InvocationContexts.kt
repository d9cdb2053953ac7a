package com.google.aiplugin.agents

import com.intellij.openapi.project.Project
import java.util.UUID

/** A new top-level invocation context for [project], in a session of its own. */
fun InvocationContext(project: Project): InvocationContext = InvocationContext.create(project, UUID.randomUUID().toString())
