// Stands in for Compose's @Composable annotation, not served here.
package androidx.compose.runtime

annotation class Composable
