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

/**
 * Manager class for vending [CogWorkspace] instances, keyed by the project.
 *
 * If the project does not have a .cog_workspace file, [cogWorkspace] will be null.
 */
@Service(Service.Level.PROJECT)
class CogWorkspaceManager(private val project: Project) {

  /**
   * This is read once, when the service is created, so later edits to the file are not picked up.
   * A missing file or a directory gives null, and a failed deserialize propagates out of
   * construction.
   */
  val cogWorkspace: CogWorkspace? = project.stateStore.projectBasePath.resolve(COG_CONFIG_FILENAME)
    .let { path -> if (path.isRegularFile()) deserialize(path.readText()) else null }

  companion object {
    /** The name of the Cog config file used for Cog workspaces */
    const val COG_CONFIG_FILENAME = ".cog_workspace"

    /**
     * INDENT_OUTPUT affects writing only. Reading accepts any layout.
     */
    private val jsonParser = jacksonObjectMapper().enable(SerializationFeature.INDENT_OUTPUT)
    /**
     * Arrays are printed one element per line with the system line separator.
     */
    private val prettyPrinter = DefaultPrettyPrinter().apply { indentArraysWith(DefaultIndenter.SYSTEM_LINEFEED_INSTANCE) }

    fun getInstance(project: Project): CogWorkspaceManager = project.service()

    /** Returns a [CogWorkspace] parsed from the provided [text], which must be valid JSON. */
    fun deserialize(text: String) : CogWorkspace =
      try {
        jsonParser.readValue(text, CogWorkspace::class.java)
      } catch (e: DatabindException) {
        // A DatabindException is rethrown with a message naming the Cog config, and the original
        // is kept as the cause.
        throw RuntimeException("Could not deserialize malformed Cog config", e)
      }

    /** Writes the contents of the [cogConfig] to the provided [file]. */
    fun serialize(cogConfig: CogWorkspace?, file: File) {
      // A null config writes nothing and leaves any existing file unchanged.
      if (cogConfig == null) return
      jsonParser.writer(prettyPrinter).writeValue(file, cogConfig)
    }
  }
}
