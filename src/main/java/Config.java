/**
 * Build configuration of this 640x480 landscape build with keys and touch.
 */
final class Config
{
    /** Left soft key (0x10000) confirms and right soft key (0x8000) goes back. */
    static final boolean softKeysSwapped = false;

    /** Frame-set 53 player ball elements: 13/14, not the inverted 20/21. */
    static final boolean altBallIds = false;
}
