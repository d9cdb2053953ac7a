// Stand-in for an Android device reached over adb: a loopback port; the device's file system is the folder [root].
//
// One request a connection; the first line names it:
//   "getprop"                     -> "name=value" lines of root/system/build.prop
//   "shell <n>" + n command bytes -> frames (1 byte stream: 1 stdout, 2 stderr, 3 exit code; 4 byte length; data)
//   "push <n> <remote path>" + n bytes -> "OKAY" or "FAIL <message>"
//   "pull <remote path>"          -> "OKAY <n>" + n bytes, or "FAIL <message>"
//   "track-app"                   -> "pid debuggable profileable" lines (1/0) for processes of installed packages
// The shell is bash run in root, with absolute device paths moved under root (all but /dev/...), and the device's
// own programs (getprop, setprop, settings, ps, pidof, kill, am, pm, perfetto, run-as, ...) as small scripts that
// keep their state in files under root: processes are root/proc/<pid>/cmdline, packages root/data/system/packages.list.
package device

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import kotlin.concurrent.thread

class Device(val root: Path, port: Int = 0) : AutoCloseable {
  private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
  private val tools: Path = Files.createTempDirectory("device-tools")
  val port: Int
    get() = server.localPort
  /** The serial number adb lists this device under (an emulator's, on an adb port of adb's emulator range). */
  val serialNumber: String
    get() = if (port in 5555..5585 && port % 2 == 1) "emulator-${port - 1}" else "127.0.0.1:$port"

  init {
    for (folder in listOf("system", "proc", "data/local/tmp", "data/misc/perfetto-configs", "data/misc/perfetto-traces")) {
      Files.createDirectories(root.resolve(folder))
    }
    for (name in TOOLS) {
      val file = tools.resolve(name)
      Device::class.java.getResourceAsStream("/device/bin/$name")!!.use { Files.copy(it, file) }
      file.toFile().setExecutable(true)
    }
    thread(isDaemon = true, name = "device-$port") {
      while (!server.isClosed) {
        val socket = runCatching { server.accept() }.getOrNull() ?: break
        thread(isDaemon = true) { socket.use { runCatching { serve(it) } } }
      }
    }
  }

  private fun serve(socket: Socket) {
    val input = DataInputStream(socket.getInputStream().buffered())
    val output = socket.getOutputStream()
    val request = readLine(input).split(" ", limit = 3)
    when (request[0]) {
      "getprop" -> output.write(properties().entries.joinToString("") { (k, v) -> "$k=$v\n" }.toByteArray())
      "track-app" -> output.write(appProcesses().toByteArray())
      "shell" -> shell(String(input.readNBytes(request[1].toInt())), DataOutputStream(output))
      "push" -> {
        val bytes = input.readNBytes(request[1].toInt())
        reply(output) {
          val file = devicePath(request[2])
          Files.createDirectories(file.parent)
          Files.write(file, bytes)
          "OKAY\n".toByteArray()
        }
      }
      "pull" -> reply(output) {
        val file = devicePath(request[1])
        if (!Files.isRegularFile(file)) error("remote object '${request[1]}' does not exist")
        Files.readAllBytes(file).let { "OKAY ${it.size}\n".toByteArray() + it }
      }
    }
    output.flush()
  }

  private fun reply(output: OutputStream, answer: () -> ByteArray) =
    output.write(runCatching(answer).getOrElse { "FAIL ${it.message}\n".toByteArray() })

  /** The host file that stands for the absolute device path [path]. */
  fun devicePath(path: String): Path = root.resolve(path.removePrefix("/"))

  /** root/system/build.prop, "name=value" lines. */
  fun properties(): Map<String, String> {
    val file = root.resolve("system/build.prop")
    if (!Files.exists(file)) return emptyMap()
    return Files.readAllLines(file).mapNotNull { line ->
      line.split("=", limit = 2).takeIf { it.size == 2 && !line.startsWith("#") }?.let { it[0] to it[1] }
    }.toMap()
  }

  /** Processes whose name (argv[0] of the cmdline, before ':') is a package of root/data/system/packages.list; a debuggable one is profileable. */
  private fun appProcesses(): String {
    val list = root.resolve("data/system/packages.list")
    val debuggable = if (Files.exists(list)) Files.readAllLines(list).map { it.split(" ") }.filter { it.size >= 3 }
      .associate { it[0] to (it[2] == "1") } else emptyMap()
    return Files.list(root.resolve("proc")).use { procs ->
      procs.toList().mapNotNull { dir ->
        val name = dir.resolve("cmdline").takeIf(Files::isRegularFile)?.let { Files.readString(it).substringBefore('\u0000').trim() } ?: return@mapNotNull null
        val flag = if (debuggable[name.substringBefore(':')] ?: return@mapNotNull null) 1 else 0
        "${dir.fileName} $flag $flag\n"
      }.joinToString("")
    }
  }

  /** Runs [command] in bash against the device folder and sends its output streams as frames. */
  private fun shell(command: String, output: DataOutputStream) {
    val process = ProcessBuilder("bash", "-c", ". \"\$DEVICE_TOOLS/prelude\"\n" + onDevice(command))
      .directory(root.toFile())
      .apply {
        environment()["DEVICE_ROOT"] = root.toAbsolutePath().toString()
        environment()["DEVICE_TOOLS"] = tools.toString()
        environment()["PATH"] = "$tools:" + System.getenv("PATH")
      }
      .start()
    process.outputStream.close()
    val lock = Any()
    fun pump(stream: InputStream, id: Int) = thread(isDaemon = true) {
      val buffer = ByteArray(8192)
      while (true) {
        val n = stream.read(buffer)
        if (n < 0) break
        synchronized(lock) { output.writeByte(id); output.writeInt(n); output.write(buffer, 0, n); output.flush() }
      }
    }
    val pumps = listOf(pump(process.inputStream, 1), pump(process.errorStream, 2))
    val exit = process.waitFor()
    pumps.forEach { it.join() }
    output.writeByte(3)
    output.writeInt(4)
    output.writeInt(exit)
  }

  /** Moves each absolute path in [command] (other than /dev/...) under the device folder. */
  fun onDevice(command: String): String =
    ABSOLUTE_PATH.replace(command) { it.groupValues[1] + root.toAbsolutePath().toString().trimEnd('/') + "/" }

  override fun close() {
    server.close()
    tools.toFile().deleteRecursively()
  }

  companion object {
    private val ABSOLUTE_PATH = Regex("(^|[\\s'\"=<>;|&(])/(?!dev/)(?=[\\w.])")
    private val TOOLS =
      listOf("prelude", "sh", "getprop", "setprop", "settings", "ps", "pidof", "killall", "id", "am", "pm", "dumpsys",
        "perfetto", "run-as", "restorecon", "head", "input", "screencap", "uiautomator", "logcat", "cmd", "start", "reboot")

    private fun readLine(input: InputStream): String {
      val line = StringBuilder()
      while (true) {
        val c = input.read()
        if (c < 0 || c == '\n'.code) return line.toString()
        line.append(c.toChar())
      }
    }
  }
}
