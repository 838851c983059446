/*
 * Wraps DevBoardScreen in a class whose Content composable renders the board with the stored
 * open-dev callback and session cache.
 */
package com.norrabex.app

import androidx.compose.runtime.Composable

class DevBoardTabScreen(
    private val onOpenDev: (String, DevDetailSeed) -> Unit,
    private val cache: NorraBexSessionCache
) {
    @Composable
    fun Content() {
        DevBoardScreen(
            onOpenDev = onOpenDev,
            cache = cache
        )
    }
}
