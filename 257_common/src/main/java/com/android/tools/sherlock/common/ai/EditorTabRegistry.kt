package com.android.tools.sherlock.common.ai

import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.WeakHashMap

/**
 * IDE-independent half of the live editor-tabs bookkeeping: assigns stable ids to open
 * tabs (creation order) and resolves which tab a tool call targets when it doesn't say.
 *
 * Generic over the tab key so it works with any IDE's editor abstraction. Keys are held
 * weakly, so the registry never keeps a tab alive: once a closed tab is no longer reported
 * by a [Snapshot], its stale id fails with a closed-tab message. Ids are never reused, so
 * a stale id can never silently resolve to a different tab than the one it was issued for.
 */
class EditorTabRegistry<K : Any>(
  /** Prefix of the ids issued by this registry. */
  private val idPrefix: String,
  /** Message for an id this registry never issued. */
  private val unknownIdMessage: (String) -> String,
) {
  /**
   * Only ever incremented, so each issued id is unique for this registry's lifetime, as in
   * "tab-1", "tab-2" for prefix "tab".
   */
  private var nextId = 1
  /**
   * Weak keys let a closed tab's key be collected; a key reported again keeps the id it was first
   * given.
   */
  private val tabIds = WeakHashMap<K, String>()
  /**
   * Held strongly, so a closed tab's file name outlives its key and missingMessage can still name
   * it.
   */
  private val fileNameById = HashMap<String, String>()
  /**
   * Weak so remembering the selection never keeps a closed tab alive.
   */
  private var lastSelected = WeakReference<K?>(null)

  /** Call on every selection change so the default target can track the user. */
  fun onSelected(key: K) {
    lastSelected = WeakReference(key)
  }

  /**
   * Rebuilds the live list from a fresh [snapshot]: ids (assigned on first sight, never
   * reused), default-target marks, and remembered file names.
   */
  fun list(snapshot: Snapshot<K>): List<Entry<K>> {
    val keys = snapshot.tabs.map { it.key }
    // Priority: the editor's selection if still open, then the single visible tab, then the last
    // selection if still open, then the only tab. With two visible tabs and neither selection
    // open, no entry is marked.
    val defaultTarget =
      snapshot.selectedKey?.takeIf { it in keys }
      ?: keys.filter { it in snapshot.visibleKeys }.singleOrNull()
      ?: lastSelected.get()?.takeIf { it in keys }
      ?: keys.singleOrNull()
    return snapshot.tabs.map { tab ->
      val id = tabIds.getOrPut(tab.key) { "$idPrefix-${nextId++}" }
      // Overwritten on every call, so the closed-tab message uses the latest name seen.
      fileNameById[id] = tab.fileName
      Entry(
        key = tab.key,
        id = id,
        fileName = tab.fileName,
        isDefaultTarget = tab.key == defaultTarget,
        tabPlacement = if (tab.key in snapshot.visibleKeys) TabPlacement.VISIBLE
                       else TabPlacement.BACKGROUND,
      )
    }
  }

  /** Message for a tab id that no longer resolves to an open tab. */
  fun missingMessage(id: String): String {
    // Any id issued here has a remembered name, so only ids never issued get the unknown-id
    // message.
    val fileName = fileNameById[id] ?: return unknownIdMessage(id)
    return tabClosedMessage(fileName)
  }

  /**
   * One tick worth of live state, normalized from the host's editor abstraction.
   *
   * @property tabs every open editor tab, in order.
   * @property visibleKeys the tabs currently showing in the window -- in a split view
   *   there are several, and at most one is marked by [Entry.isDefaultTarget].
   * @property selectedKey the tab the editor itself marks as selected -- usually one of
   *   [visibleKeys]; null when there is none. When non-null and still open, it wins over
   *   the other default-target rules.
   */
  class Snapshot<K : Any>(
    val tabs: List<Tab<K>>,
    val visibleKeys: Set<K>,
    val selectedKey: K?,
  ) {
    /** An open tab to include in [list]. */
    data class Tab<K : Any>(
      val key: K,
      val fileName: String,
    )
  }

  /**
   * One tab the tool may target; [id] identifies it in tool arguments.
   *
   * @property tabPlacement [TabPlacement.VISIBLE] when the tab is one of the snapshot's
   *   visible tabs, otherwise [TabPlacement.BACKGROUND].
   */
  data class Entry<K : Any>(
    val key: K,
    val id: String,
    val fileName: String,
    val isDefaultTarget: Boolean,
    val tabPlacement: TabPlacement,
  )
}

/** Message for a known tab id whose tab was closed. Names the tab, never the stale id. */
fun tabClosedMessage(fileName: String): String =
  "The tab of '$fileName' was closed."
