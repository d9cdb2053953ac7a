package com.google.aiplugin.agents.tools

import com.google.aiplugin.agents.AgentTool
import com.google.aiplugin.agents.Tool
import kotlin.reflect.KClass
import kotlin.reflect.full.primaryConstructor

/** Reads the model's call arguments into a tool's Args class. */
object ReflectionUtil {
  /**
   * An instance of [klass] from [args], by its primary constructor's parameter names: each value
   * is cast to its parameter's type, and a missing optional parameter keeps its default. An object
   * (such as NoArgs) is returned as it is.
   *
   * @throws IllegalArgumentException if a required argument is missing or has the wrong type
   */
  fun <T : Any> instantiateArgs(klass: KClass<T>, args: Map<String, Any?>): T {
    klass.objectInstance?.let { return it }
    val constructor = klass.primaryConstructor ?: throw IllegalArgumentException("${klass.simpleName} has no primary constructor")
    val values = constructor.parameters.filter { it.name in args || !it.isOptional }.associateWith { parameter ->
      if (parameter.name !in args) throw IllegalArgumentException("missing argument: ${parameter.name}")
      castToType(args[parameter.name], parameter.type)
    }
    return constructor.callBy(values)
  }
}

/** The class of the arguments [Tool]'s calls take. */
@Suppress("UNCHECKED_CAST")
val <Args> Tool<Args>.argKlass: KClass<Args & Any>
  get() = (this as Tool<Any>).getArgKlass() as KClass<Args & Any>

/** The class of the arguments [AgentTool]'s calls take: its type argument. */
@Suppress("UNCHECKED_CAST")
val <Args> AgentTool<Args>.argKlass: KClass<Args & Any>
  get() = this::class.supertypes.first { it.classifier == AgentTool::class }.arguments.first().type!!.classifier as KClass<Args & Any>
