// Stand-in for the Kotlin compiler's org.jetbrains.kotlin.config.CompilerConfiguration: the settings of a compile (this
// host compiles no Kotlin, so it holds none).
package org.jetbrains.kotlin.config

class CompilerConfiguration
