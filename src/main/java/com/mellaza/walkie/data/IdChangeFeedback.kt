/*
 * Models the steps of an ID change: idle, checking, then success with the new ID or failure with a
 * message.
 */
package com.mellaza.walkie.data

/** 修改 ID 的反馈状态。 */
sealed interface IdChangeFeedback {
    data object Idle : IdChangeFeedback
    data object Checking : IdChangeFeedback
    data class Success(val newId: String) : IdChangeFeedback
    data class Failed(val message: String) : IdChangeFeedback
}
