// Stand-in for the adb server's host protocol on a loopback port (what `ANDROID_ADB_SERVER_PORT` names), as LLDB's
// remote-android platform uses it: port forwards from a host TCP port to a device's sockets. The devices of this
// stand-in run on this machine, so a forward reaches the socket here: `localabstract:<name>` (an abstract Unix
// socket), `localfilesystem:<path>` or `tcp:<port>`. Requests are 4 hex digits of length, then the text:
//   host:version                                  -> OKAY + the version
//   host:transport:<serial>                       -> OKAY (the connection then talks to that device)
//   host-serial:<serial>:forward[:norebind]:tcp:<port>;<remote>  -> OKAY OKAY, and the port forwards from then on
//   host-serial:<serial>:killforward:tcp:<port>   -> OKAY OKAY
//   sync: (after host:transport:)                 -> OKAY, then adb's file sync requests on the device's folder
//     (absolute device paths under it, as its shell maps them; a path already in the folder names itself), each an
//     id and a little-endian length: STAT (mode size mtime), LIST (DENT entries, DONE), SEND <path>,<mode> (DATA
//     chunks, DONE <mtime>; OKAY), RECV (DATA chunks, DONE), QUIT
// Anything else (a device shell) is refused with FAIL and the reason.
package device

import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.newsclub.net.unix.AFUNIXSocket
import org.newsclub.net.unix.AFUNIXSocketAddress

/** Serves the adb server's host protocol on [port]; [device] is the device whose folder `sync:` reads and writes. */
class AdbServer(port: Int = 0, private val device: Device? = null) : AutoCloseable {
  private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
  private val forwards = ConcurrentHashMap<Int, ServerSocket>()
  val port: Int
    get() = server.localPort

  init {
    thread(isDaemon = true, name = "adb-server-$port") {
      while (!server.isClosed) {
        val socket = runCatching { server.accept() }.getOrNull() ?: break
        thread(isDaemon = true) { socket.use { runCatching { serve(it) } } }
      }
    }
  }

  private fun serve(socket: Socket) {
    val input = DataInputStream(socket.getInputStream())
    val output = socket.getOutputStream()
    while (true) {
      val request = readRequest(input) ?: return
      when {
        request == "host:version" -> output.write(okay() + message("0029"))
        request.startsWith("host:transport:") -> output.write(okay())
        request == "sync:" && device != null -> {
          output.write(okay())
          sync(device, input, output)
          return
        }
        request.contains(":forward:") -> {
          val (local, remote) = request.substringAfter(":forward:").removePrefix("norebind:").split(";", limit = 2)
          forward(local.removePrefix("tcp:").toInt(), remote)
          output.write(okay() + okay())
          return
        }
        request.contains(":killforward:") -> {
          forwards.remove(request.substringAfter(":killforward:").removePrefix("tcp:").toInt())?.close()
          output.write(okay() + okay())
          return
        }
        else -> {
          output.write("FAIL".toByteArray() + message("unsupported by the adb server stand-in: $request"))
          return
        }
      }
      output.flush()
    }
  }

