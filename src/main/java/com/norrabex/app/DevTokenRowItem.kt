package com.norrabex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

class DevTokenRowItem(
    private val items: List<DevTokenRow>,
    private val address: String,
    private val headerMints: Int?,
    private val headerMigrations: Int?,
    private val onOpenToken: (TokenDetail, DevExtrasData) -> Unit,
    private val starsRevision: MutableIntState
) {
    /** Per-card dev-counts from the header; 0 when the header counts are unavailable. */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index comes from the lazy list and must be within items.
        val row = items[index]
        // Reading intValue here subscribes this item, so any star toggle recomposes it.
        val revision = starsRevision.intValue
        // Remembered without keys, so the callback instance stays the same across recompositions.
        val onToggleStarRow = remember {
            StarsRevisionIncrement(starsRevision)
        }
        // The header counts default to 0, so the row never receives null.
        DsDevTokenRow(
            row = row,
            devAddress = address,
            devMints = headerMints ?: 0,
            devMigrations = headerMigrations ?: 0,
            starsRevision = revision,
            onStarChanged = onToggleStarRow,
            onOpenToken = onOpenToken
        )
    }
}
