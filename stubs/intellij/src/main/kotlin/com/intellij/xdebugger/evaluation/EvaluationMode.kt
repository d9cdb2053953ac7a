// Stand-in for the IntelliJ Platform's com.intellij.xdebugger.evaluation.EvaluationMode.
package com.intellij.xdebugger.evaluation

/** Whether an expression is one expression or a fragment of statements. */
enum class EvaluationMode { EXPRESSION, CODE_FRAGMENT }
