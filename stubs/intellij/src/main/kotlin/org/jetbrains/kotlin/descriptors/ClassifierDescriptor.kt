// Stand-in for the Kotlin compiler's org.jetbrains.kotlin.descriptors.ClassifierDescriptor: a class or type parameter.
package org.jetbrains.kotlin.descriptors

interface ClassifierDescriptor : DeclarationDescriptor
