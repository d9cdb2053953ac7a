/*
 * Runs the trace viewer's query path against a real trace-processor server. load writes a JSON
 * trace to a temp file and waits on ClientModel for a connected client. It then waits on
 * CaptureModel for the loaded capture, and queryEngine wraps the result. Tests go through
 * TraceQuery, TraceMetadata, the query shell presenter, PerfettoModel's track building, and single
 * track and slice handlers. The companion's project and the default trace load lazily once and are
 * shared by every test, while the frame tests load their own traces through the same load
 * function.
 */
package com.android.tools.sherlock

import com.android.tools.sherlock.common.perfetto.control.TraceQuery
import com.android.tools.sherlock.common.perfetto.control.TraceViewerException
import com.android.tools.sherlock.common.system.models.CaptureModel
import com.android.tools.sherlock.common.system.perfetto.models.TraceMetadata
import com.android.tools.sherlock.common.system.models.ClientModel
import com.android.tools.sherlock.common.system.models.PerfettoModel
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.threads.ThreadSliceDataHandler
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.SingleCounterTrack
import com.android.tools.sherlock.common.system.perfetto.models.tracks.threads.ThreadTrack
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngineImpl
import com.android.tools.sherlock.common.system.server.Client
import com.android.tools.sherlock.common.system.server.TraceProcessorServerProcess
import com.android.tools.sherlock.common.system.services.TraceProcessorServerService
import com.android.tools.sherlock.common.system.views.perfetto.trace.info.QueryShellPresenter
import com.android.tools.sherlock.common.system.views.perfetto.trace.info.QueryShellView
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.threads.ThreadStateSlicesSelectionView
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackUiFactory
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.frame.FrameEventsPanel
import com.google.common.util.concurrent.MoreExecutors
import com.google.gapid.proto.service.path.Path
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** Loads a small trace through the trace-processor server that the code starts, and queries it. */
class TraceQueryTest {
  companion object {
    /** Two processes; slices on two threads of the first (one nested); one counter. Times in microseconds. */
    const val TRACE = """{"traceEvents": [
      {"ph": "M", "name": "process_name", "pid": 10, "args": {"name": "com.example.app"}},
      {"ph": "M", "name": "process_name", "pid": 20, "args": {"name": "system_server"}},
      {"ph": "M", "name": "thread_name", "pid": 10, "tid": 10, "args": {"name": "main"}},
      {"ph": "M", "name": "thread_name", "pid": 10, "tid": 11, "args": {"name": "RenderThread"}},
      {"ph": "X", "name": "Choreographer#doFrame", "pid": 10, "tid": 10, "ts": 1000, "dur": 500},
      {"ph": "X", "name": "measure", "pid": 10, "tid": 10, "ts": 1100, "dur": 100},
      {"ph": "X", "name": "DrawFrame", "pid": 10, "tid": 11, "ts": 1600, "dur": 300, "args": {"frame": 7}},
      {"ph": "X", "name": "binder reply", "pid": 20, "tid": 21, "ts": 1200, "dur": 50},
      {"ph": "C", "name": "pending_frames", "pid": 10, "ts": 1000, "args": {"value": 100}},
      {"ph": "C", "name": "pending_frames", "pid": 10, "ts": 2000, "args": {"value": 150}}
    ], "metadata": {"trace_uuid": "6f1c2a4e-0000-4000-8000-000000000001"}}"""

    /**
     * One project serves the whole class and is created only when a test first needs the server.
     */
    private val project by lazy {
      ProjectImpl(createTempDirectory(), ApplicationManager.getApplication() as ApplicationImpl)
    }

    /** A surface layer's frames: three shown 16 ms apart and composed, two buffers queued. */
    const val FRAMES_TRACE = """{"traceEvents": [
      {"ph": "X", "cat": "frame_phase", "name": "On Display", "ts": 10000, "dur": 16000, "args": {"layer_name": "app/Main#0", "frame_number": 1}},
      {"ph": "X", "cat": "frame_phase", "name": "On Display", "ts": 26000, "dur": 16000, "args": {"layer_name": "app/Main#0", "frame_number": 2}},
      {"ph": "X", "cat": "frame_phase", "name": "On Display", "ts": 42000, "dur": 16000, "args": {"layer_name": "app/Main#0", "frame_number": 3}},
      {"ph": "X", "cat": "frame_phase", "name": "Composition", "ts": 8000, "dur": 1000, "args": {"layer_name": "app/Main#0", "frame_number": 1}},
      {"ph": "i", "cat": "frame_buffer", "name": "Queue", "ts": 5000, "args": {"layer_name": "app/Main#0", "frame_number": 1, "buffer_id": 0}},
      {"ph": "i", "cat": "frame_buffer", "name": "Queue", "ts": 21000, "args": {"layer_name": "app/Main#0", "frame_number": 2, "buffer_id": 1}}
    ]}"""

    /** The client of a server started through the project's TraceProcessorServerService, and the loaded capture. */
    private val loaded: Triple<Client, Path.Capture, com.intellij.openapi.vfs.VirtualFile> by lazy { load(TRACE) }

    /**
     * Each step waits on a future completed by a listener, and onFailure completes it
     * exceptionally, so get throws at once instead of waiting out the timeout.
     */
    private fun load(trace: String): Triple<Client, Path.Capture, com.intellij.openapi.vfs.VirtualFile> {
      val file = createTempDirectory().resolve("small.perfetto-trace").apply { writeText(trace) }
      val vfile = LocalFileSystem.getInstance().findFileByNioFile(file)!!
      val clientResult = CompletableFuture<Client>()
      val clientModel = ClientModel(project)
      clientModel.addListener(object : ClientModel.Listener {
        override fun onClientLoaded(client: Client) { clientResult.complete(client) }
        override fun onStatus(status: TraceProcessorServerProcess.TraceProcessorServerStatus) {}
        override fun onServerExit(code: Int) {}
        override fun onFailure(t: Throwable) { clientResult.completeExceptionally(t) }
      })
      clientModel.loadClient(Disposer.newDisposable("test"), vfile)
      // The 60 seconds cover starting the server process, and loading the capture then gets 30.
      val client = clientResult.get(60, TimeUnit.SECONDS)
      val captureResult = CompletableFuture<Path.Capture>()
      val captureModel = CaptureModel(client)
      captureModel.addListener(object : CaptureModel.Listener {
        override fun onCaptureLoaded(capture: Path.Capture) { captureResult.complete(capture) }
        override fun onFailure(t: Throwable) { captureResult.completeExceptionally(t) }
      })
      // The capture is loaded from the same file the client was started for.
      captureModel.loadCapture(file.toFile())
      return Triple(client, captureResult.get(30, TimeUnit.SECONDS), vfile)
    }

    /**
     * Building the engine forces loaded, so the first test that touches queryEngine pays for
     * starting the server and loading TRACE.
     */
    val queryEngine: QueryEngine by lazy { QueryEngineImpl(project, loaded.first, loaded.second, loaded.third) }
  }

