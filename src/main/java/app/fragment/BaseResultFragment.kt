/*
 * Gives result fragments a shared root layout: the subclass's layout from getLayoutId is placed
 * inside fragment_root next to a progress spinner. Subclasses then fill their views in bindViews,
 * which onViewCreated calls with that inner content view. setLoading cross-fades between the
 * content and the spinner. Any intent set on resultRelay is forwarded to the hosting
 * LauncherActivity through deliverResult. contentView and progressBar are only assigned in
 * onCreateView, so setLoading and the lifecycle fades need it to have run first.
 */
package app.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import app.ui.LayoutProvider
import com.irancell_charge.app.R
import com.zarinpal.LauncherActivity

abstract class BaseResultFragment : Fragment(), LayoutProvider {

    /**
     * Passes a delivered result [Intent] to the hosting
     * [LauncherActivity], if the fragment is attached to one.
     * */
    private fun deliverResult(intent: Intent?) {
        val launcherActivity = activity as? LauncherActivity ?: return
        // Every relayed result reaches the host with request code -1 and result code RESULT_OK.
        launcherActivity.handleResult(requestCode = -1, resultCode = Activity.RESULT_OK, data = intent)
    }

    open fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * Both views fade over 300 and the spinner's visibility flag is set to match; both lateinit
     * views must already be assigned.
     */
    fun setLoading(loading: Boolean) {
        if (loading) {
            progressBar.fade(0F, 1F, 300)
            contentView.fade(1F, 0F, 300)
            progressBar.setHidden(false)
        } else {
            contentView.fade(0F, 1F, 300)
            progressBar.fade(1F, 0F, 300)
            progressBar.setHidden(true)
        }
    }


    /**
     * @return true if fragment should animate when appear or disappears.
     * */
    open fun isAnimated() = true

    private var viewCache: HashMap<Int, View>? = null

    lateinit var contentView: View

    lateinit var progressBar: ProgressBar

    /**
     * Values set here reach deliverResult through the observer registered in onCreateView, so
     * posts made before that are not forwarded.
     */
    val resultRelay = androidx.lifecycle.MutableLiveData<Intent?>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val groupView = inflater.inflate(R.layout.fragment_root, container, false)
        // Inflated without a parent, so it has no layout params of its own; childParams supplies
        // them when it is added to the holder below.
        contentView = inflater.inflate(getLayoutId(container), null, false)
        // Full width and wrapped height, centred in the holder.
        val childParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            addRule(RelativeLayout.CENTER_IN_PARENT)
        }
        groupView.findViewById<RelativeLayout>(R.id.content_holder).addView(contentView, childParams)
        progressBar = groupView.findViewById(R.id.progress_circular)
        // MULTIPLY tints the spinner's drawable with colorPrimary.
        progressBar.indeterminateDrawable.setColorFilter(
            requireContext().colorCompat(R.color.colorPrimary),
            PorterDuff.Mode.MULTIPLY
        )
        // The spinner starts hidden until setLoading(true) is called.
        progressBar.setHidden(true)
        FontManager.applyFont(contentView, Typeface.BOLD)

        resultRelay.observeForever { intent ->
            deliverResult(intent)
        }

        return groupView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onResume() {
        super.onResume()
        // Content fades in each time the fragment resumes, unless a subclass turns animation off.
        if (isAnimated())
            contentView.fade()
    }

    override fun onStop() {
        super.onStop()
        if (isAnimated())
            contentView.fade(reverse = true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Subclasses get the inner content view rather than the root, so their lookups search only
        // their own layout.
        bindViews(contentView)
    }

    companion object
}
