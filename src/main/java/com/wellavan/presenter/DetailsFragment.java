/*
 * Abstract Android fragment that shows a presenter's details in a recycler container, with
 * pull-to-refresh when the layout provides it. onCreateView() inflates the layout and finds the
 * container. setPresenter() then creates the subclass's adapter once and registers the presenter
 * with the pull-to-refresh layout if the view has one. Load callbacks drive the refresh indicator
 * and show a localised Snackbar on failure, while dialog requests are passed to DialogManager,
 * mostly through the handler.
 */
package com.wellavan.presenter;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellavan.android.R;
import com.wellavan.dialogs.DialogManager;
import com.wellavan.ioc.Container;
import com.wellavan.presenter.dialog.ActivityDialogPresenterListener;
import com.wellavan.presenter.dialog.DialogPresenter;
import com.wellavan.presenter.dialog.DialogPresenterListener;
import com.wellavan.provider.LocalisationProvider;
import com.wellavan.views.RecyclerContainer;
import com.wellavan.views.layouts.PullToRefreshLayout;
import com.wellavan.views.recycler.RecyclerDetailsAdapter;

public abstract class DetailsFragment<T, U extends Presenter<T>>
        extends Fragment implements DialogPresenterListener, PresenterListener, ActivityDialogPresenterListener {

    protected PullToRefreshLayout pullToRefreshView;

    protected RecyclerDetailsAdapter adapter;

    protected U presenter;

    protected View containerView;

    /**
     * The no-argument Handler posts to the looper of the thread that constructs the fragment.
     */
    protected Handler handler = new Handler();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getFragmentLayoutId(), container, false);
        if (view != null) {
            // Must be a RecyclerContainer, since setPresenter() and onDestroyView() cast it.
            containerView = view.findViewById(R.id.container);
        }
        return view;
    }

    protected int getFragmentLayoutId() {
        return R.layout.fragment_generic_details_recycler;
    }

    public void setPresenter(U presenter) {
        this.presenter = presenter;

        // Runs only after onCreateView() has found the container, and at most once per fragment.
        if (containerView != null && adapter == null) {
            adapter = getAdapter(presenter);
            ((RecyclerContainer) containerView).setAdapter(adapter);
        }

        // getView() must be non-null here unless pullToRefreshView is already cached, because
        // getPullToRefresh() calls findViewById on it.
        PullToRefreshLayout view = getPullToRefresh(getView());
        //only register the presenter if pull to refresh is available
        if (view != null) {
            view.register(presenter);
        }
    }

    public void loadStarted(Presenter presenter) {
        startProgressBarIfPossible(presenter);
    }

    public void loadCompleted(Presenter presenter) {
        stopProgressBarIfPossible(presenter);
    }

    public void loadFailed(Throwable e, boolean willRetry, Presenter presenter) {
        // A fragment outside its activity has no view to show a Snackbar on, so the failure is
        // ignored.
        if (isDetached() || !isAdded()) {
            return;
        } else {
            getActivity().runOnUiThread(() ->
                    Snackbar.make(getActivity().findViewById(android.R.id.content),
                            getLoadFailureString(),
                            Snackbar.LENGTH_SHORT).show());
            stopProgressBarIfPossible(presenter);
        }
    }

    public void contentUpdated(ContentUpdates updates, Presenter presenter) {
    }

    public void dismissDialog(DialogPresenter presenter) {
        dismissAfterDelay(0, presenter);
    }

    public void dismissAfterDelay(double delay, DialogPresenter presenter) {
        // The delay is given in seconds and converted to milliseconds: 0.3 gives 300 ms,
        // 1.5 gives 1500 ms.
        handler.postDelayed(() -> {
            // Exceptions from DialogManager are printed and swallowed inside the posted callback.
            try {
                DialogManager.getInstance().dismissDialog(presenter);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }, (long) (delay * 1000));
    }

    public void presentDialog(DialogPresenter presenter) {

        // Without an attached activity the dialog request is dropped.
        if (getActivity() == null) {
            return;
        }

        DialogManager.getInstance().showDialog(getActivity(), this, presenter);
    }

    public void stateChanged(DialogPresenter presenter) {
        handler.post(() -> {
            try {
                DialogManager.getInstance().updateCurrentDialog(presenter);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    protected void stopProgressBarIfPossible(Presenter presenter) {
        if (isRefreshable(presenter)) {
            pullToRefreshView.setRefreshing(false);
        }
    }

    protected void startProgressBarIfPossible(Presenter presenter) {
        if (isRefreshable(presenter)) {
            pullToRefreshView.setRefreshing(true);
        }
    }

    private PullToRefreshLayout getPullToRefresh(View view) {
        // A found layout is cached; a miss returns null without caching, so later calls check
        // again.
        if (pullToRefreshView != null)
            return pullToRefreshView;

        // The test is whether the id exists anywhere under the root, but it is the root view
        // itself that is cast to PullToRefreshLayout.
        if (view.findViewById(R.id.pull_to_refresh_container) != null)
            pullToRefreshView = (PullToRefreshLayout) view;
        else
            return null;
        return pullToRefreshView;
    }

    protected void updateProgressBarOnDetailsChanged(Presenter presenter) {
        if (pullToRefreshView != null) {
            // Turns the pull gesture on or off to match whether the presenter can refresh.
            pullToRefreshView.enablePullToRefresh(isRefreshable(presenter));
        }
    }

    protected String getLoadFailureString() {
        // Resolved from the container on each call, so a LocalisationProvider must be obtainable
        // when a load fails.
        return Container.obtain(LocalisationProvider.class).localise("unable_to_get_data");
    }

    private boolean isRefreshable(Presenter presenter) {
        // All three must hold, so the indicator is left alone without a pull-to-refresh layout or
        // presenter.
        return pullToRefreshView != null && presenter != null && presenter.isRefreshable();
    }

    protected abstract RecyclerDetailsAdapter getAdapter(U presenter);

    public String getTitle() {
        return presenter.getTitle();
    }

    @Override
    public void onDestroyView() {
        // Detaches the adapter from the container before the view is destroyed.
        if (containerView != null) {
            ((RecyclerContainer) containerView).setAdapter(null);
        }
        super.onDestroyView();
    }
}
