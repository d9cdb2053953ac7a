/*
 * Adapts the generic LLDB driver to Android, where a debug session only attaches to an already
 * running process: launching is rejected, and so is creating a target from an executable path.
 * During loadForAttach, commonLoad configures LLDB, loads the jstring pretty-printer script, runs
 * environment and configured startup commands, and then connects to the remote-android platform
 * with retries. After that, setSymbols appends the symbol directories to the executable search
 * paths. The returned Inferior wraps the base one so that preAttach, the real attach, the
 * post-attach commands and postAttach run in that order. Many debugger actions are timed and
 * reported to LLDBUsageTracker, and watchpoint and jump-to-line behaviour depend on ABI checks
 * made once in the constructor.
 */
package com.android.tools.ndk.run.lldb;

import com.android.ddmlib.IDevice;
import com.android.sdklib.devices.Abi;
import com.android.tools.idea.project.AndroidNotification;
import com.android.tools.idea.run.ConsolePrinter;
import com.android.tools.ndk.DeviceHelper;
import com.android.tools.ndk.ModulePathManager;
import com.android.tools.ndk.run.AndroidNativeAppDebugProcess;
import com.android.tools.ndk.run.crash.AndroidLLDBBreakpadIntegration;
import com.android.tools.ndk.run.editor.NativeAndroidDebuggerState;
import com.android.tools.ndk.run.lldb.renderers.formatters.libstdcpp.LibStdCppTypeNameFormatters;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.wireless.android.sdk.stats.LldbPercentileEstimator;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.process.ProcessOutputType;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ThrowableRunnable;
import com.jetbrains.cidr.ArchitectureType;
import com.jetbrains.cidr.execution.Installer;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.LLBreakpoint;
import com.jetbrains.cidr.execution.debugger.backend.LLFrame;
import com.jetbrains.cidr.execution.debugger.backend.LLSymbolicBreakpoint;
import com.jetbrains.cidr.execution.debugger.backend.LLValue;
import com.jetbrains.cidr.execution.debugger.backend.LLWatchpoint;
import com.jetbrains.cidr.execution.debugger.backend.lldb.LLDBDriver;
import com.jetbrains.cidr.execution.debugger.backend.lldb.LLDBDriverException;
import com.jetbrains.cidr.execution.debugger.backend.lldb.ProtobufMessageFactory;
import com.jetbrains.cidr.execution.debugger.backend.lldb.auto_generated.Protocol;
import com.jetbrains.cidr.execution.debugger.backend.lldb.auto_generated.ProtocolResponses;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jetbrains.android.facet.AndroidFacet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AndroidLLDBDriver extends LLDBDriver {

  /**
   * Platform name sent in the connect-platform request, together with the URL returned by the
   * session starter.
   */
  private static final String PLATFORM_NAME = "remote-android";
  /**
   * Variables named with this prefix plus 0, 1, 2 and so on each hold one extra LLDB console
   * command; see runEnvCommands.
   */
  private static final String ENV_VAR_PREFIX = "ANDROIDSTUDIO_LLDB_EXTRA_CMD_";
  /**
   * With 10 attempts and a 500 ms sleep after each failure except the last, commonLoad sleeps at
   * most nine times, about 4.5 seconds, before rethrowing.
   */
  private static final int CONNECT_PLATFORM_NUM_ATTEMPTS = 10;
  private static final int CONNECT_PLATFORM_TIMEOUT_MSECS = 500;
  private final Collection<File> mySymDirs;
  private final SessionStarter mySessionStarter;
  /**
   * Filled in on the first connectPlatform call and then reused, so retries reconnect to the same
   * server instead of starting the server again.
   */
  private String myPlatformConnectURL;
  @NotNull
  private final List<String> myStartupCommands;
  @NotNull
  private final List<String> myPostAttachCommands;
  /**
   * Only ever set to true through setCrashed; nothing in this class resets it.
   */
  private boolean myCrashed = false;
  private final Project myProject;
  private final boolean myDeviceSupportsReadOnlyWatchpoints;
  private final boolean myClientSupportsJumpToLine;
  private final boolean myClientSupportsJobjectPrettyPrinters;
  // Check the ABI of the device. If in this set, then it supports read-only watchpoints.
  private static final Set<Abi> READONLY_WATCHPOINT_SUPPORTED_ABIS =
    ImmutableSet.of(Abi.ARM64_V8A, Abi.ARMEABI_V7A, Abi.ARMEABI);
  /**
   * Makes sure watchpoint usage is reported at most once for each driver instance.
   */
  private boolean myReportedWatchpointsUsage = false;
  /**
   * Starts when the instance is constructed, so the recorded attach time covers construction,
   * loading and attaching up to the first handleAttached callback.
   */
  private final Stopwatch attachStopwatch = Stopwatch.createStarted();
  private static final com.intellij.openapi.diagnostic.Logger LOG = Logger.getInstance(AndroidLLDBDriver.class);

  static {
    // Runs once when the class is loaded, so the libstdc++ type name formatters are registered
    // before any driver instance exists.
    LibStdCppTypeNameFormatters.register();
  }

  public AndroidLLDBDriver(@NotNull Handler handler,
                           @NotNull AndroidFacet facet,
                           @NotNull NativeAndroidDebuggerState debuggerState,
                           @NotNull AndroidLLDBDriverConfiguration configuration,
                           @NotNull ArchitectureType architectureType, @NotNull ConsolePrinter printer)
    throws ExecutionException {
    super(handler, configuration, architectureType);

    // The listener only looks at stderr text and logs dynamic loader failures about missing shared
    // libraries as warnings: on Linux it matches the "error while loading shared libraries"
    // message, and on macOS the dyld one. All other output is ignored.
    getProcessHandler().addProcessListener(new ProcessListener() {
      public void startNotified(@NotNull ProcessEvent event) {}

      public void processTerminated(@NotNull ProcessEvent event) {}

      public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
        String text = event.getText();
        if (text == null) return;
        if (ProcessOutputType.isStderr(outputType) && (
          (SystemInfo.isLinux && text.contains("error while loading shared libraries")) ||
          (SystemInfo.isMac && text.contains("dyld: Library not loaded")))) {
          LOG.warn(text.trim());
        }
      }
    });

    AndroidLLDBBreakpadIntegration.monitorForCrashes(this);

    IDevice device = configuration.getDevice();
    mySessionStarter = configuration.getSessionStarter();

    myStartupCommands = configuration.getStartupCommands();
    myPostAttachCommands = configuration.getPostAttachCommands();

    // The symbol directories depend on the facet, the debugger state and the client ABIs. An empty
    // result does not stop the driver; it only warns in the log and on the console, and setSymbols
    // then does nothing.
    mySymDirs = AndroidNativeAppDebugProcess.getSymbolsDir(facet, debuggerState, configuration.getClientABIs());
    if (mySymDirs.isEmpty()) {
      LOG.warn("No symbol directories found");
      printer.stderr("Attention! No symbol directories found - please check your native debug configuration");
    }
    // The three capability flags are computed once here and stay fixed for the whole session.
    myDeviceSupportsReadOnlyWatchpoints = deviceSupportsReadOnlyWatchpoints(device);
    myClientSupportsJumpToLine = clientSupportsJumpToLine(configuration.getClientABIs());
    myClientSupportsJobjectPrettyPrinters = clientSupportsJobjectPrettyPrinters(configuration.getClientABIs());

    myProject = facet.getModule().getProject();
  }

  /**
   * Returns true only when the device reports at least one ABI, Abi.getEnum recognises the first
   * entry, and that entry is one of the three ARM ABIs in the set. For example, a device that
   * lists x86_64 first gives false even if it also lists arm64-v8a. An empty list or an
   * unrecognised first ABI also gives false.
   */
  private static boolean deviceSupportsReadOnlyWatchpoints(@NotNull IDevice device) {
    // Read Only watchpoints are only supported on certain architectures (depending on processor implementation).
    // Check basic capabilities and enable them in LLBD on supported architectures basis.
    // Devices send a list of supported ABIs in decreasing order of preference.
    // Consider only the first item on the list.
    if (!device.getAbis().isEmpty()) {
      Abi abi = Abi.getEnum(device.getAbis().get(0));
      if (abi != null) {
        return READONLY_WATCHPOINT_SUPPORTED_ABIS.contains(abi);
      }
    }
    return false;
  }

  /**
   * Examples: [X86] gives false, [X86, X86_64] gives true, [ARM64_V8A] gives true, and an empty
   * list gives true. The result is combined with the base class's answer in supportsJumpToLine.
   */
  private boolean clientSupportsJumpToLine(@NotNull List<Abi> clientAbis){
    // x86 clients are excluded unless x86_64 is also present.
    return !clientAbis.contains(Abi.X86) || clientAbis.contains(Abi.X86_64);
  }

  /**
   * Uses the same rule as clientSupportsJumpToLine. When the result is false,
   * loadJObjectPrettyPrinterScripts disables the "JNI types" category.
   */
  private boolean clientSupportsJobjectPrettyPrinters(@NotNull List<Abi> clientAbis){
    // x86 clients are excluded unless x86_64 is also present.
    return !clientAbis.contains(Abi.X86) || clientAbis.contains(Abi.X86_64);
  }

  /**
   * The order matters: settings and scripts are applied first, then the user's environment and
   * startup commands, and only then the platform connection. loadForAttach relies on this method
   * having connected the platform before it calls setSymbols.
   */
  public void commonLoad() throws ExecutionException {
    LOG.info("Loading driver");
    LOG.debug("Load startup scripts");
    // Allow stepping out into frames without debug info.
    executeConsoleCommand("settings set target.process.thread.step-out-avoid-nodebug false");

    loadJObjectPrettyPrinterScripts();
    LOG.debug("run console commands from environment");
    runEnvCommands();
    runStartupCommands();
    LOG.debug("connectPlatform");
    // i counts attempts starting at 1. The loop ends either with break on success or by rethrowing
    // the LLDBDriverException from the tenth attempt. Other ExecutionExceptions are not caught
    // here and are not retried.
    int i = 0;
    for (; ; ) {
      i += 1;
      try {
        connectPlatform();
        break;
      }  // success!
      catch (LLDBDriverException e) {
        if (i >= CONNECT_PLATFORM_NUM_ATTEMPTS) {
          LOG.warn("Giving up making LLDB connection after " + CONNECT_PLATFORM_NUM_ATTEMPTS + " attempts");
          throw e;
        }

        // Retry after a short delay.
        LOG.warn("Failed to connect platform (attempt " + i + " of " + CONNECT_PLATFORM_NUM_ATTEMPTS +
                 ") - retrying.  Error was: " + e.getMessage());
        try {
          Thread.sleep(CONNECT_PLATFORM_TIMEOUT_MSECS);
        }
        catch (InterruptedException e1) {
          // Restores the interrupt flag so that callers can still see it, then aborts the load as
          // an ExecutionException.
          Thread.currentThread().interrupt();
          throw new ExecutionException("Interrupted");
        }
      }
    }
  }

  /**
   * Each directory is quoted and its backslashes are doubled, so C:\out\sym becomes
   * "C:\\out\\sym". All paths are joined with spaces into a single settings append command.
   */
  private void setSymbols() throws ExecutionException {
    // Append the symbol directories to target.exec-search-paths.
    if (!mySymDirs.isEmpty()) {
      List<String> searchPaths = Lists.newArrayListWithExpectedSize(mySymDirs.size());
      for (File symDir: mySymDirs) {
        searchPaths.add("\"" + symDir.getAbsolutePath().replace("\\", "\\\\") + "\"");
      }
      String searchPathsStr = StringUtil.join(searchPaths, " ");
      LOG.info("Append target.exec-search-paths: " + searchPathsStr);
      executeConsoleCommand("settings append target.exec-search-paths " + searchPathsStr);
    }
  }

  @Override
  protected void sendCreateTargetRequest(@NotNull Protocol.CompositeRequest createTargetRequest) throws ExecutionException {
    // On Android the target has to be created without an executable path, so any non-empty path is
    // rejected before the request reaches the base driver.
    if (!createTargetRequest.getCreateTarget().getExePath().isEmpty()) {
      throw new IllegalStateException("Creating a target based on an executable path is not supported on Android");
    }
    super.sendCreateTargetRequest(createTargetRequest);
  }

  @NotNull
  @Override
  @SuppressWarnings("ConstantConditions")
  public Inferior loadForLaunch(@NotNull Installer installer, @Nullable String architectureId) {
    // Launching is never supported; sessions are started only through loadForAttach.
    throw new IllegalStateException("loadForLaunch is not supported on Android");
  }

  @NotNull
  @Override
  public Inferior loadForAttach(final int pid,
                                @NotNull ThrowableRunnable<ExecutionException> preAttach,
                                @NotNull ThrowableRunnable<ExecutionException> postAttach) throws ExecutionException {
    // The given postAttach callback runs only after the Android-specific initialization done by commonLoad below.
    final Inferior delegate = super.loadForAttach(pid);

    // The platform connection and the symbol search paths are set up right away, during this call,
    // before the returned Inferior is started.
    commonLoad();
    setSymbols();
    return new Inferior(this, 0) {
      @Override
      protected long startImpl() throws ExecutionException {
        preAttach.run();
        // delegate.start performs the actual attach. Its return value is passed on only after the
        // post-attach commands and postAttach succeed, so an exception from either one propagates
        // out of start.
        long ret = delegate.start();
        runPostAttachCommands();
        postAttach.run();
        return ret;
      }

      @Override
      protected void detachImpl() throws ExecutionException {
        // Detach and destroy are passed straight to the base inferior without Android-specific
        // steps.
        delegate.detach();
      }

      @Override
      protected boolean destroyImpl() throws ExecutionException {
        return delegate.destroy();
      }
    };
  }

  @Override
  public void setValuesFilteringEnabled(boolean enabled) throws ExecutionException {
    // The argument is ignored, so value filtering is always turned on.
    super.setValuesFilteringEnabled(true);
  }

  /**
   * Each command is trimmed and blank ones are skipped. An exception from executeConsoleCommand
   * stops the remaining commands in the list.
   */
  private void runCommands(@NotNull String name, @NotNull List<String> commands) throws ExecutionException {
    for (String cmd : commands) {
      String trimmed_cmd = cmd.trim();
      if (!trimmed_cmd.isEmpty()) {
        LOG.info(String.format("%s command: \"%s\"", name, trimmed_cmd));
        executeConsoleCommand(trimmed_cmd);
      }
    }
  }

  private void runStartupCommands() throws ExecutionException {
    runCommands("Startup", myStartupCommands);
  }

  private void runPostAttachCommands() throws ExecutionException {
    runCommands("Post attach", myPostAttachCommands);
  }

  @Override
  public boolean supportsWatchpoints() {
    // Always reports true whatever the device is; the missing read-only support on some ABIs is
    // handled by a warning in addWatchpoint.
    return true;
  }

  private void runEnvCommands() throws ExecutionException {
    // Reads the variables with suffix 0, 1, 2 and so on, and stops at the first missing index. If
    // _0 and _2 are set but _1 is not, only _0 runs. Unlike runCommands, the commands are not
    // trimmed.
    for (int i = 0;; ++i) {
      String envCommand = System.getenv(ENV_VAR_PREFIX + i);
      if (envCommand == null) {
        break;
      }
      LOG.info("Environment command: " + envCommand);
      executeConsoleCommand(envCommand);
    }
  }

  private void loadJObjectPrettyPrinterScripts() throws ExecutionException {
    // LLDB commands to load down Jstring Reader script.
    // LLDB script imported command Syntax:
    // command script import /path/to/file.py
    int deviceApiLevel = mySessionStarter.getDevice().getVersion().getApiLevel();
    String isDalvik = DeviceHelper.RuntimeVersion.DALVIK.equals(
      DeviceHelper.getRuntime(mySessionStarter.getDevice())) ? "True" : "False";
    File scriptPath = new File(ModulePathManager.getRepoLLDBPrettyPrinterScriptsFolder(), "jstring_reader.py");
    LOG.info("Loading startup script: " + scriptPath);
    // The script path is wrapped in quotes so that paths containing spaces still work with command
    // script import.
    executeConsoleCommand("command script import \"" + scriptPath + "\"");
    executeConsoleCommand(String.format("script jstring_reader.register(%d, %s)", deviceApiLevel, isDalvik));
    // The script is always imported; on clients where jobject pretty printers are turned off, only
    // its "JNI types" category is disabled afterwards.
    if (!myClientSupportsJobjectPrettyPrinters) {
      executeConsoleCommand("type category disable \"JNI types\"");
    }
  }

  private void connectPlatform() throws ExecutionException {
    if (myPlatformConnectURL == null) {
      myPlatformConnectURL = mySessionStarter.startServer();
    }
    LOG.info("Connecting to LLDB server: " + myPlatformConnectURL);
    LLDBDriver.ThrowIfNotValid<ProtocolResponses.ConnectPlatform_Res> responseHandler =
      new LLDBDriver.ThrowIfNotValid<>("Couldn't connect platform");
    Protocol.CompositeRequest connectPlatformReq =
      ProtobufMessageFactory.connectPlatform(PLATFORM_NAME, myPlatformConnectURL);
    // The reply handler records an invalid response, and throwIfNeeded turns it into an exception
    // after the reply arrives. If that exception is an LLDBDriverException, the retry loop in
    // commonLoad catches it.
    getProtobufClient().sendMessageAndWaitForReply(connectPlatformReq, ProtocolResponses.ConnectPlatform_Res.class, responseHandler);
    responseHandler.throwIfNeeded();
  }

  public boolean isCrashed() {
    return myCrashed;
  }

  public void setCrashed() {
    myCrashed = true;
  }

  @Override
  @NotNull
  public LLWatchpoint addWatchpoint(long threadId,
                                    int frameNumber,
                                    LLValue value,
                                    String expr,
                                    LLWatchpoint.Lifetime lifetime,
                                    final LLWatchpoint.AccessType accessType) throws ExecutionException, DebuggerCommandException {
    // This only warns the user. The watchpoint is still passed to the base driver with the READ
    // access type unchanged.
    if (accessType == LLWatchpoint.AccessType.READ && !myDeviceSupportsReadOnlyWatchpoints) {
      AndroidNotification.getInstance(myProject).showBalloon(
        "Read watchpoint not supported",
        "The target device does not support read watchpoints. The watchpoint will be treated as ANY.",
        NotificationType.WARNING);
    }
    if (!myReportedWatchpointsUsage) {
      myReportedWatchpointsUsage = true;
      LLDBUsageTracker.sessionUsedWatchpoints();
    }
    return super.addWatchpoint(threadId, frameNumber, value, expr, lifetime, accessType);
  }

  @Override
  protected void handleExited(int code) {
    // Base handling runs first; only then is the exit code reported to the tracker.
    super.handleExited(code);
    LLDBUsageTracker.frontendExited(code);
  }

  @Override
  protected void handleAttached(int pid) {
    // Only the first attach is recorded. Stopping the stopwatch makes any later handleAttached
    // call skip the timing.
    if (attachStopwatch.isRunning()) {
      attachStopwatch.stop();
      LLDBUsageTracker.storeLldbActionTime(LldbPercentileEstimator.Metric.ATTACH_TIME_MICROS,
                                           attachStopwatch.elapsed(TimeUnit.MICROSECONDS));
    }
    super.handleAttached(pid);
  }

  @Override
  @NotNull
  public LLBreakpoint addBreakpoint(String path, int line, @Nullable String condition)
    throws ExecutionException, DebuggerCommandException {
    // Time is recorded only when the base call returns normally; an exception skips the tracker
    // call. The other timed overrides below follow the same pattern.
    Stopwatch s = Stopwatch.createStarted();
    LLBreakpoint ret = super.addBreakpoint(path, line, condition);
    LLDBUsageTracker.storeLldbActionTime(LldbPercentileEstimator.Metric.ADD_BREAKPOINT_TIME_MICROS,
                                         s.elapsed(TimeUnit.MICROSECONDS));
    return ret;
  }

  @Override
  @Nullable
  public LLSymbolicBreakpoint addSymbolicBreakpoint(@NotNull SymbolicBreakpoint symBreakpoint) throws ExecutionException {
    Stopwatch s = Stopwatch.createStarted();
    LLSymbolicBreakpoint ret = super.addSymbolicBreakpoint(symBreakpoint);
    LLDBUsageTracker.storeLldbActionTime(LldbPercentileEstimator.Metric.ADD_SYMBOLIC_BREAKPOINT_TIME_MICROS,
                                         s.elapsed(TimeUnit.MICROSECONDS));
    return ret;
  }

  @Override
  @NotNull
  public ResultList<LLFrame> getFrames(long threadId, int from, int count, boolean untilFirstLineWithCode)
    throws ExecutionException, DebuggerCommandException {
    Stopwatch s = Stopwatch.createStarted();
    ResultList<LLFrame> ret = super.getFrames(threadId, from, count, untilFirstLineWithCode);
    LLDBUsageTracker.storeLldbActionTime(LldbPercentileEstimator.Metric.GET_FRAMES_TIME_MICROS,
                                         s.elapsed(TimeUnit.MICROSECONDS));
    return ret;
  }

  @NotNull
  @Override
  public List<LLValue> getVariables(long threadId, int frameIndex) throws ExecutionException, DebuggerCommandException {
    Stopwatch s = Stopwatch.createStarted();
    List<LLValue> ret = super.getVariables(threadId, frameIndex);
    LLDBUsageTracker.storeLldbActionTime(LldbPercentileEstimator.Metric.GET_VARIABLES_TIME_MICROS,
                                         s.elapsed(TimeUnit.MICROSECONDS));
    return ret;
  }

  @NotNull
  @Override
  public ResultList<LLValue> getVariableChildren(LLValue value, int from, int count) throws ExecutionException, DebuggerCommandException {
    Stopwatch s = Stopwatch.createStarted();
    ResultList<LLValue> ret = super.getVariableChildren(value, from, count);
    LLDBUsageTracker.storeLldbActionTime(LldbPercentileEstimator.Metric.GET_VARIABLE_CHILDREN_RANGE_TIME_MICROS,
                                         s.elapsed(TimeUnit.MICROSECONDS));
    return ret;
  }

  @Override
  public void stepOver(@Nullable Boolean stepByInstruction) throws ExecutionException {
    Stopwatch s = Stopwatch.createStarted();
    // stepOver, stepInto, stepOut and resume all record their time under the same step/resume
    // response metric.
    super.stepOver(stepByInstruction);
    LLDBUsageTracker.storeLldbActionTime(LldbPercentileEstimator.Metric.STEP_RESUME_RESPONSE_TIME_MICROS,
                                         s.elapsed(TimeUnit.MICROSECONDS));
  }

  @Override
  public void stepInto(boolean forceStepIntoFramesWithNoDebugInfo, @Nullable Boolean stepByInstruction) throws ExecutionException {
    Stopwatch s = Stopwatch.createStarted();
    super.stepInto(forceStepIntoFramesWithNoDebugInfo, stepByInstruction);
    LLDBUsageTracker.storeLldbActionTime(LldbPercentileEstimator.Metric.STEP_RESUME_RESPONSE_TIME_MICROS,
                                         s.elapsed(TimeUnit.MICROSECONDS));
  }

  @Override
  public void stepOut() throws ExecutionException {
    Stopwatch s = Stopwatch.createStarted();
    super.stepOut();
    LLDBUsageTracker.storeLldbActionTime(LldbPercentileEstimator.Metric.STEP_RESUME_RESPONSE_TIME_MICROS,
                                         s.elapsed(TimeUnit.MICROSECONDS));
  }

  @Override
  public boolean resume() throws ExecutionException {
    Stopwatch s = Stopwatch.createStarted();
    boolean ret = super.resume();
    LLDBUsageTracker.storeLldbActionTime(LldbPercentileEstimator.Metric.STEP_RESUME_RESPONSE_TIME_MICROS,
                                         s.elapsed(TimeUnit.MICROSECONDS));
    return ret;
  }

  @SuppressWarnings("UnnecessaryThis")
  public Pair<String, Boolean> executeConsoleCommandWithOutput(long threadId, int frameIndex, String command) throws ExecutionException {
    final Protocol.CompositeRequest request = ProtobufMessageFactory.handleConsoleCommand(threadId, frameIndex, command);
    final Ref<Pair<String, Boolean>> result = Ref.create();
    getProtobufClient().sendMessageAndWaitForReply(
      request, ProtocolResponses.HandleConsoleCommand_Res.class,
      reply -> {
        // The cast relies on the response class passed to sendMessageAndWaitForReply above.
        ProtocolResponses.HandleConsoleCommand_Res res = (ProtocolResponses.HandleConsoleCommand_Res)reply;
        if (res.hasOut()) {
          result.set(Pair.create(res.getOut(), true));
        }
        if (res.hasErr()) {
          result.set(Pair.create(res.getErr(), false));
        }
      });

    return result.get();
  }

  @Override
  public boolean supportsDisasm() {
    // Disassembly is always reported as unsupported for this driver.
    return false;
  }

  @Override
  public boolean supportsJumpToLine() {
    // Jump-to-line is offered only when both the client ABI check and the base driver allow it.
    return myClientSupportsJumpToLine && super.supportsJumpToLine();
  }
}
