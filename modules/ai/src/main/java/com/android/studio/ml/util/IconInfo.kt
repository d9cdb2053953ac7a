package com.android.studio.ml.util

import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.fromExtension
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** The icon to show beside a reference to [element]: a folder's, an image's or a text file's; null for other elements. */
fun getIconInfoOrNull(element: PsiElement): ReferenceIcon? =
  when (element) {
    is PsiDirectory -> ReferenceIcon(AllIconsKeys.Nodes.Folder)
    is PsiFile -> {
      val type = element.name.substringAfterLast('.', "").let { MimeType.fromExtension(it) }
      ReferenceIcon(if (type != null && type.mimeType.startsWith("image/")) AllIconsKeys.FileTypes.Image else AllIconsKeys.FileTypes.Text)
    }
    else -> null
  }

/** [getIconInfoOrNull] in the receiver form. */
@JvmName("iconInfoOrNull")
fun PsiElement.getIconInfoOrNull(): ReferenceIcon? = getIconInfoOrNull(this)
