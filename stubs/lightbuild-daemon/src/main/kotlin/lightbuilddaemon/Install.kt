// Part of the lightbuild-daemon stand-in: installs it as a distribution folder, i.e. writes
// `<dir>/lightbuild-daemon`, a shell script that starts Main.kt on the given class path (by default
// this JVM's class path, its entries made absolute, as the script runs from the project's folder).
package lightbuilddaemon

import java.io.File

fun installDistribution(dir: File, classPath: String = System.getProperty("java.class.path").split(File.pathSeparator)
  .joinToString(File.pathSeparator) { File(it).absolutePath }): File {
  dir.mkdirs()
  val java = File(System.getProperty("java.home"), "bin/java").path
  return File(dir, "lightbuild-daemon").apply {
    writeText("#!/bin/sh\nexec '$java' -cp '$classPath' lightbuilddaemon.MainKt \"\$@\"\n")
    setExecutable(true)
  }
}

/** `InstallKt <distribution folder>`: the daemon's class path is this JVM's. */
fun main(args: Array<String>) {
  println(installDistribution(File(args.single())))
}
