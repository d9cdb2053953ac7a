// Stand-in for the Kotlin compiler's org.jetbrains.kotlin.descriptors.FunctionDescriptor: a resolved function.
package org.jetbrains.kotlin.descriptors

import org.jetbrains.kotlin.types.KotlinType

interface FunctionDescriptor : DeclarationDescriptor {
  val extensionReceiverParameter: ReceiverParameterDescriptor?

  val valueParameters: List<ValueParameterDescriptor>

  /** The return type; null while it is not yet inferred. */
  val returnType: KotlinType?
}
