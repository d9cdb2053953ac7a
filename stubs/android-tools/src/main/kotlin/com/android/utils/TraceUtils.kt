// Stand-in for Android's com.android.utils.TraceUtils: a short id of an object for logs and task ids.
package com.android.utils

object TraceUtils {
  /** The object's class's simple name and its identity hash, e.g. `FlashDeviceRunConfiguration@1b2c3d`. */
  @JvmStatic
  fun getSimpleId(obj: Any?): String = if (obj == null) "null" else "${obj.javaClass.simpleName}@${Integer.toHexString(System.identityHashCode(obj))}"
}
