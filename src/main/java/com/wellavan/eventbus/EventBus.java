/*
 * Delivers events to objects by reflection: each @Subscribe method is keyed by its first parameter
 * type, and an event reaches live subscribers registered for its class or any superclass.
 * Subscribers are held through weak references, so registering does not keep them alive, and
 * cleared references are pruned while publishing. Events implementing Sticky are also stored, one
 * per concrete class, and replayed once per subscriber class to later subscribers. When a
 * serializable sticky event is stored or replayed, the bus publishes a MutatedBusEvent carrying
 * itself so a handler can persist it; serialization keeps only the sticky publications, not the
 * subscribers.
 */
package com.wellavan.eventbus;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.annotation.Nullable;

/**
 * The bus declares no handlers itself; the annotation keeps the scan from warning about it.
 */
@Unsubscribe
public class EventBus implements Serializable {
    private static final long serialVersionUID = -4185033237490444943L;

    private static final Logger log = Logger.getLogger(EventBus.class.getName());
    /**
     * Read by the cache loader the first time each class is looked up; classes already cached keep
     * their mapping, so setDebug must run before anything is subscribed or published.
     */
    private static boolean isDebug;

    ////////////////////////////////////////////////////
    //                   MARK: STATIC                 //
    ////////////////////////////////////////////////////

    private static LoadingCache<Class, Map<Class, Method>> subscriptions = CacheBuilder
                .newBuilder()
                .build(new CacheLoader<Class, Map<Class, Method>>() {
                    @Override
                    public Map<Class, Method> load(Class clazz) {
                        // Scans only the class's own declared methods, private ones included;
                        // inherited handlers are found because every caller walks the superclass
                        // chain and looks each class up separately. Each result stays cached for
                        // the life of the process.
                        Map<Class, Method> mapping = new HashMap<>();

                        boolean hasAnnotation = clazz.isAnnotationPresent(Unsubscribe.class);

                        // With debug off, a class marked @Unsubscribe is not scanned and gets an
                        // empty mapping, so any @Subscribe methods it declares are ignored; with
                        // debug on it is scanned like any other class.
                        if (isDebug || !hasAnnotation) {
                            boolean hasSubscribers = false;
                            Method[] methods = clazz.getDeclaredMethods();
                            for (Method method : methods) {
                                if (method.isAnnotationPresent(Subscribe.class)) {
                                    hasSubscribers = true;

                                    // Needed so private and package-private handlers, such as
                                    // AppFacade.serializeEventBus, can be invoked.
                                    method.setAccessible(true);

                                    // The first parameter type is the event key, so each handler
                                    // needs at least one parameter, and two handlers in one class
                                    // for the same type leave only one in the map.
                                    mapping.put(method.getParameterTypes()[0], method);
                                }

                            }

                            if (!hasAnnotation && !hasSubscribers) {
                                log.warning("Class " + clazz.getName() + " should be annotated with @Unsubscribe as it has no methods annotated with @Subscribe");
                            }
                        }

                        return mapping;
                    }
                });

    ////////////////////////////////////////////////////
    //                  MARK: Lifecycle               //
    ////////////////////////////////////////////////////

    private transient Multimap<Class, WeakReference> subscribers;
    /**
     * Latest sticky event per concrete event class in first-publication order; a newer event of
     * the same class replaces the value but keeps its position.
     */
    private transient Map<Class<?>, Publication> publications;

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Copies only the publications whose event class implements Serializable into a
        // LinkedHashMap, so their order survives; subscribers are transient and never written.
        LinkedHashMap<Class<?>, Publication> filtered = new LinkedHashMap<>(Maps.filterEntries(publications, new Predicate<Map.Entry<Class<?>, Publication>>() {
            @Override
            public boolean apply(@Nullable Map.Entry<Class<?>, Publication> entry) {
                return Serializable.class.isAssignableFrom(entry.getKey());
            }
        }));

