/*
 * Invoking it shows a "Copied" snackbar on the held host, suspending meanwhile.
 */
package com.norrabex.app

import androidx.compose.material3.SnackbarHostState

class DevDetailCopiedSnackbar(
    private val snackbarHostState: SnackbarHostState
) {
    suspend operator fun invoke() {
        snackbarHostState.showSnackbar("Copied")
    }
}
