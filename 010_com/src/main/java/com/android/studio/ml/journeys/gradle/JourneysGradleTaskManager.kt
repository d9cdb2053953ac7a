/*
 * Prepares a Gradle run for journeys tests when two flags are on and the run settings carry the
 * journeys user key set to true. It first writes the Gemini access token JSON to an owner-only
 * file under the user's home and passes its path as a project property. It then adds an init
 * script named applyJourneysPlugin that declares repositories and loads the Journeys Gradle plugin
 * into each project that applies the Android application plugin. The engine dependency and an
 * optional extra repository come from flags and are put into the script text before Gradle reads
 * it.
 */
package com.android.studio.ml.journeys.gradle

import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.login.GoogleLoginCredentialProvider
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationType
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import java.io.File
import java.io.IOException
import org.gradle.util.GradleVersion
import org.jetbrains.plugins.gradle.service.task.GradleTaskManagerExtension
import org.jetbrains.plugins.gradle.settings.GradleExecutionSettings

class JourneysGradleTaskManager : GradleTaskManagerExtension {
  override fun configureTasks(projectPath: String, id: ExternalSystemTaskId, settings: GradleExecutionSettings, gradleVersion: GradleVersion?) {
    // getUserData returns a nullable Boolean, so both null and false skip all setup.
    if (StudioFlags.JOURNEYS_WITH_GEMINI_AUTO_GRADLE_CONFIGURATION.get() && StudioFlags.JOURNEYS_WITH_GEMINI_EXECUTION.get()
        && settings.getUserData(JOURNEYS_RUN_CONFIG_USER_KEY) == true) {
      try {
        val credential = getCredential()
        // A null credential skips the token file and argument, but the init script is still added
        // below.
        if (credential != null) {
          val dir = File(System.getProperty("user.home"), ".AndroidStudioJourneysGradleTaskManager")
          if (!dir.exists()) {
            dir.mkdirs()
          }
          // createNewFile returns false if the file already exists, so a file from an earlier run
          // is reused, and the writer below overwrites its content.
          val accessTokenFile = File(dir, "access_token.json")
          // Access is limited to the owner before the token text is written.
          accessTokenFile.createNewFile()
          // With ownerOnly false the flag is cleared for all users; the next two calls with
          // ownerOnly true grant it back to the owner alone.
          accessTokenFile.setReadable(false, false)
          accessTokenFile.setWritable(false, false)
          accessTokenFile.setReadable(true, true)
          accessTokenFile.setWritable(true, true)
          accessTokenFile.writer().use { fw ->
            fw.append(credential)
          }
          // The token file is removed when the IDE's JVM exits, so it outlives this single Gradle
          // run.
          accessTokenFile.deleteOnExit()
          // -P sets a Gradle project property that the journeys engine reads to find the token.
          settings.withArgument("-PJourneysTestEngineInput.Proxy.accessTokenPath=${accessTokenFile.absolutePath}")
        }
      } catch (e: IOException) {
        // With no project for this task id, the method returns here and no init script is added;
        // otherwise the user is notified, the error is logged, and setup goes on without the token
        // argument.
        val project = id.findProject() ?: return
        NotificationGroup.findRegisteredGroup("Gemini")?.createNotification(
          "Journeys with Gemini",
          "Failed to retrieve authentication credentials. Please ensure you are logged in and have a stable network connection.",
          NotificationType.ERROR,
        )?.notify(project)
        Logger.getInstance(JourneysGradleTaskManager::class.java).error(e)
      }
      // A dependency notation that Kotlin places inside the script's quotes, so it must be a valid
      // Gradle coordinate string.
      var engineClassPath = StudioFlags.JOURNEYS_WITH_GEMINI_AUTO_GRADLE_CONFIGURATION_DEP.get()
      var extraRepositoryBlock = createExtraRepositoryBlock()
      if (StudioFlags.JOURNEYS_WITH_GEMINI_AUTO_GRADLE_CONFIGURATION_INIT_SCRIPT_V2.get()) {
        // This script lists only the extra repository and resolves the engine in a detached
        // configuration. It adds the resolved files to the application plugin's class loader, cast
        // to URLClassLoader, so the Journeys plugin class is loaded beside the Android plugin.
        // FAIL_ON_PROJECT_REPOS makes Gradle fail the build if a project declares its own
        // repositories.
        settings.addInitScript("applyJourneysPlugin", """
        settingsEvaluated { settings ->
            settings.dependencyResolutionManagement {
                repositoriesMode = RepositoriesMode.FAIL_ON_PROJECT_REPOS
                repositories {
                    $extraRepositoryBlock
                }
            }
        }
        allprojects {
            buildscript {
                repositories {
                    $extraRepositoryBlock
                }
            }

            def journeysPluginConfig = configurations.detachedConfiguration(
                dependencies.create("$engineClassPath")
            )

            plugins.withId('com.android.application') { appPlugin ->
                if (!plugins.hasPlugin('com.android.tools.journeys')) {
                    var classLoader = (URLClassLoader) appPlugin.class.classLoader
                    journeysPluginConfig.resolve().forEach {
                        classLoader.addURL(it.toURI().toURL())
                    }
                    var journeysPluginClass = classLoader.loadClass('com.android.tools.journeys.JourneysGradlePlugin')
                    pluginManager.apply(journeysPluginClass)
                }
            }
        }
        """.trimIndent())
      } else {
        // This script puts the engine on each project's buildscript classpath and loads the plugin
        // class from buildscript.classLoader. In the raw string "com\\.android.*" reaches Groovy
        // unchanged and becomes the regex com\.android.*, so google() serves only those groups,
        // and mavenCentral() serves the rest.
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
                    $extraRepositoryBlock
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
                    $extraRepositoryBlock
                }
                dependencies {
                    classpath "$engineClassPath"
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
  }

  private fun getCredential(): String? {
    return GoogleLoginCredentialProvider.getGeminiAccessTokenAsJson()
  }

  private fun createExtraRepositoryBlock(): String {
    val extraRepository = StudioFlags.JOURNEYS_WITH_GEMINI_AUTO_GRADLE_CONFIGURATION_EXTRA_REPOSITORY_URL.get()
    if (extraRepository.isEmpty()) {
      return ""
    } else {
      return if (extraRepository.startsWith("http:")) {
        val output = """
        maven {
            url = uri("$extraRepository")
            allowInsecureProtocol = true
        }
      """.trimIndent()
        return output
      } else {
        val output = """
        maven {
            url = uri("$extraRepository")
        }
      """.trimIndent()
        return output
      }
    }
  }
}
