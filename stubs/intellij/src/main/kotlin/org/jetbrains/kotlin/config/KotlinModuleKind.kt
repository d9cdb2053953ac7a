// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.config.KotlinModuleKind.
package org.jetbrains.kotlin.config

enum class KotlinModuleKind { DEFAULT, SOURCE_SET_HOLDER, COMPILATION_AND_SOURCE_SET_HOLDER }
