// Stand-in of the host platform's job types, written for this project.
package kd.bos.schedule.api;

public enum JobType {
    /** Runs at once, for the user waiting on it. */
    REALTIME
}
