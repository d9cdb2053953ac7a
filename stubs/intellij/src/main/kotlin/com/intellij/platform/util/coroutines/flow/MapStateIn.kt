// Stand-in for the IntelliJ Platform's com.intellij.platform.util.coroutines.flow.mapStateIn: a state flow mapped into
// another state flow that lives in a scope.
package com.intellij.platform.util.coroutines.flow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

fun <T, M> StateFlow<T>.mapStateIn(
  coroutineScope: CoroutineScope,
  started: SharingStarted = SharingStarted.Eagerly,
  transform: (T) -> M,
): StateFlow<M> = map(transform).stateIn(coroutineScope, started, transform(value))