  @Test
  fun `runQuery answers from the loaded trace`() = runBlocking {
    // The row limit of 3 cuts the four thread slices to three rows, while totalRowCount still
    // reports all 4.
    val result = TraceQuery(queryEngine) { false }.runQuery(
      "SELECT s.name, t.name AS thread, p.name AS process, s.depth FROM slice s " +
        "JOIN thread_track tt ON s.track_id = tt.id JOIN thread t USING (utid) JOIN process p USING (upid) ORDER BY s.ts",
      3,
    )
    assertEquals(listOf("name", "thread", "process", "depth"), result.columns)
    assertEquals(4, result.totalRowCount)
    // Rows come back as strings, with depth as text; ordered by ts, the slices are doFrame at
    // 1000, measure at 1100 and binder reply at 1200, and DrawFrame at 1600 falls past the limit.
    // binder reply's thread column is null because that thread was never named.
    assertEquals(
      listOf(
        listOf("Choreographer#doFrame", "main", "com.example.app", "0"),
        listOf("measure", "main", "com.example.app", "1"),
        listOf("binder reply", null, "system_server", "0"),
      ),
      result.rows,
    )
  }

  @Test
  fun `a wrong query fails with the server's message`() = runBlocking {
    // Column nope does not exist, and the server's error text naming it follows the fixed prefix.
    val e = assertFailsWith<TraceViewerException> { TraceQuery(queryEngine) { false }.runQuery("SELECT nope FROM slice", 10) }
    assertTrue(e.message!!.startsWith("The query failed:") && e.message!!.contains("nope"), e.message)
  }

  @Test
  fun `the metadata lists the trace's details`() {
    val metadata = TraceMetadata.load(queryEngine).get(30, TimeUnit.SECONDS)
    // The uuid comes from the JSON metadata block; the metadata entries read back sorted by name,
    // and trace_type at index 1 reads json.
    assertEquals("6f1c2a4e-0000-4000-8000-000000000001", metadata.traceUuid)
    assertEquals(listOf("trace_size_bytes", "trace_type", "trace_uuid"), metadata.metadata.map { it.name })
    assertEquals("json", metadata.metadata[1].value)
  }

