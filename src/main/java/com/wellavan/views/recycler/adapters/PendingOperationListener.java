package com.wellavan.views.recycler.adapters;

/**
 * Some operations cannot be run while the recycler view is animating/computing layout.
 * If such operations occur during the animation or layout computation they are added to the
 * operations to be run at a later time using this interface.
 */
interface PendingOperationListener {
    /**
     * Runs the operation, either at once or after the recycler view's layout animation ends.
     */
    void execute();
}
