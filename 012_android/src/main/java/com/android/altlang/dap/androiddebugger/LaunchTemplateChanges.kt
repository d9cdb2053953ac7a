package com.android.altlang.dap.androiddebugger

import com.android.altlang.dap.runkit.model.DapLaunchJson
import com.android.altlang.dap.runkit.model.DapLaunchTokens
import com.android.altlang.lldb.LldbDapConfigAdapter
import com.android.altlang.lldb.LldbDebugConfig
import com.android.altlang.lldb.LldbDefaultsConfigFactory
import com.android.altlang.lldb.LldbRuntimeContext

data class LaunchTemplateChanges(
    val replaced: Map<String, Any?>,
    val added: Map<String, List<*>>,
    val removed: Map<String, List<*>>,
) {
    val isEmpty: Boolean
        get() = replaced.isEmpty() && added.isEmpty() && removed.isEmpty()

    fun applyTo(base: Map<String, Any?>): LinkedHashMap<String, Any?> {
        val result = LinkedHashMap<String, Any?>(base)
        for ((key, value) in replaced) {
            // A null in replaced deletes the key rather than storing null.
            if (value == null) result.remove(key) else result[key] = value
        }
        for (key in added.keys + removed.keys) {
            val drop = removed[key].orEmpty()
            // Example: base ["a","b"], removed ["a"], added ["b","c"] gives ["b","c"]: removals
            // first, then new entries not already kept.
            val kept = (result[key] as? List<*>).orEmpty().filterNot { drop.contains(it) }
            val merged = kept + added[key].orEmpty().filterNot { kept.contains(it) }
            // Keeps an absent key from being created as an empty list.
            if (key in result || merged.isNotEmpty()) result[key] = merged
        }
        return result
    }

    fun expand(resolve: (String) -> Any?): LaunchTemplateChanges =
        fromDocument(DapLaunchTokens.expand(document(), resolve))

    /**
     * With no changes, null is returned instead of an empty document.
     */
    fun toJson(): String? = if (isEmpty) null else DapLaunchJson.serialize(document())

    // String entries from all added lists.
    fun addedStrings(): List<String> = added.values.flatten().filterIsInstance<String>()

    private fun document(): Map<String, Any?> = buildMap {
        putAll(replaced)
        putAll(added)
        // Removed entries sit under REMOVED_KEY so fromDocument can tell them apart from added
        // lists.
        if (removed.isNotEmpty()) put(REMOVED_KEY, removed)
    }

    companion object {
        const val REMOVED_KEY = "\$removed"

        val NONE: LaunchTemplateChanges = LaunchTemplateChanges(emptyMap(), emptyMap(), emptyMap())

        // List values are diffed entry by entry into `added`/`removed`; other changed values go to
        // `replaced`. Keys missing from `edited` are recorded as null in `replaced`, or, for non-empty
        // lists, as removed entries.
        fun between(defaults: Map<String, Any?>, edited: Map<String, Any?>): LaunchTemplateChanges {
            val replaced = LinkedHashMap<String, Any?>()
            val added = LinkedHashMap<String, List<*>>()
            val removed = LinkedHashMap<String, List<*>>()
            for ((key, value) in edited) {
                val base = defaults[key]
                if (key in defaults && value == base) continue
                when {
                    // A list replacing a non-list default is stored whole in replaced, not diffed.
                    value !is List<*> || (base !is List<*> && key in defaults) -> replaced[key] = value
                    else -> {
                        val baseList = base as? List<*> ?: emptyList<Any?>()
                        val newEntries = value.filterNot { baseList.contains(it) }
                        if (newEntries.isNotEmpty()) added[key] = newEntries
                        val droppedEntries = baseList.filterNot { value.contains(it) }
                        if (droppedEntries.isNotEmpty()) removed[key] = droppedEntries
                    }
                }
            }
            for (key in defaults.keys - edited.keys) {
                if (defaults[key] is List<*>) {
                    // A missing empty default list records nothing.
                    if (defaults[key]!!.let { it is List<*> && it.isNotEmpty() }) removed[key] = defaults[key] as List<*>
                } else {
                    replaced[key] = null
                }
            }
            return LaunchTemplateChanges(replaced, added, removed)
        }

        fun parse(json: String): LaunchTemplateChanges = fromDocument(DapLaunchJson.parse(json))

        private fun fromDocument(document: Map<String, Any?>): LaunchTemplateChanges {
            // Entries under REMOVED_KEY with non-string keys or non-list values are dropped.
            val removed = (document[REMOVED_KEY] as? Map<*, *>).orEmpty().mapNotNull { (key, value) ->
                (key as? String)?.to(value as? List<*> ?: return@mapNotNull null)
            }.toMap()
            val entries = document.filterKeys { it != REMOVED_KEY }
            val added = entries.mapNotNull { (key, value) -> (value as? List<*>)?.let { key to it } }.toMap()
            // Nulls stay in replaced, so applyTo deletes those keys.
            val replaced = entries.filterValues { it !is List<*> }
            return LaunchTemplateChanges(replaced, added, removed)
        }
    }
}

fun editorDefaults(): Map<String, Any?> {
    val defaults: LldbDebugConfig = LldbDefaultsConfigFactory.createDeviceAttachDefaults(
        includeDefaults = true,
        includeSymbolPaths = true,
    )
    // The socket URL is passed as the literal text \$SOCKET_URL\$ instead of a real value.
    return LldbDapConfigAdapter.toDapLaunchArgs(
        defaults,
        LldbRuntimeContext(null, "\$SOCKET_URL\$", null),
        true,
    )
}
