// Stand-in for the IntelliJ Platform's ExternalSystemTaskType: what an external build system run does.
package com.intellij.openapi.externalSystem.model.task

enum class ExternalSystemTaskType { RESOLVE_PROJECT, EXECUTE_TASK, REFRESH_TASKS_LIST }
