// Stand-in for the IntelliJ Platform's com.intellij.ide.fileTemplates.FileTemplateManager: the default properties of
// templates and the internal templates ("Class" for Java, "Kotlin Class"), which declare a class in its package.
package com.intellij.ide.fileTemplates

import com.intellij.ide.fileTemplates.impl.FileTemplateManagerImpl
import com.intellij.openapi.project.Project
import java.util.Properties

abstract class FileTemplateManager {
  val defaultProperties: Properties
    get() = Properties().apply {
      put("USER", System.getProperty("user.name") ?: "")
      put("DATE", java.time.LocalDate.now().toString())
    }

  fun getInternalTemplate(templateName: String): FileTemplate = when (templateName) {
    "Class" -> FileTemplate(templateName, "\${PACKAGE_NAME_LINE}public class \${NAME} {\n}\n", "java")
    "Kotlin Class" -> FileTemplate(templateName, "\${PACKAGE_NAME_LINE}class \${NAME} {\n}\n", "kt")
    "Kotlin File" -> FileTemplate(templateName, "\${PACKAGE_NAME_LINE}", "kt")
    "Class.java" -> FileTemplate(templateName, "\${PACKAGE_NAME_LINE}public class \${NAME} {\n}\n", "java")
    else -> throw IllegalStateException("Template not found: $templateName")
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): FileTemplateManager = FileTemplateManagerImpl.getInstanceImpl(project)
  }
}
