// Stand-in for the IDE's com.android.tools.idea.ndk.NativeHeaderDir: an include folder of a native module.
package com.android.tools.idea.ndk

import java.io.File

data class NativeHeaderDir(val dir: File, val isBuiltIn: Boolean, val isUserHeaders: Boolean)
