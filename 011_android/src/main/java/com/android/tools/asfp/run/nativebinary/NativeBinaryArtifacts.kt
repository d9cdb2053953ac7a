/*
 * Decides which native shared libraries must be pushed to a device to debug a binary from a
 * product build tree, and locates host and device paths for it. Local candidates come from walking
 * the binary's DT_NEEDED names through partition and APEX library directories under productOut,
 * reading each file's identity with NativeImages. Device candidates come from one adb shell probe
 * that lists matching files and base64-encodes their leading bytes; parseDeviceLibraryCandidates
 * turns that output back into identities. Libraries whose build ID matches a device copy are kept,
 * the rest are pushed and their own dependencies followed. Probe results are cached per device and
 * library subdirectory in the adb device cache, and companion functions drop those entries.
 */
package com.android.tools.asfp.run.nativebinary

import com.android.adblib.AdbSession
import com.android.adblib.CoroutineScopeCache
import com.android.adblib.DeviceSelector
import com.android.adblib.connectedDevicesTracker
import com.android.adblib.device
import com.android.adblib.getOrPutSynchronized
import com.android.adblib.shellAsText
import com.android.altlang.dap.adapterkit.image.ElfIdentityReader
import com.android.altlang.dap.adapterkit.image.NativeImageIdentity
import com.android.altlang.dap.adapterkit.image.NativeImages
import com.android.tools.asfp.debug.dap.soong.InstalledTestBinary
import com.google.common.annotations.VisibleForTesting
import com.intellij.execution.CommandLineUtil
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * Resolution of host/device artifacts and best-effort library matching for native image debugging.
 *
 * [productOut] is the device-image root; host artifacts resolve under `host/linux-x86` three
 * directories above it, and host binaries as `host/linux-x86/<rawPath>`.
 */
class NativeBinaryArtifacts(val productOut: Path) {
  /**
   * Computed on each access by going up three levels, e.g. out/target/product/dev becomes
   * out/host/linux-x86; productOut needs at least three ancestors or a null parent makes this
   * throw.
   */
  val hostOut: Path
    get() = productOut.parent.parent.parent.resolve("host").resolve("linux-x86")

  /**
   * substringAfter returns the whole rawPath when the marker is absent, so such a path is resolved
   * against hostOut unchanged, and an absolute one replaces hostOut entirely under Path.resolve.
   */
  fun hostBinary(installed: InstalledTestBinary): Path =
    hostOut.resolve(installed.rawPath.substringAfter("host/linux-x86/"))

  /** Product-out path of an installed device binary. */
  fun binary(devicePath: String): Path = productOut.resolve(devicePath.removePrefix("/"))

  /** Path of an installed device binary under the product's symbols directory. */
  fun symbols(devicePath: String): Path =
    productOut.resolve(SYMBOLS_DIR).resolve(devicePath.removePrefix("/"))

  /**
   * Host library directories matching [libSubdir] (`"lib64"` or `"lib"`) for each partition in
   * the order `system`, `system_ext`, `product`, `vendor`, `odm`, followed by the existing
   * [libSubdir] directories of each APEX under `apex`.
   */
  fun deviceLibraryDirs(libSubdir: String): List<Path> {
    // Partition directories are listed whether they exist or not; findLocalLibrary simply finds no
    // file in a missing one.
    val partitions: List<Path> =
      LIBRARY_PARTITIONS.map { partition -> productOut.resolve(partition).resolve(libSubdir) }
    val apexBase = productOut.resolve("apex")
    val apexDirs: List<Path> =
      if (Files.isDirectory(apexBase)) {
        // Any listing failure yields no APEX directories instead of failing the lookup; the APEX
        // order follows Files.list, which does not promise an order.
        runCatching {
          Files.list(apexBase).use { stream ->
            stream
              .filter { Files.isDirectory(it) }
              .map { it.resolve(libSubdir) }
              .filter { Files.isDirectory(it) }
              .toList()
          }
        }
          .getOrDefault(emptyList())
      } else {
        emptyList()
      }
    // Partitions come first, so a soname present both in a partition and in an APEX resolves to
    // the partition copy.
    return partitions + apexDirs
  }

