/*
 * Glide fetches and decodes the image at the given URL off the main thread and sets it on this
 * view when it is ready.
 */
package com.zarinpal.provider.view.customView

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide

/**
 * A merchant's logo, loaded from its URL.
 */
class LogoView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
    fun loadInto(url: String) {
        Glide.with(this).load(url).into(this)
    }
}
