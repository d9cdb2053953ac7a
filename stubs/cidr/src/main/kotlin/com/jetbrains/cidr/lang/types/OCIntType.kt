// Stand-in for CIDR's com.jetbrains.cidr.lang.types.OCIntType: an integer type, with its size on the target (here the
// sizes of Android's ABIs: char 1, short 2, int 4, long long 8; long as on a 64-bit ABI).
package com.jetbrains.cidr.lang.types

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration

class OCIntType(override val name: String, val isSigned: Boolean, private val sizeInBytes: Int) : OCNumericType() {
  fun getSizeInBytes(file: PsiFile?, configuration: OCResolveConfiguration?, project: Project?): Int = sizeInBytes
}
