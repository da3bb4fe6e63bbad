package app.broadcast

sealed interface NotificationEvent {
    /** The notification with this id was dismissed by the user. */
    data class Dismissed(val id: Int) : NotificationEvent

    object Other : NotificationEvent
}
