/*
 * Hooks that ClearAll calls on its host; onClear returning true keeps the text.
 */
package com.wellavan.views;

public interface Clearable {
  public boolean isClearEnabled();

  public boolean onClear();
}
