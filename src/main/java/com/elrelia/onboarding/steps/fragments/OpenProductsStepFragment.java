/*
 * Step fragment that uses StepFragment's shared behaviour and adds nothing.
 */
package com.elrelia.onboarding.steps.fragments;

public class OpenProductsStepFragment extends StepFragment {
}
