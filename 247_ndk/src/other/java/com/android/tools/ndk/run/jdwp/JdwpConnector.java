/*
 * Attaches the IDE's Java debugger to an Android client process and can run queued code fragments
 * inside the app once a breakpoint pauses it. Connect runs internalConnect on the UI thread, which
 * listens for the new debugger session, matches it by project and by the client's debugger listen
 * port, notifies session listeners once, and starts the session. Connect then blocks within one
 * 30-second budget, first for the session and then for the JDWP attach. If fragments were queued
 * before the session is matched, a process listener sets breakpoints on attach, evaluates every
 * fragment on the first pause, deletes those breakpoints and resumes. Session listeners must be
 * added, and fragments queued, before the session is matched.
 */
package com.android.tools.ndk.run.jdwp;

import com.android.ddmlib.Client;
import com.android.ddmlib.IDevice;
import com.android.ddmlib.NullOutputReceiver;
import com.android.tools.idea.run.LaunchInfo;
import com.android.tools.idea.run.debug.StartJavaDebuggerKt;
import com.android.tools.ndk.run.ClientShellHelper;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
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
import com.intellij.debugger.impl.DebuggerManagerListener;
import com.intellij.debugger.impl.DebuggerSession;
import com.intellij.debugger.jdi.StackFrameProxyImpl;
import com.intellij.debugger.jdi.ThreadReferenceProxyImpl;
import com.intellij.debugger.ui.breakpoints.FilteredRequestor;
import com.intellij.debugger.ui.impl.watch.WatchItemDescriptor;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiClass;
import com.intellij.util.concurrency.FutureResult;
import com.intellij.util.messages.MessageBusConnection;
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

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.android.dom.manifest.Activity;
import org.jetbrains.android.dom.manifest.Application;
import org.jetbrains.android.dom.manifest.Manifest;
import org.jetbrains.android.dom.manifest.Service;
import org.jetbrains.android.facet.AndroidFacet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.AsyncPromise;

public class JdwpConnector {

  /**
   * Told about the matched session and the run profile name; each registered listener is called
   * once, under the listener lock, and the list is then cleared.
   */
  public interface SessionListener {
    void sessionCreated(@NotNull DebuggerSession debuggerSession, @NotNull final String sessionName);
  }

  private final static String INSTRUMENTATION_CLASS = "android.app.Instrumentation";
  /**
   * One budget shared by both waits in Connect, because the same stopwatch is passed on to
   * waitForAttach.
   */
  private final static long ATTACH_TIMEOUT_MS = 30 * 1000;

  private final LaunchInfo myLaunchInfo;
  private final AndroidFacet myFacet;
  private final Client myClient;
  private final ClientShellHelper myClientShellHelper;
  /**
   * Chooses Instrumentation-constructor hooks over dump hooks, makes the app be force-stopped when
   * the debug process ends, and is passed negated to the debugger start call.
   */
  private final boolean myLaunchMode;

  /**
   * Checked when the session is matched: if it is empty then, no pause listener is added and
   * fragments queued later are not evaluated by this connector.
   */
  private final List<CodeInjectionImpl> myCodeInjections = Lists.newLinkedList();

  /**
   * Guarded by the monitor of mySessionListeners; once true, addSessionListener and a second
   * runSessionCreatedListeners both trip their asserts.
   */
  private boolean mySessionCreated = false;
  private final List<SessionListener> mySessionListeners = Lists.newLinkedList();
  /**
   * Filled by setMethodBreakpoint and deleted on the first pause, so each hook can stop the app
   * only once.
   */
  private final List<FilteredRequestor> myRequestors = Lists.newLinkedList();

  /**
   * Set by Connect once the session future completes; stays null otherwise, which makes dispose do
   * nothing.
   */
  private DebuggerSession myDebuggerSession = null;

  private static final Logger LOG = Logger.getInstance(JdwpConnector.class);

