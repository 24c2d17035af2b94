package garlatec.parvel2app.utils

import android.view.View
import android.view.ViewGroup

class ViewGroupUtils {

    companion object {
        /**
         * Returns the parent of a view
         */
        fun getParent(view: View): ViewGroup? {
            // Returns null for a detached view; a non-null parent that is not a ViewGroup throws
            // ClassCastException.
            return view.parent as ViewGroup?
        }

        /**
         * Removes a view from its parent (if it has one).
         */
        fun removeView(view: View) {
            val parent = getParent(view)
            if (parent != null) {
                parent.removeView(view)
            }
        }

        /**
         * Replaces the currently displayed view (currentView) with another one (newView)
         */
        fun replaceView(currentView: View, newView: View) {
            val parent = getParent(currentView)
            if (parent == null) {
                // A view with no parent has no slot to fill, so nothing is replaced.
                return
            }
            // The index is read before removal so newView lands in the same position.
            val index = parent.indexOfChild(currentView)
            removeView(currentView)
            // newView is detached first, since addView throws if the child already has a parent.
            removeView(newView)
            // The id is copied so lookups by the old view's id find the replacement.
            newView.id = currentView.id
            parent.addView(newView, index)
        }
    }

}