  /**
   * Candidate libraries: walks the transitive `DT_NEEDED` graph starting from [rootIdentity]'s own
   * needs, resolving each soname against [deviceLibraryDirs]. Unsafe names, Bionic runtime
   * libraries, unresolvable sonames and libraries of the other bitness are omitted.
   */
  fun discoverCandidateLibraries(binary: Path, rootIdentity: NativeImageIdentity? = NativeImages.read(binary)): Map<String, CandidateLibrary> {
    // A binary whose identity cannot be read has no candidates at all.
    val rootIdentity = rootIdentity ?: return emptyMap()
    val libSubdir = if (rootIdentity.is64Bit) "lib64" else "lib"
    val libDirs = deviceLibraryDirs(libSubdir)
    val result = LinkedHashMap<String, CandidateLibrary>()
    // Breadth-first walk; result doubles as the visited set, so a soname is resolved at most once
    // and DT_NEEDED cycles end.
    val queue = ArrayDeque(rootIdentity.needed)
    while (queue.isNotEmpty()) {
      val soname = queue.removeFirst()
      // isSafeFileName rejects separators, '.' and '..', so a DT_NEEDED entry cannot point the
      // lookup outside the library directories.
      if (!isSafeFileName(soname) || isBionicRuntimeLibrary(soname) || soname in result) continue
      val resolved = findLocalLibrary(libDirs, soname) ?: continue
      val targetIdentity = NativeImages.read(resolved) ?: continue
      // A library of the other bitness is dropped and its dependencies are not followed.
      if (targetIdentity.is64Bit != rootIdentity.is64Bit) continue
      result[soname] = CandidateLibrary(resolved, targetIdentity)
      // Insertion order of result is discovery order, which resolveLibraries does not rely on
      // since it walks the graph again from the root.
      queue.addAll(targetIdentity.needed)
    }
    return result
  }

  /**
   * Decides for each needed library whether the device copy can be kept (a device candidate with
   * the same bitness and build ID) or the local one has to be pushed. Dependencies of pushed
   * libraries are followed as well; each decision is recorded with its reason.
   */
  fun resolveLibraries(
    binary: Path,
    deviceCandidates: Map<String, List<DeviceCandidate>>,
    rootIdentity: NativeImageIdentity? = NativeImages.read(binary),
    localCandidates: Map<String, CandidateLibrary> = discoverCandidateLibraries(binary, rootIdentity),
  ): LibraryResolution {
    // When the root identity is unreadable nothing is pushed or kept, regardless of the candidate
    // maps passed in.
    if (rootIdentity == null) return LibraryResolution(emptyList(), emptyList())
    val visited = HashSet<String>()
    val queue = ArrayDeque<String>()
    val pushed = mutableListOf<Path>()
    val kept = mutableListOf<String>()
    val pushedReasons = LinkedHashMap<String, String>()
    val keptReasons = LinkedHashMap<String, String>()
    queue.addAll(rootIdentity.needed)
    while (queue.isNotEmpty()) {
      val soname = queue.removeFirst()
      // visited.add returns false for a repeat, so each soname is decided once even when several
      // libraries need it.
      if (!isSafeFileName(soname) || isBionicRuntimeLibrary(soname) || !visited.add(soname)) continue
      // Names absent from localCandidates are neither pushed nor kept, and their dependencies are
      // not followed.
      val localCandidate = localCandidates[soname] ?: continue
      val localLib = localCandidate.path
      val localIdentity = localCandidate.identity
      if (localIdentity.is64Bit != rootIdentity.is64Bit) continue
      val localBuildId = localIdentity.buildId
      val candidatesList = deviceCandidates[soname].orEmpty()
      // The first device copy with the same bitness and build ID decides; its device path goes
      // into the kept reason.
      val matchingCandidate =
        candidatesList.firstOrNull {
          it.identity != null && it.identity.is64Bit == localIdentity.is64Bit && it.identity.buildId == localBuildId
        }
      // The non-null check matters: without it a local library lacking a build ID would equal an
      // unreadable device copy whose build ID is also null.
      if (localBuildId != null && matchingCandidate != null) {
        kept.add(soname)
        keptReasons[soname] =
          if (matchingCandidate.devicePath != null) "build-ID match at ${matchingCandidate.devicePath}" else "build-ID match"
      } else {
        // Checked in order, e.g. a local build ID with two device copies both lacking one, the
        // first at /system/lib64/libfoo.so, gives "unreadable at /system/lib64/libfoo.so".
        val reason =
          when {
            localBuildId == null -> "missing build ID"
            candidatesList.isEmpty() -> "absent on device"
            candidatesList.all { it.identity?.buildId == null } -> {
              val path = candidatesList.firstOrNull()?.devicePath
              if (path != null) "unreadable at $path" else "unreadable"
            }
            else -> "build-ID mismatch (local != device)"
          }
        pushed.add(localLib)
        pushedReasons[soname] = reason
        // Only pushed libraries queue their needs, so a library needed only by kept device copies
        // is never pushed.
        queue.addAll(localIdentity.needed)
      }
    }
    // Both reason maps are keyed by soname in decision order, which summaryLine uses to annotate
    // each entry.
    return LibraryResolution(pushed, kept, pushedReasons, keptReasons)
  }

