package com.bravalia.juicedefender;

/**
 * Range Value stores the value, comperator and expected value.
 * It can be used to check to see whether the value matches the expected or not, and used to decide what to do
 * with its loaded view object. Such as hide it if not, or dis/en-able them.
 */
public class RangeValue implements Condition {
    /**
     * Defaults make a condition that compares the "truism" key with 1.
     */
    private int operator = '=';
    private int keyHash = "truism".hashCode();
    int target = 1;

    /**
     * Parses a condition of the form key, operator, value. The operator is one of = ! { } @.
     */
    public RangeValue(String condition) {
        // Operators are tried in this fixed order, so '=' wins over any other operator in the same
        // string. The string must hold one of them; otherwise i stays -1 and charAt throws.
        int i = condition.indexOf('=');
        if (i == -1) i = condition.indexOf('!');
        if (i == -1) i = condition.indexOf('{');
        if (i == -1) i = condition.indexOf('}');
        if (i == -1) i = condition.indexOf('@');
        operator = condition.charAt(i);
        // Only the key's hash is kept. Prefs reads and writes by that hash.
        keyHash = condition.substring(0, i).hashCode();
        // The text after the operator must parse as an int; otherwise NumberFormatException is
        // thrown.
        this.target = Integer.parseInt(condition.substring(i+1));
    }

    /**
     * Check value matches the expected value and operator.
     */
    public final boolean matches() {
        int current = Prefs.getInt(keyHash);
        boolean result = true;
        // '{' means less than, '}' greater than, '@' always matches, and any other operator never
        // matches.
        if (this.operator == '=')
            result = (current == this.target);
        else if (this.operator == '!')
            result = (current != this.target);
        else if (this.operator == '{')
            result = (current < this.target);
        else if (this.operator == '}')
            result = (current > this.target);
        else if (this.operator == '@') 
        	result = true;
        else
        	result = false;
        return result;
    }

    /**
     * Writes the target itself as the stored value.
     */
    public final void apply() {
    	Prefs.put(keyHash, target);
    }
    
    public final void setValue(int v) {
    	Prefs.put(keyHash, v);
    }
    
    public final int getValue() {
    	return Prefs.getInt(keyHash);
    }
}
