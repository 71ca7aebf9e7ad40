/*
 * Receives the changes that ContentUpdates replays, each with the presenter whose content changed.
 */
package com.wellavan.presenter;

public interface ContentUpdateListener {
    void sectionInserted(int section, Presenter presenter);

    void sectionDeleted(int section, Presenter presenter);

    void sectionUpdated(int section, Presenter presenter);

    void sectionMoved(int section, int newSection, Presenter presenter);

    void itemInserted(int item, int section, Presenter presenter);

    void itemDeleted(int item, int section, Presenter presenter);

    void itemUpdated(int item, int section, Presenter presenter);

    /**
     * Takes the original item and section first, then the destination item and section.
     */
    void itemMoved(int item, int section, int newItem, int newSection, Presenter presenter);
}
