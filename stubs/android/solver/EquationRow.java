package solver;

/**
 * Stand-in for a row of the constraint layout solver (its linear system is a whole engine, not
 * served here): one relation between two variables, kept as given. "a >= b + constant" or
 * "a <= b + constant" with its slack variable, or "a = b + constant" at a strength.
 */
public class EquationRow {
    public String relation;
    public Variable a;
    public Variable b;
    public Variable slack;
    public int constant;
    public int strength;

    public EquationRow setGreaterThan(Variable a, Variable b, Variable slack, int margin) {
        return set(">=", a, b, slack, margin);
    }

    public EquationRow setLowerThan(Variable a, Variable b, Variable slack, int margin) {
        return set("<=", a, b, slack, margin);
    }

    public EquationRow set(String relation, Variable a, Variable b, Variable slack, int margin) {
        this.relation = relation;
        this.a = a;
        this.b = b;
        this.slack = slack;
        this.constant = margin;
        return this;
    }

    @Override
    public String toString() {
        return a + " " + relation + " " + b + " + " + constant + (relation.equals("=") ? " @" + strength : "");
    }
}
