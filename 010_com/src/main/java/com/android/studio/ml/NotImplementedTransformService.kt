/*
 * Serves as ModelProvider's default transformService. It reports every feature as unsupported, and
 * each transform, refine or regenerate call returns a failed Result holding
 * UnsupportedOperationException instead of throwing.
 */
package com.android.studio.ml

import com.intellij.openapi.project.Project

object NotImplementedTransformService : TransformService {
  override fun supportsFeature(feature: TransformService.Feature) = false

  override suspend fun transform(
    request: TransformRequest,
    project: Project,
  ): Result<TransformResult> {
    return Result.failure(UnsupportedOperationException())
  }

  override suspend fun refine(
    query: String,
    previousResult: TransformResult,
  ): Result<TransformResult> {
    return Result.failure(UnsupportedOperationException())
  }

  override suspend fun regenerate(previousResult: TransformResult): Result<TransformResult> {
    return Result.failure(UnsupportedOperationException())
  }

  /**
   * Session reports and code-block integration are accepted and ignored, so these calls raise no
   * error.
   */
  override fun reportSession(transformSessionReport: TransformSessionReport) {}

  override suspend fun integrateCodeBlock(request: TransformRequest.IntegrateCodeBlock) {}
}