  /** [resolveLibraries] for [binary] against the libraries probed on the device [serial]. */
  suspend fun resolveLibrariesOnDevice(adbSession: AdbSession, serial: String, binary: Path): LibraryResolution {
    // The identity is read once and passed on with localCandidates, so resolveLibraries does not
    // read the binary or walk the libraries again.
    val rootIdentity = NativeImages.read(binary) ?: return LibraryResolution(emptyList(), emptyList())
    val libSubdir = if (rootIdentity.is64Bit) "lib64" else "lib"
    val localCandidates = discoverCandidateLibraries(binary, rootIdentity)
    // With no local candidates nothing could be pushed, so the adb probe is skipped.
    if (localCandidates.isEmpty()) return LibraryResolution(emptyList(), emptyList())
    // Only sonames that exist locally are probed on the device.
    val deviceCandidates = probeAndCacheDeviceLibraries(adbSession, serial, libSubdir, localCandidates.keys)
    return resolveLibraries(binary, deviceCandidates, rootIdentity, localCandidates)
  }

  /**
   * Resolves declared shared libraries (with or without `.so`/`.dylib.so` suffix) and their
   * transitive dependencies against the device. Returns the local files to push and the names
   * found neither locally nor on the device.
   */
  suspend fun resolveDeclaredSharedLibsOnDevice(
    adbSession: AdbSession,
    serial: String,
    is64Bit: Boolean,
    sharedLibs: List<String>,
    alreadyPushed: Set<String> = emptySet(),
  ): Pair<List<Path>, List<String>> {
    val libSubdir = if (is64Bit) "lib64" else "lib"
    val libDirs = deviceLibraryDirs(libSubdir)
    val candidateMap = LinkedHashMap<String, Path?>()
    val localIdentities = LinkedHashMap<String, NativeImageIdentity?>()
    val discoveryQueue = ArrayDeque<String>()
    for (lib in sharedLibs) {
      // A bare name such as libfoo is tried as libfoo.so and then libfoo.dylib.so; a name already
      // ending in .so is used as is.
      val candidateNames =
        if (!lib.endsWith(".so") && !lib.endsWith(".dylib.so")) listOf("$lib.so", "$lib.dylib.so") else listOf(lib)
      val local = candidateNames.firstNotNullOfOrNull { findLocalLibrary(libDirs, it) }
      // Without a local file the first candidate name is kept with a null path, so it can still be
      // reported when the device lacks it too.
      val fileName = local?.fileName?.toString() ?: candidateNames.first()
      if (isBionicRuntimeLibrary(fileName) || fileName in alreadyPushed || fileName in candidateMap) continue
      val localIdentity = local?.let { NativeImages.read(it) }
      // A local file of the other bitness drops the declared library; an unreadable one stays with
      // a null identity and no dependency discovery.
      if (localIdentity != null && localIdentity.is64Bit != is64Bit) continue
      candidateMap[fileName] = local
      localIdentities[fileName] = localIdentity
      if (localIdentity != null) {
        discoveryQueue.addAll(localIdentity.needed)
      }
    }
    // Dependencies join candidateMap only when found locally with the right bitness; unlike
    // declared names, an unresolvable dependency is dropped.
    while (discoveryQueue.isNotEmpty()) {
      val soname = discoveryQueue.removeFirst()
      if (!isSafeFileName(soname) || isBionicRuntimeLibrary(soname) || soname in alreadyPushed || soname in candidateMap) continue
      val local = findLocalLibrary(libDirs, soname) ?: continue
      val identity = NativeImages.read(local)?.takeIf { it.is64Bit == is64Bit } ?: continue
      candidateMap[soname] = local
      localIdentities[soname] = identity
      discoveryQueue.addAll(identity.needed)
    }
    if (candidateMap.isEmpty()) return emptyList<Path>() to emptyList()

    // A single probe covers both declared and discovered names.
    val deviceCandidates = probeAndCacheDeviceLibraries(adbSession, serial, libSubdir, candidateMap.keys)

    val toPush = mutableListOf<Path>()
    val missingEverywhere = mutableListOf<String>()
    val visited = HashSet<String>()
    val resolutionQueue = ArrayDeque<String>()
    // The resolution walk restarts from the declared names, queuing the first candidate name
    // present in candidateMap; skipped declared libraries have no entry and are not queued.
    for (lib in sharedLibs) {
      val candidateNames =
        if (!lib.endsWith(".so") && !lib.endsWith(".dylib.so")) listOf("$lib.so", "$lib.dylib.so") else listOf(lib)
      val matchedKey = candidateNames.firstOrNull { it in candidateMap }
      if (matchedKey != null) {
        resolutionQueue.add(matchedKey)
      }
    }
    while (resolutionQueue.isNotEmpty()) {
      val fileName = resolutionQueue.removeFirst()
      if (!visited.add(fileName)) continue
      val local = candidateMap[fileName]
      val candidatesList = deviceCandidates[fileName].orEmpty()
      // A name with no local file cannot be pushed; it is reported missing only when the device
      // has no copy either.
      if (local == null) {
        if (candidatesList.isEmpty()) missingEverywhere.add(fileName)
        continue
      }
      val localIdentity = localIdentities[fileName]
      // Without a local identity any device copy counts as a match.
      val matchesDevice =
        if (localIdentity != null) {
          // With an identity, a match needs a local build ID equal to that of a device copy of the
          // same bitness; a present build ID with only unreadable device copies means a push.
          val localBuildId = localIdentity.buildId
          localBuildId != null &&
            candidatesList.any {
              it.identity != null && it.identity.is64Bit == is64Bit && it.identity.buildId == localBuildId
            }
        } else {
          candidatesList.any { it.devicePath != null }
        }
      // As in resolveLibraries, only pushed libraries queue their needs, and only those already in
      // candidateMap.
      if (!matchesDevice) {
        toPush.add(local)
        if (localIdentity != null) {
          for (needed in localIdentity.needed) {
            if (needed in candidateMap) resolutionQueue.add(needed)
          }
        }
      }
    }
    return toPush to missingEverywhere
  }

