// Stand-in for the Kotlin compiler's org.jetbrains.kotlin.js.descriptorUtils.getNameIfStandardType: the simple name of
// a type declared directly in package `kotlin`, else null.
package org.jetbrains.kotlin.js.descriptorUtils

import org.jetbrains.kotlin.name.Name
import org.jetbrains.kotlin.resolve.descriptorUtil.getFqNameUnsafe
import org.jetbrains.kotlin.types.KotlinType

fun KotlinType.getNameIfStandardType(): Name? {
  val descriptor = constructor.declarationDescriptor ?: return null
  val fqName = descriptor.getFqNameUnsafe().asString()
  return if (fqName == "kotlin." + descriptor.name.asString()) descriptor.name else null
}
