/*
 * Receives list changes as position ranges: insertions, removals, single-item moves and changes
 * that carry a payload.
 */
package com.wellavan.presenter.util;

public interface ListUpdateCallback {

  void onInserted(int position, int count);

  void onRemoved(int position, int count);

  void onMoved(int fromPosition, int toPosition);

  void onChanged(int position, int count, Object payload);
}