  public JdwpConnector(@NotNull final LaunchInfo launchInfo,
                       @NotNull final AndroidFacet facet,
                       @NotNull final Client client,
                       @NotNull final ClientShellHelper clientShellHelper,
                       final boolean launchMode) {
    myLaunchInfo = launchInfo;
    myFacet = facet;
    myClient = client;
    myClientShellHelper = clientShellHelper;
    myLaunchMode = launchMode;
  }

  /**
   * The bus subscription lives until a matching session arrives, the start call throws, or its
   * promise fails; each of these paths disconnects it.
   */
  private AsyncPromise<DebuggerSession> internalConnect() throws ExecutionException {
    LOG.debug("internalConnect called");

    final Project project = myLaunchInfo.env.getProject();

    // Wait until client.getDebuggerListenPort matches session process debugger port.
    MessageBusConnection busConnection = project.getMessageBus().connect();
    // Subscribed before the debugger is started, so a session created during the start call is not
    // missed.
    busConnection.subscribe(DebuggerManagerListener.TOPIC, new DebuggerManagerListener() {
      @Override
      public void sessionCreated(DebuggerSession session) {
        // The project may hold other debugger sessions; only one whose debugger address, parsed as
        // a port, equals this client's listen port is taken, e.g. address "8600" for a client
        // listening on 8600.
        if (project.equals(session.getProject()) && myClient.getDebuggerListenPort() == Integer.parseInt(session.getProcess().getConnection().getDebuggerAddress())) {
          LOG.debug("session is created");

          // Disconnected first so a later session cannot re-enter this handler and trip the assert
          // in runSessionCreatedListeners.
          busConnection.disconnect();
          if (!myCodeInjections.isEmpty()) {
            session.getProcess().addDebugProcessListener(new DebugProcessAdapterImplEx());
          }

          runSessionCreatedListeners(session);

          // startNotify is delayed until the java debugger session is created.
          ProcessHandler debugProcessHandler = session.getProcess().getProcessHandler();
          if (!debugProcessHandler.isStartNotified()) {
            debugProcessHandler.startNotify();
          }
        }
      }
    });

    // Invoked when the debug process is destroyed.
    Function1<IDevice, Unit> onDebugProcessDestroyed = (device) -> {
      if (myLaunchMode) {
        // In launch mode, stop the app once the debugging session ends.
        device.forceStop(myClientShellHelper.getPackageName());
      }
      return Unit.INSTANCE;
    };

    String sessionName = myLaunchInfo.env.getRunProfile().getName();

    AsyncPromise<DebuggerSession> promise;
    try {
      promise = StartJavaDebuggerKt.startAndroidJavaDebuggerSession(project, myClient, sessionName, null, null, onDebugProcessDestroyed, !myLaunchMode);
    }
    catch (Throwable t) {
      busConnection.disconnect();
      throw t;
    }
    // Connect only forwards success, so after a failure here its wait ends by timing out.
    promise.onError(t -> busConnection.disconnect());
    return promise;
  }

  public void Connect() throws ExecutionException {
    LOG.debug("Connecting");

    final FutureResult<DebuggerSession> connectResult = new FutureResult<>();

    // ModalityState.any lets internalConnect run on the UI thread even while a modal dialog is
    // showing; this thread blocks until it has run.
    ApplicationManager.getApplication().invokeAndWait(() -> {
      try {
        internalConnect().onSuccess(connectResult::set);
      } catch (ExecutionException e) {
        // A synchronous failure is stored in the future so the get below rethrows it.
        connectResult.setException(e);
      }
    }, ModalityState.any());

    try {
      Stopwatch sw = Stopwatch.createStarted();
      // The session wait may use the whole budget; whatever remains goes to the attach wait, e.g.
      // a session after 12 s leaves 18 s.
      myDebuggerSession = connectResult.get(ATTACH_TIMEOUT_MS, TimeUnit.MILLISECONDS);
      waitForAttach(myDebuggerSession.getProcess(), sw);
    }
    catch (TimeoutException e) {
      LOG.info("Timed out waiting for java debugger attach", e);
      throw new ExecutionException(e);
    }
    catch (InterruptedException e) {
      LOG.info("Interrupted while waiting for java debugger attach", e);
      throw new ExecutionException(e);
    }
    catch (java.util.concurrent.ExecutionException e) {
      LOG.info("ExecutionException waiting for internalConnect result", e);
      // The future wraps the failure; an IntelliJ ExecutionException from internalConnect is
      // rethrown as is, anything else is wrapped.
      Throwable cause = e.getCause();
      if (cause instanceof ExecutionException) {
        throw (ExecutionException)cause;
      }
      else {
        throw new ExecutionException(e);
      }
    }
  }

