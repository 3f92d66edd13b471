/*
 * Holds a value, a time and two arrays that start null.
 */
package belrenix;

public class ms {
    
    public double value;
    public double time;
    public double ions[];
    public double ions_ish[];
    
}
