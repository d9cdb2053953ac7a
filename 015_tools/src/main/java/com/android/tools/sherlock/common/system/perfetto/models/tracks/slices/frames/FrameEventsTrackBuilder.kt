/*
 * Builds the Surface Flinger part of the track tree from the frame data held by a PerfettoModel
 * builder. buildTracks adds one fixed top-level label group. addFrameLayers then adds a label
 * group for each layer beneath it and calls addEventTracks for that layer's phase and buffer
 * events. When the layer has an "On Display" phase event, it also adds FPS and Frame Time counter
 * tracks. Every group is added before any track that names it as parent, and the layers with the
 * most events start expanded.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.frames

import com.android.tools.sherlock.common.system.models.PerfettoModel
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackBuilder
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackKind
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.FrameMetricTrack
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.TitlePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackUiFactory
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.counters.SimpleCounterPanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.frame.FrameEventsPanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.frame.ScreenshotsPanel
import org.jetbrains.annotations.VisibleForTesting

/**
 * A [TrackBuilder] for adding Surface Flinger (SF) tracks. This includes grouping tracks for the
 * top-level "Surface Flinger Events" section as well as subgroups for each layer. This is in
 * contrast to [FrameEventsTrack] which is responsible for a single track that contains frame
 * events belonging to an SF layer.
 */
object FrameEventsTrackBuilder : TrackBuilder {
    /**
     * The label for the top-level track group that contains all the SF track groups
     */
    @VisibleForTesting
    const val FRAME_EVENTS_LABEL_GROUP_NAME = "Surface Flinger Events"

    /**
     * The label group ID for the top-level track group that contains all the SF track groups
     */
    @VisibleForTesting
    const val FRAME_EVENTS_LABEL_GROUP_ID = "sf_events"

    /**
     * Adds one FrameEventsTrack per event under parentId, with kind FRAME_ON_DISPLAY for On
     * Display events and FRAME_EVENTS for the rest. An On Display track is shown by default only
     * when its layer is expanded. Every other event track always starts hidden.
     */
    private fun addEventTracks(
        events: List<FrameInfo.Event>,
        parentId: String,
        layerName: String,
        data: PerfettoModel.Data.Builder,
        isLayerExpanded: Boolean,
        truncate: RenderContext.Truncate
    ) {
        for (event in events) {
            val eventTrack = FrameEventsTrack.forFrameEvent(data.qe, layerName, event)
            val isOnDisplay = eventTrack.isOnDisplayFrameEvent()
            val trackKind = if (isOnDisplay) TrackKind.FRAME_ON_DISPLAY else TrackKind.FRAME_EVENTS
            // Only this branch passes true as the last FrameEventsPanel argument and makes the
            // track expandable into a ScreenshotsPanel. Its visibility follows the layer's
            // expansion directly.
            if (eventTrack.isOnDisplayFrameEvent() && data.hasScreenshots) {
                data.tracks.addTrack(
                    parentId,
                    eventTrack.id,
                    event.name,
                    TrackUiFactory.single(
                        panelFunction = { FrameEventsPanel(it, event, eventTrack, true) },
                        hasDivider = true,
                        expandedPanelFunction = ::ScreenshotsPanel,
                        isExpandable = true,
                        showByDefault = isLayerExpanded,
                        truncate = truncate
                    ),
                    /* initiallyVisible= */ isLayerExpanded,
                    kind = trackKind
                )
            } else {
                // Example: in an expanded layer without screenshots, an On Display track starts
                // visible, while a buffer event track starts hidden whatever the layer's state.
                data.tracks.addTrack(
                    parentId,
                    eventTrack.id,
                    event.name,
                    TrackUiFactory.single(
                        panelFunction = { FrameEventsPanel(it, event, eventTrack, false) },
                        hasDivider = true,
                        showByDefault = eventTrack.isOnDisplayFrameEvent() && isLayerExpanded,
                        truncate = truncate
                    ),
                    /* initiallyVisible= */ eventTrack.isOnDisplayFrameEvent() && isLayerExpanded,
                    kind = trackKind
                )
            }
        }
    }