  /**
   * Returns normally once the process is attached, throws ExecutionException when it is or becomes
   * detached, and TimeoutException when the stopwatch passes the budget.
   */
  private static void waitForAttach(DebugProcess process, Stopwatch stopwatch)
    throws InterruptedException, TimeoutException, ExecutionException {
    WaitForAttachListener listener = new WaitForAttachListener();
    try {
      // The listener is registered before the state checks, so an attach that lands between the
      // check and the wait still sets its flag.
      process.addDebugProcessListener(listener);
      // An already attached process returns at once; a detached or detaching one fails without
      // waiting.
      if (!process.isAttached() && (process.isDetached() || process.isDetaching() || !listener.waitForJdwpAttach(stopwatch))) {
        throw new ExecutionException("Java debugger detached or detaching");
      }
    }
    finally {
      // Removed on every exit, timeout and interrupt included.
      process.removeDebugProcessListener(listener);
    }
  }

  private void runSessionCreatedListeners(DebuggerSession debuggerSession) {
    synchronized (mySessionListeners) {
      assert !mySessionCreated;

      for (SessionListener listener : mySessionListeners) {
        listener.sessionCreated(debuggerSession, myLaunchInfo.env.getRunProfile().getName());
      }

      // We are setting mySessionCreated to true before releasing lock since we have just invoked listeners with the new session
      mySessionListeners.clear();
      // Set before the lock is released so addSessionListener cannot slip a listener in that would
      // never be called.
      mySessionCreated = true;
    }
  }

  /**
   * The returned handle's result future is completed by runCodeInjections or fail; the list is not
   * locked, so queue fragments before calling Connect.
   */
  public CodeInjection injectCodeFragment(@NotNull String codeFragment) {
    CodeInjectionImpl codeInjection = new CodeInjectionImpl(codeFragment);
    myCodeInjections.add(codeInjection);
    return codeInjection;
  }

  /**
   * Runs inside paused and evaluates fragments in queue order, one at a time, in the top frame of
   * the suspended thread, which is the breakpoint's method.
   */
  private void runCodeInjections(final SuspendContextImpl suspendContext) {
    final DebugProcessImpl dbgProcess = suspendContext.getDebugProcess();
    final ThreadReferenceProxyImpl threadRefProxy = suspendContext.getThread();
    assert (threadRefProxy != null);
    for (final CodeInjectionImpl codeInjection : myCodeInjections) {
      final FutureResult<Void> resultFuture = codeInjection.getResultFuture();
      LOG.info("Evaluating expression: " + codeInjection.getCodeFragment());
      final Date startTime = new Date();

      final XExpression expr = XExpressionImpl.fromText(codeInjection.getCodeFragment(), EvaluationMode.CODE_FRAGMENT);
      final TextWithImports text = TextWithImportsImpl.fromXExpression(expr);
      final WatchItemDescriptor descriptor = new WatchItemDescriptor(dbgProcess.getProject(), text);

      try {
        final StackFrameProxyImpl stackFrameProxy = threadRefProxy.frame(0);
        final EvaluationContextImpl evaluationContext = new EvaluationContextImpl(suspendContext, stackFrameProxy);

        // Evaluation happens within setContext, which is why the time is logged after it and the
        // outcome is read back from the descriptor.
        descriptor.setContext(evaluationContext);

        LOG.info("Evaluation took "  + (new Date().getTime() - startTime.getTime()) + " ms");

        EvaluateException exception = descriptor.getEvaluateException();
        // Counted as a failure only when an exception was recorded and no value was produced;
        // otherwise the future completes with null.
        if ((exception != null) && (descriptor.getValue() == null)) {
          resultFuture.setException(exception);
          LOG.error("Failed to evaluate expression: " + exception.getMessage());
        } else {
          resultFuture.set(null);
        }

      } catch (EvaluateException e) {
        resultFuture.setException(e);
        LOG.error(e);
      } finally {
        // Runs even after a failed evaluation, so every injection reaches waitForResume before the
        // next fragment is evaluated and before the process resumes.
        codeInjection.waitForResume();
      }
    }
  }

