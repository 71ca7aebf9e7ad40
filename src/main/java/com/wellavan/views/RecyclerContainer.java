/*
 * Contract for a list container: set location and adapter, refresh, forward lifecycle calls and
 * scroll to the bottom.
 */
package com.wellavan.views;

import com.wellavan.views.recycler.RecyclerDetailsAdapter;

public interface RecyclerContainer {
	void setLatLng(double lat, double lng);

	void setAdapter(RecyclerDetailsAdapter recyclerDetailsAdapter);

	void refresh();

	void onResume();

	void onPause();

	void onDestroy();

	void scrollToBottom();
}
