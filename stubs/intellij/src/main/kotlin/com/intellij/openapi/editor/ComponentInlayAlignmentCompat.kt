// Stand-in for the platform's com.intellij.openapi.editor.ComponentInlayAlignmentCompat: the inline alignment where the
// platform has one (this host has).
package com.intellij.openapi.editor

object ComponentInlayAlignmentCompat {
  @JvmField val INLINE_COMPONENT: ComponentInlayAlignment? = ComponentInlayAlignment.INLINE_COMPONENT
}
