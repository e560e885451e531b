package timer

import android.os.CountDownTimer

/**
 * Counts down on the main thread, one Tick a second with the time left, then Finished.
 */
class CountdownTimer(durationMillis: Long, private val onEvent: (Event) -> Unit) : CountDownTimer(durationMillis, 1000) {

    sealed class Event {
        class Tick(val millis: Long?) : Event()
        object Finished : Event()
    }

    override fun onTick(millisUntilFinished: Long) = onEvent(Event.Tick(millisUntilFinished))

    override fun onFinish() = onEvent(Event.Finished)
}

fun startCountdown(durationMillis: Int, onEvent: (CountdownTimer.Event) -> Unit) =
    CountdownTimer(durationMillis.toLong(), onEvent).apply { start() }
