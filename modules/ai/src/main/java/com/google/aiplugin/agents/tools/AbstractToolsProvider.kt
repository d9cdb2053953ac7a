package com.google.aiplugin.agents.tools

import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolSet
import com.google.aiplugin.agents.ToolSetId
import com.google.aiplugin.agents.ToolsProvider
import com.intellij.openapi.project.Project
import kotlin.reflect.KClass
import kotlin.reflect.full.createInstance

/**
 * A [ToolsProvider] whose subclass names its tool classes per [ToolSetId] with [register], in its constructor.
 * Each call of [getToolSets] offers, in registration order, a set of fresh instances of the classes of every
 * registration whose condition holds, or of its [Registration.else] classes when one is given.
 */
abstract class AbstractToolsProvider : ToolsProvider {
  private val registrations = mutableListOf<Registration>()

  /** Offers [tools] as the set [id] while [condition] holds (it is asked on each [getToolSets]). */
  protected fun register(id: ToolSetId, vararg tools: KClass<out Tool<*>>, condition: () -> Boolean = { true }): Registration =
    Registration(id, tools.toList(), condition).also { registrations += it }

  override fun getToolSets(project: Project?): List<ToolSet> = registrations.mapNotNull { registration ->
    val classes = if (registration.condition()) registration.tools else registration.otherwise ?: return@mapNotNull null
    ToolSet(registration.id, classes.map { it.objectInstance ?: it.createInstance() })
  }

  /** One [register] call: its tool classes, and those offered instead when its condition does not hold. */
  class Registration internal constructor(
    val id: ToolSetId,
    val tools: List<KClass<out Tool<*>>>,
    val condition: () -> Boolean,
  ) {
    internal var otherwise: List<KClass<out Tool<*>>>? = null
      private set

    /** Offers [tools] as this registration's set while its condition does not hold. */
    fun `else`(vararg tools: KClass<out Tool<*>>): Registration = apply { otherwise = tools.toList() }
  }
}
