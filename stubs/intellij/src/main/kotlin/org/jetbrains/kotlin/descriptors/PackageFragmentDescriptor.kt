// Stand-in for the Kotlin compiler's org.jetbrains.kotlin.descriptors.PackageFragmentDescriptor: a package.
package org.jetbrains.kotlin.descriptors

import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.Name

class PackageFragmentDescriptor(val fqName: FqName) : DeclarationDescriptor {
  override val name: Name
    get() = Name(fqName.asString().substringAfterLast('.'))

  /**
   * Null here; the compiler's package fragment returns its module.
   */
  override val containingDeclaration: DeclarationDescriptor?
    get() = null
}
