// Stand-in for ddmlib's CollectingOutputReceiver: keeps a shell command's whole output as text.
package com.android.ddmlib

open class CollectingOutputReceiver : IShellOutputReceiver {
  private val buffer = StringBuilder()

  val output: String get() = synchronized(buffer) { buffer.toString() }

  override fun addOutput(data: ByteArray, offset: Int, length: Int) {
    synchronized(buffer) { buffer.append(String(data, offset, length, Charsets.UTF_8)) }
  }

  override fun flush() {}

  override fun isCancelled(): Boolean = false
}
