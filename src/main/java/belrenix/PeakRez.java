/*
 * Mutable holder for one peak's values; every field is public and unvalidated.
 */
package belrenix;

public class PeakRez {
    public String Name;
    public double time;
    public double time2;
    public double percent;
    public int height;
    public double start;
    public double end;
    
    public double area;
    
    /**
     * Both arrays are null until assigned.
     */
    public double ions[];
    public double ions_picks[];
    
    public String SuperIonsString;

}
