/*
 * Holds a dev address, an optional header seed and the back, token and about callbacks; Content
 * passes them all unchanged to DevDetailScreen.
 */
package com.norrabex.app

import androidx.compose.runtime.Composable

class DevDetailRoute(
    private val address: String,
    /** Header counts for the dev; may be null. */
    private val seed: DevDetailSeed?,
    private val onBack: () -> Unit,
    private val onOpenToken: (TokenDetail, DevExtrasData) -> Unit,
    private val onOpenAbout: () -> Unit
) {
    @Composable
    fun Content() {
        // Named arguments keep each callback matched to its screen parameter.
        DevDetailScreen(
            address = address,
            seed = seed,
            onBack = onBack,
            onOpenToken = onOpenToken,
            onOpenAbout = onOpenAbout
        )
    }
}
