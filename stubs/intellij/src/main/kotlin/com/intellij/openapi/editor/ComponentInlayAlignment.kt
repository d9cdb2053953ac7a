// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.ComponentInlayAlignment: how a component inlay is sized.
package com.intellij.openapi.editor

enum class ComponentInlayAlignment { STRETCH_TO_CONTENT_WIDTH, FIT_CONTENT_WIDTH, FIT_VIEWPORT_WIDTH, FIT_VIEWPORT_X_SPAN, INLINE_COMPONENT }
