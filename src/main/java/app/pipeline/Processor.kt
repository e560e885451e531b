/*
 * Declares a contract for taking in values and turning them into outcomes.
 */
package app.pipeline

import app.outcome.Outcome

interface Processor {
    fun accept(value: Any?)
    /**
     * Suspending, so it can only be called from a coroutine or another suspend function.
     */
    suspend fun process(value: Any?): Outcome
}
