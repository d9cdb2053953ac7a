/*
 * Reports every feature as unsupported and throws NotImplementedError from each transform, refine,
 * regenerate, report and integrate call. It never returns a Result, failed or otherwise.
 */
package com.android.studio.ml

import com.android.studio.ml.transform.TransformSlashCommand
import com.intellij.openapi.project.Project

/** A [TransformService] which throws [NotImplementedError] for all functions. */
internal object NotImplementedTransformService : TransformService {

  /**
   * Returns false for any feature, whatever value is passed.
   */
  override fun supportsFeature(feature: TransformService.Feature) = false

  override suspend fun transform(
    request: TransformRequest,
    project: Project,
  ): Result<TransformResult> {
    // The error propagates to the caller instead of being wrapped in the returned Result, so
    // Result.onFailure handlers never see it.
    throw NotImplementedError()
  }

  override suspend fun refine(
    query: String,
    previousResult: TransformResult,
  ): Result<TransformResult> {
    throw NotImplementedError()
  }

  override suspend fun regenerate(previousResult: TransformResult): Result<TransformResult> {
    throw NotImplementedError()
  }

  override fun reportSession(transformSessionReport: TransformSessionReport) {
    throw NotImplementedError()
  }

  override suspend fun integrateCodeBlock(request: TransformRequest.IntegrateCodeBlock) {
    throw NotImplementedError()
  }
}
