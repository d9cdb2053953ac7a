// Stand-in for ddmlib's DebugViewDumpHandler: receives a view hierarchy dump (none is made by this host's devices).
package com.android.ddmlib

import java.nio.ByteBuffer

abstract class DebugViewDumpHandler {
  protected abstract fun handleViewDebugResult(data: ByteBuffer)
}