  /**
   * Disposes the execution console and then the session; does nothing if Connect never obtained
   * one.
   */
  public void dispose() {
    if (myDebuggerSession != null) {
      Disposer.dispose(myDebuggerSession.getProcess().getExecutionResult().getExecutionConsole());
      myDebuggerSession.dispose();
    }
  }

  public void addSessionListener(@NotNull SessionListener sessionListener) {
    synchronized (mySessionListeners) {
      // We can only add a listener if the new session has not yet been initiated.
      assert !mySessionCreated;

      mySessionListeners.add(sessionListener);
    }
  }

  /**
   * Added to the debug process only when fragments were queued; sets the hooks on attach and runs
   * the fragments on the first pause.
   */
  private class DebugProcessAdapterImplEx extends DebugProcessAdapterImpl {

    @Override
    public void paused(final SuspendContextImpl suspendContext) {
      LOG.info("Process is paused");

      final DebugProcessImpl dbgProcess = suspendContext.getDebugProcess();
      // Removed first so only the first pause runs injections, even if another breakpoint is hit
      // later.
      dbgProcess.removeDebugProcessListener(this);

      runCodeInjections(suspendContext);

      final RequestManagerImpl requestManager = dbgProcess.getRequestsManager();
      // Deleted before resuming so the hooked methods do not suspend the app again.
      for (final FilteredRequestor requestor : myRequestors) {
        requestManager.deleteRequest(requestor);
      }

      // Resume is scheduled on the debugger manager thread after all fragments have been handled.
      dbgProcess.getManagerThread().schedule(dbgProcess.createResumeCommand(suspendContext));
    }

    @Override
    public void processAttached(DebugProcessImpl process) {
      LOG.info("Attached to process");
      try {
        if (myLaunchMode) {
          setLaunchHooks(process);
        }
        else {
          setAttachHooks(process);
        }
      }
      catch (ExecutionException e) {
        // No breakpoint will pause the app, so every queued injection's future gets this error.
        fail(e.getMessage());
        LOG.warn(e);
      }
    }

    private void setLaunchHooks(@NotNull DebugProcessImpl process) throws ExecutionException {
      // Uses the first class loaded under that name; the breakpoint goes on its no-argument
      // constructor, named "<init>" with descriptor "()V".
      List<ReferenceType> refs = process.getVirtualMachineProxy().classesByName(INSTRUMENTATION_CLASS);
      if (refs.isEmpty()) {
        throw new ExecutionException("Failed to find Instrumentation class in VM");
      }

      ClassType classClassType = (ClassType)refs.get(0);
      Method ctor = DebuggerUtils.findMethod(classClassType, "<init>", "()V");
      if (ctor == null) {
        throw new ExecutionException("Failed to find Instrumentation default constructor");
      }

      setMethodBreakpoint(process.getRequestsManager(), ctor);
    }

