package com.mellaza.walkie.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun RadioNumericKeypad(
    onDigit: (Char) -> Unit,
    onClear: () -> Unit,
    onBackspace: () -> Unit,
    keyHeight: Dp? = null,
    modifier: Modifier = Modifier
) {
    // Each pair is main label to sub label. The click handler and isAction match "C" and "DEL" by
    // text, so renaming those labels breaks Clear and Backspace.
    val rows = listOf(
        listOf("1" to "ABC", "2" to "DEF", "3" to "GHI"),
        listOf("4" to "JKL", "5" to "MNO", "6" to "PQR"),
        listOf("7" to "STU", "8" to "VWX", "9" to "YZ"),
        listOf("C" to "清除", "0" to "+", "DEL" to "退格")
    )
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        rows.forEach { row ->
            // - keyHeight 不为 null：每行使用固定高度
            // - keyHeight 为 null：改用 weight(1f) 使每行平分容器高度
            val rowModifier = if (keyHeight != null)
                Modifier.fillMaxWidth().height(keyHeight)
            else
                Modifier.fillMaxWidth().weight(1f)
            Row(
                modifier = rowModifier,
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.Top
            ) {
                row.forEach { (label, sublabel) ->
                    val isAction = label == "C" || label == "DEL"
                    // Keyed on the label and callbacks, so each key keeps the same onClick object
                    // across recompositions unless one of these changes.
                    val handleClick = remember(label, onClear, onBackspace, onDigit) {
                        {
                            if (label == "C") onClear()
                            else if (label == "DEL") onBackspace()
                            else onDigit(label[0])
                        }
                    }
                    TactileKeyButton(
                        mainLabel = label,
                        subLabel = sublabel,
                        isAction = isAction,
                        onClick = handleClick,
                        modifier = Modifier.weight(1f).fillMaxHeight()
                    )
                }
            }
        }
    }
}
