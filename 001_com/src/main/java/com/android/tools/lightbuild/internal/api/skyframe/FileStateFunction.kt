package com.android.tools.lightbuild.internal.api.skyframe

import com.google.devtools.build.skyframe.SkyFunction
import com.google.devtools.build.skyframe.SkyKey
import com.google.devtools.build.skyframe.SkyValue
import java.io.File
import java.security.MessageDigest

/**
 * SkyFunction that computes the state of a file by reading its content and computing a digest.
 */
internal class FileStateFunction : SkyFunction {

  override fun compute(key: SkyKey, env: SkyFunction.Environment): SkyValue {
    val startTime = System.currentTimeMillis()
    val stateKey = key as FileStateKey

    // Emit requested event
    env.listener.post(SkyframeTraceEvent.Requested(stateKey))

    val file = File(stateKey.filePath)

    // Emit executing event
    env.listener.post(SkyframeTraceEvent.Executing(stateKey, "Reading file from disk and computing digest: ${file.name}"))

    // A directory gives the same nonExistent value as a missing path.
    return if (file.exists() && file.isFile) {
      // Read and compute digest
      val digest = try {
        computeSha256(file)
      } catch (e: Exception) {
        // Any read error, including the file vanishing after the exists check, ends evaluation
        // with this exception rather than a nonExistent value.
        throw LightbuildSkyFunctionException(
          LightbuildEvaluationException("Failed to read file ${file.absolutePath}: ${e.message}", e)
        )
      }

      val result = FileStateValue.regularFile(stateKey.filePath, digest)

      // Emit computed event
      val elapsedMs = System.currentTimeMillis() - startTime
      // The clamp keeps elapsed time at zero or above if the wall clock steps back. The trace
      // shows only the first 8 hex characters of the digest.
      env.listener.post(SkyframeTraceEvent.Computed(stateKey, kotlin.math.max(0L, elapsedMs), "digest=${digest.take(8)}"))

      result
    } else {
      // File doesn't exist
      val result = FileStateValue.nonExistent(stateKey.filePath)

      // Emit computed event
      val elapsedMs = System.currentTimeMillis() - startTime
      env.listener.post(SkyframeTraceEvent.Computed(stateKey, kotlin.math.max(0L, elapsedMs), "not found"))

      result
    }
  }

  companion object {
    /**
     * Computes SHA-256 digest of a file.
     */
    fun computeSha256(file: File): String {
      val digest = MessageDigest.getInstance("SHA-256")
      file.inputStream().use { input ->
        val buffer = ByteArray(8192)
        // Reading in 8192-byte chunks keeps memory use fixed whatever the file size. read returns
        // -1 only at end of stream.
        var bytesRead = input.read(buffer)
        while (bytesRead != -1) {
          digest.update(buffer, 0, bytesRead)
          bytesRead = input.read(buffer)
        }
      }
      val hash = digest.digest()
      // "%02x" formats each signed byte as two lowercase hex digits, so -1 becomes "ff". The
      // 32-byte hash becomes a 64-character string.
      return hash.joinToString("") { "%02x".format(it) }
    }

    /**
     * Computes SHA-256 digest of a byte array.
     */
    fun computeSha256(bytes: ByteArray): String {
      val digest = MessageDigest.getInstance("SHA-256")
      val hash = digest.digest(bytes)
      return hash.joinToString("") { "%02x".format(it) }
    }
  }
}
