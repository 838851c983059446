/*
 * Each call raises the shared counter by one, so composables that read it recompose.
 */
package com.norrabex.app

import androidx.compose.runtime.MutableIntState

class StarsRevisionIncrement(
    private val starsRevision: MutableIntState
) : () -> Unit {
    override fun invoke() {
        starsRevision.intValue++
    }
}
