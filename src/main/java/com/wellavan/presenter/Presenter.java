package com.wellavan.presenter;

import com.wellavan.eventbus.Unsubscribe;
import com.wellavan.ioc.Container;
import com.wellavan.provider.LocalisationProvider;
import com.wellavan.provider.ProviderListener;
import com.wellavan.provider.Providerable;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Base class for all presenters
 * @param <T> the provider base class type
 */
@SuppressWarnings("unused")
@Unsubscribe
public abstract class Presenter<T> {

    /**
     * Forwards provider callbacks to this presenter's listeners. Start and completion are
     * forwarded here directly. Failures and content updates go through overridable methods so
     * subclasses can intercept them.
     */
    private class Listener implements ProviderListener<T> {

        @Override
        public void loadStarted(Providerable provider) {
            // Iterates a fresh copy from listeners(), so a listener may add or remove listeners
            // during the callback without breaking this loop.
            for (PresenterListener listener : listeners()) {
                listener.loadStarted(Presenter.this);
            }
        }

        @Override
        public void loadCompleted(Providerable provider) {
            for (PresenterListener listener : listeners()) {
                listener.loadCompleted(Presenter.this);
            }
        }

        @Override
        public void loadFailed(Throwable error, boolean willRetry, Providerable provider) {
            providerLoadFailed(error, willRetry, provider);
        }

        @Override
        public void contentUpdated(T content, Providerable provider) {
            providerContentUpdated(content, provider);
        }
    }

	private final String title;
    protected final Providerable<T> provider;
    private final LocalisationProvider localisationProvider;
	/**
	 * Each listener is wrapped so that equality and hashing follow the wrapped object. Adding the
	 * same listener twice therefore keeps a single entry.
	 */
	private Set<WeakListener<PresenterListener>> listeners;

    /**
     * Create a presenter using a provider. It will create and register a ProviderListener.
     * @param provider the data provider
     */
    protected Presenter(Providerable<T> provider) {
        this(null, provider);
    }

    /**
     * Create a presenter using a provider and a title
     * @param title optional title
     * @param provider the data provider
     */
    protected Presenter(String title, Providerable<T> provider) {
        this.title = title;
        this.provider = provider;
        // Resolved once from the container, so the LocalisationProvider must already be registered
        // when any presenter is constructed.
        localisationProvider = Container.obtain(LocalisationProvider.class);
        listeners = new HashSet<>();
        // Registered last, so the title, listener set and localisation provider are assigned
        // before any provider callback can arrive. Subclass fields are still unset at this point.
        provider.addListener(new Listener());
    }

    /**
     * Localises a string with optional arguments
     * @param key the localisation file key
     * @param arguments the varargs for the message
     * @return the localised string
     */
    protected final String localise(String key,Object... arguments) {
        return localisationProvider.localise(key,arguments);
    }

	/**
	 * The title of this presenter
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Adds a new PresenterListener
	 * @param listener the listener
	 */
	public final void addListener(PresenterListener listener) {
		listeners.add(new WeakListener<>(listener));
	}

	/**
	 * Removes a PresenterListener
	 * @param listener the listener to remove
	 */
	public final void removeListener(PresenterListener listener) {
		// Matches by identity (==), not equals.
		for (WeakListener weakListener : listeners) {
			if (weakListener.get() == listener) {
				listeners.remove(weakListener);
				// Stopping right after the removal is required. Continuing to iterate the HashSet
				// after remove() would throw ConcurrentModificationException.
				break;
			}
		}
	}

	/**
	 * Fetches the listener set whilst cleaning up any cleared references
	 * @return a set of listeners
	 */
	protected Iterable<PresenterListener> listeners() {
		// Returns a snapshot rather than the live set. Callers can then notify listeners while the
		// underlying set changes.
		Set<PresenterListener> presenterListeners = new HashSet<>();
		Iterator<WeakListener<PresenterListener>> listenerIterator = listeners.iterator();
		while (listenerIterator.hasNext()) {
			WeakListener<PresenterListener> weakListener = listenerIterator.next();
			if (weakListener.isCleared()) {
				// Cleared entries are pruned through the iterator, the only safe way to remove
				// from the set mid-iteration.
				listenerIterator.remove();
			} else {
				presenterListeners.add(weakListener.get());
			}
		}
		return presenterListeners;
	}