  @Test
  fun `counters and processes load as tables`() {
    val result = queryEngine.query(
      "SELECT p.name, t.name, c.ts, c.value FROM counter c JOIN process_counter_track t ON c.track_id = t.id " +
        "JOIN process p USING (upid) ORDER BY c.ts"
    ).get(30, TimeUnit.SECONDS)
    // The two pending_frames samples are at 1000 and 2000 us; the second reads back as 2_000_000
    // ns with value 150.
    assertEquals(2, result.numRows)
    assertEquals("pending_frames", result.getRow(0).getString(1))
    assertEquals(2_000_000L, result.getRow(1).getLong(2))
    assertEquals(150.0, result.getRow(1).getDouble(3))
  }

  @Test
  fun `the shell runs a query, pages its result, keeps history and shows errors`() {
    // History is held by the presenter's companion rather than by one presenter, so it is cleared
    // first, and the assertion below sees only this test's queries.
    QueryShellPresenter.clearHistory()
    val states = LinkedBlockingQueue<QueryShellPresenter.State>()
    val presenter = QueryShellPresenter(queryEngine, object : QueryShellView {
      override fun onStateChanged(state: QueryShellPresenter.State) { states.add(state) }
    }, MoreExecutors.directExecutor())
    fun next(): QueryShellPresenter.State = states.poll(30, TimeUnit.SECONDS)!!

    assertIs<QueryShellPresenter.State.Idle>(presenter.state)
    // Each run first publishes Running and then either ShowingResult or ShowingError.
    presenter.runQuery("  SELECT name FROM slice ORDER BY ts ")
    assertIs<QueryShellPresenter.State.Running>(next())
    val shown = assertIs<QueryShellPresenter.State.ShowingResult>(next())
    assertEquals(4, shown.result.numRows)
    // A page change publishes a new ShowingResult carrying the new page, with no Running state in
    // between.
    presenter.changePage(1)
    assertEquals(1, assertIs<QueryShellPresenter.State.ShowingResult>(next()).page)

    presenter.runQuery("SELECT * FROM no_such_table")
    assertIs<QueryShellPresenter.State.Running>(next())
    val error = assertIs<QueryShellPresenter.State.ShowingError>(next())
    assertTrue(QueryShellPresenter.getErrorMessage(error.error, 30).contains("no_such_table"))

    // This run is not awaited, so history is recorded when runQuery is called. It lists the newest
    // query first, with the surrounding spaces trimmed, and the repeated text appears only once.
    presenter.runQuery("SELECT name FROM slice ORDER BY ts")
    assertEquals(
      listOf("SELECT name FROM slice ORDER BY ts", "SELECT * FROM no_such_table"),
      QueryShellPresenter.loadHistory(),
    )
    Disposer.dispose(presenter)
  }

  @Test
  fun `opening the trace builds the timeline's process, thread and counter tracks`() {
    val data = PerfettoModel.loadData(queryEngine).get(60, TimeUnit.SECONDS)
    // Each track is written as depth:name, so nesting is checked along with the names: processes
    // sit at depth 1 and their threads at depth 2.
    val tracks = data.tracks.getAllElements().map { "${it.depth}:${it.name}" }
    println("TRACKS " + tracks)
    assertTrue(tracks.containsAll(listOf("1:com.example.app [10]", "2:main [10]", "2:RenderThread [11]", "1:system_server [20]")), "$tracks")
    // Only the counter track's name prefix is checked.
    assertTrue(tracks.any { it.startsWith("2:pending_frames") }, "$tracks")
  }

  @Test
  fun `a counter track reads its samples from the trace`() {
    val data = PerfettoModel.loadData(queryEngine).get(60, TimeUnit.SECONDS)
    // single throws unless exactly one counter is named pending_frames, which holds for TRACE's
    // one counter.
    val counter = data.counters.values.single { it.name == "pending_frames" }
    // The track is initialized before computeData is asked for data, the same order the slice
    // handlers below use.
    val track = SingleCounterTrack(queryEngine, counter)
    track.initialize().get(30, TimeUnit.SECONDS)
    val values = track.computeData(Track.DataRequest(data.traceTime, 1)).get(30, TimeUnit.SECONDS)
    // The first sample holds until the trace ends (the last sample, at the end, lasts no time).
    assertEquals(listOf(1_000_000L to 100.0, 2_000_000L to 100.0), values.entries.map { it.timestamp to it.value.datum })
  }

