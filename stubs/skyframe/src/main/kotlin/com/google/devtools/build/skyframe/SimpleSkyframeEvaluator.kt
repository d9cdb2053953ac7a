// Stand-in for Bazel's skyframe evaluator: evaluates keys through the registered functions, depth first,
// restarting a function after each dependency it found missing, and memoizing the values. Cycles fail.
package com.google.devtools.build.skyframe

import com.google.devtools.build.lib.events.ExtendedEventHandler

class SimpleSkyframeEvaluator(
  private val functions: Map<SkyFunctionName, SkyFunction>,
  private val listener: ExtendedEventHandler,
) {
  private val values = HashMap<SkyKey, SkyValue>()
  private val inProgress = LinkedHashSet<SkyKey>()

  /** Evaluates [key]; throws the function's [SkyFunctionException] when it fails. */
  fun evaluate(key: SkyKey): SkyValue {
    values[key]?.let { return it }
    val function = functions[key.functionName()]
      ?: throw IllegalStateException("No SkyFunction registered for ${key.functionName()}")
    check(inProgress.add(key)) { "Cycle in evaluation: ${inProgress.joinToString(" -> ")} -> $key" }
    try {
      while (true) {
        val env = Env()
        val value = function.compute(key, env)
        if (value != null) {
          values[key] = value
          return value
        }
        check(env.missing.isNotEmpty()) { "${key.functionName()} returned no value for $key" }
        env.missing.forEach { evaluate(it) }
      }
    } finally {
      inProgress.remove(key)
    }
  }

  private inner class Env : SkyFunction.Environment {
    val missing = LinkedHashSet<SkyKey>()
    override val listener: ExtendedEventHandler get() = this@SimpleSkyframeEvaluator.listener

    override fun getValue(key: SkyKey): SkyValue? = values[key] ?: null.also { missing.add(key) }

    override fun getValuesAndExceptions(keys: Iterable<SkyKey>): SkyframeLookupResult {
      keys.forEach { getValue(it) }
      return SkyframeLookupResult { values[it] }
    }

    override fun valuesMissing(): Boolean = missing.isNotEmpty()
  }
}
