/*
 * Resolves an Android SDK and its host JDK for a project from a platform checkout and registers
 * both in the IDE's JDK table. The work is split into two phases. prepareProjectSdk reads
 * metadata, picks or builds a host JDK object and collects its roots without mutating the IDE.
 * applyPreparedProjectSdk then runs in a write action, registers or reuses the JDK and Android
 * SDK, and sets the project SDK. ensureProjectSdk chains the two, keeping preparation off the EDT.
 * Two shared caches map each Android SDK, by object and by name, to its host JDK; configuration
 * fills them and the hostJavaSdk extension reads them.
 */
package com.android.tools.asfp.sdk

import com.android.tools.asfp.project.AsfpProjectMetadata
import com.android.tools.asfp.project.getAsfpConfig
import com.android.tools.asfp.sync.PerModuleProjectState
import com.android.tools.idea.sdk.IdeSdks
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.JavaSdk
import com.intellij.openapi.projectRoots.ProjectJdkTable
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.roots.LanguageLevelProjectExtension
import com.intellij.openapi.roots.OrderRootType
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.exists
import kotlin.io.path.name
import org.jetbrains.android.sdk.AndroidPlatforms
import org.jetbrains.android.sdk.AndroidSdkAdditionalData
import org.jetbrains.android.sdk.AndroidSdkType
import org.jetbrains.annotations.TestOnly

const val JDK8 = "jdk8"
const val JDK11 = "jdk11"
const val JDK17 = "jdk17"
const val JDK21 = "jdk21"
const val JDK25 = "jdk25"
/**
 * Host subfolder appended after the JDK folder, giving paths like prebuilts/jdk/jdk21/linux-x86.
 */
const val LINUX = "linux-x86"

// JDK folder names under `prebuilts/jdk`, highest priority first.
val JDK_PRIORITY_LIST = listOf(JDK25, JDK21, JDK17, JDK11, JDK8)

val PLATFORM_JDK_DIR: Path = Path.of("prebuilts", "jdk")

/**
 * Weak keys let an Android SDK object that is no longer referenced drop out; the synchronized
 * wrapper is needed because WeakHashMap alone is not thread-safe.
 */
val hostJdksByAndroidSdk: MutableMap<Sdk, Sdk> = Collections.synchronizedMap(WeakHashMap<Sdk, Sdk>())
/**
 * Name-keyed copy, consulted by hostJavaSdk when the identity lookup misses and resolved back to
 * an Sdk through ProjectJdkTable.findJdk.
 */
val hostJdkNamesByAndroidSdkName = ConcurrentHashMap<String, String>()

@TestOnly
fun clearHostJdkCacheForTests() {
  hostJdksByAndroidSdk.clear()
  hostJdkNamesByAndroidSdkName.clear()
}

/** Finds the highest-priority host JDK shipped in the checkout. */
fun findHostJdkInfo(repoCheckout: Path): HostJdkInfo? {
    // Returns the first folder that exists, so with jdk21 and jdk17 present but no jdk25, jdk21
    // wins.
    for (jdk in JDK_PRIORITY_LIST) {
        val jdkPath = repoCheckout.resolve(PLATFORM_JDK_DIR).resolve(jdk).resolve(LINUX)
        if (jdkPath.exists()) {
            return HostJdkInfo(jdk, jdkPath)
        }
    }
    // Null when no listed JDK folder exists under the checkout.
    return null
}

/**
 * Returns the host JDK backing this Android SDK.
 *
 * If none is cached yet, falls back to a registered host JDK whose name looks like it came from
 * the same checkout.
 */
val Sdk.hostJavaSdk: Sdk?
  get() =
    hostJdksByAndroidSdk[this]
      ?: hostJdkNamesByAndroidSdkName[name]?.let { ProjectJdkTable.getInstance().findJdk(it) }
      ?: findFallbackHostJavaSdk(this)

