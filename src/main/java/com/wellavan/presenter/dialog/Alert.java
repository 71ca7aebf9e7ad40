package com.wellavan.presenter.dialog;

import com.wellavan.ioc.Container;
import com.wellavan.provider.LocalisationProvider;

/**
 * A titled message for the view layer to show.
 */
public class Alert {

    private final String identifier;
    private final String title;
    private final String description;

    /**
     * The title is a localisation key and is localised here; a missing key shows as given.
     */
    public Alert(String title, String description) {
        this(title, Container.obtain(LocalisationProvider.class).localise(title), description);
    }

    public Alert(String identifier, String title, String description) {
        this.identifier = identifier;
        this.title = title;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
