/*
 * Exposes Kotlin's Metadata annotation class and a shared identity-only marker object.
 */
package util.meta

val Metadata: Class<kotlin.Metadata> = kotlin.Metadata::class.java

val marker: Any = Any()