  /**
   * Device candidates for [candidateNames], taken from the per-device cache where present and
   * probed over adb otherwise. Only probe results whose candidates all have a readable identity
   * are cached.
   */
  private suspend fun probeAndCacheDeviceLibraries(
    adbSession: AdbSession,
    serial: String,
    libSubdir: String,
    candidateNames: Set<String>,
  ): Map<String, List<DeviceCandidate>> {
    // A failed lookup or an untracked device falls back to a map local to this call, so nothing is
    // cached.
    val deviceCache = runCatching { adbSession.connectedDevicesTracker.device(serial)?.cache }.getOrNull()
    val cachedBySoname: MutableMap<String, List<DeviceCandidate>> =
      if (deviceCache != null) {
        // Entries are keyed by serial and libSubdir, so lib and lib64 probes of the same device
        // never mix.
        val cacheByTarget = deviceCache.getOrPutSynchronized(DEVICE_CANDIDATE_CACHE_KEY) { ConcurrentHashMap() }
        cacheByTarget.computeIfAbsent(Companion.DeviceCacheKey(serial, libSubdir)) { ConcurrentHashMap() }
      } else {
        LinkedHashMap()
      }
    // Only names missing from the cache are sent to the device; cached lists are reused until
    // evicted.
    val uncachedNames = candidateNames.filter { !cachedBySoname.containsKey(it) }
    var probed: Map<String, List<DeviceCandidate>>? = null
    if (uncachedNames.isNotEmpty()) {
      probed =
        runCatching {
          val output =
            adbSession.deviceServices.shellAsText(
              DeviceSelector.fromSerialNumber(serial),
              probeDeviceLibrariesCommand(libSubdir, uncachedNames),
            )
          if (output.exitCode == 0) parseDeviceLibraryCandidates(output.stdout) else null
        }
          .onFailure { if (it is CancellationException) throw it }
          .getOrNull()
      if (probed != null) {
        for (name in uncachedNames) {
          val list = probed[name].orEmpty()
          // Names not found, or with any copy lacking an identity, are not cached, so the next
          // call probes them again.
          if (list.isNotEmpty() && list.all { it.identity != null }) {
            cachedBySoname[name] = list
          }
        }
      }
    }
    // Cached lists win over fresh probe results; names with neither are left out, which callers
    // read as an empty list via orEmpty.
    return candidateNames
      .mapNotNull { name -> (cachedBySoname[name] ?: probed?.get(name))?.let { name to it } }
      .toMap()
  }

