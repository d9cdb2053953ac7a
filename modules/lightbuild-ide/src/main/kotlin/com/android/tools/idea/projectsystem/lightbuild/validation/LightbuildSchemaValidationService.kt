package com.android.tools.idea.projectsystem.lightbuild.validation

import com.android.tools.idea.projectsystem.ProjectSystemSyncManager
import com.android.tools.idea.projectsystem.ProjectSystemSyncUtil
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * After each sync, tells the user which of the project's Lightbuild files are not valid YAML
 * (`project.lightbuild.yaml` and the modules' `lightbuild.yaml`); a sync may still succeed without them.
 */
@Service(Service.Level.PROJECT)
class LightbuildSchemaValidationService(private val project: Project) {
  private val installed = AtomicBoolean()

  fun installSyncListener() {
    if (!installed.compareAndSet(false, true)) return
    project.messageBus.connect().subscribe(ProjectSystemSyncUtil.PROJECT_SYSTEM_SYNC_TOPIC, ProjectSystemSyncManager.SyncResultListener {
      val problems = validate()
      if (problems.isNotEmpty()) {
        NotificationGroupManager.getInstance().getNotificationGroup(GROUP)
          .createNotification("Lightbuild files not valid", problems.joinToString("\n"), NotificationType.ERROR)
          .notify(project)
      }
    })
  }

  /** One line per Lightbuild file of the project that does not parse as a YAML mapping. */
  fun validate(): List<String> {
    val root = project.basePath?.let(::File) ?: return emptyList()
    return root.walkTopDown()
      .onEnter { it.name != "build" && !it.name.startsWith(".") }
      .filter { it.isFile && (it.name == "lightbuild.yaml" || it.name == "project.lightbuild.yaml") }
      .mapNotNull { file ->
        val error = runCatching { org.yaml.snakeyaml.Yaml().load<Any?>(file.readText()) }
          .fold({ if (it == null || it is Map<*, *>) null else "not a mapping" }, { it.message?.lineSequence()?.firstOrNull() })
        error?.let { "${file.relativeTo(root)}: $it" }
      }
      .toList()
  }

  companion object {
    const val GROUP = "Lightbuild"
  }
}
