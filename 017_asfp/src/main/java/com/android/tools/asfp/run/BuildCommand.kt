package com.android.tools.asfp.run

import com.intellij.util.xmlb.Converter

/**
 * An enum mapping a build mode to the make args to build.
 * 
 * SYNC - Run `m sync` for an incremental build.
 * FULL - Run `m` for a full build.
 */
enum class BuildCommand(val command: String, val desc: String) {
    SYNC("m sync", "Incremental build via `m sync`"),
    FULL("m", "Full build via `m`");

    /**
     * Stores a value by its enum constant name, not by its make command, so renaming a constant
     * changes what is persisted.
     */
    class BuildCommandConverter: Converter<BuildCommand>() {
        /**
         * Any unrecognized stored string yields null instead of throwing.
         */
        override fun fromString(value: String): BuildCommand? {
            return when (value) {
                SYNC.name -> SYNC
                FULL.name -> FULL
                else -> null
            }
        }

        override fun toString(value: BuildCommand): String {
            return value.name
        }
    }
}
