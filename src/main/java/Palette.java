/**
 * Shared constants: two six-value int sequences and two two-value int pairs.
 */
interface Palette {
	
    int[] panSteps = {
        65, 72, 79, 86, 93, 100,
    };
	
    int[] fadeLevels = {
        250, 215, 180, 145, 110, 85,
    };
	
    int[] PANEL_TARGETS = {
        67, 6,
    };
	
    int[] HUD_TARGETS = {
        0, -61,
    };

}
