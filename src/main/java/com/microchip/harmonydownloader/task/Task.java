package com.microchip.harmonydownloader.task;

import java.util.HashMap;
import java.util.Map;

/**
 * This class provides an abstracted representation of a queued task.
 * <p>
 * This class provides an abstraction to a set of calls used by the
 * {@link TaskManager} class. This set of calls works in a repeating cycle
 * of pre-task, run-task, and post-task calls which the manager schedules
 * one step at a time on the Swing event dispatch thread. Each call receives
 * the manager's shared variable map.
 */
public abstract class Task
{
    public Map <String, Object> taskVars;
    public String error;
    
    protected TaskManager manager;
    
    public Task (Map <String, Object> vars)
    {
        taskVars = new HashMap<>();
        
        if (vars != null && !vars.isEmpty())
        {
            taskVars.putAll(vars);
        }
    }
    
    public TaskManager getManager ()
    {
        return manager;
    }
    
    public boolean abortOnError ()
    {
        return true;
    }
    
    public void preRun (Map <String, Object> vars) throws Exception
    {
        // Do nothing
    }
    
    public abstract boolean run (Map <String, Object> vars) throws Exception;
    
    public void postRun (Map <String, Object> vars) throws Exception
    {
        // Do nothing
    }
}
