/*
 * Pairs a runnable with an absolute deadline and orders tasks by it, earliest first; setting
 * cancelled only takes effect if run checks the flag.
 */
package com.netease.nimlib.channel.core;

public abstract class ScheduledTask implements Comparable, Runnable {

    public boolean cancelled;

    public long deadline;

    public ScheduledTask(long deadline) {
        this.deadline = deadline;
    }

    @Override
    public int compareTo(Object another) {
        ScheduledTask that = (ScheduledTask) another;
        if (this.deadline == that.deadline) {
            return 0;
        } else if (this.deadline > that.deadline) {
            return 1;
        } else {
            return -1;
        }
    }
}
