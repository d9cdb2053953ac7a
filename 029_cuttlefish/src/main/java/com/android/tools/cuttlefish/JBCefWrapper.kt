package com.android.tools.cuttlefish

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import javax.swing.JComponent

/**
 * Reflexión keresztül használt JBCefBrowser wrapper, amely nem hivatkozik
 * közvetlenül a JCEF osztályokra.
 */
class JBCefWrapper private constructor(internal val browser: Any) : Disposable {

    /**
     * Visszaadja a böngésző komponensét.
     * @return a böngésző komponense.
     */
    val component: JComponent
        get() {
            // The method is looked up by reflection on each access, so no JCEF class is referenced
            // at compile time.
            val getComponentMethod = browser::class.java.getMethod("getComponent" )
            return getComponentMethod.invoke(browser) as JComponent
        }

    /**
     * Betölti a megadott URL-t a böngészőben.
     */
    fun loadURL(url: String) {
        val loadURLMethod = browser::class.java.getMethod("loadURL", String::class.java)
        loadURLMethod.invoke(browser, url)
    }

    /**
     * Disposal happens only when the wrapped browser is itself Disposable. Otherwise nothing is
     * released.
     */
    override fun dispose() {
        if (browser is Disposable) {
            Disposer.dispose(browser)
        }
    }

    companion object {
        /**
         * Megállapítja, hogy a JCEF támogatott-e.
         *
         * @return igaz, ha támogatott.
         */
        val isSupported: Boolean
            get() {
                // Any failure, including a missing JBCefApp class, is reported as unsupported
                // instead of being thrown.
                return try {
                    val jbCefAppClass = Class.forName("com.intellij.ui.jcef.JBCefApp")
                    val isSupportedMethod = jbCefAppClass.getMethod("isSupported")
                    isSupportedMethod.invoke(null) as Boolean
                } catch (t: Throwable) {
                    false
                }
            }

        /**
         * Létrehozza a JCEF wrappert, amennyiben a JCEF támogatott.
         * @return a wrapper, ha a JCEF támogatott, egyébként null.
         */
        fun create(): JBCefWrapper? {
            if (!isSupported) {
                return null
            }
            // Returns null instead of throwing if the browser class is missing or its no-arg
            // constructor fails.
            return try {
                val jbCefBrowserClass = Class.forName("com.intellij.ui.jcef.JBCefBrowser")
                val browserInstance = jbCefBrowserClass.getConstructor().newInstance()
                JBCefWrapper(browserInstance)
            } catch (t: Throwable) {
                null
            }
        }
    }
}
