/*
 * Runs a journey as an agent by taking each action in order through a device-interaction sub-agent
 * and then a reflection agent, streaming all their output, and stopping at the first action that
 * does not pass. The actions live in a report built at construction, and the sub-agents record
 * steps and results on those Action objects. Finally it builds a conclusion prompt from the last
 * action run and passes it to a plain LLM agent, whose output ends the flow.
 */
package com.android.studio.ml.ablue

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.RunConfig
import com.google.aiplugin.agents.defaultRetryConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

@StabilityInferred(parameters = 0)
class JourneyExecutionAgent(val actions: List<JourneyAction>) : Agent {
    /**
     * Built once per agent instance, so running the agent again reuses the same Action objects
     * along with the steps they already hold.
     */
    val report = JourneyTestReport(actions)

override suspend fun run(
    context: InvocationContext,
    model: Model,
    prompt: Prompt,
    runConfig: RunConfig,
    generationConfig: GenerationConfig
): Flow<Content> = flow {
    /* Iterate through each action and have the agent resolve from the DeviceInteractionSubAgent
     * until the agent either succeed or list all the step/action it attempted to perform, and
     * determine if the action passes or fails.
     *
     * For debugging, have the agent emit/echo the journey it starts to run
     */
    emit(Content.TextContent("DEBUG: We are about to run a Journey.\n"))

    // This guard makes the later lastAction!! hold, because with no actions the loop never runs
    // and lastAction would stay null.
    if(actions.isEmpty()) {
        emit(Content.TextContent("There were no action selected"))
        return@flow
    }

    var lastAction: Action? = null
    for (action in report.actions) {
        var numPriorSteps: Int
        // Each action gets one sub-context, which all of its device runs and its reflection run
        // share.
        val nextInvocationContext = context.makeSubAgentContext()
        // Reruns the device sub-agent while a run adds steps and the newest step is Incomplete.
        // For example, 2 steps before a run and 4 after, with the last Incomplete, loops again; a
        // run that adds no steps, or whose last step has another status, ends the loop.
        do {
            numPriorSteps = action.steps.size
            DeviceInteractionSubAgent(action).run(nextInvocationContext, model, RunConfig(maxRuns = 1000, retryConfig = defaultRetryConfig)).collect {
                emit(it)
            }
        } while(action.steps.size > numPriorSteps && action.steps.last().status == ActionStatus.Incomplete)
        ActionReflectionAgent(action).run(nextInvocationContext, model, runConfig.copy(retryConfig = defaultRetryConfig)).collect {
            emit(it)
        }
        lastAction = action
        // After a failure no later action runs, so the conclusion below describes the failed
        // action.
        if(!lastAction.passed) {
            System.out.println("Failed Action.")
            break
        }
    }

    lastAction!!
    val conclusionPrompt = if (lastAction.passed) {
        "All action executed and completed as expected. ${lastAction.grading}"
    } else {
        "The action ${lastAction.journeyAction.desc} failed. ${lastAction.grading} \n ${lastAction.fixes}"
    }

    val promptBuilder = PromptBuilderImpl(context.project)
    promptBuilder.userMessage {
        text(conclusionPrompt, emptyList())
    }
    val agentPrompt = promptBuilder.build()

    // A prompt that carries file context may only be used when the user allows context sharing.
    val usedAnyFiles = agentPrompt.messages.any { message ->
        message.chunks.any { it.filesUsed.isNotEmpty() } ||
            (message is Prompt.ContextMessage && message.files.any { !it.attachedByUser })
    }
    // Throws IllegalStateException, which ends the flow, if the prompt used any files as context
    // while context sharing is turned off.
    check(!usedAnyFiles || ContextSharingSettingsProvider.isContextSharingAllowed(context.project)) {
        "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
    }

    LlmAgent().run(context, model, agentPrompt, runConfig.copy(retryConfig = defaultRetryConfig)).collect{
        emit(it)
    }
}


    override val isEnabled: Boolean = true

    override val managesOwnPromptHistory: Boolean = true

}
