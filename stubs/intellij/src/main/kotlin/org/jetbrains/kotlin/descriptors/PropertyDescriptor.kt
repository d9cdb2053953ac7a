// Stand-in for the Kotlin compiler's org.jetbrains.kotlin.descriptors.PropertyDescriptor: a resolved property (this
// host's resolution, toDescriptor, makes none).
package org.jetbrains.kotlin.descriptors

interface PropertyDescriptor : DeclarationDescriptor
