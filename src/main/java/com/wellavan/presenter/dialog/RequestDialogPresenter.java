package com.wellavan.presenter.dialog;

import com.google.common.collect.Lists;
import com.wellavan.ioc.Container;
import com.wellavan.provider.LocalisationProvider;
import com.wellavan.request.Request;
import com.wellavan.request.RequestException;
import com.wellavan.request.RequestListener;

import java.util.Collections;
import java.util.List;

/**
 * Basic dialog presenter for handling requests.
 */
public abstract class RequestDialogPresenter<T> extends ActivityDialogPresenter implements RequestListener<T> {

    protected Request request;
    protected T response;
    protected boolean shouldRetryOnFail;
    private final boolean sendImmediately;
    private String requestTitle;
    protected final String failureTitle;

    /**
     * Creates a dialog presenter with a title for when the dialog is in loading state and a request failure title.
     * The request is sent as soon as a listener is first set, and a failed request can be retried from the failure state.
     * The dialog starts in the indeterminate progress style with a cancel button.
     * @param requestTitle The title to show whilst connecting or receiving data
     * @param failureTitle The title to show when retry attempts have failed and you want the user to know
     */
    protected RequestDialogPresenter(String requestTitle,String failureTitle) {
        super(requestTitle);
        this.requestTitle = requestTitle;
        this.failureTitle = failureTitle;
        // The request is sent the first time a listener is set, in setListener.
        this.sendImmediately = true;
        this.shouldRetryOnFail = true;
    }

    /**
     * Creates a dialog presenter with extra options for titles. The constructor will not send the request immediately, that decision is left to the user.
     * A failed request can be retried from the failure state.
     *
     * @param style The dialog's style for use in the UI
     * @param title The title to show for the initial dialog state (your success title)
     * @param message The message to show in the initial dialog state (your success message)
     * @param actions The actions to show the initial dialog state (your success actions)
     * @param requestTitle The title to show whilst connecting or receiving data
     * @param failureTitle The title to show when retry attempts have failed and you want the user to know
     */
    protected RequestDialogPresenter(int style, String title, String message, List<String> actions, String requestTitle, String failureTitle) {
        super(style,title,message, actions);
        this.requestTitle = requestTitle;
        this.failureTitle = failureTitle;
        this.sendImmediately = false;
        this.shouldRetryOnFail = true;
    }

    /**
     * As above, with the actions given last.
     */
    protected RequestDialogPresenter(int style, String title, String message, String requestTitle, String failureTitle, List<String> actions) {
        this(style, title, message, actions, requestTitle, failureTitle);
    }

    /**
     * Creates a dialog presenter with extra options for titles. The constructor will not send the request immediately, that decision is left to the user.
     * A failed request can be retried from the failure state.
     *
     * @param style The dialog's style for use in the UI
     * @param title The title to show for the initial dialog state (your success title)
     * @param message The message to show in the initial dialog state (your success message)
     * @param actionLabel The first action during initialisation. You should probably create your action to behave differently depending on the state.
     * @param requestTitle The title to show whilst connecting or receiving data
     * @param failureTitle The title to show when retry attempts have failed and you want the user to know
     */
    protected RequestDialogPresenter(int style, String title, String message, String actionLabel, String requestTitle, String failureTitle) {
        super(style,title,message, actionLabel == null ? Collections.<String>emptyList() : Lists.newArrayList(actionLabel));
        this.requestTitle = requestTitle;
        this.failureTitle = failureTitle;
        this.sendImmediately = false;
        this.shouldRetryOnFail = true;
    }

    /**
     * Creates a dialog presenter with extra options for titles.
     * A failed request can be retried from the failure state.
     *
     * @param style The dialog's style for use in the UI
     * @param title The title to show for the initial dialog state (your success title)
     * @param message The message to show in the initial dialog state (your success message)
     * @param actionLabel The first action during initialisation. You should probably create your action to behave differently depending on the state.
     * @param requestTitle The title to show whilst connecting or receiving data
     * @param failureTitle The title to show when retry attempts have failed and you want the user to know
     */
    protected RequestDialogPresenter(int style, String title, String message, String actionLabel, String requestTitle, String failureTitle,boolean sendImmediately) {
        // Unlike the other constructors, a null actionLabel here produces one action with a null
        // label rather than none.
        super(style,title,message, Lists.newArrayList(actionLabel));
        this.requestTitle = requestTitle;
        this.failureTitle = failureTitle;
        this.sendImmediately = sendImmediately;
        this.shouldRetryOnFail = true;
    }


