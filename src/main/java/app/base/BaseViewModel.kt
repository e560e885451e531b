package app.base

import androidx.lifecycle.ViewModel

/**
 * Base of the payment component's view models.
 */
open class BaseViewModel : ViewModel()
