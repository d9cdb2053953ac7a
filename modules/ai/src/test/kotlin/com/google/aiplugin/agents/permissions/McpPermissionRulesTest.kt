/*
 * Walks the permission an MCP server's tools need through the project's permission rules. decide
 * asks for the stored decision on a request to use tools of server "calc", while choose builds the
 * same request's approval options and applies the one with the given label, which may store a rule
 * for later decisions. The single test chains these steps, so their order matters.
 */
package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

/** The leave an MCP server's tools need, decided through the checker and changed by the options the chat offers. */
class McpPermissionRulesTest {
  /**
   * Built once per test instance, with fresh folders, no stored rules and a new project, so each
   * test starts with every request asking.
   */
  private val context = run {
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
    PermissionSettings.getPermissionSettings().idToState.clear()
    val projectDir = Files.createTempDirectory("project").toRealPath()
    ToolContext(ProjectManager.getInstance().loadAndOpenProject(projectDir.toString())!!)
  }

  /**
   * The current decision for calling these tools of "calc", made without asking anyone.
   */
  private fun decide(vararg tools: String) =
    context.permissions.getDecision(context, McpPermission.McpPermissionRequest.request("calc", tools.toList()))

  /** Picks the option labelled [label] of the question asked for [tools], as the chat's permission panel does. */
  private fun choose(label: String, vararg tools: String): PermissionDecision {
    val options = McpPermission.McpPermissionRequest.request("calc", tools.toList())
      .getApprovalOptions(PermissionChecker.Context(context.project, context.permissions)).options
    // single fails if the label is missing or appears twice.
    val option = options.single { it.label == label }
    return option.decision(option)
  }

  /**
   * "Only this time" approves without storing a rule, so add is still asked. "Always allow" stores
   * add alone, so add with mul, or add on another server, still asks. "Don't allow" denies mul.
   * "Allow all tools from calc" then covers any of that server's tools, including div, which was
   * never named before.
   */
  @Test
  fun `a server's tool is asked for until always allowed, and all its tools once all are allowed`() {
    assertEquals(PermissionDecision.ASK, decide("add"))

    assertEquals(PermissionDecision.APPROVED, choose("Only this time", "add"))
    assertEquals(PermissionDecision.ASK, decide("add"))

    assertEquals(PermissionDecision.APPROVED, choose("Always allow", "add"))
    assertEquals(PermissionDecision.APPROVED, decide("add"))
    assertEquals(PermissionDecision.ASK, decide("add", "mul"))
    assertEquals(PermissionDecision.ASK, context.permissions.getDecision(context, McpPermission.McpPermissionRequest.request("other", listOf("add"))))

    assertEquals(PermissionDecision.DENIED, choose("Don't allow", "mul"))
    assertEquals(PermissionDecision.APPROVED, choose("Allow all tools from calc", "mul"))
    assertEquals(PermissionDecision.APPROVED, decide("add", "mul", "div"))
  }
}
