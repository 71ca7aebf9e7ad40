/*
 * Provides a list of elements fetched from a URI, starting from an empty list and read back with
 * Java serialization plus a type check; itemUpdated swaps in a changed element found by hash code.
 */
package com.wellavan.provider;

import com.wellavan.eventbus.EventBus;
import com.wellavan.eventbus.Unsubscribe;
import com.wellavan.ioc.Inject;
import com.wellavan.request.RequestFactory;
import com.wellavan.service.PersistentStorage;
import com.wellavan.service.RunLoopScheduler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The base class for all object list fetching providers
 */
@Unsubscribe
public class ListProvider<T> extends ObjectProvider<List<T>> {

    @Inject
    protected ListProvider(String uri, Class<T> listElementClass, long maxAge, boolean lazyRefreshing, PersistentStorage persistentStorage, RunLoopScheduler runLoopScheduler, EventBus eventBus, RequestFactory requestFactory) {
        super(uri, listElementClass, maxAge, lazyRefreshing, Collections.<T>emptyList(), persistentStorage, runLoopScheduler, eventBus, requestFactory);
    }

    /**
     * Notifies the ListProvider that an object has changed; the element with the same hash code is replaced.
     */
    public void itemUpdated(T element) {
        // Only the first element whose hash code matches is replaced, in a fresh ArrayList, so
        // neither the immutable empty default nor the held list is changed in place; no match
        // leaves content as it was.
        for (int i=0; i<peekContent().size(); i++) {
            if (peekContent().get(i).hashCode() == element.hashCode()) {
                List<T> content = new ArrayList(peekContent());
                content.set(i, element);
                updateContent(content);
                return;
            }
        }
    }

    @Override
    List<T> deserialize(InputStream inputStream) throws IOException {
        Object object = readObject(inputStream);
        List<T> list = (List<T>) object;
        // Only the first element's type is checked, and an empty list is accepted as is.
        if (!list.isEmpty() && !getContentType().isInstance(list.get(0))) {
            throw new IOException("Unexpected type in stream");
        }
        return list;
    }
}
