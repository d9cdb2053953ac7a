/*
 * Builds an editor's real content only when its placeholder panel first becomes showing. A
 * hierarchy listener on the placeholder then creates and caches the content, centers it in the
 * panel and removes itself. In unit-test mode getComponent skips the placeholder and returns the
 * content directly. getComponent must run on the dispatch thread.
 */
package com.android.tools.sherlock.common.system.editor.common

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.getApplication
import java.awt.BorderLayout
import java.awt.event.HierarchyEvent
import java.awt.event.HierarchyListener
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * [FileEditor] that delays initializing the actual content until the placeholder component is added to the UI hierarchy.
 */
abstract class LazyComponentFileEditor() : UserDataHolderBase(), FileEditor {
    /**
     * Cache for createActualComponent's result, null until first built; the listener checks it so
     * content is added at most once.
     */
    private var actualComponent: JComponent? = null
    private val lazyComponent: JComponent = createPlaceholder()

    abstract fun createActualComponent(): JComponent

    override fun getComponent(): JComponent {
        getApplication().assertIsDispatchThread()
        return if (getApplication().isUnitTestMode) {
            getActualComponent()
        } else {
            lazyComponent
        }
    }

    private fun createPlaceholder(): JPanel {
        val panel = JPanel(BorderLayout())
        val hierarchyListener: HierarchyListener = object : HierarchyListener {
            override fun hierarchyChanged(e: HierarchyEvent) {
                if (actualComponent == null && isComponentNowVisible(e, panel)) {
                    initializeActualContent()
                    panel.removeHierarchyListener(this)
                }
            }
        }
        panel.addHierarchyListener(hierarchyListener)
        return panel
    }

    /**
     * True only when the event's flags include SHOWING_CHANGED and the panel is now showing, so
     * hiding and other hierarchy changes are ignored.
     */
    private fun isComponentNowVisible(e: HierarchyEvent, comp: JComponent): Boolean =
            (e.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong()) != 0L && comp.isShowing

    private fun initializeActualContent() {
        with(lazyComponent) {
            removeAll()
            add(getActualComponent(), BorderLayout.CENTER)
            revalidate()
            repaint()
        }
    }

    private fun getActualComponent(): JComponent {
        return actualComponent ?: createActualComponent().also { actualComponent = it }
    }
}