/**
 * Last resort for hostJavaSdk: picks a registered non-Android SDK sharing the Android SDK's name
 * prefix, then caches it so later lookups hit the maps directly.
 */
private fun findFallbackHostJavaSdk(sdk: Sdk): Sdk? {
  val jdkTable = ProjectJdkTable.getInstance()
  // Example: "aosp [X] Android SDK" gives the prefix "aosp [X] ", which matches a host JDK named
  // "aosp [X] jdk21" as built by prepareProjectSdk.
  val checkoutPrefix = sdk.name.removeSuffix(" Android SDK").substringBefore(" (") + " "
  // Also accept the part of the name before ` (` without stripping the ` Android SDK` suffix.
  val literalPrefix = sdk.name.substringBefore(" (") + " "
  // Only candidates whose home directory still exists qualify; minByOrNull keeps the lowest
  // JDK_PRIORITY_LIST index, so "aosp [X] jdk17" (index 2) beats "aosp [X] jdk11" (index 3).
  val matchingJdk =
    jdkTable.allJdks.asSequence().filterNot { it.sdkType is AndroidSdkType }.filter {
      (it.name.startsWith(checkoutPrefix) || it.name.startsWith(literalPrefix)) &&
        it.homePath?.let(Path::of)?.exists() == true
    }.minByOrNull { candidate ->
      val priority =
        JDK_PRIORITY_LIST.indexOfFirst {
          candidate.name.endsWith(" $it") || candidate.name == it
        }
      // Names ending in no listed JDK rank last but can still be chosen if nothing better matches.
      if (priority < 0) Int.MAX_VALUE else priority
    } ?: return null

  hostJdksByAndroidSdk[sdk] = matchingJdk
  hostJdkNamesByAndroidSdkName[sdk.name] = matchingJdk.name
  return matchingJdk
}

/**
 * Resolves the checkout, SDK metadata and host JDK state for [project] without changing the IDE.
 * Null arguments fall back to the project's metadata, config and sync state.
 */
