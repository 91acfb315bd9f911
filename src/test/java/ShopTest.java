import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shop (270) reached from the career hub (110): an affordable item is bought with two confirms and a yes,
 * its price is taken, it is equipped, the "item bought" screen (330) follows and the purchase is in the saved
 * profile; an item that costs more than the money held is refused and nothing changes.
 */
public class ShopTest {

    @BeforeClass
    public static void start() throws Exception {
        assertTrue("main menu", Game.toMainMenu());
    }

    /** Main menu -> career (first run: own character 150, intro 160) -> hub 110 -> shop item -> 430 notice -> 270. */
    static void toShop() throws Exception {
        if (GameCanvas.gameState2 != 110) {
            assertTrue(Game.until(50, 10000));
            Thread.sleep(500);
            Game.press(Game.DOWN);
            Game.press(Game.FIRE);
        }
        long end = System.currentTimeMillis() + 20000;
        while (GameCanvas.gameState2 != 110 && System.currentTimeMillis() < end) {
            Thread.sleep(1500);
            if (GameCanvas.gameState2 != 110) Game.press(Game.FIRE);
        }
        assertTrue("hub", Game.until(110, 1000));
        for (int i = 0; i < 4; i++) Game.press(Game.RIGHT);
        Thread.sleep(1500);
        Game.press(Game.FIRE);
        end = System.currentTimeMillis() + 10000;
        while (GameCanvas.gameState2 != 270 && System.currentTimeMillis() < end) {
            Thread.sleep(1000);
            if (GameCanvas.gameState2 == 430) Game.press(Game.FIRE);
        }
        assertTrue("shop", Game.until(270, 1000));
        Thread.sleep(500);
    }

    static void backToMainMenu() throws Exception {
        for (int i = 0; i < 3 && GameCanvas.gameState2 != 50; i++) {
            Game.press(Game.SOFT_RIGHT);
            Thread.sleep(700);
        }
        assertTrue(Game.until(50, 5000));
    }

    @Test
    public void anAffordableItemIsBoughtEquippedAndSaved() throws Exception {
        toShop();
        int item = GameCanvas.s_shopCurrentItem;
        int price = GameCanvas.SHOP_ITEM_PRICES[item];
        int money = GameCanvas.money;
        assertTrue("the first item is affordable at the start", price <= money);
        Game.press(Game.FIRE); // select: navigation frozen, the other rows' stat bars shown to compare
        assertTrue(GameCanvas.s_shopItemSelected);
        assertTrue(!GameCanvas.s_shopNavigationEnabled && GameCanvas.s_shopShowAllRows);
        Game.press(Game.SOFT_RIGHT); // back: deselect, and the cursor moves again
        assertTrue(!GameCanvas.s_shopItemSelected && !GameCanvas.s_shopShowAllRows);
        Game.press(Game.DOWN);
        assertEquals(item + 1, GameCanvas.s_shopCurrentItem);
        Game.press(Game.UP);
        assertEquals(item, GameCanvas.s_shopCurrentItem);
        Game.press(Game.FIRE);
        assertTrue(GameCanvas.s_shopItemSelected);
        Game.press(Game.FIRE); // the buy question
        assertTrue("buy question", Game.until(60, 3000));
        Thread.sleep(400);
        Game.press(Game.FIRE); // yes
        assertTrue("item bought screen", Game.until(330, 3000));
        assertEquals(money - price, GameCanvas.money);
        assertTrue("owned", (GameCanvas.s_shopPurchased & 1 << item) != 0);
        assertTrue("equipped in its row", (GameCanvas.s_equippedMask & 1 << (item % 5 + 1) + 6 * (item / 5)) != 0);
        // the purchase is in the profile record: reload it over changed fields
        int bought = GameCanvas.s_shopPurchased;
        GameCanvas.money = 5;
        GameCanvas.s_shopPurchased = 0;
        Game.call("rmsLoadProfile");
        assertEquals(money - price, GameCanvas.money);
        assertEquals(bought, GameCanvas.s_shopPurchased);
        Thread.sleep(400);
        Game.press(Game.FIRE);
        assertTrue("back to the hub", Game.until(110, 3000));
        // back in the shop the item is still owned: confirm asks to equip it (action 7), and charges nothing
        toShop();
        assertEquals(item, GameCanvas.s_shopCurrentItem);
        Game.press(Game.FIRE);
        assertTrue("equip question", Game.until(60, 3000));
        assertEquals(7, GameCanvas.questionAction);
        Thread.sleep(400);
        Game.press(Game.FIRE);
        assertTrue("back in the shop", Game.until(270, 3000));
        assertEquals(money - price, GameCanvas.money);
        backToMainMenu();
    }

    @Test
    public void anItemThatCostsMoreThanTheMoneyIsRefused() throws Exception {
        toShop();
        for (int i = 0; i < 4; i++) Game.press(Game.DOWN); // row 0: item 0 -> 4, the dearest of the row
        assertEquals(4, GameCanvas.s_shopCurrentItem);
        int money = GameCanvas.money;
        assertTrue(GameCanvas.SHOP_ITEM_PRICES[4] > money);
        Game.press(Game.FIRE);
        Thread.sleep(300);
        assertTrue("the not-enough-money box", GameCanvas.s_shopConfirming);
        assertEquals("no question, still the shop", 270, GameCanvas.gameState2);
        assertEquals("money unchanged", money, GameCanvas.money);
        assertFalse("not bought", (GameCanvas.s_shopPurchased & 1 << 4) != 0);
        Game.press(Game.FIRE); // closes the box
        assertFalse(GameCanvas.s_shopConfirming);
        backToMainMenu();
    }
}
