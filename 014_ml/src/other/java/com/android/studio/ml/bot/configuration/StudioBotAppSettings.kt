package com.android.studio.ml.bot.configuration

/**
 * Studio Bot level settings.
 *
 * This is used to persist settings of StudioBot across different projects and sessions.
 */
interface StudioBotAppSettings {
    var isCodeCompletionEnabled: Boolean
    /**
     * With AskPerProject, the per-project setting decides whether context is shared.
     */
    var contextSharingMode: ContextSharingMode

    /**
     * Flag is true after the user has completed the StudioBot onboarding flow.
     * The flag is set for the current onboarding version.
     */
    var isOnboardingCompleted: Boolean


    /**
     * List of stored queries.
     */
    fun getQueryHistory(): List<QueryHistoryEntry>

    /**
     * True if the user has accepted the current terms of service.
     * The flag is set for the current terms of service.
     */
    var isAcceptedCurrentTerms: Boolean

    /**
     * Each call adds a new entry, even when the same text is already stored.
     */
    fun saveQueryInHistory(text: String)
    fun clearQueryHistory()
}
