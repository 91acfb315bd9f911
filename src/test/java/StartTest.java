import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theGameGoesThroughItsStartScreensToTheMainMenu() throws Exception {
        assertTrue("main menu reached", Game.toMainMenu());
    }
}
