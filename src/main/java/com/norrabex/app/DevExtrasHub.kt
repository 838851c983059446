package com.norrabex.app

/* In-memory holder for the current dev-intelligence record and the callback
 * that opens the dev view. */
internal object DevExtrasHub {
    /* Current record, or null when none is set. */
    var record: DevExtrasData? = null
    /* Callback that opens the dev view, or null when unset. */
    var onViewDev: (() -> Unit)? = null
}
