// Stand-in for the IDE's LLM API CitationAction: what to do about a quoted source (block the answer, cite it).
package com.android.tools.idea.studiobot

enum class CitationAction { BLOCK, CITE_DIRECT, CITE_INDIRECT }
