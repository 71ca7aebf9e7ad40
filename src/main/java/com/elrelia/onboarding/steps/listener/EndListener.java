/*
 * A single callback with no arguments, onEnd, for an implementer to be told of an end event.
 */
package com.elrelia.onboarding.steps.listener;

public interface EndListener {

  void onEnd();
}