    /**
     * This method sends the request and should be called as few times as possible.
     * Take note of how actionSelected() calls it.
     */
    protected abstract void sendRequest();


    @Override
    public void setListener(DialogPresenterListener listener) {
        // Checked before super.setListener, since afterwards hasListener() is always true. This
        // way only the first listener triggers sendRequest.
        boolean shouldSend = !hasListener();
        super.setListener(listener);
        if (sendImmediately && shouldSend) {
            sendRequest();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void actionSelected(int index) {
        // The reaction to a button press depends on the current dialog style.
        switch (getStyle()) {
            case ActivityDialogPresenter.INDETERMINATE_PROGRESS_STYLE:
                if (request != null) {
                    // Cancelling and clearing the request keeps dismissCompleted from calling
                    // requestDidComplete.
                    request.cancel();
                    request = null;
                }
                dismiss();
                break;

            case ActivityDialogPresenter.NEGATIVE_MESSAGE_STYLE:
            case ActivityDialogPresenter.POSITIVE_MESSAGE_STYLE:
                // A null response means no success arrived yet. The button then retries in
                // progress style instead of dismissing.
                if (response == null && shouldRetryOnFail) {
                    updateState(ActivityDialogPresenter.INDETERMINATE_PROGRESS_STYLE, requestTitle, null, Container.obtain(LocalisationProvider.class).localise("dialog_cancel_button_label"));
                    sendRequest();
                } else {
                    dismiss();
                }
                break;

            // Any other style, such as an initial style passed to a constructor, starts the
            // request.
            default:
                updateState(ActivityDialogPresenter.INDETERMINATE_PROGRESS_STYLE,requestTitle,null,Container.obtain(LocalisationProvider.class).localise("dialog_cancel_button_label"));
                sendRequest();
                break;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void dismissCompleted() {
        super.dismissCompleted();
        // The request stays set only after a successful response, or while it is still pending.
        // Cancellation and final failure clear it.
        if (request != null) {
            requestDidComplete(response);
        }
    }

    @Override
    public void requestStarted(Request request) {
        // Kept so a cancel from the progress state can reach the request.
        this.request = request;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void requestCompleted(T content, Request request) {
        // Stored before responseReceived, so a later button press sees a non-null response and
        // dismisses instead of retrying.
        this.response = content;
        responseReceived(content);
    }

    protected void responseReceived(T content) {
        // Keeps the current title and message and removes all buttons. The previous state was
        // progress, so nothing is pushed to history.
        updateState(ActivityDialogPresenter.POSITIVE_MESSAGE_STYLE,getTitle(),getMessage(),null);
        // The delay is in seconds, so this dismisses after one second.
        dismissAfterDelay(1);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void requestFailed(RequestException error, boolean willRetry, Request request) {
        // While the request is still retrying, the dialog stays in its progress state.
        if (!willRetry) {
            updateState(ActivityDialogPresenter.NEGATIVE_MESSAGE_STYLE, failureTitle, error.getMessage(), Container.obtain(LocalisationProvider.class).localise("negative_dialog_button_title"));
            // Cleared so that dismissCompleted does not report completion after a final failure.
            this.request = null;
        }
    }

    @SuppressWarnings("unchecked")
    protected void dialogRequestFailed(String failureMessage, RequestException error, boolean willRetry) {
        if (!willRetry) {
            updateState(ActivityDialogPresenter.NEGATIVE_MESSAGE_STYLE, failureMessage, error.getMessage(), Container.obtain(LocalisationProvider.class).localise("negative_dialog_button_title"));
            this.request = null;
        }
    }

    protected void requestDidComplete(T response) {
    }

    @SuppressWarnings("unchecked")
    protected void updateState(int style, String title, String message,String button, String requestTitle) {
        super.updateState(style,title,message,button);
        // Assigned after the state change. The new request title applies to later retries, not to
        // the state just shown.
        this.requestTitle = requestTitle;
    }
}
