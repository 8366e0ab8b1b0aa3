package eu.prirero.lib.ksafe.compose

import androidx.compose.runtime.Immutable
import eu.prirero.lib.ksafe.SecurityViolation

/**
 * Compose-scoped, immutable wrapper around a [SecurityViolation] for use
 * as UI state.
 */
@Immutable
public data class UiSecurityViolation(
    public val violation: SecurityViolation,
)
