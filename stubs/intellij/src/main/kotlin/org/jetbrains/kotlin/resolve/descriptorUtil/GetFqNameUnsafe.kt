// Stand-in for the Kotlin compiler's org.jetbrains.kotlin.resolve.descriptorUtil.getFqNameUnsafe: a declaration's
// qualified name, through its containing declarations up to its package.
package org.jetbrains.kotlin.resolve.descriptorUtil

import org.jetbrains.kotlin.descriptors.DeclarationDescriptor
import org.jetbrains.kotlin.descriptors.PackageFragmentDescriptor
import org.jetbrains.kotlin.name.FqNameUnsafe

fun DeclarationDescriptor.getFqNameUnsafe(): FqNameUnsafe {
  if (this is PackageFragmentDescriptor) return FqNameUnsafe(fqName.asString())
  val parent = containingDeclaration?.getFqNameUnsafe()?.asString().orEmpty()
  return FqNameUnsafe(if (parent.isEmpty()) name.asString() else parent + "." + name.asString())
}
