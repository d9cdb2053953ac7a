/*
 * Keeps one mutable project plan in memory and exposes it to an agent as tool functions: save a
 * plan from JSON step strings, pick the next pending task, read a task, and update a task's status
 * and notes. savePlan must run first; the other tools return an error Response until a plan
 * exists. Steps are changed in place. Saving, picking and updating each call handlePlanChange,
 * which records a text summary in the optional MemoryTools. currentTaskId ties one pick to the
 * next, blocking a new pick until the picked task is COMPLETED.
 */
package com.android.studio.ml.npa.tools

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.tools.DeclarativeToolSet
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolFunction
import com.google.gson.Gson
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * prefix goes both to DeclarativeToolSet and to every noteDown call; with globalMemory null, plan
 * changes are simply not recorded anywhere.
 */
class PlanTools(
    private val globalMemory: MemoryTools? = null,
    private val prefix: String = "planner"
) : DeclarativeToolSet(
    prefix
) {

    /**
     * Replaced as a whole by savePlan; the other tools only mutate the steps inside it.
     */
    var currentPlan: ProjectPlan? = null
    /**
     * Set only by getNextTask after a successful pick, and reset to null by savePlan.
     */
    var currentTaskId: String? = null

    /**
     * Does nothing when there is no memory or no plan, so it is harmless to call after any change.
     */
    suspend fun handlePlanChange(context: ToolContext) {
        globalMemory?.let {
            val planSummary = getPlanSummary()
            // if current plan is not set, planSummary will be null
            planSummary?.let {
                globalMemory?.noteDown(context,"Project plan", planSummary, true, prefix)
            }
        }
    }


    @ToolFunction(
        name = "save_plan",
        description = """
      Saves a new project plan.

      Args:
        project_description: A high-level description of the project.
        steps: A list of strings, where each string is a JSON object representing a single plan step.
               Each JSON object must conform to the PlanStep structure:
               - id: (String) A unique identifier for the step.
               - description: (String) A detailed description of the task.
               - suggestedAssignee: (String) The suggested person or role to handle the task.
               - status: (String, optional) The current status of the task. Defaults to PENDING.
                         Possible values: PENDING, IN_PROGRESS, COMPLETED, BLOCKED.
               - detailedUpdates: (String, optional) Any detailed updates or notes for the task.

               Example of a single step string:
               '{"id":"1","description":"Set up the project repository","suggestedAssignee":"dev-lead","status":"PENDING"}'
      """,
        displayText = "Saving the project plan."
    )
    suspend fun savePlan(
        context: ToolContext,
        project_description: String,
        steps: List<String>
    ): Response {
        // Parsing is all-or-nothing: a SerializationException on any one string returns an error
        // and leaves the existing plan and currentTaskId untouched. An empty list is accepted and
        // yields a plan with no steps, which getNextTask then rejects.
        val parsedSteps = try {
            steps.map {
                Json.decodeFromString<PlanStep>(it)
            }
        } catch (e: SerializationException) {
            return Response(error = "Failed to parse steps from JSON: ${e.message}")
        }
        // Replaces the whole plan. currentTaskId is cleared.
        currentPlan = ProjectPlan(project_description, parsedSteps)
        currentTaskId = null
        handlePlanChange(context)
        return Response(result = "Plan saved successfully.")
    }

    @ToolFunction(
        name = "pick_next_task",
        description = """
      Fetch details of the next pending task from the current plan.
      Marks the task status as IN_PROGRESS.
      Returns errors if pan or steps are empty.
      Returns errors if current task is not complete.
    """,
        displayText = "Fetching the next task from the plan."
    )
    suspend fun getNextTask(context: ToolContext): Response {
        val plan = currentPlan ?: return Response(
            error = "No plan saved. Please save a plan using save_plan tool"
        )
        if (plan.steps.isEmpty()) {
            return Response(error = "No steps inside the plan. Save a plan with steps")
        }
        // The gate passes when the stored id matches no step. Any status other than COMPLETED
        // blocks, so a task picked and then set to BLOCKED still stops the next pick.
        currentTaskId?.let {
            val currentTask = plan.steps.find { it.id == currentTaskId }
            if (currentTask != null && currentTask.status != TaskStatus.COMPLETED) {
                return Response(error = "Current task with id '$currentTaskId' is not marked complete. " +
                        "Complete the task before fetching the next one."
                )
            }
        }
        // Only PENDING steps are eligible, taken in list order. With none left, completion is
        // reported only when every step is COMPLETED.
        val nextTask = plan.steps.find { it.status == TaskStatus.PENDING }
            ?: return if (plan.steps.all { it.status == TaskStatus.COMPLETED }) {
                Response(result = "All tasks are complete!")
            } else {
                Response(result = "No pending tasks left, but some tasks are not yet complete.")
            }

        // The status is set before handlePlanChange so the recorded summary already shows this
        // step as IN_PROGRESS.
        nextTask.status = TaskStatus.IN_PROGRESS
        handlePlanChange(context)
        currentTaskId = nextTask.id
        // Output uses Gson while input in savePlan is decoded with kotlinx Json.
        return Response(result = Gson().toJson(nextTask))
    }

    @ToolFunction(
        name = "get_task_details",
        description = """
      Fetch details of a specific task from the current plan.

      Args:
        task_id: The ID of the task to retrieve.
      """,
        displayText = "Fetching task details for task {task_id}."
    )
    suspend fun getTaskDetails(context: ToolContext, task_id: String): Response {
        val plan = currentPlan ?: return Response(
            error = "No plan saved. Please save a plan using save_plan tool"
        )
        val step = plan.steps.find { it.id == task_id }
            ?: return Response(error = "Task with ID '$task_id' not found.")
        return Response(result = Gson().toJson(step).toString())
    }

    @ToolFunction(
        name = "update_task",
        description = """
      Upadates the task with details and status.
      Args:
        task_id: The ID of the task to update.
        status: The new status of the task.
        detailed_updates: Any detailed updates or notes for the task.
      """,
        displayText = "Updating task {task_id}."
    )
    /**
     * Works on any step, not just currentTaskId, and accepts any status; setting a step back to
     * PENDING makes it eligible for getNextTask again.
     */
    suspend fun updateTask(context: ToolContext, task_id: String, status: TaskStatus, detailed_updates: String): Response {
        val plan = currentPlan ?: return Response(
            error = "No plan saved. Please save a plan using save_plan tool"
        )
        val step = plan.steps.find { task_id == it.id }
            ?: return Response(error = "Task with ID '$task_id' not found.")
        step.status = status
        step.detailedUpdates = detailed_updates
        handlePlanChange(context)
        return Response(result = "Task updated successfully.")
    }

    /**
     * Returns null only when no plan is saved, which handlePlanChange relies on to skip recording.
     */
    fun getPlanSummary(): String? {
        val plan = currentPlan ?: return null
        val totalSteps = plan.steps.size
        var stepsPicked = 0
        val builder = StringBuilder()
        builder.append(
            """
            |Project Description: ${plan.projectDescription}
            |
            |Steps:
            |""".trimMargin()
        )
        // Listing stops at the first PENDING step, so later steps are left out whatever their
        // status. For statuses [COMPLETED, IN_PROGRESS, PENDING, COMPLETED], the first two are
        // listed and stepsPicked is 2.
        for (step in plan.steps) {
            if (step.status == TaskStatus.PENDING) {
                break
            }
            stepsPicked++
            builder.appendLine("${step.id} [${step.status}]: ${step.description}")
        }
        // Counts every step from the first PENDING one onward; in the example above, 4 − 2 gives
        // "2 steps remaining." even though step 4 is COMPLETED.
        builder.appendLine("\n${totalSteps-stepsPicked} steps remaining.")
        return builder.toString()
    }

}
