/*
 * Checks DependencyGraph's depth-first visit. Visiting a, b and c in turn with shared sorted and
 * visiting collections yields c, b, a, each node once and after its dependencies. A two-node cycle
 * must throw a RuntimeException whose message contains "cyclic".
 */
package graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class DependencyGraphTest {
    /**
     * Returns a mutable list, since Arrays.asList alone gives one of fixed size.
     */
    static ArrayList<String> list(String... nodes) {
        return new ArrayList<>(Arrays.asList(nodes));
    }

    @Test
    public void dependenciesComeFirstOnceAndACycleThrows() {
        DependencyGraph<String> graph = new DependencyGraph<>();
        graph.dependencies.put("a", list("b", "c"));
        graph.dependencies.put("b", list("c"));
        graph.addNode("c");
        graph.addNode("a"); // already there: its dependencies stay
        for (String node : list("a", "b", "c")) {
            // The same sorted list and visiting set are passed on every call, so nodes already
            // placed are not added again.
            graph.visit(node, graph.sorted, graph.visiting);
        }
        assertEquals(list("c", "b", "a"), graph.sorted);

        graph.dependencies.put("x", list("y"));
        graph.dependencies.put("y", list("x"));
        try {
            // Fresh collections keep the cycle check apart from the nodes already sorted.
            graph.visit("x", new ArrayList<String>(), new HashSet<String>());
            fail("a cycle must throw");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("cyclic"));
        }
    }
}
