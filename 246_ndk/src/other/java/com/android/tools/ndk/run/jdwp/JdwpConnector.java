/*
 * Attaches the IDE's Java debugger over JDWP to an Android client that a native debug session is
 * already debugging. If Java code fragments are queued, it makes the VM stop at a breakpoint it
 * plants, evaluates the fragments there, and then resumes. Connect runs internalConnect on the UI
 * thread through invokeAndWait, then blocks until the debug process reports attach or the shared
 * 30 second budget runs out. A context listener waits for the session's CONTEXT event, then
 * installs the pause handler (only if fragments are queued) and runs the session listeners once.
 * After attach, the handler plants breakpoints: on Instrumentation's constructor in launch mode,
 * otherwise on dump() methods reached by a dumpsys shell command; the first pause runs the
 * fragments, deletes those breakpoints and resumes.
 */
package com.android.tools.ndk.run.jdwp;

import com.android.ddmlib.Client;
import com.android.ddmlib.NullOutputReceiver;
import com.android.tools.idea.run.AndroidDebugState;
import com.android.tools.idea.run.AndroidSessionInfo;
import com.android.tools.idea.run.LaunchInfo;
import com.android.tools.ndk.run.ClientShellHelper;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.intellij.debugger.DebugEnvironment;
import com.intellij.debugger.DebugUIEnvironment;
import com.intellij.debugger.DebuggerManagerEx;
import com.intellij.debugger.DefaultDebugUIEnvironment;
import com.intellij.debugger.engine.DebugProcess;
import com.intellij.debugger.engine.DebugProcessAdapterImpl;
import com.intellij.debugger.engine.DebugProcessImpl;
import com.intellij.debugger.engine.DebugProcessListener;
import com.intellij.debugger.engine.DebuggerUtils;
import com.intellij.debugger.engine.SuspendContextImpl;
import com.intellij.debugger.engine.evaluation.EvaluateException;
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl;
import com.intellij.debugger.engine.evaluation.TextWithImports;
import com.intellij.debugger.engine.evaluation.TextWithImportsImpl;
import com.intellij.debugger.engine.requests.RequestManagerImpl;
import com.intellij.debugger.impl.DebuggerContextImpl;
import com.intellij.debugger.impl.DebuggerContextListener;
import com.intellij.debugger.impl.DebuggerSession;
import com.intellij.debugger.jdi.StackFrameProxyImpl;
import com.intellij.debugger.jdi.ThreadReferenceProxyImpl;
import com.intellij.debugger.ui.breakpoints.FilteredRequestor;
import com.intellij.debugger.ui.impl.watch.WatchItemDescriptor;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RemoteConnection;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ExecutionEnvironmentBuilder;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiClass;
import com.intellij.util.concurrency.FutureResult;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XExpression;
import com.intellij.xdebugger.evaluation.EvaluationMode;
import com.intellij.xdebugger.impl.breakpoints.XExpressionImpl;
import com.sun.jdi.ClassType;
import com.sun.jdi.Method;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.request.BreakpointRequest;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.android.dom.manifest.Activity;
import org.jetbrains.android.dom.manifest.Application;
import org.jetbrains.android.dom.manifest.Manifest;
import org.jetbrains.android.dom.manifest.Service;
import org.jetbrains.android.facet.AndroidFacet;
import org.jetbrains.annotations.NotNull;

/**
 * JdwpConnector attaches the Java debugger to the client.
 * Once the process pauses at one of its breakpoints, it runs any queued Java code fragments.
 */
public class JdwpConnector {
  /**
   * Class searched for in the VM in launch mode; a breakpoint goes on its no-argument constructor.
   */
  private static final String INSTRUMENTATION_CLASS = "android.app.Instrumentation";
  /**
   * Budget for waitForAttach, measured from the stopwatch Connect starts before reading the
   * connect result, so time spent in that read counts against it.
   */
  private static final long ATTACH_TIMEOUT_MS = 30_000;

  private final LaunchInfo myLaunchInfo;
  private final AndroidFacet myFacet;
  private final Client myClient;
  private final ClientShellHelper myClientShellHelper;
  private final XDebugSession myNativeDebugSession;
  /**
   * True selects setLaunchHooks (Instrumentation constructor); false selects setAttachHooks (dump
   * breakpoints plus a dumpsys command).
   */
  private final boolean myLaunchMode;

