/*
 * Checks GuardedTask's guard against re-entry. While performWork runs, a nested execute() is
 * skipped. An exception from performWork still reaches the caller but clears the running flag, so
 * the task can run again.
 */
package task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.syriza.cmp.freecall.pelronia.TeamMemberListFragment;

import org.junit.Test;

public class GuardedTaskTest {

    @Test
    public void aRunningTaskIsNotStartedAgainAndAFailureReleasesIt() {
        final int[] runs = {0};
        GuardedTask task = new GuardedTask(null) {
            @Override
            public void performWork() {
                runs[0]++;
                // Nested while running: skipped.
                execute();
                if (runs[0] == 1) {
                    throw new IllegalStateException("first run fails");
                }
            }

            @Override
            public void onQuery(CharSequence charSequence, TeamMemberListFragment fragment) {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onFinish() {
            }

            @Override
            public int getCount() {
                return 0;
            }
        };
        try {
            task.execute();
            fail();
        } catch (IllegalStateException expected) {
        }
        assertFalse(task.running.get());
        task.execute();
        // The first run throws and the second execute runs the task again. Neither nested
        // execute() adds a run, so the count is 2.
        assertEquals(2, runs[0]);
    }
}
