/*
 * Entry point that passes the command-line arguments unchanged to frmChromat.main.
 */
package belrenix;

public class BelreNix {

    public static void main(String[] args) {
        frmChromat.main(args);
    }
    
}