  // Java Code fragments supplied by the client that will be evaluated after the java debugger attaches
  private final List<CodeInjectionImpl> myCodeInjections = Lists.newLinkedList();

  /**
   * Flipped once runSessionCreatedListeners has run; read and written only under the
   * mySessionListeners lock, and afterwards addSessionListener asserts.
   */
  private boolean mySessionCreated = false;
  private final List<SessionListener> mySessionListeners = Lists.newLinkedList();

  /**
   * Every requestor created by setMethodBreakpoint, so the pause handler can delete all planted
   * breakpoints in one pass.
   */
  private final List<FilteredRequestor> myRequestors = Lists.newLinkedList();
  /**
   * Stays null until Connect gets a session back, which makes dispose a no-op before that point.
   */
  private DebuggerSession myDebuggerSession = null;

  private static final Logger LOG = Logger.getInstance(JdwpConnector.class);

  public JdwpConnector(@NotNull LaunchInfo launchInfo,
                       @NotNull AndroidFacet facet,
                       @NotNull Client client,
                       @NotNull ClientShellHelper clientShellHelper,
                       @NotNull XDebugSession nativeDebugSession,
                       boolean launchMode) {
    myLaunchInfo = launchInfo;
    myFacet = facet;
    myClient = client;
    myClientShellHelper = clientShellHelper;
    myNativeDebugSession = nativeDebugSession;
    myLaunchMode = launchMode;
  }

  /**
   * Builds a remote JDWP connection to the client's debugger port on localhost, wraps the native
   * session in a process handler, registers a context listener and attaches the VM. Every failure
   * path removes that listener before throwing, so a failed attempt leaves no listener reacting to
   * later debugger events.
   */
  private DebuggerSession internalConnect() throws ExecutionException {
    LOG.debug("internalConnect called");

    DebugUIEnvironment debugUIEnv;
    DebuggerSession debuggerSession;
    DebugProcessImpl debugProcess;
    DebugEnvironment modelEnvironment;
    NativeAwareDebugProcessHandler debugProcessHandler;
    DebuggerManagerEx debuggerManager;

    String debugPort = Integer.toString(myClient.getDebuggerListenPort());
    Project project = myLaunchInfo.env.getProject();
    RemoteConnection connection = new RemoteConnection(true, "localhost", debugPort, false);

    debugProcessHandler = new NativeAwareDebugProcessHandler(myNativeDebugSession);

    // Session info is read from the native session's process handler so the Java side can be
    // registered with the same descriptor, run configuration, executor and target.
    AndroidSessionInfo oldInfo =
      (AndroidSessionInfo)myNativeDebugSession.getDebugProcess().getProcessHandler().getUserData(AndroidSessionInfo.KEY);

    // When the native handler carries no session info, nothing is registered for the new handler
    // and the attach continues regardless.
    if (oldInfo != null) {
      AndroidSessionInfo.create(debugProcessHandler,
                                oldInfo.getDescriptor(),
                                oldInfo.getRunConfiguration(),
                                oldInfo.getExecutorId(),
                                oldInfo.getExecutorActionName(),
                                oldInfo.getExecutionTarget());
    }

    AndroidDebugState st = new AndroidDebugState(project, debugProcessHandler, connection, myLaunchInfo.consoleProvider);

    // Copies the launch environment and keeps its executor, so the Java session runs under the
    // same executor as the launch.
    ExecutionEnvironment env = new ExecutionEnvironmentBuilder(myLaunchInfo.env)
      .executor(myLaunchInfo.env.getExecutor())
      .build();

    debugUIEnv = new DefaultDebugUIEnvironment(env, st, st.getRemoteConnection(), false);
    modelEnvironment = debugUIEnv.getEnvironment();

    debuggerManager = DebuggerManagerEx.getInstanceEx(project);

    // The context manager reports changes for every session in the IDE, so the checks below act
    // only on a CONTEXT event from a session of this project whose name matches this
    // environment's.
    DebuggerContextListener contextListener = new DebuggerContextListener() {
      @Override
      public void changeEvent(@NotNull DebuggerContextImpl newContext, DebuggerSession.Event event) {
        DebuggerSession session = newContext.getDebuggerSession();
        if (session != null && project.equals(session.getProject()) &&
            // Make sure we're handling the event for our own session.
            session.getSessionName().equals(modelEnvironment.getSessionName()) &&
            event == DebuggerSession.Event.CONTEXT) {
          LOG.debug("Got CONTEXT event in JdwpConnector");
          // The listener removes itself on the first matching event, so pause-handler installation
          // and the session listeners run once per connect.
          debuggerManager.getContextManager().removeListener(this);

          // If we have some code injections setup a listener so we can evaluate them
          // after the java debugger attaches.
          if (!myCodeInjections.isEmpty())
            session.getProcess().addDebugProcessListener(new DebugProcessAdapterImplEx());

          // Session listeners run before startNotify; the isStartNotified guard keeps the handler
          // from being start-notified twice.
          runSessionCreatedListeners(session, debugUIEnv);
          if (!debugProcessHandler.isStartNotified()) {
            debugProcessHandler.startNotify();
          }
        }
      }
    };
    debuggerManager.getContextManager().addListener(contextListener);

    // We should have what we need now to launch a debugging session;
    // after this method call is successful we can expect the listener above to fire
    try {
      debuggerSession = debuggerManager.attachVirtualMachine(modelEnvironment);
    }
    catch (ExecutionException | RuntimeException e) {
      // Without removal here, the listener would stay registered after a failed attach and could
      // fire for a later session with the same name.
      debuggerManager.getContextManager().removeListener(contextListener);
      throw e;
    }

    if (debuggerSession == null) {
      debuggerManager.getContextManager().removeListener(contextListener);
      throw new ExecutionException("Debugger session could not attach");
    }

    // The handler is linked to the session's process before the detached check below, which may
    // dispose the session.
    debugProcessHandler.addDetachListener(debuggerSession.getProcess());

    debugProcess = debuggerSession.getProcess();
    // Attach can succeed and the process still drop at once; in that case the new session is
    // disposed and the listener removed before reporting failure.
    if (debugProcess.isDetached() || debugProcess.isDetaching()) {
      debuggerManager.getContextManager().removeListener(contextListener);
      debuggerSession.dispose();
      throw new ExecutionException("Debug process has been detached");
    }

    LOG.debug("internalConnect completed successfully");
    return debuggerSession;
  }

