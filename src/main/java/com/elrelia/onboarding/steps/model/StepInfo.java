/*
 * Serializable pair of a background value and a class name, both fixed at construction.
 */
package com.elrelia.onboarding.steps.model;

import java.io.Serializable;

public class StepInfo implements Serializable {

  private final String className;
  private final int background;

  public StepInfo(int background, String className) {
    this.className = className;
    this.background = background;
  }

  public int getBackground() {
    return background;
  }

  public String getClassName() {
    return className;
  }
}
