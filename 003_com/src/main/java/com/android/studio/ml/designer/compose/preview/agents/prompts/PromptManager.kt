package com.android.studio.ml.designer.compose.preview.agents.prompts

import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.annotations.TestOnly

/**
 * Loads, caches, and manages static prompts from the /prompts/uiTools/ resources.
 */
class PromptManager private constructor(private val clazz: Class<*>) {
    internal val LOG = Logger.getInstance(PromptManager::class.java)
    private val SYSTEM_PROPERTY_PREFIX = "prompt.manager."
    private val RESOURCE_PATH_PREFIX = "/prompts/uiTools/"
    private val cache = ConcurrentHashMap<String, String>()

    companion object {
        // Inside the companion, javaClass is the companion's class. The resource path is absolute,
        // so only that class's loader matters, not its package.
        private val defaultInstance = PromptManager(javaClass)

        fun getInstance(): PromptManager {
            return defaultInstance
        }

        @TestOnly
        fun getInstanceForTest(clazz: Class<*>): PromptManager {
            return PromptManager(clazz)
        }
    }

    /**
     * Retrieves a prompt by its key.
     *
     * @param key A slash-separated string representing the path to the prompt markdown file. e.g., "prompt_a/prompt_a_1"
     * @return The content of the prompt, or an empty string if not found.
     */
    fun getPrompt(key: String): String {
        // Results are cached even when empty, so a missing file, a read error or a later change to
        // an override property has no effect until clearCache().
        return cache.computeIfAbsent(key) { requestedKey -> resolvePrompt(requestedKey) }
    }

    /**
     * Evicts all cached prompts, forcing a reload on the next request.
     */
    fun clearCache() {
        cache.clear()
    }

    /**
     * Resolves the final prompt content, applying any system property override of the key.
     */
    private fun resolvePrompt(key: String): String {
        val systemPropertyKey = key.replace('/', '.')
        // The property holds another key, not prompt text. For example, key "prompt_a/prompt_a_1"
        // reads "prompt.manager.prompt_a.prompt_a_1", and a value "prompt_b/x" loads
        // "/prompts/uiTools/prompt_b/x.md".
        val actualKey = System.getProperty(SYSTEM_PROPERTY_PREFIX + systemPropertyKey) ?: key
        return loadRawPrompt(actualKey)
    }

    /**
     * Loads the raw text content of a prompt from a resource file.
     *
     * @param key The slash-separated key.
     * @return The trimmed file content, with "\r\n" replaced by "\n", or an empty string if not found or on error.
     */
    private fun loadRawPrompt(key: String): String {
        val resourcePath = "$RESOURCE_PATH_PREFIX$key.md"

        val inputStream = clazz.getResourceAsStream(resourcePath)
        if (inputStream == null) {
            LOG.warn("Prompt file not found for key: $key at $resourcePath")
            return ""
        }
        return try {
            // use closes the stream even if readText throws. Trimming happens before the line
            // endings are normalised.
            inputStream.bufferedReader().use { it.readText() }.trim().replace("\r\n", "\n")
        } catch (e: Exception) {
            LOG.warn("Error reading prompt file for key: $key", e)
            ""
        }
    }
}
