/*
 * Holds two mutable boolean flags, active and finished, both starting false.
 */
package task;

public class TaskFlags {
    public boolean active = false;

    public boolean finished = false;
}
