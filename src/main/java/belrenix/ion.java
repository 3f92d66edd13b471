/*
 * Pairs an mz reading with a value; both default to 0.0.
 */
package belrenix;

public class ion {
    
    public double mz;
    
    public double value;
    
}
