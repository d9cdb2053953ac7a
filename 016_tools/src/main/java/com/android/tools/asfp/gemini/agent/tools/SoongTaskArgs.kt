/*
 * Marker interface bounding the argument type that SoongTaskHandler accepts.
 */
package com.android.tools.asfp.gemini.agent.tools

interface SoongTaskArgs {

}