    private void setAttachHooks(@NotNull DebugProcessImpl process) throws ExecutionException {
      List<String> activities = Lists.newLinkedList();
      List<String> services = Lists.newLinkedList();
      // Manifest PSI is read inside a read action; components whose class does not resolve are
      // skipped.
      ApplicationManager.getApplication().runReadAction(() -> {
        Manifest manifest = Manifest.getMainManifest(myFacet);
        assert (manifest != null);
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

      // First try with just activities, and if they're not found, try looking for services.
      boolean activitiesSet = setDumpBreakpoints(process, requestManager, activities);
      // Services are tried only when no activity dump breakpoint could be set; failing both ends
      // the attach hooks with an error.
      if (!activitiesSet && !setDumpBreakpoints(process, requestManager, services)) {
        throw new ExecutionException("Failed to set dump breakpoints");
      }

      try {
        // Picks the dumpsys form matching the breakpoints set, e.g. "dumpsys activity service
        // com.example.app" when only service dumps are hooked; the command is what reaches the
        // dump methods.
        String cmd = activitiesSet ? "dumpsys activity" : "dumpsys activity service";
        String packageName = myClientShellHelper.getPackageName();
        // Output is discarded; only a failure to run the command matters.
        myClient.getDevice().executeShellCommand(String.format("%s %s", cmd, packageName), new NullOutputReceiver());
      }
      catch (Exception e) {
        LOG.warn(e);
        throw new ExecutionException("dumpsys failed", e);
      }
    }

    /**
     * Places the breakpoint at the method's location and records its requestor so paused can
     * delete it.
     */
    private void setMethodBreakpoint(@NotNull RequestManagerImpl requestManager, @NotNull Method method) {
      String className = method.location().declaringType().name();
      FilteredRequestor requestor = new InstrumentationStopRequestor(className);
      BreakpointRequest br = requestManager.createBreakpointRequest(requestor, method.location());
      requestManager.enableRequest(br);
      myRequestors.add(requestor);
    }

    /**
     * Returns true when at least one breakpoint was set; classes not loaded in the VM or without a
     * dump method are logged and skipped.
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
        // A null signature matches dump by name alone.
        Method dump = DebuggerUtils.findMethod(activityClassType, "dump", null);
        if (dump == null) {
          LOG.info("Did not find 'dump' method in class '" + className + "'");
          continue;
        }

        // Two classes resolving to the same dump Method get one breakpoint, not two.
        if (methods.contains(dump)) {
          continue;
        }

        setMethodBreakpoint(requestManager, dump);
        methods.add(dump);
        result = true;
      }
      return result;
    }

    private void fail(@NotNull String errorMessage) {
      Throwable e = new ExecutionException(errorMessage);
      for (CodeInjectionImpl codeInjection : myCodeInjections) {
        final FutureResult<Void> resultFuture = codeInjection.getResultFuture();
        resultFuture.setException(e);
      }
    }
  }

  /**
   * Bridges debugger callbacks to the thread waiting in waitForAttach; both flags are read and
   * written only under myLock.
   */
  private static class WaitForAttachListener implements DebugProcessListener {
    private final Object myLock = new Object();
    private boolean myAttached = false;
    private boolean myDetached = false;

    /**
     * Returns true on attach and false on detach; a detach wins if both flags are set.
     */
    public boolean waitForJdwpAttach(Stopwatch stopwatch) throws InterruptedException, TimeoutException {
      synchronized (myLock) {
        // Flags are rechecked after each wake, so spurious wake-ups just loop.
        while (!myAttached && !myDetached) {
          long elapsed = stopwatch.elapsed(TimeUnit.MILLISECONDS);
          if (ATTACH_TIMEOUT_MS <= elapsed) {
            throw new TimeoutException("Timed out waiting for java debugger to attach");
          }
          // Waits only for what is left of the budget, e.g. 25000 ms elapsed leaves at most 5000
          // ms.
          myLock.wait(ATTACH_TIMEOUT_MS - elapsed);
        }
        return !myDetached;
      }
    }

    @Override
    public void processAttached(DebugProcess process) {
      synchronized (myLock) {
        myAttached = true;
        myLock.notifyAll();
      }
    }

    @Override
    public void processDetached(DebugProcess process, boolean closedByUser) {
      synchronized (myLock) {
        myDetached = true;
        myLock.notifyAll();
      }
    }
  }
}
