// Stand-in for KSafe's security violations (see KSafe.kt): a plain enum for UiSecurityViolation to wrap.
package eu.prirero.lib.ksafe

public enum class SecurityViolation { RootedDevice, DebuggerAttached, Emulator }
