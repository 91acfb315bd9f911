/*
 * Brings the game to the main menu once, and every test then works on the same running game and
 * its in-memory store. The round trip sets each saved field to a distinct non-default value,
 * writes both records, overwrites the fields with opposite values, loads both records and expects
 * the first values back, so a field that is missed on either side fails. The options test drives
 * the real menus with key presses, waiting on states 50, 70 and 1200, and then reads the raw
 * record bytes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Saving: the general-data record (2) and the profile record (3) written by the game's save methods read back
 * through its load methods; the store created on the first start carries its version in record 1; the options
 * screen (70) saves its toggles on leaving, and the language chosen in the language menu (1200) is stored in
 * record 6, which the next start reads.
 */
public class SaveTest {

    @BeforeClass
    public static void start() throws Exception {
        // Runs once for the class; the static game state it reaches is shared by all three tests.
        assertTrue("main menu", Game.toMainMenu());
    }

    @Test
    public void generalDataAndProfileRoundTripThroughTheRecordStore() throws Exception {
        // Holds only while nothing has yet been written over the first start's general data.
        assertTrue("a new store: the first quick match is still to come", GameCanvas.firstQuickMatch);
        GameCanvas.firstQuickMatch = false;
        GameCanvas.hasCareerProfile = true;
        GameCanvas.activeCharacter = 5;
        GameCanvas.hardFlag = true;
        GameCanvas.easyFlag = false;
        GameCanvas.isAlwaysSkip = true;
        GameCanvas.actionDone[5] = true;
        GameCanvas.unlockedAchievements = 0x2345;
        GameCanvas.highScore = 98765;
        GameCanvas.money = 4321;
        GameCanvas.s_shopPurchased = 0x4005;
        // 0x1081 | 1 << 3 is 0x1089: bit 3 is added to the mask.
        GameCanvas.s_equippedMask = 0x1081 | 1 << 3;
        GameCanvas.shopNoticePending = false;
        GameCanvas.unlockedFlags[2] = true;
        GameCanvas.challengeProgress[1][3] = 1;
        GameCanvas.gamesWon = 7;
        GameCanvas.achievementFlag = true;
        Game.call("rmsSaveGeneralData");
        Game.call("rmsSaveProfile");

        // Every field is flipped or zeroed, so a field the save or load skipped would keep this
        // value and fail its check below.
        GameCanvas.firstQuickMatch = true;
        GameCanvas.hasCareerProfile = false;
        GameCanvas.activeCharacter = 0;
        GameCanvas.hardFlag = false;
        GameCanvas.easyFlag = true;
        GameCanvas.isAlwaysSkip = false;
        GameCanvas.actionDone[5] = false;
        GameCanvas.unlockedAchievements = 0;
        GameCanvas.highScore = 0;
        GameCanvas.money = 0;
        GameCanvas.s_shopPurchased = 0;
        GameCanvas.s_equippedMask = 0;
        GameCanvas.shopNoticePending = true;
        GameCanvas.unlockedFlags[2] = false;
        GameCanvas.challengeProgress[1][3] = 0;
        GameCanvas.gamesWon = 0;
        GameCanvas.achievementFlag = false;
        Game.call("rmsLoadGeneralData");
        Game.call("rmsLoadProfile");

        assertTrue(!GameCanvas.firstQuickMatch);
        assertTrue("the career profile exists", GameCanvas.hasCareerProfile);
        assertEquals("its character", 5, GameCanvas.activeCharacter);
        assertTrue(GameCanvas.hardFlag);
        assertTrue(!GameCanvas.easyFlag);
        assertTrue(GameCanvas.isAlwaysSkip);
        assertTrue(GameCanvas.actionDone[5]);
        assertEquals(0x2345, GameCanvas.unlockedAchievements);
        assertEquals(98765, GameCanvas.highScore);
        assertEquals(4321, GameCanvas.money);
        assertEquals(0x4005, GameCanvas.s_shopPurchased);
        assertEquals(0x1081 | 1 << 3, GameCanvas.s_equippedMask);
        assertTrue(!GameCanvas.shopNoticePending);
        assertTrue(GameCanvas.unlockedFlags[2]);
        assertEquals(1, GameCanvas.challengeProgress[1][3]);
        assertEquals(7, GameCanvas.gamesWon);
        assertTrue(GameCanvas.achievementFlag);
    }

    @Test
    public void theNewStoreKeepsItsVersionInRecordOne() throws Exception {
        // written by the first start's initRecordStore; the next start checks record 1 against it
        assertArrayEquals(new byte[] {38}, read(1));
    }

    @Test
    public void optionsAreSavedOnLeavingAndTheChosenLanguageIsStored() throws Exception {
        // Waits for the main menu (50) before any key press.
        assertTrue(Game.until(50, 10000));
        Thread.sleep(500);
        // Three steps down from the first menu item reach the options item.
        for (int i = 0; i < 3; i++) Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue("options", Game.until(70, 5000));
        Thread.sleep(800);
        // The vibration row toggles hardFlag, which is byte 0 of record 2.
        boolean vibration = GameCanvas.hardFlag;
        Game.press(Game.DOWN); // vibration
        Game.press(Game.FIRE);
        assertEquals("vibration toggled", !vibration, GameCanvas.hardFlag);
        // Four more steps down from the vibration row reach the language row.
        for (int i = 0; i < 4; i++) Game.press(Game.DOWN); // language
        Game.press(Game.FIRE);
        assertTrue("language menu", Game.until(1200, 5000));
        Thread.sleep(800);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE); // the third language: index 2
        assertTrue("back to the options", Game.until(70, 5000));
        assertEquals(2, GameCanvas.languageIndex);
        // The language is written as soon as it is chosen, while the options screen is still open.
        assertEquals("record 6 holds the language + 1", 3, read(6)[0]);
        Thread.sleep(500);
        Game.press(Game.SOFT_RIGHT);
        assertTrue(Game.until(50, 5000));
        // Read only after SOFT_RIGHT has left the options and the menu is back, since the toggles
        // are written on leaving; byte 0 is 1 when vibration is on.
        assertEquals("vibration saved in general data", !vibration ? 1 : 0, read(2)[0]);
    }

    /**
     * Reaches the private method by reflection and invokes it with a null receiver, so it must be
     * static; the record number is boxed for invoke.
     */
    static byte[] read(int record) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod("rmsReadRecord", int.class);
        m.setAccessible(true);
        return (byte[]) m.invoke(null, Integer.valueOf(record));
    }
}
