package com.android.tools.altlang.attach.device.impl

import com.android.altlang.dap.adapterkit.image.ElfIdentityReader

/**
 * Parses the raw output of a `toybox head` call into [out], delegating to [ElfIdentityReader].
 */
fun parseToyboxHeadOutput(rawBytes: ByteArray, maxLen: Int, out: MutableMap<String, ByteArray>) =
  ElfIdentityReader.parseToyboxHeadOutput(rawBytes, maxLen, out)
