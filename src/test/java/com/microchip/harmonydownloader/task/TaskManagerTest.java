/*
 * Tests TaskManager's queue with tasks that log to a shared event list and pass a value along in
 * the vars map. Each run queues the tasks, calls exec with shared set to init, and waits up to ten
 * seconds for tasksComplete. The tests show that tasksComplete is called even after an aborting
 * failure. The event list then gives the order of start, each task, any failures and completion.
 */
package com.microchip.harmonydownloader.task;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TaskManagerTest {

    private final List<String> events = new ArrayList<>();
    /**
     * Released by tasksComplete, so the assertions wait until the queue has finished.
     */
    private final CountDownLatch complete = new CountDownLatch(1);

    private final TaskManager manager = new TaskManager() {
        @Override
        public void tasksStart(Map<String, Object> vars) {
            events.add("start");
        }

        @Override
        public void tasksComplete(Map<String, Object> vars) {
            events.add("complete");
            complete.countDown();
        }

        @Override
        public void taskFailed(Task task, Map<String, Object> vars, Exception error) {
            // An exception's message is reported when there is one; otherwise the task's own error
            // field is.
            events.add("failed " + (error != null ? error.getMessage() : task.error));
        }
    };

    private Task task(String name, boolean succeeds, boolean abortOnError) {
        return new Task(null) {
            @Override
            public boolean abortOnError() {
                return abortOnError;
            }

            @Override
            public boolean run(Map<String, Object> vars) throws Exception {
                // Logs the value the previous task left, then overwrites it, so the events show
                // the vars map passing from task to task in order.
                events.add(name + " " + vars.get("shared"));
                vars.put("shared", name);
                if (!succeeds) {
                    error = name + " error";
                }
                return succeeds;
            }
        };
    }

    private void run(Task... tasks) throws Exception {
        for (Task task : tasks) {
            manager.addTask(task);
        }
        manager.exec(java.util.Collections.singletonMap("shared", "init"));
        assertTrue(complete.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void tasksRunInOrderSharingTheVars() throws Exception {
        run(task("a", true, true), task("b", true, true));
        assertEquals(Arrays.asList("start", "a init", "b a", "complete"), events);
    }

    @Test
    public void aFailureThatAbortsStopsTheQueue() throws Exception {
        run(task("a", false, true), task("b", true, true));
        // b never runs after a's aborting failure, yet completion is still reported.
        assertEquals(Arrays.asList("start", "a init", "failed a error", "complete"), events);
    }

    @Test
    public void aFailureThatDoesNotAbortLetsTheRestRun() throws Exception {
        run(task("a", false, false), task("b", true, true));
        assertEquals(Arrays.asList("start", "a init", "failed a error", "b a", "complete"), events);
        // Only b counts as completed; the failed a does not.
        assertEquals(1, manager.completedTasks);
    }

    @Test
    public void anExceptionIsReportedAsAFailure() throws Exception {
        run(new Task(null) {
            @Override
            public boolean run(Map<String, Object> vars) throws Exception {
                throw new Exception("broken");
            }
        }, task("b", true, true));
        // b does not run, so with the default abortOnError an exception stops the queue.
        assertEquals(Arrays.asList("start", "failed broken", "complete"), events);
    }

    @Test
    public void tasksAddedAfterInjectQueueRunBeforeTheRest() throws Exception {
        run(new Task(null) {
            @Override
            public boolean run(Map<String, Object> vars) throws Exception {
                // The injected task runs before b and logs init, because the injecting task left
                // shared unchanged.
                getManager().injectQueue();
                getManager().addTask(task("injected", true, true));
                return true;
            }
        }, task("b", true, true));
        assertEquals(Arrays.asList("start", "injected init", "b injected", "complete"), events);
    }
}
