/*
 * Keeps application-wide bot settings in `studiobot.xml` through a persistent state object. Each
 * setter writes the state and then broadcasts a change through
 * `StudioBotSettingsNotificationService`. The context sharing mode has a legacy string key and an
 * enum key, and the string is moved to the enum key the first time it is read. Onboarding and
 * terms acceptance are stored as version numbers compared against 3. Query history is stored
 * unbounded but read back as at most 8 valid entries.
 */
package com.android.studio.ml.bot.configuration

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.Storage
import com.intellij.openapi.diagnostic.thisLogger
import java.util.Locale

@com.intellij.openapi.components.State(name = "StudioBotSettings", storages = [Storage("studiobot.xml")])
class StudioBotAppSettingsImpl :
    SimplePersistentStateComponent<StudioBotAppSettingsImpl.State>(State()),
    StudioBotAppSettings {
    private val logger = thisLogger()

    /**
     * `contextSharingMode` holds the legacy raw string and `contextSharingModeV2` the typed value.
     * Code completion defaults to enabled, and both version counters default to 0, which reads as
     * not done.
     */
    class State : BaseState() {
        var contextSharingMode by string()
        var contextSharingModeV2 by enum<ContextSharingMode>()
        var enableCodeCompletion by property(value = true)
        var onboardedVersion by property(value = 0)
        var acceptedTermsVersion by property(value = 0)
        var queryHistory by list<QueryHistoryEntry>()
    }

    override var isCodeCompletionEnabled: Boolean
        get() = state.enableCodeCompletion
        set(value) {
            logger.info("enableCodeCompletion being set to $value")
            state.enableCodeCompletion = value
            notifySettingsChanged()
        }

    /**
     * The enum key wins when set. Otherwise the trimmed legacy string is parsed and, if
     * recognised, moved to the enum key. For example, legacy " ALWAYS_SHARE " becomes
     * `AlwaysShare`, is written to V2, and the string is cleared. With neither key set the result
     * is `Unknown`.
     */
    override var contextSharingMode: ContextSharingMode
        get() =
            state.contextSharingModeV2
                ?: state.contextSharingMode?.trim()?.let {
                    readContextSharingModeFrom(it).also { newMode ->
                        // Persist to the new key.
                        if (newMode != ContextSharingMode.Unknown) {
                            logger.debug("Migrating old/invalid ContextSharingMode value '$it' to '$newMode'")
                            state.contextSharingModeV2 = newMode
                            state.contextSharingMode = null
                        }
                    }
                }
                ?: ContextSharingMode.Unknown
        set(value) {
            logger.info("contextSharingMode being set to $value")
            // Clearing the legacy string keeps the getter from ever falling back to an older value
            // once a mode has been set.
            state.contextSharingModeV2 = value
            state.contextSharingMode = null
            notifySettingsChanged()
        }

    private fun readContextSharingModeFrom(
        rawMode: String?,
    ): ContextSharingMode =
        when {
            // Accepts either the exact enum name or a snake-case form compared after uppercasing,
            // so "always_share" also maps to `AlwaysShare`.
            rawMode == "AlwaysShare" || rawMode?.uppercase(Locale.ROOT) == "ALWAYS_SHARE" -> ContextSharingMode.AlwaysShare
            rawMode == "AskPerProject" || rawMode?.uppercase(Locale.ROOT) == "ASK_PER_PROJECT" -> ContextSharingMode.AskPerProject
            rawMode == "NeverShare" || rawMode?.uppercase(Locale.ROOT) == "NEVER_SHARE" -> ContextSharingMode.NeverShare
            rawMode == null -> ContextSharingMode.Unknown
            else -> {
                // Unrecognised text maps to `AskPerProject`, which makes the per-project prompt
                // apply.
                logger.warn("Unsupported Context sharing mode found: '$rawMode'. Defaulting to AskPerProject...")
                ContextSharingMode.AskPerProject
            }
        }

    // Version 3 is the current onboarding version.
    override var isOnboardingCompleted: Boolean
        get() = state.onboardedVersion >= 3
        set(value) {
            // True stores 3 and false stores 0. A previously stored 2 reads as not completed, so
            // the flow is shown again.
            val newVersion = if (value) 3 else 0

            logger.info("onboardedVersion being set to $newVersion")
            state.onboardedVersion = newVersion
            notifySettingsChanged()
        }

    override var isAcceptedCurrentTerms: Boolean
        get() = state.acceptedTermsVersion >= 3
        set(value) {
            // Same scheme as onboarding: any stored version below 3 means the current terms are
            // not accepted.
            val newVersion = if (value) 3 else 0

            logger.info("acceptedTermsVersion being set to $newVersion")
            state.acceptedTermsVersion = newVersion
            notifySettingsChanged()
        }

    /**
     * Drops entries missing a timestamp or text, sorts oldest first, and keeps the newest 8. For
     * example, 10 valid entries return the last 8 by timestamp, still in ascending order.
     */
    override fun getQueryHistory(): List<QueryHistoryEntry> {
        return state.queryHistory
            .filter { entry -> entry.isValid() }
            .sortedBy { it.timestamp }
            .takeLast(8)
    }

    override fun saveQueryInHistory(text: String) {
        // Inserting at index 0 does not affect read order, because `getQueryHistory` sorts by
        // timestamp.
        state.queryHistory.add(0, QueryHistoryEntry(System.currentTimeMillis(), text))
        notifySettingsChanged()
    }

    override fun clearQueryHistory() {
        state.queryHistory.clear()
        notifySettingsChanged()
    }

    private fun notifySettingsChanged() {
        try {
            // Failures are logged, not rethrown, so the state change the caller already made is
            // kept.
            StudioBotSettingsNotificationService.getInstance().notifySettingsUpdated()
        } catch (e: Exception) {
            logger.error("Unable to notify of settings changes", e)
        }
    }

}
