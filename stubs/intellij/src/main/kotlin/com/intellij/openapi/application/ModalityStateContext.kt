// Stand-in for the IntelliJ Platform's ModalityState.asContextElement: this host has one modality state, so the element
// adds nothing to a coroutine context.
package com.intellij.openapi.application

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext
