/*
 * Holds one shared, publicly reachable list of threads, created empty when the class loads.
 */
package app.addressbook.ui;

import java.util.ArrayList;
import java.util.HashMap;

public class ThreadRegistry {
    public static ArrayList<Thread> threads;

    static {
        new HashMap<>();
        threads = new ArrayList<>();
    }
}
