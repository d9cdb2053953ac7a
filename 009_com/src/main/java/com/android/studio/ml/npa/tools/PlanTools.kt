/*
 * Keeps a single project plan in memory and mirrors it to a markdown file that the agent's tool
 * calls create, advance and query. A plan is a description, a brief and an ordered list of steps.
 * savePlanSteps, getNextTask and updateTask change step status and timing, then call
 * handlePlanChange, which notes a summary in optional memory, rewrites the markdown under the
 * first content root's .agent directory and opens it in the editor. reloadPlan reads that file
 * back with parsePlanFromMarkdown, which expects exactly the layout generateMarkdown writes. When
 * the UI plan flag is on, step states are also pushed to PlanManager under a session id.
 */
package com.android.studio.ml.npa.tools

import androidx.annotation.VisibleForTesting
import com.android.studio.ml.bot.StudioBotFlags
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.tools.DeclarativeToolSet
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolFunction
import com.google.aiplugin.agents.tools.plan.Plan
import com.google.aiplugin.agents.tools.plan.PlanManager
import com.google.aiplugin.agents.tools.plan.PlanStepState
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Tools for managing a project plan.
 *
 * This class provides a set of tools to create, save, load, update, and retrieve a project plan.
 * The plan is stored in memory within this class and persisted to a 'plan.md' file in the '.agent'
 * directory in the project's root. Each task within the plan is represented by a [PlanStep]
 * object.
 *
 * @param globalMemory An optional [MemoryTools] instance for persisting plan summaries.
 * @param prefix The prefix passed to the tool set. Defaults to "planner".
 */
