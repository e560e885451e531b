/*
 * Declares an abstract AppLogger subclass, passing true, with a private constructor.
 */
package app.core

abstract class BaseAction private constructor() : AppLogger(true)
