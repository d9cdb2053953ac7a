package com.android.tools.asfp.sdk

import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.roots.OrderRootType
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

/**
 * The SDK setup prepared for a repo checkout: the synthesized platform, the host JDK details and
 * how the host JDK is to be registered.
 */
class PreparedProjectSdk(
  val repoCheckout: Path,
  val hostJdkInfo: HostJdkInfo?,
  val fallbackHostJdk: Sdk?,
  val platform: SynthesizedPlatform,
  internal val preparedHostJdk: Sdk? = null,
  internal val registerHostJdk: Boolean = false,
  internal val replaceExistingHostJdk: Boolean = false,
  internal val hostJdkVersion: String? = null,
  internal val hostJdkRoots: Map<OrderRootType, List<VirtualFile>> = emptyMap(),
)
