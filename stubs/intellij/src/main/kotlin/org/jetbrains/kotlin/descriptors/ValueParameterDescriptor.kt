// Stand-in for the Kotlin compiler's org.jetbrains.kotlin.descriptors.ValueParameterDescriptor: a resolved parameter.
package org.jetbrains.kotlin.descriptors

import org.jetbrains.kotlin.name.Name
import org.jetbrains.kotlin.types.KotlinType

class ValueParameterDescriptor(override val name: Name, val type: KotlinType, override val containingDeclaration: DeclarationDescriptor?) :
  DeclarationDescriptor
