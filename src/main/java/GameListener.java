/**
 * Implemented by GameCanvas; holds the constants the game reads. The tables stand in Constants and
 * Palette.
 */
interface GameListener extends Constants, Palette
{
    /** Per-player value kept in ballColorId at the start of a match; nothing reads it back. */
    int[] BALL_COLORS = {0, 1};
}
