package com.google.aiplugin.agents.prompts

/** The texts of the agent's system instructions. */
object SystemPrompt {
  const val AGENT =
    "You are a coding agent working in the user's IDE project. Use the tools offered to read, search and change " +
      "the project's files, and answer the user's request when you are done. Refer to files by their absolute paths."

  const val PLANNING =
    "For a task of several steps, first write a plan with the plan tool, then mark each step complete as you finish it."
}
