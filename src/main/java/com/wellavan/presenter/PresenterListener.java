package com.wellavan.presenter;

/**
 * Interface for responding to Presenter messages
 */
public interface PresenterListener {
	
	/**
	 * Presenter has started fetching data
	 */
	public void loadStarted(Presenter presenter);

	/**
	 * Presenter has finished fetching data successfully
	 */
	public void loadCompleted(Presenter presenter);

	/**
	 * Presenter has failed to fetch data
	 * @param error The error that caused loading to fail
	 * @param willRetry If the provider will retry automatically
	 */
	public void loadFailed(Throwable error, boolean willRetry, Presenter presenter);

	/**
	 * Provider has returned updated content. Delegate should apply the updates to their content to make it match the provider.
	 * @param updates the content updates
	 */
	public void contentUpdated(ContentUpdates updates, Presenter presenter);

}
