/**
 * Stand-in, with Promo: the address the promotion service leaves for GloftMDP2.destroyApp to open
 * at exit. There is no promotion here, so it stays null.
 */
final class c
{
    static String a;
}
