/*
 * Application-wide service whose only member is the coroutine scope it receives when constructed.
 */
package com.android.tools.asfp.run.nativetest

import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineScope

@Service(Service.Level.APP)
internal class NativeTestRestoring(val scope: CoroutineScope)
