package garlatec.parvel2app.behavior

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior

import garlatec.parvel2app.R

/**
 * this class is used to animate the UI
 */
class HidingViewWithBottomSheetBehavior : AppBarLayout.ScrollingViewBehavior {
    /**
     * Sentinel meaning the child's starting y has not been captured yet. It is replaced by the
     * first real position seen.
     */
    private var childStartY = UNDEFINED

    constructor() : super()
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * check if there is dependency
     *
     * @return true if the dependency has a BottomSheetBehavior, false otherwise
     */
    override fun layoutDependsOn(
        parent: CoordinatorLayout,
        child: View,
        dependency: View
    ): Boolean {
        // Any sibling that carries a BottomSheetBehavior becomes a dependency, so its moves
        // trigger onDependentViewChanged.
        return getBottomSheetBehavior(dependency) != null
    }

    /**
     * animate the view
     *
     * @return true
     */
    override fun onDependentViewChanged(
        parent: CoordinatorLayout,
        child: View,
        dependency: View
    ): Boolean {
        val bottomSheetBehavior: BottomSheetBehavior<*>? = getBottomSheetBehavior(dependency)
        // alpha goes from 1 (bottom sheet completely opened) down to 0
        if (bottomSheetBehavior != null) {
            val alpha =
                getSlideOffsetSleepSessionDashboard(parent, dependency, bottomSheetBehavior)

            // change the alpha of view
            child.alpha = alpha
            // The starting y is recorded only once, on the first dependency change, and later
            // changes never overwrite it.
            if (childStartY == UNDEFINED) {
                childStartY = child.y
            }
        }
        return true
    }

    /**
     * get slide offset
     */
    private fun getSlideOffsetSleepSessionDashboard(
        parent: CoordinatorLayout, dependency: View,
        behavior: BottomSheetBehavior<*>
    ): Float {
        val sleepSessionDashboard =
            dependency.findViewById<RelativeLayout>(R.id.sleepSessionDashboard)
        val dependencyTop = dependency.y
        val sleepSessionDashboardBottom = sleepSessionDashboard.y

        val FADE_OUT_FACTOR = 6f
        val toolbar = parent.findViewById<FrameLayout>(R.id.toolbar)
        // The fade zone is the top sixth of the dashboard's height. For example, with the
        // dashboard at y = 600, fading happens while the sheet top is below 100.
        if (dependencyTop < sleepSessionDashboardBottom / FADE_OUT_FACTOR) {
            if (dependencyTop == 0f) {
                sleepSessionDashboard.visibility = View.INVISIBLE
            }
            // Alpha falls linearly from 1 to 0 across the fade zone. With dashboard y = 600 and
            // sheet top 50, (600 - 50 * 6) / 600 = 0.5; a sheet top of 0 gives 1.
            return (sleepSessionDashboardBottom - dependencyTop * FADE_OUT_FACTOR) / sleepSessionDashboardBottom
        }
        else if (dependencyTop < sleepSessionDashboardBottom) {
            // Between the fade zone and the dashboard, the child is fully transparent and the
            // toolbar is shown.
            toolbar.visibility = View.VISIBLE
            return 0f
        }
        // when bottom sheet is closed
        else {
            sleepSessionDashboard.visibility = View.VISIBLE
            toolbar.visibility = View.GONE
        }
        return 0f
    }

    /**
     * get the view Behavior
     *
     * @param view the dependency view
     * @return its BottomSheetBehavior, or null if it has another behavior
     */
    private fun getBottomSheetBehavior(view: View): BottomSheetBehavior<*>? {
        // The cast assumes the view is a direct child of a CoordinatorLayout; any other layout
        // params would throw ClassCastException.
        val layoutParams = view.layoutParams as CoordinatorLayout.LayoutParams
        val behavior = layoutParams.behavior

        if (behavior is BottomSheetBehavior<*>) {
            return behavior
        }
        return null
    }

    companion object {
        private val UNDEFINED = Float.MAX_VALUE
    }
}
