/*
 * Declares the contract for a code transformation backend: callers check supportsFeature and
 * supportsLanguage, then call transform on a background thread. A TransformResult from transform
 * can be passed back to refine or regenerate, and each of these three reports failure through its
 * Result. Code-block integration is off by default: canIntegrateCodeBlock returns DISABLED and
 * integrateCodeBlock throws.
 */
package com.android.studio.ml

import com.android.studio.ml.transform.TransformSlashCommand
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.isText
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread

interface TransformService {
  enum class Feature {
    CUSTOM_TRANSFORMATION,
    DOCUMENT_ELEMENT,
    GENERATE_CODE,
    REFINE_TRANSFORMATION,
    REGENERATE_TRANSFORMATION,
    SLASH_COMMAND,
    CUSTOM_SLASH_COMMAND,
    INTEGRATE_CODE_BLOCK,
    GENERATE_COMPOSE_PREVIEW,
    MULTIMODAL_PREVIEW_TRANSFORM,
  }

  fun supportsFeature(feature: Feature): Boolean

  /**
   * Defaults to false, so an implementation that does not override this never reports being over
   * quota.
   */
  fun hasExceededQuota(): Boolean = false

  /**
   * By default any text MIME type is accepted.
   */
  fun supportsLanguage(language: MimeType): Boolean = isText(language)

  @RequiresBackgroundThread suspend fun transform(request: TransformRequest, project: Project): Result<TransformResult>

  @RequiresBackgroundThread suspend fun refine(query: String, previousResult: TransformResult): Result<TransformResult>

  @RequiresBackgroundThread suspend fun regenerate(previousResult: TransformResult): Result<TransformResult>

  /** Integrate a code block. */
  @RequiresBackgroundThread
  suspend fun integrateCodeBlock(request: TransformRequest.IntegrateCodeBlock) {
    // The default canIntegrateCodeBlock returns DISABLED, so an implementation that overrides only
    // that method can still reach this throw.
    throw UnsupportedOperationException("Integrating code blocks is not supported.")
  }

  fun slashCommands(project: Project): List<TransformSlashCommand> = emptyList()

  fun canIntegrateCodeBlock(request: TransformRequest.IntegrateCodeBlock): IntegrateCodeBlockState =
    IntegrateCodeBlockState.DISABLED

  /**
   * This has no default body, so every implementation must provide one.
   */
  fun reportSession(transformSessionReport: TransformSessionReport): Unit

  enum class IntegrateCodeBlockState {
    DISABLED,
    CAN_ACCEPT,
    CAN_ROLLBACK,
  }
}
