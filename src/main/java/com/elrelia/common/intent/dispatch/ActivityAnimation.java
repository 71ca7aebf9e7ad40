/*
 * IntentDispatcherImpl chains these onto its internal dispatcher to choose a start animation.
 */
package com.elrelia.common.intent.dispatch;

/**
 * Available animations
 */
enum ActivityAnimation {
    SLIDE_IN_FROM_RIGHT,
    SCALE_UP_FROM_VIEW,
    SLIDE_UP_FROM_BOTTOM,
    ENTER_FROM_RIGHT,
    ENTER_FROM_LEFT,
    FADE_IN;
}
