package com.google.aiplugin.agents

/** What an agent remembers across its model calls, given to the model as a memory message before each call. */
fun interface MemoryProvider {
  fun getMemoryPrompt(context: InvocationContext): String
}
