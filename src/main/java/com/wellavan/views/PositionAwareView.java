/*
 * Lets a view be marked, and asked, whether it is first or last.
 */
package com.wellavan.views;

public interface PositionAwareView {
  public boolean isFirst();

  public boolean isLast();

  public void setFirst(boolean first);

  public void setLast(boolean last);
}
