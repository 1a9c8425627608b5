/*
 * Abstract base whose execute lets only one run of performWork proceed at a time per instance,
 * guarded by the atomic running flag; host just keeps the ConnectionState given to the
 * constructor.
 */
package task;

import java.util.concurrent.atomic.AtomicBoolean;

import connection.ConnectionState;
import com.syriza.cmp.freecall.pelronia.TeamMemberListFragment;

/**
 * Provide default implementation for
 * executing task.
 */
public abstract class GuardedTask {
    public AtomicBoolean running;
    public ConnectionState host;

    public GuardedTask(ConnectionState connectionState) {
        this.running = new AtomicBoolean(false);
        host = connectionState;
    }

    public abstract void performWork();
    public abstract void onQuery(CharSequence charSequence, TeamMemberListFragment teamMemberListFragment);
    public abstract void onCancel();
    public abstract void onFinish();
    public abstract int getCount();

    /**
     * Execute a task if another execution is not still
     * running.
     */
    public void execute() {
        // A call arriving while running is true returns at once, neither running nor queueing the
        // work; finally clears the flag even when performWork throws.
        if (this.running.compareAndSet(false, true)) {
            try {
                performWork();
            } finally {
                this.running.set(false);
            }
        }
    }
}
