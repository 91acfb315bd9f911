/**
 * Static mutable flags and a float scale; FixedMath reads useFloatTrig to choose Math-based trig
 * over its lookup tables.
 */
public final class Settings {
	
	static boolean musicOn = true;
	
	static boolean demoMode = false;
	
	static boolean showFps = false;
	static boolean useFloatTrig = true;
	
	static float scale = 1.0F;
	static boolean fullscreen = false;
	
	static boolean vibrate = true;
	static boolean invertY = false;
	
	static boolean enableHints = true;
	static boolean enableEffects = true;
	
	static boolean enableAudio = true;

}
