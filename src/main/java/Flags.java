/**
 * Holds eight package-wide boolean switches, set by the static initializer when the class loads
 * (A, E and G true, the rest false); they aren't final, so same-package code can reassign them.
 */
public final class Flags {
    static boolean flagA;
    static boolean flagB;
    static boolean flagC;
    static boolean flagD;
    static boolean flagE;
    static boolean flagF;
    static boolean flagG;
    static boolean flagH;
    
    static {
        flagA = true;
        flagB = false;
        flagC = false;
        flagD = false;
        flagE = true;
        flagF = false;
        flagG = true;
        flagH = false;
    }
}
