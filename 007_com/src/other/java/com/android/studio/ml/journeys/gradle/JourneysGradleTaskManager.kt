/*
 * Adds Journeys setup to Gradle task runs whose settings carry JOURNEYS_RUN_CONFIG_USER_KEY set to
 * true, and only when both feature flags are on. It first writes the current access token to an
 * owner-only file under the user's home directory and passes that file's path as a Gradle
 * property. An IOException in this step is shown to the user and logged, and setup then continues.
 * Next it adds an init script that sets the repositories and loads the Journeys plugin class into
 * every project applying the Android application plugin. A further flag picks which of two script
 * variants is used.
 */
package com.android.studio.ml.journeys.gradle

import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.login.GoogleLoginCredentialProvider
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationType
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import org.gradle.util.GradleVersion
import org.jetbrains.plugins.gradle.service.task.GradleTaskManagerExtension
import org.jetbrains.plugins.gradle.settings.GradleExecutionSettings

/** Passes the Gemini access token and adds an init script applying the Journeys plugin to Journeys runs. */
class JourneysGradleTaskManager : GradleTaskManagerExtension {

  override fun configureTasks(
    projectPath: String,
    id: ExternalSystemTaskId,
    settings: GradleExecutionSettings,
    gradleVersion: GradleVersion?
  ) {
    // Both flags must be on; if either is off, the task is left untouched.
    if (!StudioFlags.JOURNEYS_WITH_GEMINI_AUTO_GRADLE_CONFIGURATION.get() ||
      !StudioFlags.JOURNEYS_WITH_GEMINI_EXECUTION.get()) {
      return
    }
    // A missing key reads as null and counts the same as false, so only runs explicitly marked
    // true are changed.
    if (settings.getUserData(JOURNEYS_RUN_CONFIG_USER_KEY) != true) {
      return
    }
    try {
      val accessToken = getCredential()
      // With no token, no file or argument is produced, but the init script is still added below.
      if (accessToken != null) {
        // The same directory and file name are reused on every run, and the directory is created
        // on first use.
        val configDir = File(System.getProperty("user.home"), ".AndroidStudioJourneysGradleTaskManager")
        if (!configDir.exists()) {
          configDir.mkdirs()
        }
        val file = File(configDir, "access_token.json")
        // Access is limited to the owner before the token text is written.
        file.createNewFile()
        // Read and write are first cleared for everyone, then granted back with ownerOnly set to
        // true. This leaves the file readable and writable by its owner only, on file systems that
        // honor these flags.
        file.setReadable(false, false)
        file.setWritable(false, false)
        file.setReadable(true, true)
        file.setWritable(true, true)
        // FileOutputStream truncates any earlier token. use closes the stream even if append
        // throws.
        FileOutputStream(file).writer().use { fw ->
          fw.append(accessToken)
        }
        // The file is deleted when the IDE's JVM exits, not when the Gradle run ends. Later runs
        // in the same session overwrite it.
        file.deleteOnExit()
        // Only the file path goes on the Gradle command line; the token itself stays in the file.
        settings.withArgument("-PJourneysTestEngineInput.Proxy.accessTokenPath=" + file.absolutePath)
      }
    }
    catch (ioException: IOException) {
      // With no project to notify, the method returns here, so nothing is logged and no init
      // script is added.
      val project = id.findProject() ?: return
      // If the notification group is not registered, the user sees nothing, but the error is still
      // logged below.
      NotificationGroup.findRegisteredGroup("Gemini")?.let { group ->
        group.createNotification(
          "Journeys with Gemini",
          "Failed to retrieve authentication credentials. Please ensure you are logged in and have a stable network connection.",
          NotificationType.ERROR
        )?.apply {
          notify(project)
        }
      }
      Logger.getInstance(JourneysGradleTaskManager::class.java)
        .error(ioException)
    }
    // This dependency coordinate is inserted verbatim into the script as the plugin dependency.
    val classpath = StudioFlags.JOURNEYS_WITH_GEMINI_AUTO_GRADLE_CONFIGURATION_DEP.get()
    // This is an empty string when no extra repository is configured. The repositories blocks then
    // hold only the script's other entries, and none at all in the v2 variant.
    val extraRepository = createExtraRepositoryBlock()

    // In both variants, FAIL_ON_PROJECT_REPOS makes repositories declared in a project an error,
    // and projects that already apply com.android.tools.journeys are skipped. The v2 variant adds
    // only the extra repository. It resolves the plugin through its own configuration and adds
    // those jars to the application plugin's class loader.
    if (StudioFlags.JOURNEYS_WITH_GEMINI_AUTO_GRADLE_CONFIGURATION_INIT_SCRIPT_V2.get()) {
      settings.addInitScript("applyJourneysPlugin", """
        settingsEvaluated { settings ->
            settings.dependencyResolutionManagement {
                repositoriesMode = RepositoriesMode.FAIL_ON_PROJECT_REPOS
                repositories {
                    $extraRepository
                }
            }
        }
        allprojects {
            buildscript {
                repositories {
                    $extraRepository
                }
                configurations {
                    journeysGradlePlugin
                }
                dependencies {
                    journeysGradlePlugin "$classpath"
                }
            }
            plugins.withId('com.android.application') { appPlugin ->
                if (!plugins.hasPlugin('com.android.tools.journeys')) {
                    var classLoader = (URLClassLoader) appPlugin.class.classLoader
                    buildscript.configurations.journeysGradlePlugin.forEach {
                        classLoader.addURL(it.toURI().toURL())
                    }
                    var journeysPluginClass = classLoader.loadClass('com.android.tools.journeys.JourneysGradlePlugin')
                    pluginManager.apply(journeysPluginClass)
                }
            }
        }
        """.trimIndent())
    }
    else {
      // This variant also adds google, limited to com.android, com.google and androidx groups,
      // plus mavenCentral. It puts the plugin on the buildscript classpath so it can be loaded by
      // class name.
      settings.addInitScript("applyJourneysPlugin", """
        settingsEvaluated { settings ->
            settings.dependencyResolutionManagement {
                repositoriesMode = RepositoriesMode.FAIL_ON_PROJECT_REPOS
                repositories {
                    google {
                        content {
                            includeGroupByRegex("com\\.android.*")
                            includeGroupByRegex("com\\.google.*")
                            includeGroupByRegex("androidx.*")
                        }
                    }
                    mavenCentral()
                    $extraRepository
                }
            }
        }
        allprojects {
            buildscript {
                repositories {
                    google {
                        content {
                            includeGroupByRegex("com\\.android.*")
                            includeGroupByRegex("com\\.google.*")
                            includeGroupByRegex("androidx.*")
                        }
                    }
                    mavenCentral()
                    $extraRepository
                }
                dependencies {
                    classpath "$classpath"
                }
            }
            plugins.withId('com.android.application') {
                if (!plugins.hasPlugin('com.android.tools.journeys')) {
                    // Note: Cannot apply plugin by id from init script.
                    // https://github.com/gradle/gradle/issues/1322
                    var journeysPluginClass = buildscript.classLoader.loadClass('com.android.tools.journeys.JourneysGradlePlugin')
                    pluginManager.apply(journeysPluginClass)
                }
            }
        }
        """.trimIndent())
    }
  }

  /**
   * A null result means no token file is written.
   */
  private fun getCredential(): String? {
    return GoogleLoginCredentialProvider.geminiAccessTokenAsJson
  }

  private fun createExtraRepositoryBlock(): String {
    // The !! throws if the flag yields null. An empty value means no extra repository is added.
    val repository = StudioFlags.JOURNEYS_WITH_GEMINI_AUTO_GRADLE_CONFIGURATION_EXTRA_REPOSITORY_URL.get()!!
    if (repository.isEmpty()) {
      return ""
    }
    // Only a URL beginning exactly with "http:" gets allowInsecureProtocol, which Gradle requires
    // for plain-HTTP repositories. An "https:" URL, or an uppercase "HTTP:" one, takes the block
    // below.
    if (repository.startsWith("http:")) {
      return """
        maven {
            url = uri("$repository")
            allowInsecureProtocol = true
        }
      """.trimIndent()
    }
    return """
        maven {
            url = uri("$repository")
        }
      """.trimIndent()
  }
}
