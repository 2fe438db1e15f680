package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Makes the Runnable that EventBus hands to a handler's executor: it delivers one event to the
 * handler held by the entry.
 */
final class EventDelivery implements Runnable {
    private final Map.Entry<EventHandler<Object>, Executor> entry;
    private final Event<?> event;

    private EventDelivery(Map.Entry<EventHandler<Object>, Executor> entry, Event<?> event) {
        this.entry = entry;
        this.event = event;
    }

    /**
     * Each call makes a new Runnable that holds this exact entry and event. Nothing happens until
     * the executor runs it.
     */
    static Runnable of(Map.Entry<EventHandler<Object>, Executor> entry, Event<?> event) {
        return new EventDelivery(entry, event);
    }

    @Override
    public void run() {
        // run does no delivery work itself. EventBus.dispatch gets the entry and event unchanged,
        // on whatever thread runs this Runnable.
        EventBus.dispatch(entry, event);
    }
}
