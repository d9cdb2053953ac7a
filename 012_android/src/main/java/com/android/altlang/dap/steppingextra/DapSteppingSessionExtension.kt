/*
 * Plugs DAP stepping extras into a debug session by wrapping the session context in a participant
 * that offers smart-step-into and drop-frame handlers. Each handler is built on first use and
 * reads the client, coroutine scope and frame or thread ids through lambdas, so it sees the
 * context's values at call time. Both getters check the target's capabilities on every call.
 */
package com.android.altlang.dap.steppingextra

import com.android.altlang.dap.core.session.ext.DapSessionContext
import com.android.altlang.dap.core.session.ext.DapSessionExtension
import com.android.altlang.dap.core.session.ext.DapSessionParticipant
import com.intellij.xdebugger.frame.XDropFrameHandler
import com.intellij.xdebugger.stepping.XSmartStepIntoHandler

/**
 * Extension that contributes stepping extras (smart step into + drop frame). These
 * report `null` until the target advertises the corresponding DAP capability,
 * so attaching the extension to a session that supports neither is a no-op.
 */
class DapSteppingSessionExtension : DapSessionExtension {

    /**
     * Each call makes a new participant bound to that context, so handlers are never shared
     * between sessions.
     */
    override fun attach(context: DapSessionContext): DapSessionParticipant = Participant(context)

    private class Participant(private val context: DapSessionContext) : DapSessionParticipant {
        // Built on the first call that passes the capability check, then reused.
        private val smartStepInto: XSmartStepIntoHandler<*> by lazy {
            DapSmartStepIntoHandler(
                clientProvider = { context.activeClient() },
                coroutineScope = context.coroutineScope,
                frameIdProvider = { context.currentFrameId() },
                threadIdProvider = { context.currentThreadId() },
                threadIdOf = { thread -> context.threadIdOf(thread) },
            )
        }
        private val dropFrame: XDropFrameHandler by lazy {
            DapDropFrameHandler(
                clientProvider = { context.activeClient() },
                coroutineScope = context.coroutineScope,
                frameIdOf = { frame -> context.dapFrameIdOf(frame) },
            )
        }

        // The `== true` check treats missing capabilities like an unsupported request, giving
        // null.
        override fun smartStepIntoHandler(): XSmartStepIntoHandler<*>? =
            if (context.capabilities()?.supportsStepInTargetsRequest == true) smartStepInto else null

        override fun dropFrameHandler(): XDropFrameHandler? =
            if (context.capabilities()?.supportsRestartFrame == true) dropFrame else null
    }
}
