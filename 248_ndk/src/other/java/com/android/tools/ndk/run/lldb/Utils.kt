/*
 * Holds checks run before attaching a native debugger to an app process on a device. getClientABIs
 * keeps the device ABIs whose pointer size matches the process. verify first requires run-as to
 * accept a user option when the shell user is restricted, and throws ExecutionException otherwise.
 * It then shows a warning for x86 processes whose compiler is clang from NDK r16 or lower.
 */
package com.android.tools.ndk.run.lldb

import com.android.annotations.concurrency.WorkerThread
import com.android.ddmlib.Client
import com.android.ddmlib.CollectingOutputReceiver
import com.android.sdklib.devices.Abi
import com.android.tools.idea.ndk.NativeWorkspaceService
import com.android.tools.ndk.configuration.findNdkFolderFromFileInNdk
import com.android.tools.ndk.run.ClientShellHelper
import com.android.tools.ndk.run.LaunchNativeDebuggerNotifier
import com.intellij.execution.ExecutionException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

fun getClientABIs(client: Client): List<Abi> {
  val log = Logger.getInstance("getClientABIs")
  // Pointer size in bytes: an ABI string starting with "64-bit" gives 8, and anything else,
  // including null, gives 4.
  val clientBitness = if (client.clientData.abi?.startsWith("64-bit") == true) 8 else 4
  val clientABIs = client.device.abis.mapNotNull {
    // Unknown ABI names are logged and dropped instead of failing.
    val abi = Abi.getEnum(it)
    if (abi == null) log.warn("Failed to get abi by name: $it")
    abi
  }.filter {
    // For example, a 32-bit app on a device listing arm64-v8a and armeabi-v7a keeps only
    // armeabi-v7a.
    it.addressSizeInBytes == clientBitness
  }
  log.info("ABIs supported by app: $clientABIs")
  return clientABIs
}

@WorkerThread
@Throws(ExecutionException::class)
fun verify(project: Project, clientShellHelper: ClientShellHelper, client: Client) {
  // This check throws on failure, so the NDK warning below is reached only when it passes.
  if (clientShellHelper.isRestrictedUser) {
    checkRunAsUnderRestrictedUser(client)
  }
  maybeShowBrokenNdkMessage(project, client)
}

private fun maybeShowBrokenNdkMessage(project: Project, client: Client) {
  val supportedABIs = getClientABIs(client)

  // Only the strange combination of app's bit and device matters the following bug.
  if (supportedABIs.find{ it.toString() == "x86"} == null) return

  // The first compiler setting found stands for the whole project.
  val anyFileSetting = NativeWorkspaceService.getInstance(project).getCompilerSettings { true }.findFirst()
  if (!anyFileSetting.isPresent) return

  val clangc = anyFileSetting.get().compilerExe
  if (!clangc.name.contains("clang")) return

  val ndk = findNdkFolderFromFileInNdk(clangc)
  val version = ndk?.second
  // Warns only when an NDK version is found with major 16 or lower: r16 warns, while r17 returns
  // here.
  if (version == null || version.major > 16) return

  LaunchNativeDebuggerNotifier.notifyWarning(project, "While debugging with an x86 device, the version of Clang included in NDK r16 and " +
                                     "lower has a known issue that prevents function argument values from displaying " +
                                     "correctly. To avoid this issue, either use an x86_64 device, or update the NDK to " +
                                     "r17 or higher.")
}

@WorkerThread
@Throws(ExecutionException::class)
private fun checkRunAsUnderRestrictedUser(client: Client) {
  val outputReceiver = CollectingOutputReceiver()
  try {
    // The output of run-as with no arguments is collected so it can be searched for the user
    // option.
    client.device.executeShellCommand("run-as", outputReceiver)
  }
  catch (e: Exception) {
    throw ExecutionException("Error executing adb command: run-as")
  }

  val output = outputReceiver.output
  if (!output.contains("--user")) {
    // The usage output of run-as does not mention `--user`, so it cannot run as a restricted user.
    throw ExecutionException("Native debugging under restricted user is not supported yet.")
  }
}
