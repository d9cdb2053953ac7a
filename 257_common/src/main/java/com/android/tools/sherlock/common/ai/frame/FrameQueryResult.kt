/*
 * Holds a query's markdown answer together with the capture it describes.
 */
package com.android.tools.sherlock.common.ai.frame

data class FrameQueryResult(
  val capture: FrameCaptureInfo,
  /** Markdown-formatted result text. */
  val markdown: String,
)
