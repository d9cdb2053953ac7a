/*
 * Implements the Compose preview action factory, returning a new instance of the matching action
 * on every call.
 */
package com.android.studio.ml.designer.compose

import com.android.tools.idea.compose.preview.ComposeStudioBotActionFactory
import com.intellij.openapi.actionSystem.AnAction

class GeminiStudioBotActionFactory : ComposeStudioBotActionFactory {
    override fun createPreviewGenerator(): AnAction = GenerateComposePreviewsForFileAction()
    
    override fun createSendPreviewAction(): AnAction = SendPreviewToStudioBotAction()
}
