package com.android.tools.idea.npw.templateengine.viewmodel

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.android.tools.adtui.device.FormFactor
import java.nio.file.Files
import java.nio.file.Path

/**
 * The values of the template engine's "configure project" step: the project's name, package and folder, and its
 * minimum SDK among [availableMinSdks]. [validationMessage] says what is wrong with them, if anything.
 */
class ConfigureProjectViewModel(
  val templateName: String,
  val templateDescription: String,
  val formFactor: FormFactor,
  val availableMinSdks: List<MinSdk>,
  initialName: String,
  initialPackageName: String,
  initialLocation: String,
) {
  /** A minimum SDK choice: its text and API level. */
  data class MinSdk(val label: String, val minApiLevel: Int)

  val nameState = TextFieldState(initialName)
  val packageNameState = TextFieldState(initialPackageName)
  val locationState = TextFieldState(initialLocation)

  var selectedMinSdk: MinSdk by mutableStateOf(availableMinSdks.first())
    private set

  fun updateSelectedMinSdk(sdk: MinSdk) {
    selectedMinSdk = sdk
  }

  /** Selects the choice of [apiLevel], or a new one for it. */
  fun updateSelectedMinSdk(apiLevel: Int) {
    selectedMinSdk = availableMinSdks.firstOrNull { it.minApiLevel == apiLevel } ?: MinSdk("API $apiLevel", apiLevel)
  }

  val validationMessage: ValidationMessage?
    get() {
      val name = nameState.text.toString()
      val packageName = packageNameState.text.toString()
      val location = locationState.text.toString()
      return when {
        name.isBlank() -> ValidationMessage.Error("Please enter a name")
        !PACKAGE_NAME.matches(packageName) -> ValidationMessage.Error("Please enter a valid package name, such as com.example.app")
        location.isBlank() -> ValidationMessage.Error("Please enter a save location")
        runCatching { Path.of(location).let { Files.isDirectory(it) && Files.list(it).use { files -> files.findAny().isPresent } } }.getOrDefault(false) ->
          ValidationMessage.Warning("The folder $location is not empty")
        else -> null
      }
    }

  private companion object {
    val PACKAGE_NAME = Regex("[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z][a-zA-Z0-9_]*)+")
  }
}