        out.writeObject(filtered);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
        publications = (Map<Class<?>, Publication>) in.readObject();
        // Deserialization does not run the instance initializer below, so the subscriber multimap
        // must be created here; a restored bus starts with no subscribers.
        subscribers = LinkedHashMultimap.create();
    }

    {
        // A LinkedHashMultimap delivers in subscription order, and because references compare by
        // referent, subscribing the same object twice for a type keeps a single entry.
        subscribers = LinkedHashMultimap.create();
        publications = new LinkedHashMap<>();
    }

    public static void setDebug(boolean debug) {
        isDebug = debug;
    }

    ////////////////////////////////////////////////////
    //                   MARK: Methods                //
    ////////////////////////////////////////////////////

    public void subscribe(Object subscriber) {
        // Registers the subscriber for every event type handled anywhere in its class chain, then
        // replays stored sticky events of those types that its class has not yet received.
        Class clazz = subscriber.getClass();

        boolean publish = false;
        Set<Publication> messages = null;

        while (clazz != Object.class) {
            Set<Class> types = subscriptions.getUnchecked(clazz).keySet();

            for (Class type : types) {
                subscribers.put(type, new WeakReference(subscriber));

                if (Sticky.class.isAssignableFrom(type)) {
                    Publication publication = publications.get(type);

                    // Delivery is tracked per subscriber class, so another instance of a class
                    // that already got this publication is not replayed to.
                    if (publication != null && !publication.containsSubscriber(subscriber.getClass())) {
                        if (messages == null) {
                            messages = new HashSet<>();
                        }

                        messages.add(publication);

                        if (!publish && publication.getEvent() instanceof Serializable) {
                            publish = true;
                        }
                    }
                }
            }

            clazz = clazz.getSuperclass();
        }

        if (messages != null) {
            // Iterating publications rather than the HashSet replays events in the order they were
            // first published.
            for (Publication publication : publications.values()) {
                if (messages.contains(publication)) {
                    publish(subscriber, publication.getEvent().getClass(), publication.getEvent(), publication);
                }
            }
        }

        // One MutatedBusEvent covers all replays, and only when at least one replayed event is
        // serializable, since only those are persisted.
        if (publish) {
            publish(new MutatedBusEvent(this));
        }
    }

    public void subscribe(Object subscriber, Class clazz) {
        // The lookup only fills the cache for the subscriber's class; registration uses the given
        // type directly, but delivery still needs a @Subscribe method for that type in the
        // subscriber's class chain.
        subscriptions.getUnchecked(subscriber.getClass());

        subscribers.put(clazz, new WeakReference(subscriber));

        if (Sticky.class.isAssignableFrom(clazz)) {
            Publication publication = publications.get(clazz);

            if (publication != null) {
                // The private publish returns false when this subscriber class already received
                // the publication, so nothing is persisted for a skipped replay.
                if (publish(subscriber, clazz, publication.getEvent(), publication)) {
                    if (publication.getEvent() instanceof Serializable) {
                        publish(new MutatedBusEvent(this));
                    }
                }
            }
        }
    }

    public void unsubscribe(Class clazz) {
        // Removes every subscriber of the given event type, not just one.
        subscribers.removeAll(clazz);
    }

    public void unsubscribe(Object subscriber) {
        // Walks the same class chain as subscribe and unregisters the subscriber from each handled
        // type.
        Class clazz = subscriber.getClass();

        while (clazz != Object.class) {
            Set<Class> types = subscriptions.getUnchecked(clazz).keySet();

            for (Class type : types) {
                unsubscribe(subscriber, type);
            }

            clazz = clazz.getSuperclass();
        }
    }

    public void unsubscribe(Object subscriber, Class clazz) {
        subscribers.remove(clazz, subscriber);
    }

    public void publish(Object event) {
        boolean sticky = false;
        Publication publication = null;

        // A sticky event replaces the stored one of its class with a fresh Publication whose
        // delivered set is empty, so every subscriber class receives the new event.
        if (event instanceof Sticky) {
            publication = new Publication((Sticky)event);
            publications.put(event.getClass(), publication);

            sticky = true;
        }
        boolean publish = sticky;

        Class clazz = event.getClass();

        // Walks only the superclass chain, so subscriptions keyed by an interface are never
        // reached; an event of class B extends A reaches subscribers of B, then those of A.
        while (clazz != Object.class) {
            // Copies the registrations first because cleared references are removed in this loop
            // and handlers may subscribe or unsubscribe during delivery, which would otherwise
            // change the collection being iterated.
            List<WeakReference> toPublish = new ArrayList<>(subscribers.get(clazz));

            for (WeakReference reference : toPublish) {
                Object subscriber = reference.get();
                if (subscriber == null) {
                    // Removal finds the entry because its hash was fixed at creation and two
                    // cleared references compare equal.
                    subscribers.remove(clazz, reference);
                }
                else {
                    publish |= publish(subscriber, clazz, event, publication);
                }
            }

            clazz = clazz.getSuperclass();
        }

        if (publication != null && (event instanceof Serializable) && publish) {
            publish(new MutatedBusEvent(this));
        }
    }

    private boolean publish(Object subscriber, Class clazz, Object event, Publication publication) {
        // For sticky events the subscriber class is recorded before any handler runs, so it counts
        // as delivered even if a handler throws.
        if (publication != null && !publication.addSubscriber(subscriber.getClass())) {
            return false;
        }

        Class clazz1 = subscriber.getClass();

        // Invokes the handler for the event type found at each level of the subscriber's class
        // chain, subclass first, so when a subclass and its superclass both handle the type, both
        // run.
        while (clazz1 != Object.class) {
            Map<Class, Method> subscriptions = EventBus.subscriptions.getUnchecked(clazz1);

            Method method = subscriptions.get(clazz);

            if (method != null) {
                try {
                    method.invoke(subscriber, event);
                } catch (Exception e) {
                    // Any reflection failure, including an exception thrown by the handler (then
                    // wrapped in InvocationTargetException), propagates as
                    // IllegalArgumentException and stops delivery to the remaining subscribers.
                    throw new IllegalArgumentException("Cannot invoke method " + method.getName() + " on " + subscriber.getClass(), e);
                }
            }

            clazz1 = clazz1.getSuperclass();
        }

        // Returns true even when no handler matched anywhere in the chain.
        return true;
    }

    /**
     * Equality and hash follow the referent so lookups by the subscriber object match; the hash
     * is taken at creation, so it stays the same once cleared.
     */
    private static class WeakReference extends java.lang.ref.WeakReference<Object> {
        private final int hash;

        /**
         * Creates a new weak reference that refers to the given object.  The new
         * reference is not registered with any queue.
         *
         * @param referent object the new weak reference will refer to
         */
        public WeakReference(Object referent) {
            super(referent);
            hash = Objects.hashCode(referent);
        }

        @Override
        public boolean equals(Object o) {
            Object compareTo = o instanceof WeakReference ? ((WeakReference)o).get() : o;
            return Objects.equal(get(), compareTo);
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }
}