@JvmOverloads
fun prepareProjectSdk(
  project: Project,
  repoCheckout: Path? = null,
  lunchTarget: String? = null,
  outDir: Path? = null,
): PreparedProjectSdk? {
  // Without a checkout, nothing else is resolved and no SDK is prepared.
  val repoCheckout = repoCheckout ?: AsfpProjectMetadata.getInstance(project).androidBuildTopPath ?: return null

    // A failing config lookup yields a null lunch target instead of aborting preparation.
    val lunchTarget = lunchTarget ?: runCatching { getAsfpConfig(project)?.lunch }.getOrNull()
    // Precedence: explicit argument, then the last sync result, then the config-derived out
    // directory.
    val outDir = outDir
      ?: PerModuleProjectState.getInstance(project).result?.outDir
      ?: runCatching { getAsfpConfig(project)?.resolveOutDir(repoCheckout) }.getOrNull()
    val hostJdkInfo = findHostJdkInfo(repoCheckout)
    // Shares the "<checkout> [<id>] " prefix with the Android SDK name built in
    // getOrCreateAndroidSdk, which the prefix match in findFallbackHostJavaSdk relies on.
    val expectedHostJdkName = hostJdkInfo?.let {
      "${repoCheckout.name} [${AsfpPlatformDir.checkoutId(repoCheckout)}] ${it.jdkName}"
    }
    // Project root and JDK table reads are grouped in one read action.
    val (fallbackHostJdk, existingHostJdk) = runReadAction {
        // A Java project SDK is used as is; an Android project SDK, for example one from an
        // earlier run, contributes its cached host JDK.
        val fallbackHostJdk = ProjectRootManager.getInstance(project).projectSdk?.let {
            if (it.sdkType is JavaSdk) {
              it
            } else {
              it.hostJavaSdk
            }
        }
        val existingHostJdk = expectedHostJdkName?.let { ProjectJdkTable.getInstance().findJdk(it) }
        fallbackHostJdk to existingHostJdk
    }
    // At least one JDK source is required; otherwise preparation yields null.
    if (hostJdkInfo == null && fallbackHostJdk == null) return null

    val preparedHostJdk: Sdk?
    val registerHostJdk: Boolean
    val replaceExistingHostJdk: Boolean
    if (hostJdkInfo != null && expectedHostJdkName != null) {
      // Match by file identity rather than by `jdk.homePath`: the in-table copy's stored home
      // path may differ textually from `hostJdkInfo.jdkPath` while pointing at the same on-disk
      // JDK, and then no second entry for it is created in ProjectJdkTable.
      val normalizedJdkPath = hostJdkInfo.jdkPath.toAbsolutePath().normalize()
      // Any exception from isSameFile, such as a missing home directory, counts as a mismatch.
      val samePathJdk =
        existingHostJdk?.homePath?.let { existingHome ->
          runCatching { Files.isSameFile(normalizedJdkPath, Path.of(existingHome)) }
            .getOrDefault(false)
        } ?: false
      // Reuse requires both the expected name and the same on-disk JDK.
      if (existingHostJdk != null && samePathJdk) {
        preparedHostJdk = existingHostJdk
        registerHostJdk = false
        replaceExistingHostJdk = false
      } else {
        // The new JDK is only built here; adding it to the table is deferred to
        // getOrCreateAndroidSdk via the flags. Replacement is requested when a same-name entry
        // points elsewhere.
        preparedHostJdk = JavaSdk.getInstance().createJdk(expectedHostJdkName, normalizedJdkPath.toString())
        registerHostJdk = true
        replaceExistingHostJdk = existingHostJdk != null
      }
    } else {
      // No prebuilt JDK: the project's current JDK is used and never registered.
      preparedHostJdk = fallbackHostJdk
      registerHostJdk = false
      replaceExistingHostJdk = false
    }

    // Prefers the stored version and otherwise reads it from the home path, as for a freshly
    // created JDK.
    val hostJdkVersion = preparedHostJdk?.let {
      it.versionString ?: it.homePath?.let { homePath -> JavaSdk.getInstance().getVersionString(homePath) }
    }
    // Roots are captured now, limited to root types AndroidSdkType accepts, so the write phase
    // copies them without reading the JDK again.
    val hostJdkRoots = preparedHostJdk?.let { jdk ->
        runReadAction {
            OrderRootType.getAllTypes().filter { AndroidSdkType.getInstance().isRootTypeApplicable(it) }.associateWith {
                jdk.rootProvider.getFiles(it).toList()
            }
        }
    } ?: emptyMap()
    // Platform data is resolved only after a JDK source is known to exist.
    val sdkInfo = SoongVariables.resolveSdkInfo(repoCheckout, lunchTarget, outDir)
    val platform = AsfpPlatformDir.ensurePlatformDir(repoCheckout, sdkInfo)
    return PreparedProjectSdk(
      repoCheckout = repoCheckout,
      hostJdkInfo = hostJdkInfo,
      fallbackHostJdk = fallbackHostJdk,
      platform = platform,
      preparedHostJdk = preparedHostJdk,
      registerHostJdk = registerHostJdk,
      replaceExistingHostJdk = replaceExistingHostJdk,
      hostJdkVersion = hostJdkVersion,
      hostJdkRoots = hostJdkRoots,
    )
}

/**
 * Must run inside a write action. Uses prefetched host JDK metadata from [prepared], creates or
 * reuses the IDE JDK / Android SDK pair, and fixes the project SDK + language level if needed.
 */
fun applyPreparedProjectSdk(project: Project, prepared: PreparedProjectSdk): Sdk? {
  // Fails fast when called outside a write action.
  ApplicationManager.getApplication().assertWriteAccessAllowed()
  val sdk = getOrCreateAndroidSdk(prepared) ?: return null
  val rootManager = ProjectRootManager.getInstance(project)
  // Compared first so an unchanged project SDK is not reassigned.
  if (rootManager.projectSdk != sdk) {
    rootManager.projectSdk = sdk
  }
  val languageLevelExtension = LanguageLevelProjectExtension.getInstance(project)
  // Resets the language level to default so it follows the project SDK.
  if (!languageLevelExtension.isDefault) {
    languageLevelExtension.isDefault = true
  }
  return sdk
}

