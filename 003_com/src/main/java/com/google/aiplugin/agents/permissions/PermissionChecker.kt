package com.google.aiplugin.agents.permissions

import com.intellij.openapi.project.Project

/** Decides whether the agent's actions in [project] may run. */
class PermissionChecker(val project: Project)
