package com.google.aiplugin.agents

/** The kinds of tool a provider offers, by which a set of tools is known. */
enum class ToolSetId {
  READ_FILE, READ_FILE_OUTLINE, WRITE_FILE, REPLACE_TEXT, MULTI_REPLACE_FILE_CONTENT, READ_URL, LIST_FILES, FIND_FILES,
  FIND_DECLARATION, RESOLVE_SYMBOL, FIND_USAGE, GREP, ASK_USER, ANALYZE_FILE, RUN_SHELL_TOOL, PLAN, WEB_SEARCH, DEBUGGER,
  DEPLOY, BUILD_PROJECT, SYNC_PROJECT, TEST_PROJECT, GRADLE_STRUCTURE, VERSION_LOOKUP, RENDER_COMPOSE_PREVIEW,
  FIX_VISUAL_LINT, GENERATE_VECTOR_DRAWABLE, MATERIAL_SYMBOL_SEARCH;

  companion object {
    /** The tool sets an agent gets by default: reading, searching and changing the project's files. */
    val defaultAgentToolList: Set<ToolSetId> =
      setOf(READ_FILE, READ_FILE_OUTLINE, WRITE_FILE, REPLACE_TEXT, LIST_FILES, FIND_FILES, GREP, RESOLVE_SYMBOL, FIND_USAGE, ANALYZE_FILE)
  }
}

/** Tools a provider offers together, under [id]; null for a provider that names no sets. */
data class ToolSet(val id: ToolSetId?, val tools: List<Tool<*>>)

/** This tool alone as the set [id]. */
fun Tool<*>.toToolSet(id: ToolSetId): ToolSet = ToolSet(id, listOf(this))
