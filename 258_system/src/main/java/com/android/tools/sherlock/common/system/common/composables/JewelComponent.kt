package com.android.tools.sherlock.common.system.common.composables

import androidx.compose.runtime.Composable
import com.intellij.openapi.util.SystemInfo
import com.intellij.util.ui.components.BorderLayoutPanel
import org.jetbrains.jewel.bridge.JewelComposePanel
import org.jetbrains.jewel.foundation.enableNewSwingCompositing

/**
 * A [BorderLayoutPanel] which hosts a given [content] composable using [JewelComposePanel].
 */
class JewelComponent(content: @Composable () -> Unit) : BorderLayoutPanel() {

    companion object {
        /**
         * This runs once, when the class is first loaded. The render API and compositing mode are
         * therefore set before the first JewelComposePanel here is built.
         */
        init {
            // Fall back to software rendering on Linux unless a render API was chosen explicitly.
            if (SystemInfo.isLinux && System.getProperty("skiko.renderApi") == null) {
                // A render API that was already chosen through the property is never overridden.
                System.setProperty("skiko.renderApi", "SOFTWARE")
            }

            enableNewSwingCompositing()
        }
    }

    init {
        addToCenter(JewelComposePanel(content = content))
    }
}