  /**
   * Attach and detach callbacks set flags under myLock and wake the waiter blocked on the same
   * monitor, so a state change is never lost between the check and the wait.
   */
  private static class WaitForAttachListener implements DebugProcessListener {
    private final Object myLock = new Object();
    private boolean myAttached = false;
    private boolean myDetached = false;

    /**
     * @return true on attach; false on detach
     */
    public boolean waitForJdwpAttach(Stopwatch stopwatch) throws InterruptedException, TimeoutException {
      // The loop re-checks both flags after every wake-up, because wait may return spuriously or
      // on timeout. Each pass waits only for the remaining budget: with 12,000 ms elapsed it waits
      // up to 18,000 ms. At 30,000 ms or more it throws first, so wait never gets zero, which
      // would mean waiting forever.
      synchronized(myLock) {
        while (!myAttached && !myDetached) {
          long elapsed = stopwatch.elapsed(TimeUnit.MILLISECONDS);
          if (ATTACH_TIMEOUT_MS <= elapsed) throw new TimeoutException("Timed out waiting for java debugger to attach");
          myLock.wait(ATTACH_TIMEOUT_MS - elapsed);
        }
        // If both flags are set, detach wins and the result is false.
        return !myDetached;
      }
    }

    @Override
    public void processAttached(DebugProcess process) {
      synchronized(myLock) {
        myAttached = true;
        myLock.notifyAll();
      }
    }

    @Override
    public void processDetached(DebugProcess process, boolean closedByUser) {
      synchronized(myLock) {
        myDetached = true;
        myLock.notifyAll();
      }
    }
  }

  /**
   * The listener is registered before isAttached is checked, so an attach event arriving between
   * the check and the wait is still seen. If the process is already attached it returns without
   * waiting; if it is detached or detaching it fails at once.
   */
  private static void waitForAttach(DebugProcess process, Stopwatch stopwatch) throws InterruptedException, TimeoutException, ExecutionException {
    WaitForAttachListener listener = new WaitForAttachListener();
    try {
      process.addDebugProcessListener(listener);
      if (!process.isAttached() && (process.isDetached() || process.isDetaching() || !listener.waitForJdwpAttach(stopwatch)))
        throw new ExecutionException("Java debugger detached or detaching");
    } finally {
      // Unregistered on every path, including timeout and interrupt, so the short-lived listener
      // never outlives the wait.
      process.removeDebugProcessListener(listener);
    }
  }

