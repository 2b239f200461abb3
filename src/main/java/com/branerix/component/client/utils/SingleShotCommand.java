package com.branerix.component.client.utils;

import com.google.gwt.core.client.Scheduler;

/**
 * A deferred command that runs once however often it is scheduled before it runs.
 */
public class SingleShotCommand {

    private final Scheduler.ScheduledCommand m_command;
    private boolean m_scheduled = false;

    public SingleShotCommand(Scheduler.ScheduledCommand command) {
        m_command = command;
    }

    /**
     * Schedules the command unless it is already waiting to run. It may schedule itself again
     * while it runs.
     */
    public void schedule() {
        if (!m_scheduled) {
            m_scheduled = true;
            Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
                @Override
                public void execute() {
                    m_scheduled = false;
                    m_command.execute();
                }
            });
        }
    }

    public boolean isScheduled() {
        return m_scheduled;
    }
}
