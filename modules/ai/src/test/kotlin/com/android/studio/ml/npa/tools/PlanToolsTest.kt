/*
 * Calls the planner tools of one PlanTools on a Gradle project and checks .agent/plan.md after
 * each call. It covers a malformed save, a two-step save, completing one step and an unknown id.
 * It then has a fresh PlanTools reload the plan from disk. Next it covers blocking the last step
 * and picking the next task. Each call goes through call(), which finds the tool by its "planner."
 * name, makes a handler with the given arguments and awaits its Response. The calls share one
 * ToolContext, so every handler writes under the same project root.
 */
package com.android.studio.ml.npa.tools

import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class PlanToolsTest {
  @Test
  fun `the planner's tools keep the plan in agent plan md as steps are saved, picked and completed, and reload it`() = runBlocking {
    val root = Files.createTempDirectory("NewApp")
    root.resolve("settings.gradle.kts").writeText("rootProject.name = \"NewApp\"\n")
    val project = ProjectManager.getInstance().loadAndOpenProject(root.toString())!!
    val context = ToolContext(project, InvocationContext.create(project, "npa"))
    val planTools = PlanTools(MemoryTools("global_memory"))
    // single throws if the name matches no tool, or more than one.
    suspend fun call(tool: String, args: Map<String, Any?>): Response =
      planTools.tools.single { it.name == "planner.$tool" }.createHandler(context, args).handle()
    val planFile = root.resolve(".agent/plan.md")

    // A step with only an id is rejected as a malformed call, and nothing is written: plan.md must
    // not exist yet.
    val malformed = call("save_plan_steps", mapOf("steps" to listOf("""{"id":"1"}""")))
    assertEquals(Response.ToolExecutionStatus.MALFORMATTED_TOOL_CALL, malformed.executionStatus)
    assertEquals(false, Files.exists(planFile))

    // Step 1 becomes IN_PROGRESS with its acceptance criteria listed under it. Step 2, which has
    // none, stays PENDING.
    val saved = call("save_plan_steps", mapOf("steps" to listOf(
      """{"id":"1","description":"Show the list of notes","acceptanceCriteria":["Notes are listed"]}""",
      """{"id":"2","description":"Add a note"}""",
    )))
    assertTrue(saved.text().startsWith("Plan saved successfully.\n Here is the next task"), saved.text())
    val plan = planFile.readText()
    assertTrue("### 1: Show the list of notes\n- **Status:** IN_PROGRESS\n- **Acceptance Criteria:**\n  - Notes are listed\n" in plan, plan)
    assertTrue("### 2: Add a note\n- **Status:** PENDING\n" in plan, plan)
    // Saving also writes .agent/.aiexclude naming plan.md.
    assertEquals("plan.md", root.resolve(".agent/.aiexclude").readText())

    // Completing step 1 records its updates and moves step 2 to IN_PROGRESS.
    val updated = call("update_task", mapOf("task_id" to "1", "status" to "COMPLETED", "detailed_updates" to "NotesScreen lists them"))
    assertTrue(updated.text().startsWith("Task 1 updated successfully.\n Here is the next task"), updated.text())
    val after = planFile.readText()
    assertTrue("### 1: Show the list of notes\n- **Status:** COMPLETED\n- **Updates:** NotesScreen lists them\n" in after, after)
    assertTrue("### 2: Add a note\n- **Status:** IN_PROGRESS\n" in after, after)
    // An unknown id gives a text answer, not an exception, and the plan keeps its two steps.
    assertEquals("Task with ID '7' not found.", call("update_task", mapOf("task_id" to "7", "status" to "BLOCKED", "detailed_updates" to "")).text())

    // Another session's plan tools read the plan back from plan.md.
    val reloaded = PlanTools()
    reloaded.tools.single { it.name == "planner.reload_plan" }.createHandler(context, emptyMap()).handle()
    // currentPlan is filled by reload_plan, and `!!` fails the test if it was not. The statuses
    // read back match the file as written.
    assertEquals(listOf(TaskStatus.COMPLETED, TaskStatus.IN_PROGRESS), reloaded.currentPlan!!.steps.map { it.status })
    assertEquals("NotesScreen lists them", reloaded.currentPlan!!.steps[0].detailedUpdates)

    // A blocked step is not complete.
    call("update_task", mapOf("task_id" to "2", "status" to "BLOCKED", "detailed_updates" to ""))
    // With step 1 COMPLETED and step 2 BLOCKED, no step is pending, yet the plan is not done.
    assertEquals("No pending tasks left, but some tasks are not yet complete.", call("pick_next_task", emptyMap()).text())
  }
}