/**
 * Prepares off-EDT, then applies the mutations inside a write action. If the caller is already on
 * EDT, the preparation runs under a modal progress. Returns the configured Android SDK, or null if
 * no checkout or host JDK could be found.
 */
@JvmOverloads
fun ensureProjectSdk(
  project: Project,
  repoCheckout: Path? = null,
  lunchTarget: String? = null,
  outDir: Path? = null,
): Sdk? {
  // A null preparation ends the call before any write action is taken.
  val prepared = offEdt(project) {
    prepareProjectSdk(project, repoCheckout, lunchTarget, outDir)
  } ?: return null
  return runWriteActionIfNeeded { applyPreparedProjectSdk(project, prepared) }
}

/** Runs [block] off EDT: directly if already off, under a modal progress if on EDT. */
private fun <T> offEdt(project: Project, block: () -> T): T {
  val app = ApplicationManager.getApplication()
  // With no application, or off the EDT, the block runs on the current thread.
  return if (app != null && app.isDispatchThread) {
    // The false argument makes the progress dialog non-cancellable.
    ProgressManager.getInstance().runProcessWithProgressSynchronously<T, RuntimeException>(
      { block() }, "Preparing the Android SDK", false, project,
    )
  } else {
    block()
  }
}

/**
 * Reuses the Android SDK only when all of its attributes still match; otherwise it is rebuilt from
 * scratch.
 */
private fun getOrCreateAndroidSdk(prepared: PreparedProjectSdk): Sdk? {
  val jdkTable = ProjectJdkTable.getInstance()
  val hostJdk =
    if (prepared.registerHostJdk && prepared.preparedHostJdk != null) {
      val preparedJdk = prepared.preparedHostJdk
      val existingJdk = jdkTable.findJdk(preparedJdk.name)
      // A same-name entry is kept unless preparation flagged it for replacement.
      if (existingJdk != null && !prepared.replaceExistingHostJdk) {
        existingJdk
      } else {
        if (existingJdk != null) jdkTable.removeJdk(existingJdk)
        jdkTable.addJdk(preparedJdk)
        preparedJdk
      }
    } else {
      // Not registering: the prepared JDK or the project fallback is used, and with neither there
      // is no SDK.
      prepared.preparedHostJdk ?: prepared.fallbackHostJdk ?: return null
    }
  val sdkName = "${prepared.repoCheckout.name} [${AsfpPlatformDir.checkoutId(prepared.repoCheckout)}] Android SDK"
  val sdkRootPath = prepared.platform.sdkRoot.toAbsolutePath().normalize().toString()
  val targetHash = prepared.platform.sdkInfo.targetHash

  val existingAndroidSdk = jdkTable.findJdk(sdkName)
  // Any drift in home path, target hash, API level or roots makes the existing entry unusable.
  if (
    existingAndroidSdk != null &&
      existingAndroidSdk.sdkType is AndroidSdkType &&
      existingAndroidSdk.homePath == sdkRootPath &&
      AndroidSdkAdditionalData.from(existingAndroidSdk)?.buildTargetHashString == targetHash &&
      AndroidPlatforms.getInstance(existingAndroidSdk)?.apiLevel ==
        prepared.platform.sdkInfo.apiLevel &&
      rootsMatch(existingAndroidSdk, hostJdk)
  ) {
    // A reused SDK may have stale cache entries, so both maps are refreshed to the current host
    // JDK.
    if (
      existingAndroidSdk.hostJavaSdk != hostJdk ||
        hostJdksByAndroidSdk[existingAndroidSdk] != hostJdk ||
        hostJdkNamesByAndroidSdkName[existingAndroidSdk.name] != hostJdk.name
    ) {
      hostJdksByAndroidSdk[existingAndroidSdk] = hostJdk
      hostJdkNamesByAndroidSdkName[existingAndroidSdk.name] = hostJdk.name
    }
    return existingAndroidSdk
  }

  // Cache entries are dropped along with the old SDK so no lookup returns its former host JDK.
  if (existingAndroidSdk != null) {
    hostJdksByAndroidSdk.remove(existingAndroidSdk)
    hostJdkNamesByAndroidSdkName.remove(existingAndroidSdk.name)
    jdkTable.removeJdk(existingAndroidSdk)
  }
  val androidSdk = jdkTable.createSdk(sdkName, AndroidSdkType.getInstance())
  // Configured before addJdk so the table receives a fully set-up SDK.
  configureAndroidSdk(androidSdk, sdkRootPath, targetHash, hostJdk, prepared.hostJdkVersion, prepared.hostJdkRoots)
  jdkTable.addJdk(androidSdk)
  return androidSdk
}

