/*
 * Host callback that StepFragment.next passes each step request to, along with its direction.
 */
package com.elrelia.onboarding.steps.fragments;

public interface Steppable {
	void step(boolean stepForward);
}
