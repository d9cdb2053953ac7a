package com.android.tools.asfp.sync

/**
 * Which build/sync architecture is active, selected at runtime by the `asfp.sync.mode` system
 * property (`-Dasfp.sync.mode=modular`). The value is trimmed and compared case-insensitively;
 * any other value (or an unset property) selects [LEGACY].
 */
enum class SyncMode(val setting: String) {
    /** Whole-repo synchronization. */
    LEGACY("legacy"),

    /** Per-module synchronization. */
    MODULAR("modular"),

    /** Per-module synchronization in lazy mode. */
    LAZY("lazy");

    /** Whether synchronization is done per module rather than for the whole repo. */
    val perModule: Boolean get() = this != LEGACY

    /** Whether lazy mode is active. */
    val lazy: Boolean get() = this == LAZY

    /**
     * The property is read on every call to current(), so a change made at runtime applies to
     * later callers.
     */
    companion object {
        /**
         * The value is trimmed and lowercased before matching, so " Lazy " selects LAZY.
         */
        const val PROPERTY = "asfp.sync.mode"

        // Parse the raw property value; anything unknown falls back to the legacy path.
        fun current(): SyncMode =
            System.getProperty(PROPERTY)
                ?.trim()
                ?.lowercase()
                ?.let { value -> entries.firstOrNull { it.setting == value } }
                ?: LEGACY
    }
}
