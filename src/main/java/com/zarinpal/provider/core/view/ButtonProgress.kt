package com.zarinpal.provider.core.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

/**
 * The payment component's button.
 */
class ButtonProgress(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs)
