package com.wellavan.presenter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Basic presenter recycler adapter structure
 * @param <T> The type of content from the Provider
 * @param <E> The item type held by the source array
 * @param <VH> The type of ViewHolder
 */
public abstract class PresenterRecyclerAdapter<T, E,VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

	/**
	 * Shows only section 0 of the presenter. Section-level updates are therefore ignored, and
	 * every position maps straight to an item in section 0.
	 */
	private final ListPresenter<T, E> presenter;
	private final Listener listener;

	/**
	 * Abstract adapter which responds to a given presenter
     * @param presenter the presenter to back the adapter
     */
    public PresenterRecyclerAdapter(ListPresenter<T,E> presenter) {
		this.presenter = presenter;
        this.listener = new Listener();
		this.presenter.addListener(this.listener);
	}

	@Override
	public VH onCreateViewHolder(ViewGroup viewGroup, int i) {
		// Subclasses must override this, since RecyclerView needs a real holder for each view
		// type.
		return null;
	}

	@Override
	public void onBindViewHolder(VH viewHolder, int i) {
		// Overridden by subclass
	}

	/**
	 * Gets the object at a position
	 * @param position the index of the object
     * @return the object
     */
	@SuppressWarnings("unchecked")
	protected E getItem(int position) {
        return (E) presenter.getItem(position,0);
	}

	@Override
	public int getItemViewType(int position) {
        // The view type is the type string's hashCode. Two different type strings with equal
        // hashes would share one view type.
        return presenter.getItemType(position,0).hashCode();
	}

	@Override
	public long getItemId(int position) {
		// Item ids come from the item's hashCode. Equal items therefore share an id.
		return presenter.getItem(position,0).hashCode();
	}

	@Override
	public int getItemCount() {
		return presenter.getItemCount(0);
	}

    private class Listener implements PresenterListener, ContentUpdateListener {

        @Override
        public void loadStarted(Presenter presenter) {

        }

        @Override
        public void loadCompleted(Presenter presenter) {

        }

        @Override
        public void loadFailed(Throwable error, boolean willRetry, Presenter presenter) {

        }

        @Override
        public void contentUpdated(ContentUpdates updates, Presenter presenter) {
            // Replays each change in the update through the callbacks below, so RecyclerView gets
            // fine-grained notifications instead of a full refresh.
            updates.run(this);
        }

        @Override
        public void itemInserted(int position, int section,Presenter presenter) {
            notifyItemInserted(position);
        }

        @Override
        public void itemDeleted(int position, int section,Presenter presenter) {
            notifyItemRemoved(position);
        }

        @Override
        public void itemUpdated(int position, int section,Presenter presenter) {
            notifyItemChanged(position);
        }

        @Override
        public void itemMoved(int fromPosition, int fromSection, int toPosition, int toSection,Presenter presenter) {
            // Reported as a removal followed by an insertion at the target position, not as a
            // move. Both positions refer to section 0.
            notifyItemRemoved(fromPosition);
            notifyItemInserted(toPosition);
        }

        @Override
        public void sectionInserted(int position,Presenter presenter) {}

        @Override
        public void sectionDeleted(int position,Presenter presenter) {}

        @Override
        public void sectionUpdated(int position,Presenter presenter) {}

        @Override
        public void sectionMoved(int fromPosition, int toPosition,Presenter presenter) {}
    }
}
