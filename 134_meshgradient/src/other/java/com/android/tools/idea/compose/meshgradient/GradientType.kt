/*
 * Names the gradient kinds that createPreviewBrush switches on.
 */
package com.android.tools.idea.compose.meshgradient

enum class GradientType {
  /**
   * createPreviewBrush has no case for this, so it draws fully transparent.
   */
  MESH,
  LINEAR,
  RADIAL,
  SWEEP,
}
