package com.wellavan.presenter.dialog;

import com.google.common.collect.Lists;
import com.wellavan.ioc.Container;
import com.wellavan.presenter.WeakListener;
import com.wellavan.provider.LocalisationProvider;

import java.util.Collections;
import java.util.List;
import java.util.Stack;

/**
 * DialogPresenter type for indicating an activity is in progress
 */
@SuppressWarnings("unused")
public abstract class ActivityDialogPresenter<T extends ActivityDialogPresenter> extends DialogPresenter {

    public final static int INDETERMINATE_PROGRESS_STYLE = 1;
    public final static int NEGATIVE_MESSAGE_STYLE = 2;
    public final static int POSITIVE_MESSAGE_STYLE = 3;

    /**
     * A snapshot of one dialog state, pushed to history so backButtonSelected can restore it.
     */
    private class State {
        private final int style;
        private final String title;
        private final String message;
        private final List<Action> buttons;

        public State(int style,String title, String message,List<Action> buttons) {
            this.style = style;
            this.title = title;
            this.message = message;
            this.buttons = buttons;
        }

        public int getStyle() {
            return style;
        }

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }

        public List<Action> getButtons() {
            return buttons;
        }
    }

    /**
     * This field hides DialogPresenter's own listener field. setListener assigns both.
     */
    protected WeakListener<ActivityDialogPresenterListener> listener;
    private final Stack<State> history;
    private int style;

    /**
     * Creates an ActivityDialogPresenter of the given style
     * @param style the style of dialog the listener should show
     * @param title the title of the dialog.
     */
    protected ActivityDialogPresenter(int style,String title, String message, List<String> actions) {
        super(title, message, actions);
        this.style = style;
        this.history = new Stack<>();
    }

    /**
     * Creates a basic Activity dialog with a progress indicator and a cancel button
     * @param title the title to display
     */
    protected ActivityDialogPresenter(String title) {
        // Has no message and one localised cancel button, and uses the indeterminate progress
        // style.
        this(title,null,Lists.newArrayList(Container.obtain(LocalisationProvider.class).localise("dialog_cancel_button_label")));
    }

    /**
     * Creates a basic indeterminate ActivityDialogPresenter
     */
    protected ActivityDialogPresenter(String title, String message, List<String> actions) {
        this(INDETERMINATE_PROGRESS_STYLE,title,message,actions);
    }

    /**
     * Creates a dialog with a single action and optional message
     * @param style the dialog style
     * @param title the title
     * @param message an optional message
     * @param actionLabel an optional single action label
     */
    protected ActivityDialogPresenter(int style,String title, String message, String actionLabel) {
        // A null label gives no buttons, not one button with a null label.
        this(style,title,message,actionLabel == null ? Collections.<String>emptyList() : Lists.newArrayList(actionLabel));
    }

    /**
     * Checks if the listener is attached
     * @return true if a listener has been set.
     */
    protected boolean hasListener() {
        return listener != null;
    }

    /**
     * Updates the presenter with new state.
     * The last state is pushed to the navigation back queue only when neither the new nor the current style is INDETERMINATE_PROGRESS_STYLE.
     * @param style the dialog style
     * @param title the new title to display
     * @param message an optional message
     * @param actionLabel an optional single action label
     */
    @SuppressWarnings("unchecked")
    public void updateState(int style,String title,String message,String actionLabel) {
        // Progress states are never saved, and switching to a progress state saves nothing either.
        // Only moves between non-progress states can be undone with the back button.
        if (style != INDETERMINATE_PROGRESS_STYLE && getStyle() != INDETERMINATE_PROGRESS_STYLE) {
            this.history.push(new State(getStyle(), getTitle(), getMessage(), getActions()));
        }
        this.style = style;
        // Goes through setStateWithActions, so a listener must already be set.
        setState(title, message, actionLabel == null ? Collections.<String>emptyList() : Collections.singletonList(actionLabel));
    }

    protected void updateStateWithAction(int style,String title,String message,Action action) {
        updateStateWithActions(style,title,message,action == null ? Collections.<Action>emptyList() : Lists.newArrayList(action));
    }

    @SuppressWarnings("unchecked")protected void updateStateWithActions(int style,String title,String message,List<Action> action) {
        if (style != INDETERMINATE_PROGRESS_STYLE && getStyle() != INDETERMINATE_PROGRESS_STYLE) {
            this.history.push(new State(getStyle(), getTitle(), getMessage(), getActions()));
        }
        this.style = style;
        setStateWithActions(title, message, action == null ? Collections.<Action>emptyList() : action);
    }

    /**
     * Instructs the view to automatically dismiss the DialogPresenter after a delay
     * @param delaySeconds the length of the delay in seconds
     */
    public void dismissAfterDelay(double delaySeconds) {
        // Requires a listener that implements ActivityDialogPresenterListener. Otherwise the call
        // throws NullPointerException or ClassCastException.
        listener.get().dismissAfterDelay(delaySeconds,this);
    }

    public int getStyle() {
        return style;
    }

    /**
     * Gets the Icon name for the dialog presenter, depending on the style
     * @return an Icon name or null.
     */
    public String getIcon() {
        // Only the negative and positive message styles have an icon.
        switch (style) {
            case ActivityDialogPresenter.NEGATIVE_MESSAGE_STYLE: return "!";
            case ActivityDialogPresenter.POSITIVE_MESSAGE_STYLE: return "Y";
            default: return null;
        }
    }

    public boolean isBackButtonShown() {
        // Needs saved history and a style numbered above POSITIVE_MESSAGE_STYLE. None of the three
        // constants here is above it.
        return !history.empty() && getStyle() > POSITIVE_MESSAGE_STYLE;
    }

    @SuppressWarnings("unchecked")
    public void backButtonSelected() {
        if (!history.empty()) {
            State pop = this.history.pop();
            this.style = pop.getStyle();
            // The style is restored before setStateWithActions notifies the listener, so the UI
            // reads the restored style.
            setStateWithActions(pop.getTitle(),pop.getMessage(),pop.getButtons());
        }
    }

	@SuppressWarnings("unchecked")
	@Override
	public void setListener(DialogPresenterListener listener) {
		super.setListener(listener);
		this.listener = new WeakListener(listener);
	}

    @Override
    public void closeDialog() {
        // The user cannot close a dialog while it shows indeterminate progress.
        if (isDismissible() && getStyle() != INDETERMINATE_PROGRESS_STYLE) {
            dismiss();
        }
    }
}
