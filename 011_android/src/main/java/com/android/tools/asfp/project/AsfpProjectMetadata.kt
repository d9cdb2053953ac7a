package com.android.tools.asfp.project

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.RoamingType
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.nio.file.Path

/**
 * Persists ASfP project metadata needed by the IDE but not part of `.asfp-project` — currently only the Android build
 * top path.
 */
@Service(Service.Level.PROJECT)
@com.intellij.openapi.components.State(
  name = "AsfpProjectMetadata",
  storages = [Storage(value = "asfp.xml", roamingType = RoamingType.DISABLED)],
)
class AsfpProjectMetadata : PersistentStateComponent<AsfpProjectMetadata.State> {
  /**
   * Mutable fields with defaults let the platform create and fill this state when reading the XML.
   */
  data class State(var androidBuildTop: String? = null)

  private var state: State = State()

  /**
   * A blank stored value counts as unset. Both read and write normalize, so "/a/b/../c" is kept as
   * "/a/c".
   */
  fun getAndroidBuildTopPath(): Path? = state.androidBuildTop?.takeIf { it.isNotBlank() }?.let { Path.of(it).normalize() }

  fun setAndroidBuildTopPath(value: Path?) {
    state.androidBuildTop = value?.normalize()?.toString()
  }

  // The same value as a property, as most callers read it.
  var androidBuildTopPath: Path?
    @JvmName("androidBuildTopPathValue") get() = getAndroidBuildTopPath()
    @JvmName("updateAndroidBuildTopPath") set(value) = setAndroidBuildTopPath(value)

  override fun getState(): State = state

  override fun loadState(state: State) {
    // Replaces the whole state. Storage in asfp.xml has roaming disabled, so the path stays on
    // this machine.
    this.state = state
  }

  companion object {
    fun getInstance(project: Project): AsfpProjectMetadata = project.service()
  }
}
