package com.android.studio.ml.bot.parse

import com.intellij.psi.PsiFile
import org.jetbrains.kotlin.psi.KtFile

/** The package [file] declares (Kotlin's `package` line), empty for another file or the default package. */
fun getPackageName(file: PsiFile): String = (file as? KtFile)?.packageFqName?.asString().orEmpty()

/** The package this file declares (the renderer's form). */
@JvmName("packageNameOf")
fun PsiFile.getPackageName(): String = getPackageName(this)
