package solver;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * Stand-in for the constraint layout solver's linear system, a whole engine that is not served
 * here: it hands out one variable per object and slack variables, and records each constraint and
 * equality in the order they are added. It solves nothing.
 */
public class EquationSystem {
    public final IdentityHashMap<Object, Variable> objectVariables = new IdentityHashMap<>();
    public final ArrayList<Variable> variables = new ArrayList<>();
    public final ArrayList<EquationRow> rows = new ArrayList<>();

    /** The same object always gets the same variable. */
    public Variable createVariable(Object object) {
        Variable variable = objectVariables.get(object);
        if (variable == null) {
            variable = new Variable(String.valueOf(object));
            objectVariables.put(object, variable);
            variables.add(variable);
        }
        return variable;
    }

    public Variable createSlackVariable() {
        Variable variable = new Variable("slack" + variables.size());
        variables.add(variable);
        return variable;
    }

    public EquationRow createRow() {
        return new EquationRow();
    }

    public void addConstraint(EquationRow row) {
        rows.add(row);
    }

    /** Records a = b + margin at the given strength. */
    public void addEquality(Variable a, Variable b, int margin, int strength) {
        EquationRow row = createRow().set("=", a, b, null, margin);
        row.strength = strength;
        rows.add(row);
    }
}
