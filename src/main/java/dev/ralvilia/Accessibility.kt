/*
 * Modifier extension that exposes a given label as the control's accessibility content
 * description.
 */
package dev.ralvilia

import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

fun Modifier.controlLabel(label: String): Modifier = semantics { contentDescription = label }