  @Test
  fun `a slice picked on a thread track shows its details`() {
    val data = PerfettoModel.loadData(queryEngine).get(60, TimeUnit.SECONDS)
    val main = data.threads.values.single { it.tName == "main" }
    // The slice id is looked up by name because the server assigns the ids.
    val id = queryEngine.query("SELECT id FROM slice WHERE name = 'measure'").get(30, TimeUnit.SECONDS).getLong(0, 0)
    // single requires main to have exactly one track, and that track's id binds the handler to
    // main's slices.
    val handler = ThreadSliceDataHandler(queryEngine, main.tracks.single().trackId, main)
    handler.initialize().get(30, TimeUnit.SECONDS)
    val slice = handler.getSlice(id).get(30, TimeUnit.SECONDS)
    val details = slice.buildUi(PerfettoTraceState(data)) as java.awt.Container
    // texts collects label and text-field text from the whole component tree, depth first, so the
    // check does not depend on layout.
    fun texts(c: java.awt.Component): List<String> =
      listOfNotNull((c as? javax.swing.JLabel)?.text ?: (c as? javax.swing.text.JTextComponent)?.text) +
        ((c as? java.awt.Container)?.components?.flatMap(::texts) ?: emptyList())
    val shown = texts(details)
    // measure is nested under Choreographer#doFrame, which the Depth: value of 1 reflects.
    assertTrue(listOf("measure", "Start:", "100us", "Duration:", "Depth:", "1").all { it in shown }, "$shown")
  }

  @Test
  fun `a thread state picked whose state is none of the listed ones shows its details`() {
    val data = PerfettoModel.loadData(queryEngine).get(60, TimeUnit.SECONDS)
    val main = data.threads.values.single { it.tName == "main" }
    // "I" (an idle kernel thread) is not a listed ThreadState, so the slice has no state.
    val columns = listOf(listOf<Any?>(1L), listOf<Any?>(main.utid), listOf<Any?>(1_000_000L), listOf<Any?>(500_000L), listOf<Any?>("I"))
    val slices = ThreadTrack.StateSlices(QueryEngine.Result(listOf("id", "utid", "ts", "dur", "state"), columns, 1))
    // buildUi still returns the thread-state selection view rather than throwing.
    assertIs<ThreadStateSlicesSelectionView>(slices.buildUi(PerfettoTraceState(data)))
  }

  @Test
  fun `opening a trace with frame events builds the layer's frame tracks`() {
    // Each frame trace is loaded through a new ClientModel, separate from the shared engine.
    val frames = load(FRAMES_TRACE).let { QueryEngineImpl(project, it.first, it.second, it.third) }
    val data = PerfettoModel.loadData(frames).get(60, TimeUnit.SECONDS)
    val tracks = data.tracks.getAllElements().map { "${it.depth}:${it.name}" }
    assertTrue(
      tracks.containsAll(listOf("0:Surface Flinger Events", "1:app/Main#0", "2:On Display", "2:Composition", "2:Queue", "2:FPS", "2:Frame Time")),
      "$tracks",
    )
    val onDisplay = data.tracks.getAllElements().single { it.name == "On Display" }.createUi(PerfettoTraceState(data), null)
    // The On Display track's UI is a single FrameEventsPanel, and its slice track is queried
    // directly.
    val track = (assertIs<TrackUiFactory.Single<*>>(onDisplay).track as FrameEventsPanel).sliceTrack
    track.initialize().get(30, TimeUnit.SECONDS)
    val shown = track.computeData(Track.DataRequest(data.traceTime, 1)).get(30, TimeUnit.SECONDS)
    // The frame numbers come from each event's frame_number argument, in order: 1, 2 and 3.
    assertEquals(listOf(1L, 2L, 3L), shown.frameNumbers.toList())
  }

  @Test
  fun `a frame event whose name is no number belongs to no frame`() {
    val trace = """{"traceEvents": [{"ph": "X", "cat": "frame_phase", "name": "On Display", "ts": 10000, "dur": 16000, "args": {"layer_name": "app/Main#0"}}]}"""
    val frames = load(trace).let { QueryEngineImpl(project, it.first, it.second, it.third) }
    val data = PerfettoModel.loadData(frames).get(60, TimeUnit.SECONDS)
    val onDisplay = data.tracks.getAllElements().single { it.name == "On Display" }.createUi(PerfettoTraceState(data), null)
    val track = (assertIs<TrackUiFactory.Single<*>>(onDisplay).track as FrameEventsPanel).sliceTrack
    track.initialize().get(30, TimeUnit.SECONDS)
    // The event has no frame_number argument, yet it still loads, and its frame number reads as
    // -1.
    assertEquals(listOf(-1L), track.computeData(Track.DataRequest(data.traceTime, 1)).get(30, TimeUnit.SECONDS).frameNumbers.toList())
  }
}
