/**
 * Static and non-final, so any code may reassign these switches at run time.
 */
public final class f 
{
    // Static configuration switches read by the rest of the game
    static boolean flag1 = true;
    static boolean flag2 = false;
    static boolean flag3 = false;
    static boolean flag4 = true;
    static boolean flag5 = false;
    static boolean flag6 = false;
    static boolean flag7 = true;
    static boolean flag8 = false;
    static boolean flag9 = false;
}
