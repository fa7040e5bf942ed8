/*
 * Follows the MIDlet on its real timers, with no test ticking: the logo screens, the splash with
 * its music, the main menu, and a new game from its intro into play. The second test starts from
 * the main menu that the first one opened.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.List;

import com.nokia.mid.sound.Sound;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The MIDlet from its start to the first level. The tests run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void logosThenTheSplashWithMusicThenAnyKeyOpensTheMainMenu() throws Exception {
        Phone.start();
        MenuCanvas menu = Phone.firstMenu();
        // State 0 is the brand logo, 1 the next logo screen and 2 the splash.
        assertEquals("brand logo first", 0, menu.state);
        Phone.awaitCurrent(menu);
        menu.keyPressed('1');
        Phone.await("the logo screen", () -> menu.state == 1);
        // A key pressed during the logos is ignored, and the canvas stays current.
        assertSame("no key skips the logos", menu, Phone.current());
        Phone.await("the splash", () -> menu.state == 2 && menu.ready);
        assertEquals(Sound.SOUND_PLAYING, MazeCanvas.sounds[6].getState());

        // Any key opens the menu; '7' shows that.
        menu.keyPressed('7');
        Phone.awaitCurrent(MenuCanvas.mainMenu);
        List list = MenuCanvas.mainMenu;
        assertEquals(7, list.size());
        for (int i = 0; i < 7; i++) {
            assertEquals(MenuCanvas.menuItems[i], list.getString(i));
        }
    }

    @Test
    public void newGameSlidesTheSplashAwayAndIntroducesLevelOneOnItsOwnTimer() throws Exception {
        CavemanMidlet midlet = Phone.start();
        MenuCanvas menu = Phone.firstMenu();
        Phone.choose(MenuCanvas.mainMenu, "Новая игра");
        Phone.awaitCurrent(menu);
        // Choosing new game first shows the menu canvas again, sliding splashX up from 0.
        Phone.await("the slide", () -> menu.splashX > 0);
        Phone.await("the game", () -> midlet.game != null && Phone.current() == midlet.game);
        MazeCanvas g = midlet.game;
        assertEquals(Sound.SOUND_STOPPED, MazeCanvas.sounds[6].getState());

        // The intro (5), its pause (6), "ready" (4) and play (1) follow on the game's TickTask.
        StringBuilder states = new StringBuilder();
        Phone.await("play", () -> {
            // Appends a state only when it differs from the last one recorded, so repeats collapse
            // and the string lists each change.
            if (states.length() == 0 || states.charAt(states.length() - 1) != (char) ('0' + g.gameState)) {
                states.append(g.gameState);
            }
            return g.gameState == 1;
        });
        assertEquals("5641", states.toString());
        assertEquals((short) 0, Phone.field(g, "levelIndex"));
        assertEquals("Переиграть уровень", MenuCanvas.mainMenu.getString(0));
        assertEquals(3, g.lives);
    }
}
