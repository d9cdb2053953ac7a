package com.android.altlang.dap.trace

import com.android.altlang.dap.core.client.DapWireDirection
import com.android.altlang.dap.core.client.DapWireMessage
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

/** How the trace pairs requests with their responses, and what it hides from idea.log. */
class DapTraceRulesTest {
  @Test
  fun `a response is paired with its request, and a disconnect ends everything in flight`() {
    val model = DapTraceModel()
    val inFlight = mutableListOf<Boolean>()
    model.addInFlightChangeListener { inFlight += it }
    fun wire(direction: DapWireDirection, json: String, at: Long) = model.onWireMessage(DapWireMessage(direction, json, at))
    wire(DapWireDirection.OUTGOING, """{"seq":4,"type":"request","command":"threads"}""", 1000)
    wire(DapWireDirection.OUTGOING, """{"seq":5,"type":"request","command":"scopes","arguments":{"frameId":7}}""", 1100)
    wire(DapWireDirection.INCOMING, """{"seq":9,"type":"response","request_seq":4,"command":"threads","success":true,"body":{"threads":[]}}""", 1250)
    assertEquals(250L, model.snapshot().last().elapsedMs)
    // The mark starts off; the scopes request still waits, and the disconnect clears it, so the mark goes off.
    wire(DapWireDirection.OUTGOING, """{"seq":6,"type":"request","command":"disconnect"}""", 1300)
    assertEquals(listOf(false, true, false), inFlight)
  }

  @Test
  fun `environment values are redacted, names and shape kept`() {
    val launch = """{"command":"launch","arguments":{"env":{"TOKEN":"s3cret"},"initCommands":["settings set target.env-vars KEY=abc","bt"]}}"""
    assertEquals(
      """{"command":"launch","arguments":{"env":{"TOKEN":"***"},"initCommands":["settings set target.env-vars KEY=***","bt"]}}""",
      DapTraceFormatter.redactEnvironment(launch),
    )
  }
}
