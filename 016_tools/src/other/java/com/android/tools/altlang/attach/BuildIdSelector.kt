/*
 * Maps an ELF region status that has parsed info to the build ID stored in that info.
 */
package com.android.tools.altlang.attach

import com.android.tools.altlang.attach.MemoryRegionModel.MemoryRegionStatus.ElfWithInfo

internal object BuildIdSelector : (ElfWithInfo) -> String {
  override fun invoke(it: ElfWithInfo): String = it.info.buildId
}
