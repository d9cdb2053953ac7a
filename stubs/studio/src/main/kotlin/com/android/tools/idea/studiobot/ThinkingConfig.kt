// Stand-in for the IDE's LLM API ThinkingConfig: whether the model's thoughts come with its answer, and their budget.
package com.android.tools.idea.studiobot

data class ThinkingConfig(val includeThoughts: Boolean = false, val thinkingBudget: Int? = null)
