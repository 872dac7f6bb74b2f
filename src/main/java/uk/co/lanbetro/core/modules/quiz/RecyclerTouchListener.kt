/*
 * Turns single taps on RecyclerView rows into callbacks that carry the tapped child view and its
 * adapter position, using a GestureDetector that reports tap-up.
 */
package uk.co.lanbetro.core.modules.quiz

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

class RecyclerTouchListener(context: Context, val listener: RecyclerItemClickListener) : RecyclerView.SimpleOnItemTouchListener() {

    interface RecyclerItemClickListener {

        fun onClick(view: View, position: Int)
    }

    private val gestureDetector: GestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true makes onTouchEvent report true for the tap-up event, and that result is
        // what fires the click.
        override fun onSingleTapUp(e: MotionEvent?): Boolean {
            return true
        }
    })

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        val view = rv.findChildViewUnder(e.x, e.y)
        if (view != null && gestureDetector.onTouchEvent(e)) {
            listener.onClick(view, rv.getChildAdapterPosition(view))
        }

        // Always returns false, so the RecyclerView keeps handling scrolls and its rows still
        // receive their touches.
        return false
    }
}
