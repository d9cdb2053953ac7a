// Stand-in for the IntelliJ Platform's com.intellij.openapi.application.QueryExecutorBase: a search contributor whose
// processQuery runs inside a read action when [requireReadAction] is true.
package com.intellij.openapi.application

import com.intellij.util.Processor
import com.intellij.util.QueryExecutor

abstract class QueryExecutorBase<Result, Params>(private val requireReadAction: Boolean = false) : QueryExecutor<Result, Params> {
  override fun execute(queryParameters: Params, consumer: Processor<in Result>): Boolean {
    var stopped = false
    val counting = Processor<Result> { result -> consumer.process(result).also { if (!it) stopped = true } }
    if (requireReadAction) runReadAction { processQuery(queryParameters, counting) } else processQuery(queryParameters, counting)
    return !stopped
  }

  abstract fun processQuery(queryParameters: Params, consumer: Processor<in Result>)
}
