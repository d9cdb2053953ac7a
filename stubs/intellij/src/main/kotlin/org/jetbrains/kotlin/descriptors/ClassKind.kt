// Stand-in for the Kotlin compiler's org.jetbrains.kotlin.descriptors.ClassKind: what kind of class a class is.
package org.jetbrains.kotlin.descriptors

enum class ClassKind { CLASS, INTERFACE, ANNOTATION_CLASS }
