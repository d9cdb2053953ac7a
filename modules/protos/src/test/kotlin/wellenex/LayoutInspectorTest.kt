/*
 * Checks that layout inspector protobuf messages come back equal after serializing, once through a
 * byte array and once through a ByteString.
 */
package wellenex

import wellenex.LayoutInspector.ForegroundProcess
import wellenex.LayoutInspector.TrackingForegroundProcessSupported
import wellenex.LayoutInspector.TrackingForegroundProcessSupported.ReasonNotSupported
import wellenex.LayoutInspector.TrackingForegroundProcessSupported.SupportType
import kotlin.test.Test
import kotlin.test.assertEquals

class LayoutInspectorTest {
  @Test
  fun messagesSurviveTheWire() {
    // The builder takes the pid as a string.
    val process = ForegroundProcess.newBuilder().setPid("4242").setProcessName("com.example.app").build()
    val parsed = ForegroundProcess.parseFrom(process.toByteArray())
    assertEquals(process, parsed)
    assertEquals("com.example.app", parsed.processName)

    val support = TrackingForegroundProcessSupported.newBuilder()
      .setSupportType(SupportType.NOT_SUPPORTED)
      .setReasonNotSupported(ReasonNotSupported.GREP_NOT_FOUND)
      .build()
    // The enum fields are read back one by one, so a value that did not survive the round trip
    // fails here even if the message still parses.
    val back = TrackingForegroundProcessSupported.parseFrom(support.toByteString())
    assertEquals(SupportType.NOT_SUPPORTED, back.supportType)
    assertEquals(ReasonNotSupported.GREP_NOT_FOUND, back.reasonNotSupported)
  }
}
