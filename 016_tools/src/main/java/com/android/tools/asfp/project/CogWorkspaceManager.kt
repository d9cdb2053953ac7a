/*
 * Reads the project's `.cog_workspace` JSON once, when this project-level service is constructed,
 * and keeps the parsed workspace, or null, for the service's lifetime. The companion's parse and
 * write helpers share one Jackson mapper, and writing puts each array element on its own line.
 */
package com.android.tools.asfp.project

import com.fasterxml.jackson.core.util.DefaultIndenter
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter
import com.fasterxml.jackson.databind.DatabindException
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.project.stateStore
import java.io.File
import kotlin.io.path.isRegularFile
import kotlin.io.path.readText

@Service(Service.Level.PROJECT)
class CogWorkspaceManager(private val project: Project) {

  val cogWorkspace: CogWorkspace?

  companion object {
    const val COG_CONFIG_FILENAME = ".cog_workspace"

    private val jsonParser = jacksonObjectMapper().enable(SerializationFeature.INDENT_OUTPUT)
    private val prettyPrinter =
      DefaultPrettyPrinter().apply {
        indentArraysWith(DefaultIndenter.SYSTEM_LINEFEED_INSTANCE)
      }

    fun getInstance(project: Project): CogWorkspaceManager {
      return project.service()
    }

    fun deserialize(text: String): CogWorkspace =
      try {
        jsonParser.readValue(text, CogWorkspace::class.java)
      } catch (e: DatabindException) {
        // Malformed JSON becomes an unchecked RuntimeException, which escapes the init block and
        // fails construction of the service.
        throw RuntimeException("Could not deserialize malformed Cog config", e)
      }

    fun serialize(cogConfig: CogWorkspace?, file: File) {
      // A null config writes nothing and leaves any existing file untouched.
      if (cogConfig == null) return
      jsonParser.writer(prettyPrinter).writeValue(file, cogConfig)
    }
  }

  init {
    // The file is looked up in the project base directory; when it is missing or not a regular
    // file, cogWorkspace stays null.
    val cogConfigPath = project.stateStore.projectBasePath.resolve(COG_CONFIG_FILENAME)
    cogWorkspace = if (cogConfigPath.isRegularFile()) deserialize(cogConfigPath.readText()) else null
  }
}
