/*
 * Exposes an agent tool that has a planner agent write and save a short step plan for an Android
 * project, along with one mockup image. When its handler runs, it writes a fixed planner
 * instruction around the trimmed project description and brief. It then checks for a plan that
 * already exists for this invocation; if there is one, it appends that plan as pretty-printed
 * JSON, the caller's feedback and rules for revising it. The text and any image URIs become the
 * prompt. The raw description and brief are stored, and the agent run's content flow is returned.
 */
package com.android.studio.ml.npa.tools

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.google.aiplugin.agents.AgentTool
import com.google.aiplugin.agents.AgentToolHandler
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.RunConfig
import com.google.aiplugin.agents.prompts.UriContentPrompt
import com.google.aiplugin.agents.tools.ToolContext
import com.google.gson.GsonBuilder
import kotlinx.coroutines.flow.Flow

/**
 * Agent, model and both configs are shared by every handler this instance creates.
 */
class CreateNewPlanTool(
  override val name: String,
  override val description: String,
  private val agent: LlmAgent,
  private val model: Model,
  private val runConfig: RunConfig,
  private val generationConfig: GenerationConfig
) : AgentTool<CreateNewPlanArgs> {
  /**
   * All work is deferred to run; the returned handler only keeps context and args.
   */
  override fun createHandler(context: ToolContext, args: CreateNewPlanArgs): AgentToolHandler {
    return object : AgentToolHandler {
      override suspend fun run(invocationContext: InvocationContext): Flow<Content> {
        // Declared var because a revision section may be appended below. Both project fields are
        // trimmed so that stray outer spaces or blank lines stay out of the prompt. Since
        // interpolation precedes trimMargin, a line of them starting with optional whitespace and
        // '|' still loses that prefix.
        var promptText =
          """
          |You are the **Planner agent** responsible for producing and saving a structured plan for the Android project.
          |
          |### 📋 Output Contract
          |- Produce ** less than 5  high-level, non-overlapping steps** that together ship a runnable MVP.
          |- Merge trivial or sequential micro-actions into one step.
          |- If complexity demands, extend up to 8 steps, keeping total plan compact.
          |- Plan steps must be a list. Each plan step must be a json string and match the following Kotlin model:
          |
          |@Serializable
          |data class PlanStep(
          |  val id: String,
          |  val description: String,
          |  var status: TaskStatus,
          |  var detailedUpdates: String? = null,
          |  val acceptanceCriteria: List<String> = emptyList()
          |)
          |
          |### ⚙️ Rules
          |- When you are ready, call `planner_save_plan_steps` exactly once with a list of **valid JSON** strings (no prose, no markdown, no comments).
          |- After saving, immediately pick the next task and return its output.
          |- id format: "Task_<M>_<ShortDescription>" (sequential, starting at 1).
          |- status: always "PENDING" for new steps.
          |- Avoid generic IDE setup steps (project is already open in Android Studio).
          |- For apps involving external API integration
          |   - Include API_KEY integration as a critical acceptance criteria
          |- Add low priority tasks like app icon generation, color change at the end.
          |- Always include a final **Run and Verify** step, instruct critic_agent to verify application stability (no crashes), confirm alignment with user requirements, and report critical UI issues.
          |- Respect negative instructions (e.g. “don’t write new tests”).
          |- Keep `acceptanceCriteria` short, measurable strings (e.g., `"project builds successfully, api working, integration of feature x with UI"`).
          |- Add acceptance criteria 'make sure all existing tests pass', 'build pass' and 'app does not crash' once app is fully built.
          |
          |### GENERATE MOCKUPS
          | - In addition to dividing into subtasks, you will also create mockups for the app using the generate_image tool.
          | - Create 1 image consisting of all the mockups that are required to build the app. This must include all possible screens that you need for the app. YOU CAN CALL THE IMAGE GENERATION TOOL ONLY ONCE
          | - GENERATE ONLY THE MOCKUPS. DO NOT HAVE ANYTHING ELSE IN THE IMAGES
          | - The goal for the tool is to generate high-fidelity Android UI mockups. These outputs will serve as the absolute source of truth for the Coder Agent to prototype and build the application.
          | - * **Color:** Choose vibrant colors. Avoid white background as much as possible.
          |
          |### 🧠 Guidance
          |- Prioritize delivering a **minimum viable app** first. The user wants to see a working app quickly.
          |- Use the optional “App Icon / Assets” step only at the end if relevant.
          |- When possible, create steps so that user can see some progress. For example a working screen in a multi screen app.
          |- Do not verify or test; skip any QA or validation steps.
          |
          |### 🎯 Return to caller
          |Confirm whether the plan was saved, a plan summary and include the full details of the next task.
          |
          |## PROJECT DESCRIPTION:
          |${args.projectDescription.trim()}
          |
          |## PROJECT BRIEF:
          |${args.projectBrief.trim()}
          """
            .trimMargin()

        // Plan state is looked up through the invocation context; an existing plan turns this call
        // into a revision rather than a fresh plan.
        val planTools = PlanTools(invocationContext)
        if (!planTools.isEmpty()) {
          val gson = GsonBuilder().setPrettyPrinting().create()
          // Pretty printing puts each field on its own indented line instead of one long JSON
          // line.
          val jsonPlanState = gson.toJson(planTools.currentPlan)
          // Blank feedback becomes an empty string, and other feedback is trimmed: "  add dark
          // mode\n" becomes "add dark mode". An empty FEEDBACK section is still written.
          val feedback = if (args.feedback.isNotBlank()) args.feedback.trim() else ""
          // The already-trimmed text is wrapped in a new margin string to append the revision
          // section. trimMargin keeps lines that have no leading '|' exactly as they are, so the
          // JSON lines and later prompt lines pass through untouched.
          promptText =
            """
            |$promptText
            |
            |Modify the existing plan based on the feedback:
            |
            |### CURRENT PLAN STATE
            |$jsonPlanState
            |
            |### FEEDBACK
            |$feedback
            |
            |### REVISION GUIDELINES
            |- Preserve all COMPLETED tasks exactly as-is.
            |- Remove all BLOCKED, tasks.
            |- Keep, Remove or Modify IN_PROGRESS and PENDING steps based on the feedback.
            |- Steps after replanning must have either COMPLETED or PENDING status.
            |- Continue step numbering from the highest existing ID.
            |- You are allowed to add a maximum of two new steps.
            """
              .trimMargin()
        }
        val uriContentPrompt = UriContentPrompt()

        // The prompt combines the text with args.imageUriList and uses the invocation's project,
        // not the tool context's project.
        val prompt =
          uriContentPrompt.buildPromptWithUri(
            invocationContext.project,
            promptText,
            args.imageUriList
          )
        // Saved after the existing-plan check and the prompt build, so the choice between fresh
        // plan and revision is made before these writes. The untrimmed argument values are stored,
        // and this happens on every run.
        planTools.saveProjectDescription(args.projectDescription)
        planTools.saveProjectBrief(args.projectBrief)
        // The method saves no plan steps itself; the prompt asks the agent to call
        // planner_save_plan_steps once, and the agent's flow is returned as is.
        return agent.run(invocationContext, model, prompt, runConfig, generationConfig)
      }
    }
  }
}
