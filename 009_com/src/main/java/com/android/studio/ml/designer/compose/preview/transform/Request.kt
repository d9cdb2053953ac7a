/*
 * Holds the five values that one transform request carries, and is visible only within this file.
 */
package com.android.studio.ml.designer.compose.preview.transform

import com.intellij.openapi.Disposable
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPsiElementPointer
import java.awt.image.BufferedImage
import org.jetbrains.kotlin.psi.KtFunction

/**
 * As a data class, two requests are equal only when all five fields are equal.
 */
private data class Request(val diffDisposable: Disposable,
                           val filePointer: SmartPsiElementPointer<PsiFile>,
                           val previewFunction: KtFunction,
                           val image: BufferedImage,
                           val userQuery: String)
