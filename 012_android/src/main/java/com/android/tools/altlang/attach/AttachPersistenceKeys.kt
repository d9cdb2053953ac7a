package com.android.tools.altlang.attach

import com.intellij.ide.util.PropertiesComponent

/**
 * Keys persisted into [PropertiesComponent] by the attach UI.
 *
 * The prior `asfp.*` keyspace stays readable: [Key.getValue]/[Key.getBoolean] try the new key
 * first and fall back to the legacy key. [Key.setValue]/[Key.setBoolean] only ever write the
 * new key and remove the legacy one.
 */
object AttachPersistenceKeys {
  data class Key(val primary: String, val legacy: String) {
    /**
     * A value under the new key hides the legacy one. The result is null only when neither key is
     * set.
     */
    fun getValue(properties: PropertiesComponent): String? = properties.getValue(primary) ?: properties.getValue(legacy)

    fun setValue(properties: PropertiesComponent, value: String?) {
      // The new key is written before the legacy one is removed, so the value is always held under
      // one of them.
      properties.setValue(primary, value)
      properties.unsetValue(legacy)
    }

    /**
     * True if either key is true, so a legacy true still counts until setBoolean removes the
     * legacy key.
     */
    fun getBoolean(properties: PropertiesComponent): Boolean = properties.getBoolean(primary) || properties.getBoolean(legacy)

    fun setBoolean(properties: PropertiesComponent, value: Boolean) {
      properties.setValue(primary, value)
      properties.unsetValue(legacy)
    }
  }

  /** Last selected process. */
  val PROCESS = Key("altlang.attach.process", "asfp.attach.process")

  /** Whether system processes should be shown in the process table. */
  val SHOW_SYSTEM_PROCESSES = Key("altlang.attach.showSystemProcesses", "asfp.attach.showSystemProcesses")

  /** Last selected device. */
  val DEVICE = Key("altlang.attach.device", "asfp.attach.device")

  /** Last text entered in the process filter box. */
  val FILTER = Key("altlang.attach.filter", "asfp.attach.filter")

  /** Last state of the Java debugger attach option. */
  val ATTACH_JAVA = Key("altlang.attach.java", "asfp.attach.java")

  /** Last state of the native debugger attach option. */
  val ATTACH_NATIVE = Key("altlang.attach.native", "asfp.attach.native")

  /** Whether the user dismissed the attach-process advertiser. */
  val ADVERTISER_DISMISSED = Key("altlang.attach.process.advertiser.user.dismissed", "asfp.debug.attach.process.advertiser.user.dismissed")
}
