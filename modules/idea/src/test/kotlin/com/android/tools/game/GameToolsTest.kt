package com.android.tools.game

import com.android.tools.game.protos.GameToolsServiceGrpc
import com.android.tools.game.protos.GetProjectRequest
import com.android.tools.game.protos.StartProfilingRequest
import com.android.tools.idea.io.grpc.Status
import com.android.tools.idea.io.grpc.StatusRuntimeException
import com.android.tools.idea.io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder
import java.net.ServerSocket
import kotlin.io.path.createTempDirectory
import kotlin.io.path.pathString
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class GameToolsTest {
  private val sdk = createTempDirectory("sdk")

  @Test
  fun `SERVER mode answers gRPC requests on its port`() {
    val port = ServerSocket(0).use { it.localPort }
    GameToolsStarter().main(listOf("--mode", "SERVER", "--port", "$port", "--sdk-path", sdk.pathString))

    val channel = NettyChannelBuilder.forAddress("127.0.0.1", port).usePlaintext().build()
    try {
      val stub = GameToolsServiceGrpc.newBlockingStub(channel)
      assertEquals("default", stub.getProject(GetProjectRequest.getDefaultInstance()).name)
      // Without adb in the SDK the profiler cannot start, and the status says why.
      val e = assertFailsWith<StatusRuntimeException> {
        stub.startProfiling(StartProfilingRequest.newBuilder().setWindowId("none").build())
      }
      assertEquals(Status.Code.UNKNOWN, e.status.code)
      assertTrue("platform-tools/adb" in e.status.description!!)
    }
    finally {
      channel.shutdownNow()
    }
  }

  @Test
  fun `an unknown mode ends the program with status 1`() {
    val java = "${System.getProperty("java.home")}/bin/java"
    val process = ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                                 "com.intellij.idea.Main", "game-tools", "--mode", "FOO", "--sdk-path", sdk.pathString)
      .redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().readText()
    assertEquals(1, process.waitFor())
    assertTrue("GameToolsServer crashed!" in output && "No enum constant" in output, output)
  }

  @Test
  fun `arguments are read in both forms and an unknown or incomplete option is refused`() {
    val parser = ArgumentParser()
    parser.parse(arrayOf("--mode", "APP", "--app-window=LOGCAT", "--port", "7"))
    assertEquals(listOf("APP", "LOGCAT", "7", null), listOf(parser.mode, parser.appWindow, parser.port, parser.sdkPath))
    assertFailsWith<IllegalArgumentException> { ArgumentParser().parse(arrayOf("--colour", "red")) }
    assertFailsWith<IllegalArgumentException> { ArgumentParser().parse(arrayOf("--mode")) }
  }
}
