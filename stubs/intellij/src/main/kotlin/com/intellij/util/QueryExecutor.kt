// Stand-in for the IntelliJ Platform's com.intellij.util.QueryExecutor: one contributor to a search (such as a
// `com.intellij.referencesSearch` extension), handing its results to a consumer.
package com.intellij.util

interface QueryExecutor<Result, Param> {
  /** Hands the results for [queryParameters] to [consumer]; false when the consumer stopped the search. */
  fun execute(queryParameters: Param, consumer: Processor<in Result>): Boolean
}
