package com.microchip.harmonydownloader.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * This class manages an asynchronous series of tasks.
 * <p>
 * This class is an abstraction which takes individual {@link Task} parts 
 * that each implement a repeating pre-task, run-task, post-task cycle.
 * The manager will sequentially perform each task one after the other that
 * have been added to in the queue. One task in the series can not start until
 * the previous task has completed.
 * <p>
 * The manager uses callbacks to notify the system of progress and task
 * completions.
 * <p>
 * A {@link State} enumeration is used to manage the internal controls of the
 * flow detail.
 * </p>
 */
public abstract class TaskManager
{
    /**
     * This state enumeration is used by the internal manager controls to sequence
     * the cycling of events appropriate for managing the sequential series of
     * abstracted tasks.
     */
    private enum State
    {
        INIT, PRERUN, RUN, POSTRUN, NEXT, FINALIZE, DONE;
    };
    
    /**
     * Stack of queues. Tasks are always taken from the front of queues.get(0), and an emptied
     * front queue is dropped so the one behind it resumes.
     */
    private List<List<Task>> queues;
    private Task currentTask;
    private boolean abort;
    /**
     * Shared map passed to every preRun, run and postRun call and to the callbacks, so tasks
     * exchange data through it.
     */
    Map<String, Object> vars;
    private State state;
    private boolean result;
    /**
     * Counts only tasks whose postRun finished without throwing. totalTasks counts every task
     * added and never shrinks.
     */
    int completedTasks;
    int totalTasks;
    
    public TaskManager ()
    {
        queues = new ArrayList<>();
        
        List<Task> aQueue = new ArrayList<>();
        this.queues.add(aQueue);
        
        this.state = State.INIT;
        this.abort = false;
        this.result = true;
        this.vars = new HashMap<>();
        
        this.totalTasks = 0;
        this.completedTasks = 0;
    }

    public void addTask (Task task)
    {
        List <Task> queue = queues.get(0);
        queue.add(task);
        task.manager = this;
        totalTasks++;
    }
    
    public void injectTask(Task task) 
    {
        List <Task> queue = queues.get(0);
        // Inserting at index 0 makes this task the next one taken, ahead of earlier additions.
        queue.add(0, task);
        task.manager = this;
        totalTasks++;
    }
    
    public void injectQueue () 
    {
        List<Task> aQueue = new ArrayList<>();
        
        // Pushes an empty queue in front. Later addTask and injectTask calls fill it, and it
        // drains completely before earlier queued tasks resume.
        queues.add(0, aQueue);
        totalTasks += aQueue.size();
    }

    /**
     * Advances the state machine by one step per call and reschedules itself on the event dispatch
     * thread until DONE, so the UI keeps handling events between steps.
     */
    private void update() 
    {
        switch (state)
        {
            case INIT:
                // Not null here, because exec starts only when hasMoreTasks is true.
                currentTask = getNextTask();
                state = State.PRERUN;
                break;

            case PRERUN:
                try 
                {
                    currentTask.preRun(vars);
                }
                catch (Exception ex)
                {
                    taskFailed(currentTask, vars, ex);

                    // A failed preRun skips run and postRun, and the task is not counted as
                    // completed.
                    if (currentTask.abortOnError()) 
                    {
                        abort();
                    }
                    else 
                    {
                        state = State.NEXT;
                    }
                    break;
                }

                state = State.RUN;
                break;

            case RUN:
                Exception err = null;

                try 
                {
                    result = currentTask.run(vars);
                }
                catch (Exception ex) 
                {
                    err = ex;
                }

                // taskFailed receives a null error when run returned false without throwing.
                if (!result || err != null) 
                {
                    taskFailed(currentTask, vars, err);

                    if (currentTask.abortOnError()) 
                    {
                        abort();
                        break;
                    }
                    else 
                    {
                        // We failed, but can continue
                        state = State.NEXT;
                        break;
                    }
                }

                state = State.POSTRUN;
                break;

            case POSTRUN:
                try 
                {
                    currentTask.postRun(vars);
                    completedTasks++;
                }
                catch (Exception ex)
                {
                    taskFailed(currentTask, vars, ex);
                }

                // A postRun failure never aborts the series; it only leaves the completed count
                // unchanged.
                state = State.NEXT;
                break;

            case NEXT:
                // Reported after every task, failed ones included. Example: three tasks where the
                // second fails in run give (3,1), (3,1), (3,2).
                taskProgressUpdate(totalTasks, completedTasks);

                if (!hasMoreTasks())
                {
                    state = State.FINALIZE;
                }
                else 
                {
                    currentTask = getNextTask();
                    state = State.PRERUN;
                }

                break;

            case FINALIZE:
                // Also reached after abort, so tasksComplete runs whether or not every task
                // succeeded.
                tasksComplete(vars);
                state = State.DONE;
        }

        // Each state step is scheduled separately on the event dispatch thread
        if (state != State.DONE) 
        {
            SwingUtilities.invokeLater(new Runnable() 
            {
                @Override
                public void run() 
                {
                    update();
                }
            });
        }
    }
    
    public void exec (Map <String, Object> vars)
    {
        // Starts only from INIT with at least one task queued. Otherwise nothing runs and
        // tasksStart is not called.
        if (this.state == State.INIT && hasMoreTasks())
        {
            if (vars != null && !vars.isEmpty())
            {
                this.vars.putAll(vars);
            }

            // Receives the map as the caller passed it, which may be null, rather than the merged
            // vars.
            tasksStart (vars);

            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    update();
                }
            });
        }
    }
    
    public Map <String, Object> getVars ()
    {
        return vars;
    }
    
    public abstract void tasksStart (Map <String, Object> vars);
    public abstract void tasksComplete (Map <String, Object> vars);
    public abstract void taskFailed (Task task, Map <String, Object> vars, Exception error);
    
    public void taskProgressUpdate (int totalTasks, int completedTasks)
    {

    }
    
    /**
     * Calling this before exec moves state out of INIT, so exec then does nothing.
     */
    public void abort ()
    {
        state = State.FINALIZE;
    }

    /**
     * As a side effect, drops empty queues from the front of the stack.
     */
    private boolean hasMoreTasks() 
    {
        while (!queues.isEmpty()) 
        {
            List<Task> queue = queues.get(0);
            if (!queue.isEmpty()) 
            {
                return true;
            }
            queues.remove(0);
        }
        return false;
    }
    
    private Task getNextTask ()
    {
        while (!queues.isEmpty())
        {
            List<Task> queue = queues.get(0);
            if (!queue.isEmpty())
            {
                // Removes the task, so getTaskCount no longer includes it.
                return queue.remove(0);
            }
            queues.remove(0);
        }
        
        return null;
    }
    
    /**
     * Counts tasks still waiting. The task currently running is not included.
     */
    public int getTaskCount ()
    {
        int size = 0;
                
        for (List <Task> queue : queues)
        {
            size += queue.size();
        }
        
        return size;
    }
}
