import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet inside MicroEmulator in this process, once per test class (surefire forks a JVM
 * for each), and does what a player does: keys to canvases, choices through the listeners that
 * the program registered, and the game's own tick.
 */
public class Phone {

    /** Starts the MIDlet; its startApp has run when this returns. */
    static CavemanMidlet start() throws Exception {
        // Only the first call launches the emulator; later calls in the same JVM return the
        // running MIDlet, so the tests of one class share its screens, game and tables.
        if (CavemanMidlet.instance == null) {
            Headless.main(new String[] {"--usesystemclassloader",
                "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "CavemanMidlet"});
        }
        return CavemanMidlet.instance;
    }

    /** The first menu canvas, which listens to the main menu until a game starts. */
    static MenuCanvas firstMenu() throws Exception {
        // Null once the main menu's listener is no longer a MenuCanvas, which game() reads as a
        // game having started.
        CommandListener l = listener(MenuCanvas.mainMenu);
        return l instanceof MenuCanvas ? (MenuCanvas) l : null;
    }

    static Displayable current() {
        return Display.getDisplay(CavemanMidlet.instance).getCurrent();
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms and fails after 10 s; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    static void awaitCurrent(Displayable d) throws InterruptedException {
        await(String.valueOf(d), () -> current() == d);
    }

    /** The listener that the program set on the displayable. */
    static CommandListener listener(Displayable d) throws Exception {
        // MIDP gives Displayable no public getter for its listener, so this reaches the host's
        // declared one; a host without it throws NoSuchMethodException.
        Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        return (CommandListener) m.invoke(d);
    }

    static void command(Displayable d, Command c) throws Exception {
        // Runs on the test thread, so the listener's own code has run when this returns.
        listener(d).commandAction(c, d);
    }

    /** Selects the entry with this text and fires the list's select command. */
    static void choose(List list, String entry) throws Exception {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
                command(list, List.SELECT_COMMAND);
                return;
            }
        }
        fail("no entry " + entry);
    }

    /** Any key once the logos have given way to the splash, for the main menu. */
    static void openMainMenu() throws Exception {
        MenuCanvas menu = firstMenu();
        await("the splash", () -> menu.ready);
        menu.keyPressed('1');
        awaitCurrent(MenuCanvas.mainMenu);
    }

    /**
     * The game canvas, shown, with the test ticking it in place of its timer. The first comes
     * from "Новая игра" in the first menu, later ones as the MIDlet restarts a game after an error.
     */
    static MazeCanvas game() throws Exception {
        CavemanMidlet midlet = start();
        if (midlet.game == null) {
            if (firstMenu() != null) {
                openMainMenu();
                choose(MenuCanvas.mainMenu, "Новая игра");
                await("the game", () -> midlet.timer != null);
            } else {
                midlet.startGame();
            }
            // From here only step() moves the game, so each test sets the pace.
            midlet.timer.cancel();
        }
        // Shown again each time, since an earlier test may have left another screen current.
        Display.getDisplay(midlet).setCurrent(midlet.game);
        awaitCurrent(midlet.game);
        return midlet.game;
    }

    /** One tick of the game after the 50 ms that its timer waits: the game's clocks move back. */
    static void step(MazeCanvas g) {
        // Moving each clock 50 ms into the past lets the game see 50 ms pass without sleeping: a
        // stateStartTime of 1000 becomes 950.
        g.stateStartTime -= 50;
        g.frameTimer -= 50;
        g.animTimer -= 50;
        for (int i = 0; i < g.walkers.size(); i++) {
            ((Actor) g.walkers.elementAt(i)).lastTick -= 50;
        }
        g.tick();
    }

    static void tick(MazeCanvas g, int n) {
        for (int i = 0; i < n; i++) {
            step(g);
        }
    }

    /** Ticks through the intro and the ready delay, up to play. */
    static void play(MazeCanvas g) {
        for (int i = 0; i < 500 && g.gameState != 1; i++) {
            step(g);
        }
        assertTrue("play starts", g.gameState == 1);
    }

    /** Starts the level as the menu does, and plays its intro through. */
    static void begin(MazeCanvas g, int level) {
        g.startLevel(level);
        play(g);
    }

    static int key(int action) {
        return action == Canvas.UP ? '2' : action == Canvas.LEFT ? '4'
                : action == Canvas.RIGHT ? '6' : '8';
    }

    /** Holds the number key for the action until the caveman has walked that many cells. */
    static void walk(MazeCanvas g, int action, int cells) {
        int axis = action == Canvas.UP || action == Canvas.DOWN ? 1 : 0;
        int sign = action == Canvas.UP || action == Canvas.LEFT ? -1 : 1;
        // A cell is 12 pixels: from 24, RIGHT 3 cells aims at 60.
        int target = g.playerPos[axis] + sign * cells * 12;
        g.keyPressed(key(action));
        // Stops within one cell of the target; the extra step and the settling loop finish the
        // last cell without starting another.
        for (int i = 0; i < 200 && (target - g.playerPos[axis]) * sign > 12; i++) {
            step(g);
        }
        step(g);
        g.keyReleased(key(action));
        for (int i = 0; i < 20 && (g.playerPos[axis] % 12 != 0 || g.moveDirection != -1); i++) {
            step(g);
        }
        // A death or the end of play during the walk also passes.
        assertTrue("walked to " + target + " but stands at " + g.playerPos[axis],
                g.playerPos[axis] == target || g.playerMode != 0 || g.gameState != 1);
    }

    /** Walks a route such as "R3 D2 W20": right 3 cells, down 2, then 20 ticks standing. */
    static void moves(MazeCanvas g, String route) {
        // Any letter but W, U, D or L walks right; a token without a number, as from a double
        // space, throws NumberFormatException.
        for (String m : route.split(" ")) {
            int n = Integer.parseInt(m.substring(1));
            switch (m.charAt(0)) {
                case 'W': tick(g, n); break;
                case 'U': walk(g, Canvas.UP, n); break;
                case 'D': walk(g, Canvas.DOWN, n); break;
                case 'L': walk(g, Canvas.LEFT, n); break;
                default: walk(g, Canvas.RIGHT, n);
            }
        }
    }

    static Object field(Object o, String name) throws Exception {
        // Finds only fields declared by the object's own class, not inherited ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