  /**
   * Returns the hit from the earliest directory in deviceLibraryDirs order.
   */
  private fun findLocalLibrary(libDirs: List<Path>, soname: String): Path? =
    libDirs.firstNotNullOfOrNull { libDir -> resolveHostCandidate(libDir.resolve(soname)) }

  /**
   * Follows at most 5 symlinks from [initialPath] to a regular file; absolute link targets are
   * taken relative to [productOut].
   */
  private fun resolveHostCandidate(initialPath: Path): Path? {
    var current: Path = initialPath
    // Files.isRegularFile follows links, so a link whose target exists on the host is returned as
    // the link path itself; the manual branch only runs for links that do not resolve on the host.
    repeat(5) {
      when {
        Files.isRegularFile(current) -> return current
        Files.isSymbolicLink(current) -> {
          val rawTarget = runCatching { Files.readSymbolicLink(current) }.getOrNull() ?: return null
          current =
            if (rawTarget.isAbsolute) {
              // An absolute target like /system/lib64/libfoo.so is looked up as
              // productOut/system/lib64/libfoo.so.
              productOut.resolve(rawTarget.toString().removePrefix("/"))
            } else {
              (current.parent ?: return null).resolve(rawTarget).normalize()
            }
        }
        else -> return null
      }
    }
    // After five hops the chain is accepted only if its last target is a regular file; cycles and
    // longer chains yield null.
    return current.takeIf { Files.isRegularFile(it) }
  }

  data class CandidateLibrary(val path: Path, val identity: NativeImageIdentity)

  /**
   * identity is null when the device copy's bytes could not be read or carried no build ID;
   * devicePath is null only when the probe line had no path.
   */
  data class DeviceCandidate(val identity: NativeImageIdentity?, val devicePath: String? = null)

  data class LibraryResolution(
    val pushedLibraries: List<Path>,
    val keptDeviceLibraries: List<String>,
    val pushedReasons: Map<String, String> = emptyMap(),
    val keptReasons: Map<String, String> = emptyMap(),
  ) {
    /**
     * e.g. one pushed libfoo.so absent on device and nothing kept gives "Pushed libraries:
     * libfoo.so (absent on device); kept matching device libraries: none". Pushed reasons are
     * looked up by each path's file name.
     */
    fun summaryLine(): String {
      val pushed =
        if (pushedLibraries.isEmpty()) {
          "none"
        } else {
          pushedLibraries.joinToString(", ") { lib ->
            val soname = lib.fileName.toString()
            pushedReasons[soname]?.let { "$soname ($it)" } ?: soname
          }
        }
      val kept =
        if (keptDeviceLibraries.isEmpty()) {
          "none"
        } else {
          keptDeviceLibraries.joinToString(", ") { soname -> keptReasons[soname]?.let { "$soname ($it)" } ?: soname }
        }
      return "Pushed libraries: $pushed; kept matching device libraries: $kept"
    }
  }

