// Stand-in for the IDE's LLM API prompt helpers (com.android.tools.idea.studiobot.prompts): buildPrompt, appendPrompt,
// updateMemoryInPrompt, adjustTokenEstimate.
package com.android.tools.idea.studiobot.prompts

import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.openapi.project.Project

/** A prompt holding [prompt]'s messages (if any) followed by what [builder] adds. */
fun buildPrompt(project: Project?, prompt: Prompt? = null, builder: PromptBuilder.() -> Unit): Prompt =
  PromptBuilderImpl(project).apply {
    prompt?.let { addAll(it) }
    builder()
  }.build()

/** [prompt] followed by [other]'s messages; [other]'s functions and metadata are added to [prompt]'s. */
fun appendPrompt(project: Project?, prompt: Prompt, other: Prompt): Prompt =
  buildPrompt(project, prompt) { addAll(other) }

/** [prompt] followed by what [other] builds. */
fun appendPrompt(project: Project?, prompt: Prompt, other: PromptBuilder): Prompt = appendPrompt(project, prompt, other.build())

/** [prompt] with its memory message replaced by one holding [memory] (none if it is null), placed first after the system messages. */
fun updateMemoryInPrompt(project: Project?, prompt: Prompt, memory: String?): Prompt {
  val kept = prompt.messages.filter { it !is Prompt.MemoryMessage }
  val memoryMessage = memory?.let { Prompt.MemoryMessage(listOf(Prompt.TextChunk(it))) }
  val at = kept.indexOfFirst { it !is Prompt.SystemMessage }.let { if (it < 0) kept.size else it }
  val messages = kept.take(at) + listOfNotNull(memoryMessage) + kept.drop(at)
  return prompt.copy(messages = messages)
}

/** Token estimates are not kept by the stand-in: the prompt is returned as it is. */
fun Prompt.adjustTokenEstimate(original: Prompt): Prompt = this

/** As above, for a prompt and the one it was built on. */
@JvmName("adjustTokenEstimateOf")
fun adjustTokenEstimate(prompt: Prompt, original: Prompt): Prompt = prompt
