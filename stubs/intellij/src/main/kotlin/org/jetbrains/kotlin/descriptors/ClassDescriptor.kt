// Stand-in for the Kotlin compiler's org.jetbrains.kotlin.descriptors.ClassDescriptor: a resolved class.
package org.jetbrains.kotlin.descriptors

interface ClassDescriptor : ClassifierDescriptor {
  val kind: ClassKind
}
