package com.android.tools.altlang.attach

import com.android.altlang.dap.adapterkit.image.ElfIdentityReader
import com.android.altlang.dap.adapterkit.image.NativeImages
import com.android.altlang.dap.core.adapter.DapExecutionPlatform
import com.android.altlang.dap.core.symbols.DapImageRef
import com.android.altlang.dap.core.symbols.DapSymbolResolver
import com.android.tools.altlang.attach.MemoryRegionModel.Companion.isContainerPath
import com.android.tools.altlang.attach.MemoryRegionModel.ContainerMappingKey
import com.android.tools.altlang.attach.MemoryRegionModel.ContainerResolution
import com.android.tools.altlang.attach.MemoryRegionModel.CurrentProcess
import com.android.tools.altlang.attach.MemoryRegionModel.FileKey
import com.android.tools.altlang.attach.MemoryRegionModel.MemoryRegionStatus
import com.android.tools.altlang.attach.device.MemoryRegion
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Coroutine body that identifies an ELF memory region from its already-read bytes, resolves its symbols and updates its status in
 * the model, marking the region unreadable when identification does not complete.
 *
 * @param scope Scope that launched this coroutine; cancelled when the coroutine is cancelled.
 * @param region ELF region to identify.
 * @param bytes Already-read region content.
 * @param serialNumber Device serial number whose current process owns the region.
 * @param pid Process id.
 * @param process Process key used for region updates.
 * @param resolverDeferred Deferred symbol resolver, or null when unavailable.
 * @param resolver Symbol resolver used when the deferred one is missing or yields null.
 * @param elfReadSemaphore Shared semaphore limiting concurrent ELF reads.
 * @param platform Device execution platform of the process.
 */
internal class ElfRegionLoader(
  private val scope: CoroutineScope,
  private val region: MemoryRegion,
  private val bytes: ByteArray,
  private val serialNumber: String,
  private val pid: Int,
  private val model: MemoryRegionModel,
  private val process: CurrentProcess,
  private val resolverDeferred: Deferred<DapSymbolResolver?>?,
  private val resolver: DapSymbolResolver?,
  private val elfReadSemaphore: Semaphore,
  private val platform: DapExecutionPlatform.Device,
) {
  /**
   * Pathname under which the region is reported: the region pathname for normal files, or "<path>!<soname>" (falling back to
   * "<filename>@0x<offset>") for container regions.
   */
  private var effectivePathname: String = region.pathname

  suspend fun load() {
    try {
      try {
        // Any failure, cancellation included, marks the region unreadable before propagating, so
        // no region stays in a pending status when identification stops.
        if (!identify()) markUnreadable()
      } catch (t: Throwable) {
        markUnreadable()
        throw t
      }
    } catch (e: CancellationException) {
      // Propagate the cancellation to the launching scope before rethrowing.
      scope.cancel(e)
      throw e
    }
  }

  private suspend fun identify(): Boolean {
    val info = NativeImages.read(bytes) ?: return false
    // The EI_CLASS byte of the ELF header is ELFCLASS32 (1) for 32-bit images.
    val is32Bit = (bytes.size > 4) && bytes[4] == 1.toByte()
    // Container regions whose header bytes yield no SONAME read it from the process memory instead.
    var soname = info.soname
    if (soname == null && isContainerPath(region.pathname)) {
      soname =
        ElfIdentityReader.sonameFromProcess(
          ElfReadFunction(elfReadSemaphore, model, serialNumber, pid),
          bytes,
          region.startAddress,
        )
    }
    // The original info is reused unless a SONAME was found in process memory.
    val enrichedInfo = if (soname != null && soname != info.soname) info.copy(soname = soname) else info
    // Container regions are reported as "<path>!<soname>" (falling back to "<filename>@0x<offset>"), and the container mapping
    // cache records an Elf resolution for this region.
    effectivePathname =
      if (isContainerPath(region.pathname)) {
        // For example, pathname "/x/a.zip" at offset 4096 with no SONAME becomes
        // "/x/a.zip!a.zip@0x1000". The offset is lowercase hex with no padding.
        val baseName = soname ?: (File(region.pathname).name + "@0x" + region.offset.toString(16))
        region.pathname + "!" + baseName
      } else {
        region.pathname
      }
    if (isContainerPath(region.pathname)) {
      val source = ContainerMappingKey(serialNumber, pid, region.pathname, region.offset)
      model.containerMappingCache[source] = ContainerResolution.Elf(effectivePathname)
    }
    // Only container regions get a "!" suffix, so only they are rewritten. The original pathname
    // is kept in originalPathname.
    if (effectivePathname != region.pathname) {
      // Update allRegions so assignFilterRegions groups this region by effectivePathname.
      model.allRegions.compute(process) { _, existingRegions ->
        existingRegions?.withReplacedRegion(region) {
          it.copy(pathname = effectivePathname, originalPathname = region.pathname)
        }
      }
    }
    // Use the deferred resolver when present, falling back to the explicit resolver when it is missing or yields null.
    val activeResolver = resolverDeferred?.await() ?: resolver
    val symbolResolution =
      runCatching {
          activeResolver?.resolve(DapImageRef(effectivePathname, enrichedInfo.buildIds.firstOrNull(), platform = platform))
        }
        .getOrNull()
    val fileKey = FileKey(serialNumber, effectivePathname)
    if (symbolResolution != null) model.symbolResolutions[fileKey] = symbolResolution
    model.setMemoryRegionStatus(
      serialNumber,
      effectivePathname,
      MemoryRegionStatus.ElfWithIdentity(enrichedInfo, is32Bit),
    )
    // Recompute filter regions with the updated status.
    model.assignFilterRegions()
    return true
  }

  private fun markUnreadable() {
    // Skip when the model's current job scope is no longer active.
    val coroutine = model.currentJobScope
    // A null job scope counts as active. An inactive one means the model has moved on and must not
    // be changed.
    if (coroutine == null || coroutine.isActive) {
      if (isContainerPath(region.pathname)) {
        // Container regions: cache NotElf for this mapping and update the process's regions.
        val source = ContainerMappingKey(serialNumber, pid, region.pathname, region.offset)
        model.containerMappingCache[source] = ContainerResolution.NotElf
        // A mapping that is not ELF is dropped from the process's region list. When the process
        // has no entry, none is created.
        model.allRegions.compute(process, SameRegionRemover(region))
        model.assignFilterRegions()
      } else {
        // Only a file still in the Elf state becomes Unreadable.
        val key = FileKey(serialNumber, effectivePathname)
        val current = model.fileStatus[key]
        if (current is MemoryRegionStatus.Elf) {
          model.setMemoryRegionStatus(serialNumber, effectivePathname, MemoryRegionStatus.Unreadable)
        }
      }
    }
  }
}
