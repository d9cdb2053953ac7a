package com.android.tools.lightbuild.private_.api

import java.io.OutputStream

/** Delegates each write to whatever [System.out] is *at the time of the write*, not what it was at construction. */
private object CurrentSystemOut : OutputStream() {
    /**
     * System.out is read on every write, so a later System.setOut also redirects output already
     * routed through this stream.
     */
    override fun write(b: Int) = System.out.write(b)
    override fun write(b: ByteArray, off: Int, len: Int) = System.out.write(b, off, len)
    override fun flush() = System.out.flush()
}
