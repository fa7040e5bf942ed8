/*
 * Choosing the main menu's exit entry straight after start must leave CavemanMidlet.instance null.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.start();
        Phone.openMainMenu();
        Phone.choose(MenuCanvas.mainMenu, "Выход");
        assertNull(CavemanMidlet.instance);
    }
}
