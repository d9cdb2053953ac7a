/*
 * Bundles the state that an AI preview action works on for one rendered Compose preview: the
 * design surface and its scene manager, the preview instance, a pointer to its file, the preview's
 * function and its rendered image.
 */
package com.android.studio.ml.designer.compose.preview

import com.android.tools.idea.uibuilder.scene.LayoutlibSceneManager
import com.android.tools.idea.uibuilder.surface.NlDesignSurface
import com.android.tools.preview.ComposePreviewElementInstance
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPsiElementPointer
import java.awt.image.BufferedImage
import org.jetbrains.kotlin.psi.KtFunction

data class ComposePreviewActionContext(val surface: NlDesignSurface, val sceneManager: LayoutlibSceneManager, val previewInstance: ComposePreviewElementInstance<*>,
                                       val filePointer: SmartPsiElementPointer<PsiFile>, val previewFunction: KtFunction,
                                       val image: BufferedImage)