  companion object {
    private const val SYMBOLS_DIR: String = "symbols"

    /** Number of leading bytes read from each device library to identify it. */
    private const val ELF_PREFIX_BLOCK_SIZE: Int = 4096
    /**
     * Opens each probe entry line; a line must be longer than six characters, two markers, to
     * count as an entry.
     */
    private const val HEADER_PREFIX: String = "==="
    private const val HEAD_MARKER: String = "===HEAD==="
    private const val END_MARKER: String = "===END==="

    private val LIBRARY_PARTITIONS = listOf("system", "system_ext", "product", "vendor", "odm")

    /** Bionic runtime libraries; these are never pushed or probed. */
    private val BIONIC_RUNTIME_LIBRARIES =
      setOf("libc.so", "libdl.so", "libdl_android.so", "ld-android.so", "libm.so")

    /**
     * The value maps a serial and library subdirectory to a map of soname to device candidates.
     */
    @VisibleForTesting
    internal val DEVICE_CANDIDATE_CACHE_KEY =
      CoroutineScopeCache.Key<ConcurrentHashMap<DeviceCacheKey, ConcurrentHashMap<String, List<DeviceCandidate>>>>(
        "NativeBinaryArtifacts.deviceCandidateCache"
      )

    /** Drops every cached probe result of the device [serial]. */
    fun invalidateDeviceLibraryCache(adbSession: AdbSession, serial: String) {
      // Does nothing for an untracked device; removing keys drops both lib and lib64 results of
      // the serial.
      val deviceCache = runCatching { adbSession.connectedDevicesTracker.device(serial)?.cache }.getOrNull() ?: return
      val cacheByTarget = deviceCache.getOrPutSynchronized(DEVICE_CANDIDATE_CACHE_KEY) { ConcurrentHashMap() }
      cacheByTarget.keys.removeIf { it.serial == serial }
    }

    /** Drops the cached probe results for [sonames] on the device [serial]. */
    fun evictDeviceLibraries(adbSession: AdbSession, serial: String, sonames: Collection<String>) {
      val deviceCache = runCatching { adbSession.connectedDevicesTracker.device(serial)?.cache }.getOrNull() ?: return
      val cacheByTarget = deviceCache.getOrPutSynchronized(DEVICE_CANDIDATE_CACHE_KEY) { ConcurrentHashMap() }
      // Iterating the concurrent map while other callers write to it is allowed; only this
      // serial's entries are changed.
      for ((key, map) in cacheByTarget) {
        if (key.serial == serial) {
          for (soname in sonames) {
            map.remove(soname)
          }
        }
      }
    }

    fun isBionicRuntimeLibrary(soname: String): Boolean = soname in BIONIC_RUNTIME_LIBRARIES

    /**
     * e.g. module foo gives /data/local/tmp/foo.
     */
    fun deviceRemoteDir(module: String): String = "/data/local/tmp/$module"

    /**
     * The /apex entry is a glob that the device shell expands inside the probe's first loop.
     */
    fun deviceSystemLibraryDirs(libSubdir: String): List<String> =
      listOf(
        "/apex/*/$libSubdir",
        "/system/$libSubdir",
        "/system_ext/$libSubdir",
        "/product/$libSubdir",
        "/vendor/$libSubdir",
        "/odm/$libSubdir",
      )

    /**
     * Shell command that prints a `===<name>===<path>` line for every match of [candidateNames] in
     * [deviceSystemLibraryDirs], followed by the base64 of the leading bytes of all matches between
     * `===HEAD===` and `===END===`.
     */
    fun probeDeviceLibrariesCommand(libSubdir: String, candidateNames: Collection<String>): String {
      // Names are filtered like local sonames; with none left the command is plain true, whose
      // empty output parses to no candidates.
      val names = candidateNames.distinct().filter { isSafeFileName(it) && !isBionicRuntimeLibrary(it) }
      if (names.isEmpty()) return "true"
      val quotedNames = names.joinToString(" ") { CommandLineUtil.posixQuote(it) }
      val dirs = deviceSystemLibraryDirs(libSubdir).joinToString(" ")
      // The first loop keeps existing directories, skipping expansions containing '@' or a
      // backslash, then $@ is reused to collect matching files; head -v labels each file's first
      // 4096 bytes so one base64 line carries every file.
      val script =
        "set --; for d in $dirs; do case \"\$d\" in *@*|*\\\\*) continue ;; esac; [ -d \"\$d\" ] && set -- \"\$@\" \"\$d\"; done; dirs=\"\$*\"; set --; for n in " +
          quotedNames +
          "; do for d in \$dirs; do f=\"\$d/\$n\"; if [ -f \"\$f\" ]; then echo \"===\$n===\$f\"; set -- \"\$@\" \"\$f\"; fi; done; done; if [ \$# -gt 0 ]; then echo '===HEAD==='; head -v -c 4096 \"\$@\" 2>/dev/null | base64 -w0; echo ''; echo '===END==='; fi"
      // LC_ALL=C fixes the tools' locale, and quoting the whole script makes it a single sh -c
      // argument on the device.
      return "LC_ALL=C sh -c " + CommandLineUtil.posixQuote(script)
    }

    /** Parses the output of [probeDeviceLibrariesCommand] into candidates per soname. */
    fun parseDeviceLibraryCandidates(stdout: String): Map<String, List<DeviceCandidate>> {
      // Each soname may collect several candidates, one per directory where it was found, in
      // first-seen order.
      val result = LinkedHashMap<String, MutableList<DeviceCandidate>>()
      // Entry lines wait here until the bytes that follow them are decoded at END.
      val pendingEntries = mutableListOf<Pair<String, String?>>()
      var inHeadBlock = false
      val base64Buffer = StringBuilder()
      for (rawLine in stdout.lineSequence()) {
        val line = rawLine.trim()
        if (line == HEAD_MARKER) {
          inHeadBlock = true
          base64Buffer.setLength(0)
          continue
        }
        if (line == END_MARKER) {
          if (inHeadBlock) {
            val rawHeadBytes =
              if (base64Buffer.isNotEmpty()) {
                // Decoding failure gives null, so every pending entry is recorded without an
                // identity.
                runCatching { Base64.getMimeDecoder().decode(base64Buffer.toString()) }.getOrNull()
              } else {
                null
              }
            val bytesByPath = LinkedHashMap<String, ByteArray>()
            if (rawHeadBytes != null && rawHeadBytes.isNotEmpty()) {
              // Splits the concatenated head output back into per-file byte blocks keyed by device
              // path.
              ElfIdentityReader.parseToyboxHeadOutput(rawHeadBytes, ELF_PREFIX_BLOCK_SIZE, bytesByPath)
            }
            for ((name, path) in pendingEntries) {
              val bytes = if (path != null) bytesByPath[path] else null
              val identity =
                bytes
                  ?.takeIf { it.isNotEmpty() }
                  ?.let { ElfIdentityReader.read(it) }
                  ?.takeIf { it.buildId != null }
              result.getOrPut(name) { mutableListOf() }.add(DeviceCandidate(identity, path))
            }
          } else {
            // Single-file output without a head block: the buffer belongs to the last entry.
            val entry = pendingEntries.lastOrNull()
            if (entry != null) {
              // In this case only the last entry can get an identity; earlier ones are recorded
              // without one.
              for ((name, path) in pendingEntries.dropLast(1)) {
                result.getOrPut(name) { mutableListOf() }.add(DeviceCandidate(null, path))
              }
              val (name, path) = entry
              val decoded =
                if (base64Buffer.isNotEmpty()) {
                  runCatching { Base64.getMimeDecoder().decode(base64Buffer.toString()) }.getOrNull()
                } else {
                  null
                }
              val identity =
                decoded
                  ?.takeIf { it.isNotEmpty() }
                  ?.let { ElfIdentityReader.read(it) }
                  ?.takeIf { it.buildId != null }
              result.getOrPut(name) { mutableListOf() }.add(DeviceCandidate(identity, path))
            }
          }
          pendingEntries.clear()
          inHeadBlock = false
          base64Buffer.setLength(0)
          continue
        }
        // For ===libfoo.so===/system/lib64/libfoo.so, rest is libfoo.so===/system/lib64/libfoo.so,
        // endIdx is 9, so the name is libfoo.so and the path /system/lib64/libfoo.so; endIdx above
        // 0 rejects an empty name.
        if (!inHeadBlock && line.startsWith(HEADER_PREFIX) && line.length > 6) {
          val rest = line.substring(3)
          val endIdx = rest.indexOf(HEADER_PREFIX)
          if (endIdx > 0) {
            val name = rest.substring(0, endIdx)
            val path = rest.substring(endIdx + 3).trim().takeIf { it.isNotEmpty() }
            pendingEntries.add(name to path)
            // Each new entry starts a fresh buffer, so bytes always belong to the latest entry.
            base64Buffer.setLength(0)
          }
          continue
        }
        // Lines before any entry or head marker are ignored.
        if (line.isNotEmpty() && (inHeadBlock || pendingEntries.isNotEmpty())) {
          base64Buffer.append(line)
        }
      }
      // Entries never closed by an END line, as in truncated output, are still recorded, without
      // identities.
      for ((name, path) in pendingEntries) {
        result.getOrPut(name) { mutableListOf() }.add(DeviceCandidate(null, path))
      }
      return result
    }

    /**
     * Rejects names that could leave their directory or split a probe output line.
     */
    private fun isSafeFileName(name: String): Boolean =
      name.isNotEmpty() &&
        '/' !in name &&
        '\\' !in name &&
        '\n' !in name &&
        '\r' !in name &&
        '\u0000' !in name &&
        name != "." &&
        name != ".."

    /**
     * The installed executable among [installedDevicePaths], preferring non-APEX paths and, when a
     * sibling of the other bitness exists, the 64-bit ([prefer64Bit]) or 32-bit variant.
     */
    fun installedBinary(installedDevicePaths: List<String>, prefer64Bit: Boolean = true): String? {
      // Keeps paths under a bin or xbin directory and drops config, APEX package and library
      // files.
      val allBinaries =
        installedDevicePaths.filter {
          (it.contains("/bin/") || it.contains("/xbin/")) &&
            !it.endsWith(".rc") &&
            !it.endsWith(".xml") &&
            !it.endsWith(".apex") &&
            !it.endsWith(".capex") &&
            !it.endsWith(".so")
        }
      if (allBinaries.isEmpty()) return null
      // Non-APEX paths win whenever any exist; APEX paths are used only as a fallback.
      val nonApex = allBinaries.filter { !it.contains("/apex/") && !it.removePrefix("/").startsWith("apex/") }
      val pool = nonApex.ifEmpty { allBinaries }
      val namesInPool = pool.map { it.substringAfterLast('/') }.toSet()
      // A foo32 is skipped when foo or foo64 is also in the pool, so /system/bin/foo32 followed by
      // /system/bin/foo gives /system/bin/foo; if every entry is skipped the first one is used.
      if (prefer64Bit) {
        return pool.firstOrNull { path ->
          val name = path.substringAfterLast('/')
          if (name.endsWith("32")) {
            name.removeSuffix("32").let { !(it.isNotEmpty() && (it in namesInPool || it + "64" in namesInPool)) }
          } else {
            true
          }
        } ?: pool.firstOrNull()
      }
      // Mirror of the 64-bit rule: foo64 yields to foo or foo32.
      return pool.firstOrNull { path ->
        val name = path.substringAfterLast('/')
        if (name.endsWith("64")) {
          name.removeSuffix("64").let { !(it.isNotEmpty() && (it in namesInPool || it + "32" in namesInPool)) }
        } else {
          true
        }
      } ?: pool.firstOrNull()
    }

    /**
     * Carrying the serial in the key lets the companion eviction functions filter entries by
     * device.
     */
    @VisibleForTesting
    data class DeviceCacheKey(val serial: String, val libSubdir: String)
  }
}
