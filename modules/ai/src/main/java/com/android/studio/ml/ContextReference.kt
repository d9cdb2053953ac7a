package com.android.studio.ml

import com.android.studio.ml.util.ReferenceIcon
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.forVirtualFile
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile

/** A reference to a file of the project (typed as `@Foo.kt` in a query), with the module that holds it. */
class ContextReference(
  override val category: QueryReference.Category,
  val psiItem: PsiFile,
  val module: Module?,
  override val icon: ReferenceIcon?,
) : QueryReference {
  /** The mime type of the file's content, if known. */
  val mimeType: MimeType?
    get() = MimeType.forVirtualFile(file)

  val file: VirtualFile
    get() = psiItem.virtualFile!!

  override val shortName: String
    get() = psiItem.name

  /** The path from the project's folder ("src/Foo.kt"), or the full path outside it. */
  override val promptString: String
    get() = psiItem.project.basePath?.let { file.path.removePrefix("$it/") } ?: file.path

  override val detailedName: String
    get() = promptString

  val moduleName: String?
    get() = module?.name

  /** The module's own icon; none here, so the generic module icon shows. */
  val moduleIcon: ReferenceIcon?
    get() = null
}
