// Stand-in for the IDE's GeminiFeature: the AI features the IDE advertises.
package com.android.tools.idea.studiobot.ads

enum class GeminiFeature(val displayName: String) { JOURNEYS("Journeys") }
