interface Palette {
	
	int[] colorsLight = {
        0xffffee, 0xfcf904, 0x046eff, 0xfc020e,
        0xca01fe, 0xfe7e01, 0x3adf25, 0xca8247,
        0x2b2b2b, 0xfcf904, 0x046eff, 0xfc020e,
        0xca01fe, 0xfe7e01, 0x3adf25, 0xca8247,
    };
	
    int[] colorsDark = {
        0xffffee, 0xfc020e, 0xfc020e, 0xfc020e,
        0xfc020e, 0xfc020e, 0xfc020e, 0xfc020e,
        0x2b2b2b, 0xfcf904, 0xfcf904, 0xfcf904,
        0xfcf904, 0xfcf904, 0xfcf904, 0xfcf904,
    };
	
    int[] volumeSteps = {
        55, 60, 70, 80, 90, 100,
    };
	
    int[] panSteps = {
        65, 72, 79, 86, 93, 100,
    };
	
    int[] fadeLevels = {
        250, 215, 180, 145, 110, 85,
    };
	
    int[] pairOffsets = {
        67, 6,
    };
	
    int[] pairDeltas = {
        0, -61,
    };

}