  /** adb's file sync protocol against [device]'s folder, until QUIT or the connection ends. */
  private fun sync(device: Device, input: DataInputStream, output: OutputStream) {
    fun packet(id: String, vararg values: Int, data: ByteArray = ByteArray(0)) {
      val buffer = ByteBuffer.allocate(4 + 4 * values.size + data.size).order(ByteOrder.LITTLE_ENDIAN)
      buffer.put(id.toByteArray()).also { values.forEach(buffer::putInt) }.put(data)
      output.write(buffer.array())
    }
    fun readInt() = ByteBuffer.wrap(input.readNBytes(4)).order(ByteOrder.LITTLE_ENDIAN).int
    fun stat(file: Path): IntArray {
      if (!Files.exists(file)) return intArrayOf(0, 0, 0)
      val type = if (Files.isDirectory(file)) 0x4000 else 0x8000
      val mode = Files.getPosixFilePermissions(file).sumOf { 1 shl (8 - it.ordinal) }
      return intArrayOf(type or mode, Files.size(file).toInt(), (Files.getLastModifiedTime(file).toMillis() / 1000).toInt())
    }
    while (true) {
      val id = String(input.readNBytes(4)).ifEmpty { return }
      val argument = String(input.readNBytes(readInt()))
      // A path in the device's folder names that file: the device's programs run there (e.g. lldb-server's working
      // directory, where LLDB installs the program it launches).
      val path = argument.substringBefore(',')
      val file = Path.of(path).takeIf { it.startsWith(device.root.toAbsolutePath()) } ?: device.devicePath(path)
      when (id) {
        "STAT" -> packet("STAT", *stat(file))
        "LIST" -> {
          Files.list(file).use { it.toList() }.forEach { entry ->
            val name = entry.fileName.toString().toByteArray()
            packet("DENT", *stat(entry), name.size, data = name)
          }
          packet("DONE", 0, 0, 0, 0)
        }
        "SEND" -> {
          Files.createDirectories(file.parent)
          Files.newOutputStream(file).use { out ->
            while (true) {
              val chunk = String(input.readNBytes(4))
              val length = readInt()
              if (chunk != "DATA") break
              out.write(input.readNBytes(length))
            }
          }
          val mode = argument.substringAfter(',', "420").toInt()
          Files.setPosixFilePermissions(file, PosixFilePermission.values().filter { mode and (1 shl (8 - it.ordinal)) != 0 }.toSet())
          packet("OKAY", 0)
        }
        "RECV" -> {
          if (!Files.isRegularFile(file)) {
            val reason = "remote object '$argument' does not exist".toByteArray()
            packet("FAIL", reason.size, data = reason)
          } else {
            Files.newInputStream(file).use { stream ->
              while (true) stream.readNBytes(64 * 1024).takeIf { it.isNotEmpty() }?.let { packet("DATA", it.size, data = it) } ?: break
            }
            packet("DONE", 0)
          }
        }
        else -> return
      }
      output.flush()
    }
  }

  /** Accepts connections on the host port [local] and joins each to a new connection to the device's [remote] socket. */
  private fun forward(local: Int, remote: String) {
    val listener = ServerSocket(local, 50, InetAddress.getLoopbackAddress())
    forwards.put(local, listener)?.close()
    thread(isDaemon = true, name = "adb-forward-$local") {
      while (!listener.isClosed) {
        val client = runCatching { listener.accept() }.getOrNull() ?: break
        runCatching { join(client, connect(remote)) }.onFailure {
          System.err.println("adb server stand-in: forward to $remote failed: $it")
          client.close()
        }
      }
    }
  }

  private fun connect(remote: String): Socket {
    val (kind, name) = remote.split(":", limit = 2)
    return when (kind) {
      "tcp" -> Socket(InetAddress.getLoopbackAddress(), name.toInt())
      "localabstract" -> AFUNIXSocket.connectTo(AFUNIXSocketAddress.inAbstractNamespace(name))
      "localfilesystem", "localreserved" -> AFUNIXSocket.connectTo(AFUNIXSocketAddress.of(java.io.File(name)))
      else -> error("unknown socket kind $kind")
    }
  }

  private fun join(a: Socket, b: Socket) {
    fun pump(from: InputStream, to: OutputStream, done: () -> Unit) = thread(isDaemon = true) {
      runCatching { from.copyTo(to) }
      runCatching { done() }
    }
    pump(a.getInputStream(), b.getOutputStream()) { b.shutdownOutput() }
    pump(b.getInputStream(), a.getOutputStream()) { a.shutdownOutput() }
  }

  private fun okay() = "OKAY".toByteArray()

  private fun message(text: String) = "%04x".format(text.length).toByteArray() + text.toByteArray()

  override fun close() {
    server.close()
    forwards.values.forEach { it.close() }
  }

  companion object {
    private fun readRequest(input: DataInputStream): String? {
      val length = ByteArray(4)
      if (runCatching { input.readFully(length) }.isFailure) return null
      return String(input.readNBytes(String(length).toInt(16)))
    }
  }
}
