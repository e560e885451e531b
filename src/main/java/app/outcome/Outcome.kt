package app.outcome

/**
 * What a [app.pipeline.Processor] gives back for one processed value.
 */
interface Outcome
