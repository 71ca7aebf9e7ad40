/*
 * Moves the layout's vertical_base_guideline to a given fraction of its parent, animating on API
 * 19 and above.
 */
package com.elrelia.onboarding.steps.fragments.postcode

import android.os.Build
import android.support.constraint.ConstraintLayout
import android.support.constraint.ConstraintSet
import android.transition.TransitionManager

import com.elrelia.R

class TextViewVerticalAnimator(private val constraintLayout: ConstraintLayout) {

    fun animateVerticalPositionTo(newPositionRatio: Float) {
        val set = ConstraintSet()
        // Cloning the live constraints changes only the guideline, e.g. 0.5 puts it halfway.
        set.clone(constraintLayout)

        set.setGuidelinePercent(R.id.vertical_base_guideline, newPositionRatio)

        // TransitionManager is only available from KitKat on
        if (Build.VERSION.SDK_INT >= 19) {
            // This must come before applyTo so the old layout is recorded and animated from.
            TransitionManager.beginDelayedTransition(constraintLayout)
        }
        set.applyTo(constraintLayout)
    }
}
