// Stand-in for the IDE's LLM API ModelType: which model a caller asks StudioBot for.
package com.android.tools.idea.studiobot

enum class ModelType { CHAT, EXPERIMENTAL_LONG_CONTEXT, EXPERIMENTAL_FLASH }
