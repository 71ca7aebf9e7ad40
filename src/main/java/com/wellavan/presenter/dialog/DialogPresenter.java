package com.wellavan.presenter.dialog;

import com.wellavan.presenter.WeakListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for all dialog presenters
 */
public abstract class DialogPresenter {

    private String title;
    private String message;
    protected WeakListener<DialogPresenterListener> listener;
    private List<Action> actions;

    /**
     * One dialog button. A null color means the view's default applies, and hasActionColor reports
     * whether one was given.
     */
    public static class Action {
        private final String actionLabel;
        private final boolean enabled;
        private final Integer color;

        public Action(String actionLabel) {
            this(actionLabel,true);
        }

        public Action(String actionLabel, boolean enabled) {
            this(actionLabel, enabled,null);
        }

        public Action(String actionLabel, boolean enabled, Integer color) {
            this.actionLabel = actionLabel;
            this.enabled = enabled;
            this.color = color;
        }

        public String getActionLabel() {
            return actionLabel;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public Integer getColor() {
            return color;
        }
    }

    /**
     * The actions list must be non-null. Each label becomes an enabled Action with no color.
     */
    protected DialogPresenter(String title,String message,List<String> actions) {
        this.title = title;
        this.message = message;
        this.actions = new ArrayList<>();
        for (String action : actions) {
            this.actions.add(new Action(action));
        }
    }

    protected List<Action> getActions() {
        return actions;
    }

    public void dismiss() {
        // Requires setListener to have been called first, or this throws NullPointerException.
        listener.get().dismissDialog(this);
    }

    public void setListener(DialogPresenterListener listener) {
        this.listener = new WeakListener<>(listener);
    }

    /**
     * Fetches the dialog's title
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Fetches the dialog's message
     * @return an optional message
     */
    public String getMessage() {
        return message;
    }

    /**
     * Instructs the presenter to update it's state with the given title,message and action labels.
     * @param title the new dialog title
     * @param message an optional new message
     * @param actionLabels the action labels
     */
    protected void setState(String title,String message,List<String> actionLabels) {
        List<Action> actions = new ArrayList<>();
        for (String action : actionLabels) {
            actions.add(new Action(action));
        }
        setStateWithActions(title,message,actions);
    }

    /**
     * Instructs the presenter to update it's state with the given title,message and actions
     * @param title the new dialog title
     * @param message an optional new message
     * @param actions the actions
     */
    protected void setStateWithActions(String title,String message,List<Action> actions) {
        // All three fields are replaced before the listener is notified, so stateChanged always
        // sees a complete state. Requires a listener.
        this.title = title;
        this.message = message;
        this.actions = actions;
        listener.get().stateChanged(this);
    }

    /**
     * Fetches the number of actions for the dialog.
     * @return the number of actions
     */
    public int getActionCount() {
        return actions.size();
    }

    /**
     * Fetches a label for an action buttons
     * @param index the index of the action
     * @return a string label or null if nothing is found
     */
    public String getActionLabel(int index) {
        // Returns null for an index past the end. A negative index still throws
        // IndexOutOfBoundsException.
        return index > getActionCount()-1 ? null : actions.get(index).getActionLabel();
    }

    /**
     * Checks if the given action is enabled
     * @param index the index of the action
     * @return true if it is enabled
     */
    public boolean isActionEnabled(int index) {
        // Unlike getActionLabel, an out-of-range index throws here.
        return actions.get(index).isEnabled();
    }

    /**
     * Called by the view when a button is pressed.
     * @param index the button which was pressed
     */
    public abstract void actionSelected(int index);

    /**
     * Fetches the color for indexed action.
     * @param index the action index
     * @return the color
     */
    public int getActionColor(int index) {
        // Unboxes the color, so this throws NullPointerException for an action without one. Check
        // hasActionColor first.
        return actions.get(index).getColor();
    }

    /**
     * Checks if the action has a color.
     * @param index the action index
     * @return true if it has a color.
     */
    public boolean hasActionColor(int index) {
            return actions.get(index).getColor() != null;
    }

    /**
     * Called once the dialog has been dismissed.
     */
    public void dismissCompleted() {}

    /**
     * Called by the UI layer when the dialog has been dismissed by the user
     */
    public void closeDialog() {
        if (isDismissible()) {
            dismiss();
        }
    }

    /**
     * Whether or not the dialog is dismissible
     * @return true if it can be dismssed
     */
    public boolean isDismissible() {
        return true;
    }
}
