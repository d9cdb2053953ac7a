// Stand-in for the IntelliJ Platform's com.intellij.util.CommonJavaRefactoringUtil: makes a package's folder under a
// source root.
package com.intellij.util

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.refactoring.PackageWrapper

/**
 * Creates the folders straight on disk, not through PSI as the platform does.
 */
object CommonJavaRefactoringUtil {
  @JvmStatic fun createPackageDirectoryInSourceRoot(aPackage: PackageWrapper, sourceRoot: VirtualFile): PsiDirectory {
    val folder = sourceRoot.toNioPath().resolve(aPackage.relativePath)
    java.nio.file.Files.createDirectories(folder)
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(folder) ?: throw IncorrectOperationException("Cannot create $folder")
    return aPackage.manager.findDirectory(file) ?: throw IncorrectOperationException("Cannot create $folder")
  }
}