private fun configureAndroidSdk(
  sdk: Sdk,
  sdkRootPath: String,
  targetHash: String,
  hostJdk: Sdk,
  hostJdkVersion: String?,
  hostJdkRoots: Map<OrderRootType, List<VirtualFile>>,
) {
  hostJdksByAndroidSdk[sdk] = hostJdk
  hostJdkNamesByAndroidSdkName[sdk.name] = hostJdk.name
  val newModificator = sdk.sdkModificator

  newModificator.homePath = sdkRootPath
  newModificator.versionString = hostJdkVersion ?: hostJdk.versionString
  // Roots are replaced wholesale with the host JDK's roots, which is what rootsMatch checks on the
  // next call.
  newModificator.removeAllRoots()
  hostJdkRoots.forEach { (rootType, files) ->
      files.forEach { file -> newModificator.addRoot(file, rootType) }
  }
  val newSdkData = AndroidSdkAdditionalData(sdk)
  newSdkData.buildTargetHashString = targetHash
  newModificator.setSdkAdditionalData(newSdkData)
  newModificator.commitChanges()
}

/**
 * Compares ordered URL arrays for classes and sources only, so a reordering counts as a mismatch.
 */
private fun rootsMatch(sdk: Sdk, hostJdk: Sdk): Boolean =
  listOf(OrderRootType.CLASSES, OrderRootType.SOURCES).all { rootType ->
    sdk.rootProvider.getUrls(rootType).contentEquals(hostJdk.rootProvider.getUrls(rootType))
  }

/**
 * Runs [block] inside a write action: directly if write access is already held, otherwise on the
 * EDT.
 */
private fun <T> runWriteActionIfNeeded(block: () -> T): T {
  // With no application there is no write lock to take, so the block runs directly.
  val app = ApplicationManager.getApplication() ?: return block()
  return when {
    app.isWriteAccessAllowed -> block()
    app.isDispatchThread -> runWriteAction(block)
    else -> {
      var result: T? = null
      // Blocks this thread until the EDT write action finishes; the cast is unchecked because T
      // may itself be nullable.
      app.invokeAndWait { result = runWriteAction(block) }
      @Suppress("UNCHECKED_CAST")
      result as T
    }
  }
}

/**
 * Bypasses the caches and uses the name "<checkout> <jdk>", e.g. "aosp jdk21", unlike the
 * bracketed id format used above.
 */
fun getDefaultProjectSdk(repoCheckout: Path): Sdk? {
    for (jdk in JDK_PRIORITY_LIST) {
        val jdkPath = repoCheckout.resolve(PLATFORM_JDK_DIR).resolve(jdk).resolve(LINUX)
        if (Files.exists(jdkPath)) {
            return IdeSdks.findOrCreateJdk(repoCheckout.name + " " + jdk, jdkPath)
        }
    }
    return null
}
