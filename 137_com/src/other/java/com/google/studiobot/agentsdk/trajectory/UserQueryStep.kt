/*
 * Marker interface typing user queries as text-based steps, adding no members.
 */
package com.google.studiobot.agentsdk.trajectory

interface UserQueryStep : TextBaseStep
