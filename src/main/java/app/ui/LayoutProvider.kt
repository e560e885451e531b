package app.ui

import android.view.View
import android.view.ViewGroup

/**
 * A screen part that names its layout and binds the views of it.
 */
interface LayoutProvider {
    fun getLayoutId(parent: ViewGroup?): Int
    fun bindViews(view: View)
}
