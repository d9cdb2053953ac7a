// Stand-in for adblib's FileStat: a device file's mode, size and modification time, as adb's sync stat gives them.
package com.android.adblib

class FileStat(val remoteFileMode: RemoteFileMode, val size: Long, val lastModified: java.nio.file.attribute.FileTime)
