package app.status

/**
 * The notifications helper of the platform dependencies.
 */
class NotificationsHelper