@Suppress("ForbiddenBlankLine")
class PlanTools(
  private val globalMemory: MemoryTools? = null,
  private val prefix: String = "planner",
) : DeclarativeToolSet(prefix) {
  /**
   * Null until a description, brief or step list is saved or a plan is reloaded; while it is null,
   * the task tools return errors and updatePlanFile writes nothing.
   */
  var currentPlan: ProjectPlan? = null
  /**
   * Session id used as the PlanManager key. It is refreshed on each savePlanSteps call that
   * carries a session id.
   */
  var taskId: String? = null

  /**
   * Runs after every change that should be persisted: memory summary first, then the file write,
   * then an editor open that is queued for later. Returns the written plan file, or null when
   * there is no plan, no content root or the write failed.
   */
  fun handlePlanChange(context: ToolContext): VirtualFile? {
    // Save brief summary in long term memory.
    if (globalMemory != null) {
      val summary = getPlanSummary()
      if (summary != null) {
        // The summary is taken from the in-memory plan before the file is rewritten, so memory and
        // file reflect the same state.
        globalMemory.noteDown(context, "Project plan", summary, true, prefix)
      }
    }
    val plan = updatePlanFile(context)
    if (plan != null) {
      // The editor open is posted to the application event queue, so this method returns without
      // waiting for the file to be shown.
      ApplicationManager.getApplication().invokeLater {
        FileEditorManager.getInstance(context.project).openFile(plan, true)
      }
    }
    return plan
  }

  /** Saves the project description for the current plan. */
  fun saveProjectDescription(projectDescription: String) {
    // Creating a plan here starts it with an empty brief and no steps; an existing plan keeps its
    // brief and steps.
    if (currentPlan == null) {
      currentPlan = ProjectPlan(projectDescription, "", listOf())
    } else {
      currentPlan!!.projectDescription = projectDescription
    }
  }

  /** Saves the project brief for the current plan. */
  fun saveProjectBrief(projectBrief: String) {
    // Cleanup the brief - remove line breaks and whitespace before colon labels.
    val cleanedBrief = projectBrief.replace(Regex("\\s*\\n\\s*(\\**):"), "$1:")
    // The cleanup regex joins a label whose colon was pushed onto the next line, keeping any
    // asterisks before the colon, so "**Goal\n  **: x" becomes "**Goal**: x".
    if (currentPlan == null) {
      currentPlan = ProjectPlan("", cleanedBrief, listOf())
    } else {
      currentPlan!!.projectBrief = cleanedBrief
    }
  }

  /**
   * Saves a list of implementation steps and returns the next pending task.
   *
   * @param context The tool context.
   * @param steps A list of JSON strings representing the [PlanStep] objects for the plan.
   * @return A [Response] indicating success or failure, along with the details of the next pending
   *   task.
   */
  @ToolFunction(
    name = "save_plan_steps",
    description =
      """
          Saves the steps for a project plan. Also returns next pending task from current plan.

          Args:
            steps: A list of strings, where each string is a JSON object representing a single plan step.
                   Each JSON object must conform to the PlanStep structure:
                   - id: (String) A unique identifier for the step.
                   - description: (String) A detailed description of the task.
                   - status: (String, optional) The current status of the task. Defaults to PENDING.
                             Possible values: PENDING, IN_PROGRESS, COMPLETED, BLOCKED.
                   - detailedUpdates: (String, optional) Any detailed updates or notes for the task.
                   - acceptanceCriteria: (List<String>, optional) A list of conditions that must be met for the step to be considered complete.

                   Example of a single step string:
                   '{"id":"1","description":"Set up the project repository","status":"PENDING","acceptanceCriteria":["Repo is created on GitHub","README.md is present"]}'
          """,
    displayText = "Saving the project plan steps",
  )
  /**
   * Replaces the whole step list with the decoded steps, carrying over only durations from old
   * steps with the same id. Then it persists the plan, asks getNextTask for the next task (which
   * may start it) and, if enabled, registers the UI plan. The in-memory plan stays unchanged when
   * any step fails to decode.
   */
  fun savePlanSteps(
    context: ToolContext,
    steps: List<String>,
  ): Response {
    val planSteps =
      try {
        // Decoding stops at the first bad string, so a call never installs part of a list.
        steps.map { step ->
          Json.decodeFromString(PlanStep.serializer(), step)
        }
      } catch (e: SerializationException) {
        // Serialization errors keep their own message; any other exception from decoding also gets
        // its type in the text. Both are reported as a malformed tool call.
        return Response.error(
          "Failed to parse steps from JSON: ${e.message}",
          Response.ToolExecutionStatus.MALFORMATTED_TOOL_CALL,
        )
      } catch (e: Exception) {
        return Response.error(
          "Failed to parse plan steps: $e: ${e.message}",
          Response.ToolExecutionStatus.MALFORMATTED_TOOL_CALL,
        )
      }

    // The latest session is kept, so the UI plan is registered under the id that step updates use.
    context.invocationContext?.sessionId?.let { taskId = it }

    val plan = currentPlan
    if (plan == null) {
      // With no plan yet, the steps get an empty description and brief until those are saved
      // separately.
      currentPlan = ProjectPlan("", "", planSteps)
    } else {
      // Preserve duration from existing steps.
      val existingSteps = plan.steps.associateBy { it.id }
      // associateBy keeps the last old step for a repeated id. For example, old step "2" with
      // 90000 ms and a new step "2" with no duration gets 90000. A new step that gives its own
      // duration, even 0, keeps it. Start times and statuses always come from the new JSON.
      planSteps.forEach { newStep ->
        val existingStep = existingSteps[newStep.id]
        if (existingStep != null && newStep.durationMillis == null) {
          newStep.durationMillis = existingStep.durationMillis
        }
      }
      // Old steps whose ids are missing from the new list are dropped along with their durations.
      plan.steps = planSteps
    }

    // The file is written before getNextTask runs, and getNextTask writes it again if it starts a
    // pending step.
    val planFile = handlePlanChange(context)
    @Suppress("ForbiddenStringTemplate")
    var result = "Plan saved successfully."
    // A failed file write is only logged; the tool still reports that the plan was saved.
    if (planFile == null)
      Logger.getInstance(PlanTools::class.java)
        .warn("$result\n plan.md file was not created/updated.")
    val nextTask = getNextTask(context)
    // The next-task response's error field decides which of the two messages is appended.
    result += if (nextTask.error == null) "\n Here is the next task ${nextTask.status}" else "\n Could not fetch next task - error:  ${nextTask.error}"
    // Registered after getNextTask so the UI plan already shows any step it just started. taskId
    // may come from an earlier call when this context has no session id, and nothing is registered
    // while it is null.
    if (StudioBotFlags.getInstance().isNewProjectAgentUiPlanEnabled) {
      taskId?.let { sessionId -> PlanManager.addPlan(sessionId, createUIPlan(currentPlan!!)) }
    }
    return Response.success(result)
  }

  /**
   * Read-only lookup used by reloadPlan; unlike getOrCreatePlanDirectory it never creates the
   * directory. Only the first content root is checked.
   */
  private fun findPlanDirectory(context: ToolContext): VirtualFile? {
    val projectBaseDir =
      ProjectRootManager.getInstance(context.project).contentRoots.firstOrNull() ?: return null
    return projectBaseDir.findChild(AGENT_DIR_NAME)
  }

  private fun getOrCreatePlanDirectory(context: ToolContext): VirtualFile? {
    val projectBaseDir =
      ProjectRootManager.getInstance(context.project).contentRoots.firstOrNull() ?: return null

    return try {
      // computeAndWait blocks until the write action finishes. Looking the directory up first
      // means an existing one is reused, not created again.
      WriteAction.computeAndWait<VirtualFile?, IOException> {
        projectBaseDir.findChild(AGENT_DIR_NAME)
          ?: projectBaseDir.createChildDirectory(this, AGENT_DIR_NAME)
      }
    } catch (e: IOException) {
      Logger.getInstance(PlanTools::class.java).warn("Failed to create or find .agent directory", e)
      null
    }
  }

  @VisibleForTesting
  internal fun updatePlanFile(context: ToolContext): VirtualFile? {
    val plan = currentPlan ?: return null
    val planDir = getOrCreatePlanDirectory(context) ?: return null
    val markdown = generateMarkdown(plan)

    return try {
      WriteAction.computeAndWait<VirtualFile?, IOException> {
        val planFile = planDir.findOrCreateChildData(this, PLAN_FILE_NAME)
        VfsUtil.saveText(planFile, markdown)
        // Add an .aiexclude file that lists the plan file.
        val excludeFile = planDir.findOrCreateChildData(this, ".aiexclude")
        VfsUtil.saveText(excludeFile, PLAN_FILE_NAME)
        planFile
      }
    } catch (e: IOException) {
      Logger.getInstance(PlanTools::class.java).warn("Failed to write plan.md file", e)
      null
    }
  }

  /** Reloads a project plan from the local copy. */
  @ToolFunction(
    name = "reload_plan",
    description =
      """
      Reloads a previously persisted project plan from disk, overwriting the current in-memory plan.
      """,
    displayText = "Reloading plan from disk",
  )
  /**
   * Replaces the in-memory plan only when the file parses. It then re-registers the UI plan under
   * the stored taskId, not the current context's session, and rewrites the file in the layout
   * generateMarkdown produces.
   */
  fun reloadPlan(context: ToolContext): Response {
    val planDir = findPlanDirectory(context)
    val planFile = planDir?.findChild(PLAN_FILE_NAME)

    if (planFile == null || !planFile.exists()) {
      return Response.error("No plan saved yet.", Response.ToolExecutionStatus.ERROR_OCCURRED)
    }

    return try {
      val content = VfsUtil.loadText(planFile)
      // A null result leaves the current plan untouched. Only the IOException from reading can
      // reach the catch below, because the parser catches its own exceptions.
      val plan = parsePlanFromMarkdown(content)
      if (plan != null) {
        currentPlan = plan
        if (StudioBotFlags.getInstance().isNewProjectAgentUiPlanEnabled) {
          taskId?.let { sessionId -> PlanManager.addPlan(sessionId, createUIPlan(currentPlan!!)) }
        }
        handlePlanChange(context)
        Response.success("Successfully reloaded and synced the plan.")
      } else {
        Response.error("Failed to load plan.", Response.ToolExecutionStatus.ERROR_OCCURRED)
      }
    } catch (e: IOException) {
      Logger.getInstance(PlanTools::class.java).warn("Failed to read plan.md file: ${e.message}")
      Response.error("Failed to load plan.", Response.ToolExecutionStatus.ERROR_OCCURRED)
    }
  }

  /**
   * Whole seconds only; milliseconds are dropped. For example, 3725000 becomes h=1, m=2, s=5,
   * written "1h 2m 5s"; 3600000 becomes "1h"; 0 to 999 gives "0s"; a negative value gives "N/A".
   */
  private fun formatDuration(millis: Long): String {
    if (millis < 0) return "N/A"

    val totalSeconds = millis / 1000

    if (totalSeconds < 1) {
      return "0s"
    }

    val h = TimeUnit.MILLISECONDS.toHours(millis)
    val m = TimeUnit.MILLISECONDS.toMinutes(millis) % 60
    val s = TimeUnit.MILLISECONDS.toSeconds(millis) % 60

    val parts = mutableListOf<String>()
    if (h > 0) parts.add("${h}h")
    if (m > 0) parts.add("${m}m")
    if (s > 0 || parts.isEmpty()) parts.add("${s}s") // Always show seconds if others are zero

    return parts.joinToString(" ")
  }

  @VisibleForTesting
  internal fun parseDuration(durationStr: String): Long? {
    val hourPattern = Regex("(\\d+)\\s*h")
    val minPattern = Regex("(\\d+)\\s*m")
    val secPattern = Regex("(\\d+)\\s*s")

    if (
      !hourPattern.containsMatchIn(durationStr) &&
        !minPattern.containsMatchIn(durationStr) &&
        !secPattern.containsMatchIn(durationStr)
    ) {
      return null
    }

    return try {
      val hours = hourPattern.find(durationStr)?.groupValues?.get(1)?.toLong() ?: 0L
      val minutes = minPattern.find(durationStr)?.groupValues?.get(1)?.toLong() ?: 0L
      val seconds = secPattern.find(durationStr)?.groupValues?.get(1)?.toLong() ?: 0L

      val totalMillis = (hours * 3600 + minutes * 60 + seconds) * 1000
      totalMillis
    } catch (e: NumberFormatException) {
      null
    }
  }

  /**
   * Uses the system default zone and a US-locale zone name, so the written text depends on the
   * machine that writes it.
   */
  private fun formatTimestamp(millis: Long): String {
    val formatter =
      DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss z", Locale.US)
        .withZone(ZoneId.systemDefault())
    return formatter.format(Instant.ofEpochMilli(millis))
  }

  private fun parseTimestamp(timestampStr: String): Long? {
    // This formatter has no default zone, so the zone text in the string decides the instant.
    // Anything that does not parse falls back to digits read as epoch millis, or to null.
    val formatter = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss z", Locale.US)
    return try {
      formatter.parse(timestampStr, Instant::from).toEpochMilli()
    } catch (e: DateTimeParseException) {
      // Fall back to a plain epoch millis value.
      timestampStr.toLongOrNull()
    }
  }

  /**
   * Splits the file into description, brief and steps text with one regex, then reads each "###"
   * block as a step. The text must contain the three headings in order or the result is null. Any
   * exception, including an unknown status name in TaskStatus.valueOf, rejects the whole plan, not
   * just the step.
   */
  private fun parsePlanFromMarkdown(content: String): ProjectPlan? {
    return try {
      val planRegex =
        Regex(
          """#\s*Project Plan:\s*(.*?)\s*##\s*Project Brief\s*(.*?)\s*##\s*Implementation Steps\s*(.*)""",
          setOf(RegexOption.DOT_MATCHES_ALL),
        )
      val planMatch = planRegex.find(content.trim()) ?: return null
      val (description, brief, stepsContent) = planMatch.destructured

      // A step runs from its "###" header line up to the next line starting with "###" or the end
      // of the text. The "**Total Duration:**" line before the first header therefore belongs to
      // no step and is ignored.
      val stepRegex = Regex("""###\s*(.*?)\n(.*?)(?=\n###|$)""", setOf(RegexOption.DOT_MATCHES_ALL))
      val steps =
        stepRegex
          .findAll(stepsContent)
          .mapNotNull { stepMatch ->
            val stepHeader = stepMatch.groupValues[1].trim()
            val stepDetails = stepMatch.groupValues[2].trim()

            // Splits at the first colon only: "### 3: Add login" gives id "3" and description "Add
            // login". A header without a colon drops the step, and an id containing a colon does
            // not survive a round trip.
            val (stepId, stepDesc) =
              stepHeader.split(":", limit = 2).map { it.trim() }.takeIf { it.size == 2 }
                ?: return@mapNotNull null

            val statusRegex = Regex("""-\s*\*\*Status:\*\*\s*(.*)""")
            val updatesRegex = Regex("""-\s*\*\*Updates:\*\*\s*(.*)""")
            val durationRegex = Regex("""-\s*\*\*Duration:\*\*\s*(.*)""")
            val startTimeRegex = Regex("""-\s*\*\*StartTime:\*\*\s*(.*)""")
            // Takes the indented "-" lines after the criteria label and stops at any line that
            // looks like a Duration, Status, Updates or StartTime field. This matches the
            // two-space indent generateMarkdown uses.
            val acceptanceCriteriaRegex =
              Regex(
                """-\s*\*\*Acceptance Criteria:\*\*\s*\n((?:[ \t]+-(?![ \t]*\*\*(?:Duration|Status|Updates|StartTime):).*\n?)*)"""
              )

            val status = statusRegex.find(stepDetails)?.groupValues?.get(1)?.trim()
            val updates = updatesRegex.find(stepDetails)?.groupValues?.get(1)?.trim()
            val durationStr = durationRegex.find(stepDetails)?.groupValues?.get(1)?.trim()
            val startTimeStr = startTimeRegex.find(stepDetails)?.groupValues?.get(1)?.trim()
            val criteriaStr =
              acceptanceCriteriaRegex.find(stepDetails)?.groupValues?.get(1)?.trim()

            // Each criterion line loses its surrounding spaces and leading dash; blank lines are
            // skipped.
            val criteriaList =
              criteriaStr
                ?.lines()
                ?.mapNotNull { it.trim().removePrefix("-").trim().takeIf { s -> s.isNotEmpty() } }
                ?: listOf()
            // An unreadable duration or start time becomes null instead of failing the step.
            val duration = durationStr?.let { parseDuration(it) }
            val startTime = startTimeStr?.let { parseTimestamp(it) }

            // In practice only a missing Status line lands in the else branch, because the id and
            // description are always set once the header has split.
            if (stepId != null && stepDesc != null && status != null) {
              PlanStep(
                id = stepId,
                description = stepDesc,
                status = TaskStatus.valueOf(status),
                detailedUpdates = updates,
                acceptanceCriteria = criteriaList,
                startTimeMillis = startTime,
                durationMillis = duration,
              )
            } else {
              Logger.getInstance(PlanTools::class.java)
                .warn(
                  "Failed to parse step, missing fields. Details: ID: $stepId, Header: $stepHeader"
                )
              null
            }
          }
          .toList()

      // The non-greedy groups leave surrounding whitespace, so description and brief are trimmed
      // here.
      ProjectPlan(description.trim(), brief.trim(), steps)
    } catch (e: Exception) {
      Logger.getInstance(PlanTools::class.java)
        .warn("Failed to parse markdown content into a ProjectPlan", e)
      null
    }
  }

  /**
   * Writes the layout that parsePlanFromMarkdown reads back: a "# Project Plan:" title, a brief
   * section and one "###" block per step. Header, field labels and criteria indent must stay in
   * sync with that parser's regexes.
   */
  private fun generateMarkdown(plan: ProjectPlan): String {
    val builder = StringBuilder()
    builder.appendLine("# Project Plan: ${plan.projectDescription}")
    builder.appendLine()
    builder.appendLine("## Project Brief")
    builder.appendLine()
    builder.appendLine(plan.projectBrief)
    builder.appendLine()
    builder.appendLine("## Implementation Steps")

    val totalDurationMillis = plan.steps.sumOf { it.durationMillis ?: 0L }
    // The total is written only when at least one step has a positive duration; steps without a
    // duration count as 0.
    if (totalDurationMillis > 0) {
      builder.appendLine("**Total Duration:** ${formatDuration(totalDurationMillis)}")
    }
    builder.appendLine()

    plan.steps.forEach { step ->
      builder.appendLine("### ${step.id}: ${step.description}")
      builder.appendLine("- **Status:** ${step.status}")
      if (step.detailedUpdates != null) {
        builder.appendLine("- **Updates:** ${step.detailedUpdates}")
      }
      if (step.acceptanceCriteria.isNotEmpty()) {
        builder.appendLine("- **Acceptance Criteria:**")
        step.acceptanceCriteria.forEach { criterion -> builder.appendLine("  - $criterion") }
      }
      step.durationMillis?.let { builder.appendLine("- **Duration:** ${formatDuration(it)}") }
      // The start time is written only for running steps, so after a reload the timer of a
      // COMPLETED, PENDING or BLOCKED step starts empty.
      if (step.status == TaskStatus.IN_PROGRESS) {
        step.startTimeMillis?.let { builder.appendLine("- **StartTime:** ${formatTimestamp(it)}") }
      }
      builder.appendLine()
    }
    return builder.toString()
  }

  /**
   * Gets the next pending or in-progress task from the plan.
   *
   * This tool identifies the next task to be worked on. If the next task is pending, it's marked as
   * in-progress, and its start time is recorded.
   *
   * @param context The tool context.
   * @return A [Response] with the next task as a JSON string, a completion message if all tasks are
   *   complete, or an error if no plan or no steps exist.
   */
  @ToolFunction(
    name = "pick_next_task",
    description =
      """
      Fetch details of the next pending task from the current plan.
      Marks the task status as IN_PROGRESS and starts a timer for its duration.
      Returns errors if pan or steps are empty.
      Returns errors if current task is not complete.
    """,
    displayText = "Fetching the next task from the plan",
  )
  /**
   * Picks the first step in list order that is PENDING or IN_PROGRESS, so an earlier running step
   * wins over a later pending one. Only a PENDING pick changes state: it becomes IN_PROGRESS with
   * a start time and the file is rewritten. Also used by savePlanSteps and updateTask, so those
   * calls can start a task as a side effect.
   */
  fun getNextTask(context: ToolContext): Response {
    val plan =
      currentPlan
        ?: return Response.error(
          "No plan saved. Please create and save a plan.",
          Response.ToolExecutionStatus.ERROR_OCCURRED,
        )

    if (plan.steps.isEmpty()) {
      return Response.error("No steps inside the plan.", Response.ToolExecutionStatus.ERROR_OCCURRED)
    }

    val nextTask =
      plan.steps.find {
        it.status == TaskStatus.PENDING || it.status == TaskStatus.IN_PROGRESS
      } ?: run {
        // BLOCKED steps are not complete, so completion is reported only when every step is.
        if (plan.steps.any { it.status != TaskStatus.COMPLETED }) {
          // Reached when the only unfinished steps are BLOCKED.
          return Response.success("No pending tasks left, but some tasks are not yet complete.")
        }
        if (StudioBotFlags.getInstance().isNewProjectAgentUiPlanEnabled) {
          // Clears the UI plan under this context's session id, which can differ from taskId used
          // when the plan was added.
          context.invocationContext?.sessionId?.let { PlanManager.clearPlan(it) }
        }
        return Response.success("All tasks are complete!")
      }

    // A step that is already IN_PROGRESS keeps its original start time, so calling this again does
    // not reset its timer.
    if (nextTask.status == TaskStatus.PENDING) {
      nextTask.status = TaskStatus.IN_PROGRESS
      nextTask.startTimeMillis = System.currentTimeMillis()
      if (StudioBotFlags.getInstance().isNewProjectAgentUiPlanEnabled) {
        context.invocationContext?.sessionId?.let {
          PlanManager.updateStepState(it, nextTask.id, PlanStepState.ONGOING)
        }
      }
      handlePlanChange(context)
    }

    // Compares steps with != up to the chosen task and collects BLOCKED ones, so skipped blocked
    // work is reported with the task.
    val blockedPrecedingTasks =
      plan.steps
        .takeWhile { it != nextTask }
        .filter { it.status == TaskStatus.BLOCKED }

    // Indexes are taken after the status change above, so the chosen task no longer counts as
    // pending.
    val firstPendingIndex = plan.steps.indexOfFirst { it.status == TaskStatus.PENDING }
    val firstInProgressIndex = plan.steps.indexOfFirst { it.status == TaskStatus.IN_PROGRESS }

    // Reports the first running step only when it sits after the first pending step and is not the
    // chosen task.
    val otherInProgressTasks =
      if (
        firstPendingIndex != -1 &&
          firstInProgressIndex > firstPendingIndex &&
          plan.steps[firstInProgressIndex] != nextTask
      ) {
        listOf(plan.steps[firstInProgressIndex])
      } else {
        emptyList<PlanStep>()
      }

    // The map is turned to JSON with Gson, so the chosen task appears with all its fields,
    // including timing.
    val result = mutableMapOf<String, Any>("nextTask" to nextTask)
    if (otherInProgressTasks.isNotEmpty()) {
      result["alsoInProgress"] = otherInProgressTasks
    }
    if (blockedPrecedingTasks.isNotEmpty()) {
      result["blockedBefore"] = blockedPrecedingTasks
    }

    return Response.success(com.google.gson.Gson().toJson(result))
  }

  /**
   * Gets the details of a specific task by its ID.
   *
   * @param context The tool context.
   * @param task_id The ID of the task to retrieve.
   * @return A [Response] with the task details as a JSON string, or an error if the task is not
   *   found.
   */
  @ToolFunction(
    name = "get_task_details",
    description =
      """
      Fetch details of a specific task from the current plan.

      Args:
        task_id: The ID of the task to retrieve.
      """,
    displayText = "Fetching task details for task {task_id}",
  )
  /**
   * Read-only: returns the first step whose id matches exactly, with no status change and no file
   * write.
   */
  fun getTaskDetails(
    context: ToolContext,
    task_id: String,
  ): Response {
    val plan =
      currentPlan
        ?: return Response.error(
          "No plan saved. Please create and save a plan.",
          Response.ToolExecutionStatus.ERROR_OCCURRED,
        )

    val task =
      plan.steps.find { it.id == task_id }
        ?: return Response.error(
          "Task with ID '$task_id' not found.",
          Response.ToolExecutionStatus.ERROR_OCCURRED,
        )

    return Response.success(com.google.gson.Gson().toJson(task))
  }

  /**
   * Updates the status of a task.
   *
   * If the task is marked as COMPLETED or BLOCKED, its total execution duration is calculated and
   * stored.
   *
   * @param context The tool context.
   * @param task_id The ID of the task to update.
   * @param status The new status of the task.
   * @param detailed_updates Any notes or updates for the task.
   * @return A [Response] indicating success or failure. If a task is completed or blocked, it also
   *   returns the next pending task.
   */
  @ToolFunction(
    name = "update_task",
    description =
      """
      Updates the task with details and status. Also returns next task to execute from current plan.
      If the task is completed or blocked, its execution duration is calculated and saved.
      Args:
        task_id: The ID of the task to update.
        status: The new status of the task.
        detailed_updates: Any detailed updates or notes for the task.
      """,
    displayText = "Updating task {task_id}",
  )
  /**
   * Moving an IN_PROGRESS task to COMPLETED or BLOCKED adds the elapsed time to its duration and
   * clears the start time. The new status, UI state and notes are then stored, getNextTask runs,
   * and the file is rewritten. The next task is added to the reply only for COMPLETED or BLOCKED.
   */
  fun updateTask(
    context: ToolContext,
    task_id: String,
    status: TaskStatus,
    detailed_updates: String,
  ): Response {
    val plan =
      currentPlan
        ?: return Response.error(
          "No plan saved. Please create and save a plan.",
          Response.ToolExecutionStatus.ERROR_OCCURRED,
        )

    val task =
      plan.steps.find { it.id == task_id }
        ?: return Response.error(
          "Task with ID '$task_id' not found.",
          Response.ToolExecutionStatus.ERROR_OCCURRED,
        )

    if (
      (status == TaskStatus.COMPLETED || status == TaskStatus.BLOCKED) &&
        task.status == TaskStatus.IN_PROGRESS
    ) {
      // Elapsed time is added to any earlier duration. A task started at 10000 with 5000 ms
      // already recorded and completed at 70000 ends with 5000 + 60000 = 65000. Without a start
      // time, the duration stays as it was.
      task.startTimeMillis?.let {
        task.durationMillis = (task.durationMillis ?: 0L) + (System.currentTimeMillis() - it)
        task.startTimeMillis = null
      }
    }
    // Any other change, such as setting IN_PROGRESS directly, sets no start time, so such a task
    // records no time later unless it already had one.
    task.status = status
    if (StudioBotFlags.getInstance().isNewProjectAgentUiPlanEnabled) {
      context.invocationContext?.sessionId?.let {
        PlanManager.updateStepState(it, task.id, getUiPlanStepStatus(task.status))
      }
    }
    // Replaces earlier notes instead of appending to them.
    task.detailedUpdates = detailed_updates
    // Runs for every status, so even a PENDING or IN_PROGRESS update can start the next pending
    // step, though its text is used only for COMPLETED or BLOCKED.
    val nextTask = getNextTask(context)
    var result: String = "Task $task_id updated successfully."
    if (status == TaskStatus.COMPLETED || status == TaskStatus.BLOCKED)
      result += if (nextTask.error == null) "\n Here is the next task " + nextTask.status else "\n Could not fetch next task - error:  " + nextTask.error
    // Written last so the file holds the status and notes set above, after any write getNextTask
    // made.
    handlePlanChange(context)
    return Response.success(result)
  }

  // A concise summary of the current plan state.
  fun getPlanSummary(): String {
    // Lists steps from the start until the first PENDING one; every step listed counts as done,
    // including IN_PROGRESS and BLOCKED ones. For [COMPLETED, IN_PROGRESS, PENDING, COMPLETED],
    // two are listed and two remain, and the last COMPLETED step is not shown.
    val plan = currentPlan ?: return "No plan saved."

    if (plan.steps.isEmpty()) {
      return "Plan has no steps."
    }

    val totalSteps = plan.steps.size

    var completed = 0
    var currentInProgress: PlanStep? = null
    var lastCompleted: String? = null

    val summary = StringBuilder()
    summary.appendLine("📋 Project Summary")
    summary.appendLine("Project: ${plan.projectDescription}")
    summary.appendLine("Requirements: ${plan.projectBrief}")
    summary.appendLine()
    summary.appendLine("Progress so far:")

    for (step in plan.steps) {
      // Stop at first PENDING.
      if (step.status == TaskStatus.PENDING) break

      completed++
      summary.appendLine("${step.id} [${step.status}]")
      summary.appendLine(" - Description: ${step.description}")
      summary.appendLine(" - Detailed updates: ${step.detailedUpdates}")
      summary.appendLine(" - Acceptance criteria: ${step.acceptanceCriteria}")

      // If several steps before the stop are IN_PROGRESS or COMPLETED, the last of each kind is
      // kept for the lines below.
      if (step.status == TaskStatus.IN_PROGRESS) {
        currentInProgress = step
      } else if (step.status == TaskStatus.COMPLETED) {
        lastCompleted = step.id
      }
    }

    val remaining = totalSteps - completed
    summary.appendLine()
    summary.appendLine("$remaining steps remaining.")

    lastCompleted?.let { summary.appendLine("Last completed task: $it") }
    currentInProgress?.let {
      summary.appendLine("Current in progress: ${it.id} → ${it.description}")
      it.detailedUpdates?.let { updates -> summary.appendLine("Detailed updates: $updates") }
      if (it.acceptanceCriteria.isNotEmpty()) {
        summary.appendLine("Acceptance criteria: ${it.acceptanceCriteria}")
      }
    }

    return summary.toString().trimEnd()
  }

  /**
   * Builds the PlanManager view from id, description and mapped state only; notes, criteria and
   * timing are left out.
   */
  private fun createUIPlan(memoryPlan: ProjectPlan): Plan {
    val uiSteps =
      memoryPlan.steps.map {
        com.google.aiplugin.agents.tools.plan.PlanStep(
          it.id,
          it.description,
          getUiPlanStepStatus(it.status),
        )
      }
    return Plan(uiSteps)
  }

  /**
   * The when covers every TaskStatus value; BLOCKED and COMPLETED both show as DONE, so the UI
   * cannot tell them apart.
   */
  private fun getUiPlanStepStatus(status: TaskStatus): PlanStepState {
    return when (status) {
      TaskStatus.COMPLETED -> PlanStepState.DONE
      TaskStatus.IN_PROGRESS -> PlanStepState.ONGOING
      TaskStatus.PENDING -> PlanStepState.PLANNED
      TaskStatus.BLOCKED -> PlanStepState.DONE
    }
  }

  /**
   * Shared by the directory lookup, file writes and reload, so all of them use the same
   * .agent/plan.md location.
   */
  companion object {
    private const val AGENT_DIR_NAME = ".agent"
    private const val PLAN_FILE_NAME = "plan.md"
  }
}
