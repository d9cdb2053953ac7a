/*
 * The platforms a resolution can target.
 */
package org.melrator.core.dependencies.model

enum class TargetPlatform { JVM, ANDROID, COMMON }
