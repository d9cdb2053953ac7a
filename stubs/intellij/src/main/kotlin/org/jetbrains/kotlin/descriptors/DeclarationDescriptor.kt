// Stand-in for the Kotlin compiler's org.jetbrains.kotlin.descriptors.DeclarationDescriptor: a resolved declaration.
package org.jetbrains.kotlin.descriptors

import org.jetbrains.kotlin.name.Name

interface DeclarationDescriptor {
  val name: Name

  /** The declaration (or package) this one stands in. */
  val containingDeclaration: DeclarationDescriptor?
}
