// Stand-in for the Kotlin compiler's org.jetbrains.kotlin.descriptors.ReceiverParameterDescriptor: the extension
// receiver of a function.
package org.jetbrains.kotlin.descriptors

import org.jetbrains.kotlin.types.KotlinType

class ReceiverParameterDescriptor(val type: KotlinType)
