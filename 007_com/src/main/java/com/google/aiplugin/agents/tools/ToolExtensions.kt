/*
 * Builds a Prompt.Function description of a tool by reflecting over its argument class.
 * getArgKType reads X from the tool's declared Tool<X> supertype, and getArgKlass and
 * getArgSerializer expose it as a class and a serializer. toPromptFunction walks that class's
 * primary constructor, and toPromptFunctionParamType maps each parameter type recursively,
 * throwing on nullable, generic or unrecognized types.
 */
package com.google.aiplugin.agents.tools

import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.Tool
import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.primaryConstructor

internal fun <T:Any> Tool<T>.getArgKlass(): KClass<T> {
    return getArgKType().classifier as KClass<T>
}

internal fun <T:Any> Tool<T>.getArgSerializer(): KSerializer<T> {
    return serializer(getArgKType()) as KSerializer<T>
}

/**
 * Only direct supertypes are searched, so the tool class itself must declare Tool<X>;
 * AnalyzeCurrentFileTool yields NoArgs. A star projection has no type and throws.
 */
private fun Tool<*>.getArgKType(): KType {
    val toolSupertype = this::class.supertypes.find { e ->
        e.classifier == Tool::class
    } ?: throw IllegalStateException("Cannot find Tool supertype")
    return toolSupertype.arguments.first().type
        ?: throw IllegalStateException("Cannot find type argument for Tool")
}

internal fun Tool<*>.toPromptFunction(): Prompt.Function {
    // DynamicTool is handled before the reflective path below.
    if (this is DynamicTool) return toPromptFunction()
    return Prompt.Function(
        name,
        description,
        (this as Tool<Any>).getArgKlass().primaryConstructor?.parameters?.map { param ->
            if(param.type.isMarkedNullable) {
                throw IllegalStateException("Nullable types are not yet supported in agent tool parameters: ${param.type}")
            }

            // The description comes from getToolArgument first, then a @ToolArgument annotation,
            // then empty. A parameter is required only when it has no default value, and a class
            // without a primary constructor yields no parameters.
            Prompt.FunctionParameter(
                param.name!!,
                param.type.toPromptFunctionParamType(),
                description = getToolArgument(param.name!!)?.description
                    ?: param.annotations.filterIsInstance<ToolArgument>().firstOrNull()?.description ?: "",
                !param.isOptional
            )
        } ?: listOf()
    )
}

internal fun KType.toPromptFunctionParamType(): Prompt.FunctionParameterType {
    // The String, Int, Float/Double and Boolean cases must come before the general KClass case,
    // which those classes would also match.
    return when (val klass = classifier) {
        String::class -> Prompt.FunctionParameterType.String
        Int::class -> Prompt.FunctionParameterType.Integer
        Float::class, Double::class -> Prompt.FunctionParameterType.Number
        Boolean::class -> Prompt.FunctionParameterType.Boolean
        List::class -> {
            // Element types recurse, so List<List<Int>> becomes a list of lists of Integer.
            val elementType = this.arguments.single().type ?: throw IllegalStateException("must specify explicit element type: $this")
            if(elementType.isMarkedNullable) throw IllegalStateException("nullable list elements are currently unsupported")

            Prompt.FunctionParameterType.List(elementType.toPromptFunctionParamType())
        }
        is KClass<*> -> {
            if(klass.isSubclassOf(Enum::class)) {
                Prompt.FunctionParameterType.Enum(Prompt.FunctionParameterType.String, klass.java.enumConstants.map { e -> (e as Enum<*>).name })
            } else {
                if (this.arguments.isNotEmpty()) {
                    throw IllegalArgumentException("generic type parameters not supported in tool params")
                }

                // Other classes become objects whose fields are their constructor parameters,
                // mapped recursively; parameters without defaults are listed as required.
                val toolArgs = klass.primaryConstructor?.parameters ?: throw IllegalStateException("tool object types must have a primary constructor: ${klass.java.name}")
                Prompt.FunctionParameterType.Object(
                    toolArgs.associate { f -> Pair(
                        f.name ?: throw IllegalStateException("tool object fields must have names: $f"), f.type.toPromptFunctionParamType())
                    },
                    toolArgs.filter { f -> !f.isOptional }.map { f -> checkNotNull(f.name) }
                )
            }
        }
        else -> {
            throw IllegalStateException("unrecognized type: $this")
        }
    }
}
