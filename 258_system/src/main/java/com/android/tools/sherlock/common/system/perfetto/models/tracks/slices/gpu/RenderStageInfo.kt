/*
 * Holds one GPU render stage's frame buffer, render pass and command buffer handles and names,
 * plus its submission id.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.gpu

/** Stores information about the GPU render stage. */
class RenderStageInfo(
  val frameBufferHandle: Long,
  val frameBufferName: String?,
  val renderPassHandle: Long,
  val renderPassName: String?,
  val commandBufferHandle: Long,
  val commandBufferName: String?,
  val submissionId: Long
) {
  companion object {
    /**
     * Returned for indices that have no stored stage.
     */
    val EMPTY =
      RenderStageInfo(-1, "", -1, "", -1, "", -1)
  }
}
