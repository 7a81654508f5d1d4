/*
 * Stand-in for the analytics (UBC) SDK's event service, which no registry serves: the events
 * reported to it are kept in memory, in order, instead of being sent.
 */
package com.baidu.ubc;

import java.util.ArrayList;
import java.util.List;

public class UBCManager {
    private final List<String[]> events = new ArrayList<>();

    public synchronized void onEvent(String id, String value) {
        events.add(new String[] {id, value});
    }

    /** The events reported so far, each as {id, value}. */
    public synchronized List<String[]> getEvents() {
        return new ArrayList<>(events);
    }
}
