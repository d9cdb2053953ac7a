package com.android.studio.ml

import com.android.studio.ml.transform.TransformSlashCommand
import com.android.tools.idea.studiobot.mimetype.MimeType
import com.android.tools.idea.studiobot.mimetype.isText
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread

/**
 * Callers are expected to check supportsFeature before relying on the refine, regenerate or
 * slash-command paths.
 */
interface TransformService {
  /** Features supported by the TransformService. */
  enum class Feature {
    /** Transform with a single query. */
    CUSTOM_TRANSFORMATION,
    /** Transformation on a single document element. */
    DOCUMENT_ELEMENT,
    /** Generates code from a generation request. */
    GENERATE_CODE,
    /** Refines a transformation based on user addition query. */
    REFINE_TRANSFORMATION,
    /** Regenerates a transformation based on user previous query. */
    REGENERATE_TRANSFORMATION,
    /** Support predefined slash command. */
    SLASH_COMMAND,
  }

  /** Returns true if a certain feature is supported. */
  fun supportsFeature(feature: Feature): Boolean

  /** Returns true if the language is supported. */
  fun supportsLanguage(language: MimeType) = isText(language)

  /** Transforms the files in [TransformRequest.fileContexts] as described by [request]. */
  @RequiresBackgroundThread suspend fun transform(request: TransformRequest, project: Project): Result<TransformResult>

  /** Refines a transformation based on user query. */
  @RequiresBackgroundThread suspend fun refine(query: String, previousResult: TransformResult): Result<TransformResult>

  /** Regenerates a transformation based on previous result query. */
  @RequiresBackgroundThread suspend fun regenerate(previousResult: TransformResult): Result<TransformResult>

  /**
   * Reports on the results of the transformation session (including reverting, regenerating, etc.)
   */
  fun reportSession(transformSessionReport: TransformSessionReport)

  /**
   * Returns no commands unless an implementation overrides it.
   */
  fun slashCommands(): List<TransformSlashCommand> = emptyList()
}