	/**
	 * Checks if the presenter is being loaded
	 * @return true if it's loading.
	 */
	public boolean isLoading() {
		return provider.isLoading();
	}

	/**
	 * Checks if the content of this presenter is empty
	 * @return true if there are no sections or if there are no items in any section
	 */
	public boolean isEmpty() {
		// Also true when there are zero sections, because the loop never runs.
		for (int sectionIndex=0; sectionIndex < getSectionCount(); sectionIndex++) {
			if (getItemCount(sectionIndex) > 0) return false;
		}
		return true;
	}

	/**
	 * Checks if the provider can be refreshed
	 * @return true if refresh can be called
     */
	public boolean isRefreshable() {
		return provider.isRequestable();
	}

	/**
	 * Causes the presenter to reload data from it's provider
	 */
	public void refresh() {
		provider.reload(false);
	}

	/**
	 * Fetches the content from the provider
	 */
	public void refreshIfNeeded() {
		provider.getContent();
	}

	/**
	 * Maps the content into a sections and items format
	 * @param content the content to map
	 * @return the content map
	 */
	protected abstract ContentMap<T> mapContent(T content);

	/**
	 * Gets the number of sections in the content
	 * @return the number of sections
	 */
	public abstract int getSectionCount();

	/**
	 * Gets the Section info for the specified index
	 * @param index the index of the section
	 * @return the Section information
	 */
	public abstract Section getSection(int index);

	/**
	 * Gets the number of items in a section
	 * @param index the index of the section to check
	 * @return number of items
	 */
	public int getItemCount(int index) {
		return getSection(index).getItemCount();
	}

	/**
	 * Gets the object returned by the provider at the given position
	 * @param position index of the items
	 * @param section index of the section
	 * @return The object
	 */
	public abstract Object getItem(int position,int section);

	/**
	 * Gets an identifier for the item
	 * @param position the position of the item
	 * @param section the index of the section
     * @return the ID of the item
     */
	public abstract String getItemId(int position,int section);

	/**
	 * Fetches the type of this item for views etc.
	 * @param position the position of the item
	 * @param section the index of the section
     * @return a string representation of the type
	 */
	public abstract String getItemType(int position,int section);

	/**
	 * Whether or not the item is enabled
	 * @param position the position of the item
	 * @param section the index of the section
     * @return true if the item is enabled
     */
	public boolean isItemEnabled(int position,int section) {
		return true;
	}

	/**
	 * An item was selected by the user
	 * @param position the position of the item
	 * @param section the index of the section
	 */
	public void selectItem(int position,int section) {

	}

	/**
	 * Called by the listener when the provider has updated
	 * @param oldContent the old content from the provider
	 * @param newContent the new content from the provider
	 */
	protected void performUpdates(T oldContent, T newContent) {
		ContentUpdates updates = new ContentUpdates<>(mapContent(oldContent),mapContent(newContent),this);
		for (PresenterListener listener : listeners()) {
			listener.contentUpdated(updates, this);
		}
	}

	/**
	 * Instructs the presenter to provide an updated set of data. This function can be overridden in order to cancel updates.
	 * @param oldContent the content before the provider's update
	 */
	protected void providerContentUpdated(T oldContent, Providerable provider) {
		// The first argument is passed to mapContent as the old content, and the provider's
		// current content as the new one.
		performUpdates(oldContent,this.provider.getContent());
	}

	/**
	 * Called when the provider has failed to load data
	 * @param error The error object
	 * @param willRetry True if it will retry automatically
	 */
	protected void providerLoadFailed(Throwable error, boolean willRetry, Providerable provider) {
		for (PresenterListener listener : listeners()) {
			listener.loadFailed(error, willRetry, this);
		}
	}
}
