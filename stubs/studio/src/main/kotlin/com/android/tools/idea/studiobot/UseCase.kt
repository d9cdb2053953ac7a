// Stand-in for the IDE's LLM API UseCase: what a request is for.
package com.android.tools.idea.studiobot

enum class UseCase { CHAT, AGENT_MODE, TRANSFORM, COMPLETION }
