/*
 * Builds a file editor's Swing content only when it first appears on screen. Outside unit test
 * mode, getComponent returns an empty BorderLayout panel. The panel's hierarchy listener waits for
 * it to become showing, then asks the subclass for the real component, caches it and swaps it in.
 * In unit test mode the real component is built and returned at once.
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

abstract class LazyComponentFileEditor : UserDataHolderBase(), FileEditor {
    /**
     * Created during construction, so every non-test getComponent call returns this same panel
     * object.
     */
    private val lazyComponent: JComponent = createPlaceholder()

    override fun getComponent(): JComponent {
        getApplication().assertIsDispatchThread()

        return if (getApplication().isUnitTestMode) {
            getActualComponent()
        } else {
            lazyComponent
        }
    }

    /**
     * @return the actual component to display
     */
    abstract fun createActualComponent(): JComponent

    private var actualComponent: JComponent? = null

    private fun createPlaceholder(): JPanel {
        val component = JPanel(BorderLayout())
        val listener =
            object : HierarchyListener {
                override fun hierarchyChanged(e: HierarchyEvent) {
                    // The null check skips the build if a test-mode getComponent already made the
                    // component. Removing the listener makes the swap happen only once.
                    if (actualComponent == null && isComponentNowVisible(e, component)) {
                        initializeActualContent()
                        component.removeHierarchyListener(this)
                    }
                }
            }
        component.addHierarchyListener(listener)
        return component
    }

    private fun isComponentNowVisible(e: HierarchyEvent, comp: JComponent): Boolean {
        // Both conditions are needed: the event must report a SHOWING_CHANGED bit, and the panel
        // must now be showing rather than hidden.
        return ((e.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong()) != 0L) &&
            comp.isShowing
    }

    private fun initializeActualContent() {
        lazyComponent.removeAll()
        lazyComponent.add(getActualComponent(), BorderLayout.CENTER)
        // The panel is already on screen, so revalidate and repaint are needed for Swing to lay
        // out and draw the new child.
        lazyComponent.revalidate()
        lazyComponent.repaint()
    }

    /**
     * Caches the result, so createActualComponent runs at most once per editor.
     */
    private fun getActualComponent(): JComponent {
        var actualComponent = actualComponent
        if (actualComponent == null) {
            actualComponent = createActualComponent()
            this.actualComponent = actualComponent
        }
        return actualComponent
    }
}
