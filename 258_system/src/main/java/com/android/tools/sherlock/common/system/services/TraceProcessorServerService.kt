/*
 * Keeps one trace processor server per disposable owner in a project and hands out clients backed
 * by it. createClient gets a server from createServer, which first shuts down any server the owner
 * already has, stores the new future in serverByOwner and ties shutdown to the owner's disposal.
 * Shutdown removes the map entry, cancels the future and disconnects the server. Setup runs on the
 * calling thread, so the returned future is already set or failed.
 */
package com.android.tools.sherlock.common.system.services

import com.android.tools.sherlock.common.system.server.Client
import com.android.tools.sherlock.common.system.server.Server
import com.android.tools.sherlock.common.system.server.TraceProcessorServerProcess
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.util.concurrentMapOf

import org.jetbrains.annotations.VisibleForTesting

@Service(Service.Level.PROJECT)
class TraceProcessorServerService(val project: Project) {
  companion object {
    private val LOG = Logger.getInstance(TraceProcessorServerService::class.java.name)
  }

  /**
   * Holds at most one server future per owner, because createServer removes any earlier entry
   * before adding the new one.
   */
  @VisibleForTesting val serverByOwner = concurrentMapOf<Disposable, ListenableFuture<Server>>()

  fun createClient(owner: Disposable,
                   file: VirtualFile,
                   listener: TraceProcessorServerProcess.Listener): ListenableFuture<Client> =
    MoreFutures.transformAsync(createServer(owner, file, listener)) { server ->
      Futures.immediateFuture(server.getClient())
    }

  private fun createServer(owner: Disposable,
                           file: VirtualFile,
                           listener: TraceProcessorServerProcess.Listener): ListenableFuture<Server> {
    // Try to shutdown and remove existing server for the owner.
    shutdownAndRemoveServer(owner)
    val server = setupServer(file, listener)
    serverByOwner[owner] = server
    // Disposing the owner shuts its server down; the file is passed only so that the shutdown log
    // can name the trace.
    Disposer.register(owner, Disposable { shutdownAndRemoveServer(owner, file) })
    return server
  }

  /**
   * Shut downs the server for a client of the service and removes it.
   *
   * @param owner the owner of the server.
   */
  @VisibleForTesting
  internal fun shutdownAndRemoveServer(owner: Disposable, file: VirtualFile? = null) {
    val fileName = if (file?.name != null) file.name else "unknown"
    // remove returns null when the owner has no server, so repeated calls, such as from several
    // disposer registrations, do nothing.
    serverByOwner.remove(owner)?.let { serverFuture ->
      LOG.info("Shutting down server for owner ${owner::class.java.name.substringAfterLast('.')} " +
               "(${owner.hashCode()}). Trace: $fileName")
      serverFuture.cancel(true)
      MoreFutures.transform(serverFuture) { it.disconnect() }
    }
  }

  private fun setupServer(file: VirtualFile, listener: TraceProcessorServerProcess.Listener): ListenableFuture<Server> =
    SettableFuture.create<Server>().apply {
      // Exceptions from creating or connecting are stored in the future, so callers see a failed
      // future rather than a thrown exception.
      try {
        val server = Server.createServer()
        LOG.warn("Setting up trace processor wrapper server process for file: ${file.path}")
        server.connect(listener)
        set(server)
      } catch (exception: Exception) {
        setException(exception)
      }
    }
}
