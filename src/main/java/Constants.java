/**
 * Holds shared lookup tables as interface fields, which are implicitly public static final, so any
 * implementing class reads them unqualified.
 */
interface Constants
{
    /**
     * Sixteen 24-bit colour values; entries 9 to 15 repeat entries 1 to 7.
     */
    int ballColors[] = {0xffffee, 0xfcf904, 0x046eff, 0xfc020e, 0xca01fe, 0xfe7e01, 0x3adf25, 0xca8247, 0x2b2b2b, 0xfcf904, 0x046eff, 0xfc020e, 0xca01fe,0xfe7e01,0x3adf25, 0xca8247};
    
    /**
     * Same sixteen-slot layout: entries 0 and 8 match ballColors, entries 1 to 7 share one value
     * and entries 9 to 15 another.
     */
    int ukBallColors[] = {0xffffee ,0xfc020e,0xfc020e, 0xfc020e ,0xfc020e ,0xfc020e ,0xfc020e, 0xfc020e, 0x2b2b2b, 0xfcf904, 0xfcf904, 0xfcf904, 0xfcf904, 0xfcf904, 0xfcf904, 0xfcf904};
    
    /**
     * Six entries each, like powerPercents and POWER_FACTORS, so shared indexes must stay within 0 to 5.
     */
    int aimLengthPercents[] = {55, 60, 70, 80, 90, 100};

    int powerPercents[] = {90, 91, 92, 94, 96, 100};

    int POWER_FACTORS[] = {135, 130, 120, 110, 100, 90};

    int values[] = {1000, 2000, 1000, 1000, 1000, 1000, 1000, 1000, 2000, 1000, 1000, 0, 26000, 9000, 11000, 10000, 54000, 0};

    /**
     * Only the array references are final; the two elements can still be changed, and every user
     * of the interface sees that change.
     */
    int counters[] = {0, 0};
    int counters2[] = {0, 0};
}
