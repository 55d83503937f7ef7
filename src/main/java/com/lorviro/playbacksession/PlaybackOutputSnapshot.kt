/*
 * Pairs an output kind with its privacy level; empty() returns one shared UNKNOWN/UNKNOWN
 * instance.
 */
package com.lorviro.playbacksession

import unnamed.OutputKind
import unnamed.OutputPrivacy

internal data class PlaybackOutputSnapshot(
    val kind: OutputKind,
    val privacy: OutputPrivacy
) {
    companion object {
        private val EMPTY = PlaybackOutputSnapshot(OutputKind.UNKNOWN, OutputPrivacy.UNKNOWN)

        fun empty() = EMPTY
    }
}
