package solver;

/**
 * Stand-in for a variable of the constraint layout solver (its linear system is a whole engine,
 * not served here): a named unknown with the strength the caller gives it.
 */
public class Variable {
    public final String name;
    public int strength;

    public Variable(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