  /**
   * Blocks the caller until the Java debugger is attached. Every failure, including timeout and
   * interruption, surfaces as the IDE's ExecutionException, and the original cause is kept where
   * there is one.
   */
  public void Connect() throws ExecutionException {
    LOG.debug("Connecting");
    FutureResult<DebuggerSession> connectResult = new FutureResult<DebuggerSession>();
    // internalConnect runs on the UI thread with ModalityState.any so it is not held back by an
    // open modal dialog. Its checked exception is carried through the future rather than thrown
    // from the runnable.
    ApplicationManager.getApplication().invokeAndWait(() -> {
      try {
        connectResult.set(internalConnect());
      }
      catch (ExecutionException e) {
        connectResult.setException(e);
      }
      }, ModalityState.any());
    try {
      Stopwatch stopwatch = Stopwatch.createStarted();
      // invokeAndWait has already returned, so the future is normally complete; the 30 s bound is
      // a backstop, and the stopwatch started just before it gives waitForAttach whatever budget
      // remains.
      myDebuggerSession = connectResult.get(30000, TimeUnit.MILLISECONDS);
      waitForAttach(myDebuggerSession.getProcess(), stopwatch);
    } catch (TimeoutException e) {
      LOG.info("Timed out waiting for java debugger attach", e);
      throw new ExecutionException(e);
    } catch (InterruptedException e) {
      LOG.info("Interrupted while waiting for java debugger attach", e);
      throw new ExecutionException(e);
    } catch (java.util.concurrent.ExecutionException e) {
      LOG.info("ExecutionException waiting for internalConnect result", e);
      Throwable cause = e.getCause();
      if (cause instanceof ExecutionException) throw (ExecutionException) cause;
      throw new ExecutionException(e);
    }
  }

  /**
   * Queues a fragment for evaluation at the first pause and returns the same object whose result
   * future runCodeInjections completes. Fragments must be queued before the session's CONTEXT
   * event, because that is when the queue is checked to decide whether to install the pause
   * handler.
   */
  public CodeInjection injectCodeFragment(@NotNull String codeFragment) {
    CodeInjectionImpl codeInjection = new CodeInjectionImpl(codeFragment);
    myCodeInjections.add(codeInjection);
    return codeInjection;
  }

  /**
   * Installed only when fragments are queued. On attach it plants the mode-specific breakpoints;
   * on the first pause it evaluates the fragments, removes the breakpoints and resumes the VM.
   */
  private class DebugProcessAdapterImplEx extends DebugProcessAdapterImpl {
    @Override
    public void paused(final SuspendContextImpl suspendContext) {
      LOG.info("Process is paused");
      DebugProcessImpl dbgProcess = suspendContext.getDebugProcess();
      // The handler removes itself before doing work, so only the first pause runs the injections;
      // later pauses are left to the debugger as usual.
      dbgProcess.removeDebugProcessListener(this);
      runCodeInjections(suspendContext);

      // Delete the breakpoints we created
      RequestManagerImpl requestManager = dbgProcess.getRequestsManager();
      // The planted breakpoints are deleted before resuming, so later calls into those methods do
      // not stop the process again.
      for (FilteredRequestor requestor : myRequestors) {
        requestManager.deleteRequest(requestor);
      }

      // Finally, resume execution
      dbgProcess.getManagerThread().schedule(dbgProcess.createResumeCommand(suspendContext));
    }

    @Override
    public void processAttached(DebugProcessImpl process) {
      LOG.info("Attached to process");

      try {
        if (myLaunchMode) {
          setLaunchHooks(process);
        } else {
          setAttachHooks(process);
        }
      } catch (ExecutionException e) {
        fail(e.getMessage());
        LOG.warn(e);
      }
    }

    /**
     * Sets a breakpoint on the no-argument constructor of Instrumentation. The class must already
     * be loaded in the VM, otherwise this throws.
     */
    private void setLaunchHooks(@NotNull DebugProcessImpl process) throws ExecutionException {
      // Find Instrumentation class
      List<ReferenceType> refs = process.getVirtualMachineProxy().classesByName(INSTRUMENTATION_CLASS);
      if (refs.isEmpty()) {
        throw new ExecutionException("Failed to find Instrumentation class in VM");
      }
      // Takes the first matching ReferenceType if the name is loaded by more than one class
      // loader.
      ClassType classClassType = (ClassType)refs.get(0);

      // Find ctor
      Method ctor = DebuggerUtils.findMethod(classClassType, "<init>", "()V");
      if (ctor == null) {
        throw new ExecutionException("Failed to find Instrumentation default constructor");
      }

      // Set ctor breakpoint
      setMethodBreakpoint(process.getRequestsManager(), ctor);
    }

