/*
 * Converts a loosely typed value into a value of the Kotlin type given by a KType. It picks a
 * branch by the type's class: numbers are converted, enums matched by name, lists converted
 * element by element, booleans and strings checked, and any other class built from a string-keyed
 * map. Each failure throws IllegalArgumentException.
 */
package com.google.aiplugin.agents.tools

import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.full.isSubclassOf

/**
 * Cast value to the target kind.
 *
 * @throws IllegalArgumentException if cast is not possible
 */
fun castToType(value: Any?, targetType: KType): Any? =
  when (val targetClass = targetType.classifier) {
    !is KClass<*> -> throw IllegalArgumentException("Failed requirement.")
    else -> {
      // Null passes only for a nullable target; for a non-nullable target it falls through and
      // fails that branch's check.
      if (targetType.isMarkedNullable && value == null)
        null
      else when {
        targetClass.isSubclassOf(Number::class) -> {
          require(value is Number)
          when (targetClass) {
            // Conversion truncates, so a Double 3.7 targeting Int yields 3.
            Int::class -> value.toInt()
            Long::class -> value.toLong()
            Float::class -> value.toFloat()
            Double::class -> value.toDouble()
            Byte::class -> value.toByte()
            Short::class -> value.toShort()
            else -> throw IllegalArgumentException("unhandled number type: $targetType")
          }
        }
        targetClass.isSubclassOf(Enum::class) -> {
          if (value !is String) {
            throw IllegalArgumentException("Required an enum literal, but received a ${value?.javaClass?.simpleName} (`$value`)")
          }
          val enums = requireNotNull(targetClass.java.enumConstants)
          // Matching is exact and case-sensitive, so "red" does not match a constant named RED.
          enums.singleOrNull { (it as Enum<*>).name == value }
            ?: throw IllegalArgumentException("invalid enum variant: $value")
        }
        targetClass == List::class -> {
          if (value !is List<*>) {
            throw IllegalArgumentException("Required a List, but received a ${value?.javaClass?.simpleName} (`$value`)")
          }
          // A star-projected List has no argument type, so it is rejected here.
          val argType = targetType.arguments.singleOrNull()?.type
             ?: throw IllegalArgumentException("Required value was null.")
          // The recursion handles nested types, such as List<List<Int>>, at every level.
          value.map { castToType(it, argType) }
        }
        targetClass == Boolean::class ->
          if (value is Boolean) value else throw IllegalArgumentException(
            "Required a Boolean, but received a ${value?.javaClass?.simpleName} (`$value`)")
        targetClass == String::class ->
          if (value is String) value else throw IllegalArgumentException(
            "Required a String, but received a ${value?.javaClass?.simpleName} (`$value`)")
        else -> {
          // Any remaining class must arrive as a map whose keys are all strings;
          // ReflectionUtil.instantiateArgs builds it.
          require(value is Map<*, *>)
          @Suppress("UNCHECKED_CAST")
          require(value.keys.all { it is String })
          ReflectionUtil.instantiateArgs(targetClass, value as Map<String, Any?>)
        }
      }
    }
  }
