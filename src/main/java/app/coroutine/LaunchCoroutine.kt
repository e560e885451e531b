package app.coroutine

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs [block] on the main thread for as long as the view model lives.
 */
fun ViewModel.launchCoroutine(block: suspend CoroutineScope.() -> Unit) = viewModelScope.launch(block = block)
