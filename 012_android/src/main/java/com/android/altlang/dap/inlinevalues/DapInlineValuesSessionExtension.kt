package com.android.altlang.dap.inlinevalues

import com.android.altlang.dap.core.session.ext.DapSessionContext
import com.android.altlang.dap.core.session.ext.DapSessionExtension
import com.android.altlang.dap.core.session.ext.DapSessionParticipant
import com.android.altlang.dap.core.session.ext.DapValueTreeServices

/**
 * Contributes the [DapVariableLineScanner] inline-values scanner to every attached DAP session.
 *
 * Its [attach] needs no per-session wiring, so every session shares one participant.
 */
internal class DapInlineValuesSessionExtension : DapSessionExtension {
  /**
   * Participant keeps no per-session state and ignores the context, so the same object is returned
   * for every attach.
   */
  override fun attach(context: DapSessionContext): DapSessionParticipant = Participant

  private object Participant : DapSessionParticipant {
    private val services: DapValueTreeServices =
      DapValueTreeServices(inlineValues = DapVariableLineScanner)

    override fun valueTreeServices(): DapValueTreeServices = services
  }
}
