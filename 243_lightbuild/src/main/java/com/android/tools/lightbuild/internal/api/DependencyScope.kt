/*
 * Describes whether a dependency is on the compile path, the runtime path, or both, and whether it
 * is exported. Construction throws if a scope would be on neither path. merge unions two scopes,
 * and fromOptions parses optional text settings.
 */
package com.android.tools.lightbuild.internal.api

data class DependencyScope(val compile: Boolean = true, val runtime: Boolean = true, val exported: Boolean = false
    ) {
        init {
            require(compile || runtime) { "Compile or runtime for DependencyScope must be true" }
        }

        /**
         * Each flag is ORed, so a merge can only widen a scope. For example, COMPILE_ONLY merged
         * with RUNTIME_ONLY equals DEFAULT.
         */
        fun merge(other: DependencyScope): DependencyScope {
            return DependencyScope(
                compile = compile || other.compile,
                runtime = runtime || other.runtime,
                exported = exported || other.exported,
            )
        }        
        
        companion object {
            val DEFAULT = DependencyScope()
            val COMPILE_ONLY = DependencyScope(compile = true, runtime = false)
            val RUNTIME_ONLY = DependencyScope(compile = false, runtime = true)
            val API = DependencyScope(compile = true, runtime = true, exported = true)

            fun fromOptions(
                compileStr: String? = null, 
                runtimeStr: String? = null
            ): DependencyScope {
                // A null compile setting means "private" and a null runtime setting means
                // "public". Matching ignores case. Only "off" turns a path off, and only a compile
                // setting of "public" exports, so ("PUBLIC", null) gives API. ("off", "off") fails
                // the init check.
                val c = compileStr?.lowercase() ?: "private"
                val r = runtimeStr?.lowercase() ?: "public"                
                return DependencyScope(
                    compile = c != "off",
                    runtime = r != "off",
                    exported = c == "public"
                )
            }
        }        
    }
