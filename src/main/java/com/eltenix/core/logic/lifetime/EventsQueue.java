/*
 * Defers Runnables until SDKClient reports it is initialized. addTask runs a task at once after
 * initialization and otherwise queues it. runQueue executes queued tasks in insertion order and
 * removes each one, leaving the list empty.
 */
package com.eltenix.core.logic.lifetime;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.log.CoreLog;

import java.util.ArrayList;
import java.util.Iterator;

public class EventsQueue {

    private ArrayList<Runnable> tasks = new ArrayList<>();

    public void runQueue() {
        CoreLog.d("ElteNix", "Run deferred events");
        for (Iterator<Runnable> it = tasks.iterator(); it.hasNext();) {
            Runnable task = it.next();
            if (task != null) {
                task.run();
            }
            it.remove();
        }
    }

    public void addTask(Runnable task) {
        if (task == null) return;
        if (SDKClient.getInstance().isInitialized()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }
}
