// Stand-in for the IDE's JDOM org.jdom.JDOMException: a document that could not be read as XML.
package org.jdom

open class JDOMException(message: String?, cause: Throwable? = null) : Exception(message, cause)