    /**
     * Adds a label group for each layer under the top-level group. It then adds that layer's event
     * tracks and, when an On Display phase event exists, FPS and Frame Time tracks built from that
     * event's min, max and average values.
     */
    private fun addFrameLayers(
        layers: List<FrameInfo.Layer>,
        data: PerfettoModel.Data.Builder,
    ) {
        // maxOf throws NoSuchElementException on an empty list, so layers must hold at least one
        // entry; the only caller checks layerCount > 0 first. Ties expand every layer with the top
        // count: for counts 5, 9 and 9, the last two layers start expanded.
        val maxNumEvents = layers.maxOf { it.numEvents }
        layers.forEach { layer ->
            // To give some indication of where we have frame data for,
            // automatically expand the layer with the most events available
            val showByDefault = layer.numEvents == maxNumEvents

            // The layerName is used as both the label and the label group ID.
            val layerName = layer.layerName
            // The group ID is the layer name, so every track added below for this layer uses
            // layerName as its parent. Two layers with the same name would yield the same group
            // ID.
            data.tracks.addLabelGroup(
                parent = FRAME_EVENTS_LABEL_GROUP_ID,
                id = layerName,
                name = layerName,
                uiFactory = TrackUiFactory.group(
                    headerPanelFactory = { TitlePanel(label = "Layer - $layerName") },
                    expandedByDefault = showByDefault,
                ),
                kind = TrackKind.FRAME_LAYER
            )

            // Phase event tracks truncate on the left and buffer event tracks on the right. Both
            // pass the layer name as the parent ID and as the layer name given to
            // FrameEventsTrack.forFrameEvent.
            addEventTracks(
                layer.phaseEvents, layerName, layerName, data, showByDefault, RenderContext.Truncate.LEFT
            )
            addEventTracks(
                layer.bufferEvents, layerName, layerName, data, showByDefault, RenderContext.Truncate.RIGHT
            )

            // Create FPS and Frame Time tracks for "On Display" phase event
            val onDisplay = layer.phaseEvents.firstOrNull { e -> e.name == "On Display" }
            // Only the first phase event named exactly "On Display" is used. A layer without one
            // gets no FPS or Frame Time track.
            if (onDisplay != null) {
                // The FPS and Frame Time tracks share this event's view name, average display
                // interval and track IDs. They differ only in metric type and in which of the
                // event's min, max and average values they take.
                val fpsTrack = FrameMetricTrack(
                    qe = data.qe,
                    metricType = FrameMetricTrack.MetricType.FPS,
                    viewName = onDisplay.viewName,
                    layerName = layerName,
                    minValue = onDisplay.minFps,
                    maxValue = onDisplay.maxFps,
                    average = onDisplay.avgFps,
                    avgDisplayIntervalNs = onDisplay.avgIntervalNs,
                    trackIds = onDisplay.trackIds
                )
                // Counter tracks truncate on the left and follow the layer's default expansion for
                // both showByDefault and initial visibility.
                data.tracks.addTrack(
                    parent = layerName,
                    id = fpsTrack.id,
                    name = "FPS",
                    uiFactory = TrackUiFactory.single(
                        panelFunction = { SimpleCounterPanel(it, fpsTrack, getSampleLocs = true) },
                        hasDivider = true,
                        truncate = RenderContext.Truncate.LEFT,
                        showByDefault = showByDefault
                    ),
                    initiallyVisible = showByDefault,
                    kind = TrackKind.FPS
                )

                val frameTimeTrack = FrameMetricTrack(
                    qe = data.qe,
                    metricType = FrameMetricTrack.MetricType.FRAME_TIME,
                    viewName = onDisplay.viewName,
                    layerName = layerName,
                    minValue = onDisplay.minFrameTime,
                    maxValue = onDisplay.maxFrameTime,
                    average = onDisplay.avgFrameTime,
                    avgDisplayIntervalNs = onDisplay.avgIntervalNs,
                    trackIds = onDisplay.trackIds
                )
                // Unlike the FPS panel, which names only getSampleLocs, this panel passes two
                // boolean flags by position, both true.
                data.tracks.addTrack(
                    parent = layerName,
                    id = frameTimeTrack.id,
                    name = "Frame Time",
                    uiFactory = TrackUiFactory.single(
                        panelFunction = {
                            SimpleCounterPanel(
                                it,
                                frameTimeTrack,
                                true,
                                true
                            )
                        },
                        hasDivider = true,
                        truncate = RenderContext.Truncate.LEFT,
                        showByDefault = showByDefault
                    ),
                    initiallyVisible = showByDefault,
                    kind = TrackKind.FRAME_TIME
                )
            }
        }
    }

    /**
     * Does nothing when the builder has no frame data or the frame reports zero layers. Otherwise
     * it first adds the root group with a null parent, always expanded, because each layer group
     * refers to its ID.
     */
    override fun buildTracks(data: PerfettoModel.Data.Builder) {
        data.frame?.let { frame ->
            if (frame.layerCount > 0) {
                val layers = frame.layers

                // Fixed label group added for all Surface Flinger (SF) track groups
                data.tracks.addLabelGroup(
                    parent = null,
                    id = FRAME_EVENTS_LABEL_GROUP_ID,
                    name = FRAME_EVENTS_LABEL_GROUP_NAME,
                    uiFactory = TrackUiFactory.group(
                        headerPanelFactory = { TitlePanel(label = FRAME_EVENTS_LABEL_GROUP_NAME) },
                        expandedByDefault = true
                    ),
                    kind = TrackKind.FRAME_EVENTS
                )

                addFrameLayers(layers, data)
            }
        }
    }
}
