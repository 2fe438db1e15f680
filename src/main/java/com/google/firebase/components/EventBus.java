/*
 * Keeps a map from event type to handler-to-executor maps, guarded by this object's monitor, and a
 * pending queue whose presence decides whether publish stores or delivers. publish checks the
 * queue under the lock but runs delivery outside it, getting the handler entries through
 * getHandlers. enablePublishingAndFlushPending swaps the queue out once and feeds each stored
 * event back through publish. Each handler's executor is given an EventDelivery built from that
 * handler's map entry and the event.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Publishes events to handlers registered for the event's exact class. Each handler runs on the
 * executor it subscribed with. Events published before enablePublishingAndFlushPending runs are queued, not
 * delivered.
 */
class EventBus implements Publisher, Subscriber {
    private final Executor defaultExecutor;
    /**
     * The outer HashMap is touched only inside synchronized code; the inner maps are
     * ConcurrentHashMap so publish can walk their entries after the lock is released while
     * subscribe or unsubscribe change them.
     */
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlersByType = new HashMap<>();
    // Events published before the bus is flushed are held here; null once flushed.
    private Queue<Event<?>> pendingEvents = new ArrayDeque<>();

    EventBus(Executor executor) {
        this.defaultExecutor = executor;
    }

    public void publish(Event<?> event) {
        Preconditions.checkNotNull(event);
        synchronized (this) {
            // Checked under the lock, so an event added here is always in the queue that
            // enablePublishingAndFlushPending takes and replays.
            if (this.pendingEvents != null) {
                this.pendingEvents.add(event);
                return;
            }
        }
        // Runs outside the lock, so a handler that calls back into this bus does not hold the
        // monitor; the entry set is a live view whose iteration is weakly consistent under
        // concurrent changes.
        for (Map.Entry<EventHandler<Object>, Executor> entry : getHandlers(event)) {
            entry.getValue().execute(EventDelivery.of(entry, event));
        }
    }

    // Delivers the event to the handler held by the entry.
    static void dispatch(Map.Entry entry, Event event) {
        ((EventHandler) entry.getKey()).handle(event);
    }

    private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getHandlers(Event<?> event) {
        ConcurrentHashMap<EventHandler<Object>, Executor> handlers = this.handlersByType.get(event.getType());
        // A type with no subscribers yields an empty set, so publish delivers nothing.
        return handlers == null ? Collections.emptySet() : handlers.entrySet();
    }

    public synchronized <T> void subscribe(Class<T> cls, Executor executor, EventHandler<? super T> eventHandler) {
        Preconditions.checkNotNull(cls);
        Preconditions.checkNotNull(eventHandler);
        Preconditions.checkNotNull(executor);
        // The inner map is keyed by handler, so subscribing the same handler twice for one class
        // replaces its executor rather than adding a second entry.
        if (!this.handlersByType.containsKey(cls)) {
            this.handlersByType.put(cls, new ConcurrentHashMap());
        }
        ((ConcurrentHashMap) this.handlersByType.get(cls)).put(eventHandler, executor);
    }

    public <T> void subscribe(Class<T> cls, EventHandler<? super T> eventHandler) {
        subscribe(cls, this.defaultExecutor, eventHandler);
    }

    public synchronized <T> void unsubscribe(Class<T> cls, EventHandler<? super T> eventHandler) {
        Preconditions.checkNotNull(cls);
        Preconditions.checkNotNull(eventHandler);
        if (this.handlersByType.containsKey(cls)) {
            ConcurrentHashMap<EventHandler<Object>, Executor> handlers = this.handlersByType.get(cls);
            handlers.remove(eventHandler);
            // Dropping the emptied inner map lets getHandlers fall back to the empty set for this
            // type.
            if (handlers.isEmpty()) {
                this.handlersByType.remove(cls);
            }
        }
    }

    final void enablePublishingAndFlushPending() {
        Queue<Event<?>> queue;
        synchronized (this) {
            queue = this.pendingEvents;
            // Only the first call finds a queue; later calls see null and do nothing.
            if (queue != null) {
                this.pendingEvents = null;
            }
        }
        if (queue != null) {
            // publish now sees null and delivers each event in queue order; events published by
            // other threads after the swap go straight to delivery and may interleave with these.
            for (Event<?> event : queue) {
                publish(event);
            }
        }
    }
}
