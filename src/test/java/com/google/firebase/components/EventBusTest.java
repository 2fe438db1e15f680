/*
 * Tests EventBus with executors that only append Runnables to lists, so each test decides when
 * delivery happens. The first test holds events published before enablePublishingAndFlushPending,
 * then sends them in publish order to the subscriber's own executor. Later events go there
 * directly. The second test checks that an Integer event reaches only the Integer handler, not an
 * Object handler, and that unsubscribe stops later deliveries.
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EventBusTest {
    private final List<Runnable> defaultQueue = new ArrayList<>();
    private final List<String> received = new ArrayList<>();

    private void runAll(List<Runnable> queue) {
        // Iterating over a copy lets a runnable add to the queue without breaking the loop. The
        // clear that follows also drops anything added during the run.
        for (Runnable runnable : new ArrayList<>(queue)) {
            runnable.run();
        }
        queue.clear();
    }

    @Test
    public void queuesUntilFlushThenDeliversInOrderOnTheHandlersExecutor() {
        EventBus bus = new EventBus(defaultQueue::add);
        List<Runnable> ownQueue = new ArrayList<>();
        Executor own = ownQueue::add;
        EventHandler<String> handler = event -> received.add(event.getPayload());
        bus.subscribe(String.class, own, handler);

        bus.publish(new Event<>(String.class, "first"));
        bus.publish(new Event<>(String.class, "second"));
        // Publishing before the flush puts nothing on any executor.
        assertTrue(ownQueue.isEmpty());

        bus.enablePublishingAndFlushPending();
        // The handler was subscribed with its own executor, so the bus's default executor is never
        // used here.
        assertTrue(defaultQueue.isEmpty());
        assertEquals(2, ownQueue.size());
        runAll(ownQueue);
        assertEquals(List.of("first", "second"), received);

        bus.publish(new Event<>(String.class, "third"));
        runAll(ownQueue);
        assertEquals(List.of("first", "second", "third"), received);
    }

    @Test
    public void onlyTheExactTypesHandlersGetTheEventAndUnsubscribeStopsDelivery() {
        EventBus bus = new EventBus(defaultQueue::add);
        // Publishing is enabled first, so each publish goes straight to the executor.
        bus.enablePublishingAndFlushPending();
        EventHandler<Object> objectHandler = event -> received.add("object:" + event.getPayload());
        EventHandler<Integer> integerHandler = event -> received.add("integer:" + event.getPayload());
        // The two-argument subscribe uses the bus's default executor, which is why defaultQueue is
        // the queue drained below.
        bus.subscribe(Object.class, objectHandler);
        bus.subscribe(Integer.class, integerHandler);

        bus.publish(new Event<>(Integer.class, 7));
        runAll(defaultQueue);
        assertEquals(List.of("integer:7"), received);

        bus.unsubscribe(Integer.class, integerHandler);
        bus.publish(new Event<>(Integer.class, 8));
        runAll(defaultQueue);
        assertEquals(List.of("integer:7"), received);
    }
}
