// Stand-in for com.android.utils.cxx's readers of compile_commands.json.bin. The library's own binary layout is not
// to be had, so this stand-in reads its own plain layout: the int 0x43435843 ("CCXC"), the int version, then per
// entry the UTF strings source file, compiler, working directory, output file, the int flag count and the flags.
package com.android.utils.cxx

import java.io.DataInputStream
import java.io.EOFException
import java.io.File

private const val MAGIC = 0x43435843

/** One compile of a compile_commands.json.bin. */
class CompileCommand(
  val sourceFile: File,
  val compiler: File,
  val flags: List<String>,
  val workingDirectory: File,
  val outputFile: File,
)

fun readCompileCommandsVersionNumber(file: File): Int =
  DataInputStream(file.inputStream().buffered()).use { input ->
    check(input.readInt() == MAGIC) { "$file is not a compile_commands.json.bin" }
    input.readInt()
  }

/** Calls [action] on each compile of [file]. */
fun streamCompileCommands(file: File, action: CompileCommand.() -> Unit) =
  DataInputStream(file.inputStream().buffered()).use { input ->
    check(input.readInt() == MAGIC) { "$file is not a compile_commands.json.bin" }
    input.readInt()
    while (true) {
      val source = try { input.readUTF() } catch (e: EOFException) { break }
      val compiler = input.readUTF()
      val directory = input.readUTF()
      val output = input.readUTF()
      val flags = List(input.readInt()) { input.readUTF() }
      CompileCommand(File(source), File(compiler), flags, File(directory), File(output)).action()
    }
  }

/** Version 1 files: each compile as source file, compiler, flags and working directory. */
fun streamCompileCommandsV1(file: File, action: (File, File, List<String>, File) -> Unit) =
  streamCompileCommands(file) { action(sourceFile, compiler, flags, workingDirectory) }