    /**
     * Manifest access needs a read action. It collects the qualified names of declared activities
     * and services whose classes resolve. Activities are tried first; services are tried only when
     * no activity dump breakpoint could be set.
     */
    private void setAttachHooks(@NotNull DebugProcessImpl process) throws ExecutionException {
      // install breakpoints on the dump() methods of the app's activities, or else of its services.
      List<String> activities = Lists.newLinkedList();
      List<String> services = Lists.newLinkedList();
      ApplicationManager.getApplication().runReadAction((Runnable)() -> {
        Manifest manifest = Manifest.getMainManifest(myFacet);
        assert manifest != null;
        Application app = manifest.getApplication();
        for (Activity activity : app.getActivities()) {
          PsiClass activityClass = activity.getActivityClass().getValue();
          if (activityClass != null) {
            activities.add(activityClass.getQualifiedName());
          }
        }
        for (Service service : app.getServices()) {
          PsiClass serviceClass = service.getServiceClass().getValue();
          if (serviceClass != null) {
            services.add(serviceClass.getQualifiedName());
          }
        }
      });

      RequestManagerImpl requestManager = process.getRequestsManager();

      boolean activitiesSet = setDumpBreakpoints(process, requestManager, activities);
      // Short-circuit evaluation means services are looked up only when no activity breakpoint was
      // set, and both failing aborts the hooks.
      if (!activitiesSet && !setDumpBreakpoints(process, requestManager, services)) {
        throw new ExecutionException("Failed to set dump breakpoints");
      }

      // Now fire up appropriate dumpsys command
      try {
        // The command follows the breakpoint set that succeeded: with activity breakpoints it runs
        // "dumpsys activity <package>", otherwise "dumpsys activity service <package>". That is
        // meant to make the app call dump() and hit a breakpoint.
        String cmd = activitiesSet ? "dumpsys activity" : "dumpsys activity service";
        String packageName = myClientShellHelper.getPackageName();
        // Output is discarded with NullOutputReceiver; the command matters only for its side
        // effect in the app process.
        myClient.getDevice().executeShellCommand(String.format("%s %s", cmd, packageName), new NullOutputReceiver());
      } catch (Exception e) {
        LOG.warn(e);
        throw new ExecutionException("dumpsys failed", e);
      }
    }

    /**
     * Breakpoint goes at the method's own location, behind a requestor keyed on the declaring
     * class name, and the requestor is recorded so the pause handler can delete it.
     */
    private void setMethodBreakpoint(@NotNull RequestManagerImpl requestManager, @NotNull Method method) {
      // Create filtered requestor
      String className = method.location().declaringType().name();
      FilteredRequestor requestor = new InstrumentationStopRequestor(className);

      // Create/enable a breakpoint request
      BreakpointRequest br = requestManager.createBreakpointRequest(requestor, method.location());
      requestManager.enableRequest(br);
      myRequestors.add(requestor);
    }

    /**
     * Returns true if at least one breakpoint was placed. Names whose classes are not loaded in
     * the VM, or that have no dump method, are logged and skipped.
     */
    private boolean setDumpBreakpoints(@NotNull DebugProcessImpl process,
                                       @NotNull RequestManagerImpl requestManager,
                                       @NotNull List<String> classNames) {
      boolean result = false;
      Set<Method> methods = Sets.newHashSet();

      for (String className : classNames) {
        List<ReferenceType> activityRefs = process.getVirtualMachineProxy().classesByName(className);
        if (activityRefs.isEmpty()) {
          LOG.info("Did not find any classes with name : " + className);
          continue;
        }

        ClassType activityClassType = (ClassType)activityRefs.get(0);
        // A null signature means the lookup matches by name alone.
        Method dump = DebuggerUtils.findMethod(activityClassType, "dump", null);
        if (dump == null) {
          LOG.info("Did not find 'dump' method in class '" + className + "'");
          continue;
        }
        // Guards against placing a second breakpoint when two class names resolve to the same
        // Method.
        if (methods.contains(dump)) continue; // duplicate

        setMethodBreakpoint(requestManager, dump);
        methods.add(dump);
        result = true;
      }

      return result;
    }

