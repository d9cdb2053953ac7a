// Stand-in for the APK analyzer's BinaryXmlParser: turns an APK's compiled (binary) XML into XML text. It reads the
// chunks of the binary format (string pool, namespaces, start and end elements with their typed attribute values);
// text that is already XML is handed back as it is.
package com.android.tools.apk.analyzer

import java.nio.ByteBuffer
import java.nio.ByteOrder

object BinaryXmlParser {
  @JvmStatic
  fun decodeXml(bytes: ByteArray): ByteArray {
    if (bytes.isEmpty() || bytes[0] == '<'.code.toByte() || bytes[0] == 0xEF.toByte()) return bytes
    val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    require(buffer.getShort(0).toInt() == 0x0003) { "not a binary XML document" }
    var strings = emptyList<String>()
    val namespaces = LinkedHashMap<String, String>() // uri -> prefix
    val pending = StringBuilder()
    val out = StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n")
    fun str(index: Int) = if (index < 0 || index >= strings.size) null else strings[index]
    fun qualified(ns: Int, name: Int) = (str(ns)?.let { namespaces[it] }?.let { "$it:" } ?: "") + str(name)
    var pos = buffer.getShort(2).toInt()
    while (pos + 8 <= bytes.size) {
      val type = buffer.getShort(pos).toInt() and 0xFFFF
      val size = buffer.getInt(pos + 4)
      if (size <= 0) break
      when (type) {
        0x0001 -> strings = readStrings(buffer, pos)
        0x0100 -> {
          val prefix = str(buffer.getInt(pos + 16)) ?: ""
          val uri = str(buffer.getInt(pos + 20)) ?: ""
          namespaces[uri] = prefix
          pending.append(" xmlns:").append(prefix).append("=\"").append(escape(uri)).append('"')
        }
        0x0102 -> {
          out.append('<').append(qualified(buffer.getInt(pos + 16), buffer.getInt(pos + 20))).append(pending)
          pending.setLength(0)
          val attrStart = pos + 16 + (buffer.getShort(pos + 24).toInt() and 0xFFFF)
          val attrSize = buffer.getShort(pos + 26).toInt() and 0xFFFF
          for (i in 0 until (buffer.getShort(pos + 28).toInt() and 0xFFFF)) {
            val at = attrStart + i * attrSize
            val raw = buffer.getInt(at + 8)
            val dataType = bytes[at + 15].toInt() and 0xFF
            val data = buffer.getInt(at + 16)
            val value = str(raw) ?: when (dataType) {
              0x03 -> str(data) ?: ""
              0x12 -> (data != 0).toString()
              0x11 -> "0x" + Integer.toHexString(data)
              0x01 -> "@0x" + String.format("%08x", data)
              else -> data.toString()
            }
            out.append(' ').append(qualified(buffer.getInt(at), buffer.getInt(at + 4))).append("=\"").append(escape(value)).append('"')
          }
          out.append(">\n")
        }
        0x0103 -> out.append("</").append(qualified(buffer.getInt(pos + 16), buffer.getInt(pos + 20))).append(">\n")
        0x0104 -> out.append(escape(str(buffer.getInt(pos + 16)) ?: "")).append('\n')
      }
      pos += size
    }
    return out.toString().toByteArray(Charsets.UTF_8)
  }

  private fun readStrings(buffer: ByteBuffer, chunk: Int): List<String> {
    val count = buffer.getInt(chunk + 8)
    val utf8 = buffer.getInt(chunk + 16) and 0x100 != 0
    val start = chunk + buffer.getInt(chunk + 20)
    return List(count) { i ->
      var at = start + buffer.getInt(chunk + (buffer.getShort(chunk + 2).toInt() and 0xFFFF) + i * 4)
      if (utf8) {
        at += if (buffer.get(at).toInt() and 0x80 != 0) 2 else 1
        var length = buffer.get(at).toInt() and 0xFF
        if (length and 0x80 != 0) { length = ((length and 0x7F) shl 8) or (buffer.get(at + 1).toInt() and 0xFF); at += 2 } else at += 1
        String(buffer.array(), at, length, Charsets.UTF_8)
      } else {
        var length = buffer.getShort(at).toInt() and 0xFFFF
        if (length and 0x8000 != 0) { length = ((length and 0x7FFF) shl 16) or (buffer.getShort(at + 2).toInt() and 0xFFFF); at += 4 } else at += 2
        String(buffer.array(), at, length * 2, Charsets.UTF_16LE)
      }
    }
  }

  private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")
}
