// Stand-in for the host's localization: a message is its key, with {0} filled by the argument.
package jetbrains.youtrack.api.l10n

import kotlin.properties.ReadOnlyProperty

fun localize0(key: String) = ReadOnlyProperty<Any?, () -> String> { _, _ -> { key } }

fun localize1(key: String) = ReadOnlyProperty<Any?, (Any?) -> String> { _, _ -> { argument -> key.replace("{0}", argument.toString()) } }