    /**
     * All queued injection futures receive the same exception instance.
     */
    private void fail(@NotNull String errorMessage) {
      Throwable e = new ExecutionException(errorMessage);
      for (CodeInjectionImpl codeInjection : myCodeInjections) {
        FutureResult<Void> resultFuture = codeInjection.getResultFuture();
        resultFuture.setException(e);
      }
    }

  }

  /**
   * Evaluates each queued fragment, in queue order, in the top frame of the suspended thread. Each
   * fragment's future completes with either null or the evaluation error before the code moves on.
   */
  private void runCodeInjections(final SuspendContextImpl suspendContext) {
    DebugProcessImpl dbgProcess = suspendContext.getDebugProcess();
    ThreadReferenceProxyImpl threadRefProxy = suspendContext.getThread();
    assert threadRefProxy != null;
    for (CodeInjectionImpl codeInjection : myCodeInjections) {
      FutureResult<Void> resultFuture = codeInjection.getResultFuture();

      // Setup descriptor and evaluation context
      LOG.info("Evaluating expression: " + codeInjection.getCodeFragment());
      Date startTime = new Date();
      XExpression expr = XExpressionImpl.fromText(codeInjection.getCodeFragment(), EvaluationMode.CODE_FRAGMENT);
      TextWithImports text = TextWithImportsImpl.fromXExpression(expr);
      WatchItemDescriptor descriptor = new WatchItemDescriptor(dbgProcess.getProject(), text);
      try {
        // Frame 0 is the innermost frame of the paused thread, i.e. the location of the breakpoint
        // that stopped it.
        StackFrameProxyImpl stackFrameProxy = threadRefProxy.frame(0);
        EvaluationContextImpl evaluationContext = new EvaluationContextImpl(suspendContext, stackFrameProxy);
        descriptor.setContext(evaluationContext);
        // The descriptor evaluates its text when the context is set, so this timing covers the
        // evaluation itself.
        LOG.info("Evaluation took " + (new Date().getTime() - startTime.getTime()) + " ms");

        // Done, install any evaluation errors and signal completion
        EvaluateException exception = descriptor.getEvaluateException();
        // A failure counts only when the descriptor has an error and no value; any other outcome
        // completes the future with null.
        if ((exception != null) && (descriptor.getValue() == null)) {
          resultFuture.setException(exception);
          LOG.error("Failed to evaluate expression: " + exception.getMessage());
        }
        else {
          resultFuture.set(null);
        }
      }
      catch (EvaluateException e) {
        resultFuture.setException(e);
        LOG.error(e);
      }
      finally {
        // In finally, so this runs after success and after an EvaluateException alike, and always
        // before the next fragment is evaluated and before paused schedules the resume.
        codeInjection.waitForResume();
      }
    }
  }

  /**
   * Disposes the Java session's execution console and then the session itself; does nothing if
   * Connect never produced a session.
   */
  public void dispose() {
    if (null != myDebuggerSession) {
      Disposer.dispose(myDebuggerSession.getProcess().getExecutionResult().getExecutionConsole());
      myDebuggerSession.dispose();
    }
  }

  public interface SessionListener {
    void sessionCreated(@NotNull DebuggerSession debuggerSession, @NotNull DebugUIEnvironment debugUIEnv);
  }

  /**
   * Runs each pending listener once, then clears the list and marks the session created so the
   * listener list is not used again.
   */
  private void runSessionCreatedListeners(DebuggerSession debuggerSession, DebugUIEnvironment debugUIEnv) {
    synchronized (mySessionListeners) {
      assert !mySessionCreated;
      for (SessionListener listener : mySessionListeners) {
        listener.sessionCreated(debuggerSession, debugUIEnv);
      }
      mySessionListeners.clear();
      mySessionCreated = true;
    }
  }

  /**
   * Listeners must be added before the session is created; a late addition trips the assertion
   * when assertions are on, and otherwise the listener is never called.
   */
  public void addSessionListener(@NotNull SessionListener sessionListener) {
    synchronized (mySessionListeners) {
      assert !mySessionCreated;
      mySessionListeners.add(sessionListener);
    }
  }
}
