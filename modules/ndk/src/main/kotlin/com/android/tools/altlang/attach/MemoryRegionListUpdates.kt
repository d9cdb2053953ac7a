package com.android.tools.altlang.attach

import com.android.tools.altlang.attach.device.MemoryRegion
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** The list with each entry at [region]'s start address and offset replaced by [update] of it. */
internal fun List<MemoryRegion>.withReplacedRegion(region: MemoryRegion, update: (MemoryRegion) -> MemoryRegion): List<MemoryRegion> =
  map { if (it.startAddress == region.startAddress && it.offset == region.offset) update(it) else it }

/** The list without the entries at [region]'s start address and offset. */
internal fun List<MemoryRegion>.withoutRegion(region: MemoryRegion): List<MemoryRegion> =
  filter { it.startAddress != region.startAddress || it.offset != region.offset }

/** Reads [length] bytes at [address] of the process's memory. */
internal suspend fun MemoryRegionModel.readProcessMemory(serialNumber: String, pid: Int, address: ULong, length: Int): ByteArray =
  memoryReader.readProcessMemory(serialNumber, pid, address, length)

/** Launches [block] in [context] (the IO dispatcher by default); its cancellation also cancels this scope. */
fun CoroutineScope.launchCancellable(context: CoroutineContext = Dispatchers.IO, block: suspend CoroutineScope.() -> Unit): Job =
  launch(context) {
    try {
      block()
    } catch (e: CancellationException) {
      this@launchCancellable.cancel(e)
      throw e
    }
  }
