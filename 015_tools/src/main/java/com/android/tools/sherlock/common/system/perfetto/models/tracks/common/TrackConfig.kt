/*
 * Holds a tree of groups and tracks that describes which panels a trace view shows, and turns that
 * tree into panels on demand. Builder collects elements under parent ids in any order, checks that
 * ids are unique, and only on build() fixes each element's depth and class. Id lookups and parent
 * links are flattened into maps the first time they are needed. Panels are made by each element's
 * factory, with a group first building all of its children's panels and then wrapping them.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.common

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.state.PinnedPanelsState
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackUiFactory
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.CopyablePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.google.common.base.Preconditions
import com.google.common.collect.ImmutableList

/**
 * Represents a tree of panel information that should be displayed.
 */
class TrackConfig
constructor(val elements: List<Element<*>>) {
  // Flattens the whole tree in pre-order on first use, so any nested element can be found by id;
  // ids are unique when built by Builder.
  private val elementById: Map<String, Element<*>> by lazy {
    val elementById = mutableMapOf<String, Element<*>>()
    addElementsTo(elementById, elements)
    elementById
  }

  // Maps each nested element's id to the group that directly contains it; top-level elements get
  // no entry, so upward walks stop there.
  private val parentsById: Map<String, Group> by lazy {
    val parentsById = mutableMapOf<String, Group>()
    for (element in elements) {
      if (element is Group) {
        addParentsTo(parentsById, element)
      }
    }
    parentsById
  }

  /** Returns the element with the specified id, if any exists. */
  fun findElement(id: String): Element<*>? {
    return elementById[id]
  }

  /**
   * Returns the names of all groups between the top level and the element with the specified id.
   */
  fun getHierarchyPath(id: String): List<String> {
    // Walks parent links upward and skips groups with an empty name. For example, a track in group
    // "CPU" inside an unnamed top-level group yields ["CPU"].
    val parentNames = mutableListOf<String>()
    var curId = id
    while (true) {
      val parent = parentsById[curId] ?: break
      if (parent.name.isNotEmpty()) {
        parentNames.add(parent.name)
      }
      curId = parent.id
    }
    // The walk collects names innermost first, so the list is reversed to put the outermost group
    // first.
    return parentNames.reversed()
  }

  /** Returns the ids of all the ancestor elements of the element with the specified id. */
  fun getAncestorIds(id: String): List<String> {
    // Unlike getHierarchyPath, this keeps unnamed groups too; an unknown or top-level id gives an
    // empty list.
    val ancestorIds = mutableListOf<String>()
    var curId = id
    while (true) {
      val parent = parentsById[curId] ?: break
      ancestorIds.add(parent.id)
      curId = parent.id
    }
    return ancestorIds.reversed()
  }

  // Returns all elements in this track config, including groups
  fun getAllElements(): Collection<Element<*>> {
    // Values keep the map's pre-order insertion order, so each group comes before its children.
    return elementById.values
  }

  /** A node in the track tree: either a [Group] or a [Track]. */
  abstract class Element<T>(
    val id: String,
    val name: String,
    val depth: Int,
    protected val uiFactory: T?,
    val isPinnedByDefault: Boolean,
    val trackKind: TrackKind = TrackKind.UNKNOWN
  ) {
    /** Whether the element shows when its group is first drawn; a hidden one can be shown later. */
    var isInitiallyVisible = true

    // Creates a panel that will be shown in the main timeline.
    abstract fun createUi(
      state: PerfettoTraceState,
      pinnedState: PinnedPanelsState? = null
    ): CopyablePanel<*>

    // Creates a panel that will be shown in the pinned elements area.
    open fun createPinnedUi(state: PerfettoTraceState, pinnedState: PinnedPanelsState?): CopyablePanel<*> {
      return createUi(state, pinnedState)
    }

    /** A marker interface for panel creation, depends on the panel being created */
    interface UiFactory
  }

  open class Group(
    id: String,
    name: String,
    depth: Int,
    val elements: List<Element<*>>,
    isPinnedByDefault: Boolean,
    uiFactory: UiFactory?,
    trackKind: TrackKind = TrackKind.UNKNOWN
  ) : Element<Group.UiFactory>(id, name, depth, uiFactory, isPinnedByDefault, trackKind) {

    fun interface UiFactory : Element.UiFactory {
      fun createPanel(
        state: PerfettoTraceState,
        pinnedState: PinnedPanelsState?,
        children: List<CopyablePanel<*>>,
        id: String,
        depth: Int
      ): CopyablePanel<*>
    }

    override fun createUi(
      state: PerfettoTraceState,
      pinnedState: PinnedPanelsState?
    ): CopyablePanel<*> {
      // The normal timeline passes the same pinned state to the group and to every child.
      return doCreateUi(state, pinnedState, pinnedState)
    }

    override fun createPinnedUi(state: PerfettoTraceState, pinnedState: PinnedPanelsState?): CopyablePanel<*> {
      // In the pinned area only the group panel gets the pinned state; its children are built with
      // null.
      return doCreateUi(state, pinnedState, null)
    }

    private fun doCreateUi(
      state: PerfettoTraceState,
      groupPinnedState: PinnedPanelsState?,
      childPinnedState: PinnedPanelsState?
    ): CopyablePanel<*> {
      // Children's panels are made first and in list order, because the group factory needs them
      // all at once.
      val children = ImmutableList.builder<CopyablePanel<*>>()
      for (element in elements) {
        children.add(element.createUi(state, childPinnedState))
      }
      // A group must have a factory here, or the non-null assertion throws.
      val panel = uiFactory!!.createPanel(state, groupPinnedState, children.build(), id, depth)
      // The index matches the child's position in the list given to the factory, so it hides the
      // right panel; panels that are not Panel.Grouper ignore this.
      elements.forEachIndexed { idx, element ->
        if (!element.isInitiallyVisible) (panel as? Panel.Grouper)?.setVisible(idx, false)
      }
      return panel
    }
  }

  // A group that is never pinned by default and must be given a factory.
  class LabelGroup(
    id: String,
    name: String,
    depth: Int,
    elements: List<Element<*>>,
    uiFactory: UiFactory,
    trackKind: TrackKind = TrackKind.UNKNOWN
  ) : Group(id, name, depth, elements, false, uiFactory, trackKind)

  class Track<T : CopyablePanel<T>>(
    id: String,
    name: String,
    depth: Int,
    isPinnedByDefault: Boolean,
    uiFactory: UiFactory<T>,
    trackKind: TrackKind = TrackKind.UNKNOWN
  ) : Element<Track.UiFactory<T>>(id, name, depth, uiFactory, isPinnedByDefault, trackKind) {

    fun interface UiFactory<T : Panel> : Element.UiFactory {
      fun createPanel(
        state: PerfettoTraceState,
        pinnedState: PinnedPanelsState?,
        id: String,
        depth: Int
      ): T
    }

    /** The track's panel starts with its details shown. */
    var isExpandedByDefault = false

    override fun createUi(state: PerfettoTraceState, pinnedState: PinnedPanelsState?): CopyablePanel<T> {
      // A track must have a factory; expansion only applies when the panel is a
      // TrackUiFactory.Single.
      val panel = uiFactory!!.createPanel(state, pinnedState, id, depth)
      if (isExpandedByDefault) (panel as? TrackUiFactory.Single<*>)?.setExpanded(true)
      return panel
    }
  }

  class Builder {
    /**
     * Holds an element's settings until build() knows its depth and whether it has children.
     */
    private class ElementBuilder(
      val id: String,
      val name: String,
      val isLabelGroup: Boolean,
      val isPinnedByDefault: Boolean,
      val uiFactory: Element.UiFactory?,
      val trackKind: TrackKind
    ) {
      var isExpandedByDefault = false
      var isInitiallyVisible = true

      /**
       * The unchecked cast assumes the element was added through addTrack with a track factory.
       */
      fun <T : CopyablePanel<T>> track(depth: Int): Track<T> =
        Track(id, name, depth, isPinnedByDefault, uiFactory as Track.UiFactory<T>, trackKind)
          .also {
            it.isExpandedByDefault = isExpandedByDefault
            it.isInitiallyVisible = isInitiallyVisible
          }

      fun group(elements: List<Element<*>>, depth: Int): Group =
        if (isLabelGroup) {
          // Label groups always come from addLabelGroup, so their factory is a Group.UiFactory. A
          // plain group tolerates any other factory by storing null.
          LabelGroup(id, name, depth, elements, uiFactory as Group.UiFactory, trackKind)
        } else {
          Group(id, name, depth, elements, isPinnedByDefault, uiFactory as? Group.UiFactory, trackKind)
        }
    }

    // Tracks whether all of the ids live in this typestate are unique - we won't be able to build
    // this object if they aren't.
    private val elements: MutableMap<String, ElementBuilder> = mutableMapOf()

    /**
     * Children listed per parent id in the order they were added, with null as the top level. Any
     * id present as a key is built as a group.
     */
    private val groupings = mutableMapOf<String?, MutableList<ElementBuilder>>()

    fun addGroup(
      parent: String,
      id: String,
      name: String,
      uiFactory: Group.UiFactory,
      kind: TrackKind = TrackKind.UNKNOWN
    ): Builder {
      // Registering the group's own key makes it a group even with no children. An existing list
      // is kept, so children may be added before their parent.
      groupings.computeIfAbsent(id) { mutableListOf() }
      groupings.computeIfAbsent(parent) { mutableListOf() }
        .add(newElement(id, name, false, false, uiFactory, kind))
      return this
    }

    fun addLabelGroup(
      parent: String?,
      id: String,
      name: String,
      uiFactory: Group.UiFactory,
      kind: TrackKind = TrackKind.UNKNOWN
    ): Builder {
      // Unlike addGroup, a null parent places the label group at the top level.
      groupings.computeIfAbsent(id) { mutableListOf() }
      groupings.computeIfAbsent(parent) { mutableListOf() }
        .add(newElement(id, name, true, false, uiFactory, kind))
      return this
    }

    fun addTrack(
      parent: String?,
      id: String,
      name: String,
      uiFactory: Track.UiFactory<Panel>,
      initiallyVisible: Boolean = true,
      isPinnedByDefault: Boolean = false,
      kind: TrackKind = TrackKind.UNKNOWN,
      defaultExpanded: Boolean = false,
      summary: Boolean = false,
    ): Builder {
      // A summary track stands for its parent group, so it is pinned along with it by default.
      groupings.computeIfAbsent(parent) { mutableListOf() }
        .add(newElement(id, name, false, isPinnedByDefault || summary, uiFactory, kind).also {
          it.isExpandedByDefault = defaultExpanded
          it.isInitiallyVisible = initiallyVisible
        })
      return this
    }

    private fun newElement(
      id: String,
      name: String,
      isLabelGroup: Boolean,
      isPinnedByDefault: Boolean,
      uiFactory: Element.UiFactory?,
      trackKind: TrackKind
    ): ElementBuilder {
      // Throws IllegalStateException when the id is already used by any group or track, wherever
      // it sits in the tree.
      Preconditions.checkState(!elements.containsKey(id))
      val element = ElementBuilder(id, name, isLabelGroup, isPinnedByDefault, uiFactory, trackKind)
      elements.put(id, element)
      return element
    }

    fun build(): TrackConfig {
      // Returns the shared EMPTY config when nothing was added. Otherwise it builds a synthetic
      // root at depth -1, so top-level elements get depth 0 and their children depth 1, and keeps
      // only the root's children.
      return if (elements.isEmpty() && groupings.isEmpty()) {
        EMPTY
      } else TrackConfig(buildGroup(null, - 1).elements)
    }

    private fun buildGroup(id: String?, depth: Int): Group {
      // The null id stands for the top level and uses ROOT as its parent.
      val parentElement = if (id == null) ROOT else elements[id]!!

      val children = ImmutableList.builder<Element<*>>()
      for (child in groupings[id]!!) {
        // Recursion follows groupings, so the depth grows by one per level of nesting.
        if (groupings.containsKey(child.id)) {
          children.add(buildGroup(child.id, depth + 1))
        } else {
          children.add(child.track(depth + 1))
        }
      }

      val newChildren = children.build()

      return parentElement.group(newChildren, depth)
    }

    companion object {
      /** Dummy element to serve as the root parent. */
      private val ROOT = ElementBuilder("root", "", false, false, null, TrackKind.UNKNOWN)
    }

  }

  companion object {
    /** Config with no elements. */
    val EMPTY = TrackConfig(emptyList())

    /**
     * Recurses into groups so ids at every depth are indexed; a repeated id would keep the last
     * one seen.
     */
    private fun addElementsTo(map: MutableMap<String, Element<*>>, elements: List<Element<*>>) {
      for (element in elements) {
        map[element.id] = element
        if (element is Group) {
          addElementsTo(map, element.elements)
        }
      }
    }

    /**
     * Every direct child of a group, group or track, records that group as its parent before its
     * own children are visited.
     */
    private fun addParentsTo(parentsById: MutableMap<String, Group>, group: Group) {
      for (element in group.elements) {
        parentsById[element.id] = group
        if (element is Group) {
          addParentsTo(parentsById, element)
        }
      }
    }
  }
}
