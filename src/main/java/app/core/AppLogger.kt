package app.core

/**
 * Base of the payment component's actions; [enabled] says whether the action logs.
 */
open class AppLogger(val enabled: Boolean)
