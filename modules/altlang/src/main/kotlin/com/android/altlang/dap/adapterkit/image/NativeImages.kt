package com.android.altlang.dap.adapterkit.image

import java.nio.file.Files
import java.nio.file.Path

/** Reads a native image's identity from a file or from its leading bytes. */
object NativeImages {
  /** Null when [bytes] do not start with an ELF header. */
  fun read(bytes: ByteArray): NativeImageIdentity? = ElfIdentityReader.read(bytes)

  fun read(path: Path): NativeImageIdentity? =
    runCatching { if (Files.isRegularFile(path)) read(Files.readAllBytes(path)) else null }.getOrNull()
}
