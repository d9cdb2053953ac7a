/*
 * Runs a gRPC service on the loopback address that lets a client fetch the project, open a
 * profiler window and start profiling. start() binds the server and starts a waiting thread that
 * is not a daemon, so the JVM stays up until shutdown() stops the server. Every call goes through
 * answer(), which either sends one value and completes, or ends the call with the thrown
 * exception.
 */
package com.android.tools.game

import com.android.tools.game.protos.CreateWindowRequest
import com.android.tools.game.protos.GameToolsServiceGrpc
import com.android.tools.game.protos.GetProjectRequest
import com.android.tools.game.protos.StartProfilingRequest
import com.android.tools.game.protos.StartProfilingResponse
import com.android.tools.game.protos.Window
import com.android.tools.idea.io.grpc.Server
import com.android.tools.idea.io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import com.android.tools.idea.io.grpc.stub.StreamObserver
import com.intellij.openapi.project.Project
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Path
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Serves the game tools over gRPC on the loopback [port] (0: any free port) for [project]. Once started, a non-daemon
 * thread keeps the program alive until [shutdown].
 */
class GameToolsServer(private val project: Project, private val port: Int,
                      private val profilerService: ProfilerService = ProfilerServiceImpl()) {
  /**
   * Null until start() runs; while it is null, boundPort reports -1.
   */
  private var server: Server? = null

  /** The port listened on, once started. */
  val boundPort: Int
    get() = server?.port ?: -1

  fun start() {
    val started = NettyServerBuilder.forAddress(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
      .addService(Service())
      .build()
      .start()
    server = started
    // Not a daemon, so this waiting thread by itself keeps the JVM running while the server is up.
    thread(name = "GameToolsServer", isDaemon = false) { started.awaitTermination() }
  }

  fun shutdown() {
    // Before start() the server is null and this does nothing; otherwise it blocks until the
    // server has terminated.
    server?.shutdown()?.awaitTermination()
  }

  private inner class Service : GameToolsServiceGrpc.GameToolsServiceImplBase() {
    override fun getProject(request: GetProjectRequest, response: StreamObserver<com.android.tools.game.protos.Project>) =
      answer(response) { ProjectWrapper(project.name, project, Path.of(project.basePath!!)).asGrpcProject() }

    /**
     * Each window gets a fresh random UUID as its id; no field of the request is read.
     */
    override fun createWindow(request: CreateWindowRequest, response: StreamObserver<Window>) =
      answer(response) { profilerService.createWindow(UUID.randomUUID().toString(), project).asGrpcWindow() }

    override fun startProfiling(request: StartProfilingRequest, response: StreamObserver<StartProfilingResponse>) =
      answer(response) {
        profilerService.startProfiler(request)
        StartProfilingResponse.getDefaultInstance()
      }
  }

  /** Sends the value of [block], or its failure (a gRPC status exception keeps its status). */
  private fun <T> answer(response: StreamObserver<T>, block: () -> T) {
    // Any exception from block, such as the one thrown when the project's basePath is null, ends
    // the call through onError, and no value is sent.
    val value = try {
      block()
    }
    catch (e: Exception) {
      response.onError(e)
      return
    }
    response.onNext(value)
    response.onCompleted()
  }
}
