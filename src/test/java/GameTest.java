/*
 * Plays whole jobs of the game canvas while its own timer is cancelled, so game time passes only
 * as Phone.step ticks it, 50 ms a step. Each test starts its level through Phone.begin, walks or
 * ticks, and reads fields by reflection. Statics such as maxLevel, and the record stores, carry
 * over from one test to the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** One test for each job of the game canvas. */
public class GameTest {

    MazeCanvas g;

    @Before
    public void game() throws Exception {
        // Reuses the MIDlet's game, or makes one and cancels its timer when the MIDlet holds none.
        g = Phone.game();
    }

    static int score(MazeCanvas g) throws Exception {
        return (Integer) Phone.field(g, "score");
    }

    /** Steps until the caveman has died and the life is taken. */
    static void dieFully(MazeCanvas g) {
        int lives = g.lives;
        // At most 300 steps, 15 seconds of game time; the loop ends as soon as lives differs from
        // its value on entry.
        for (int i = 0; i < 300 && g.lives == lives; i++) {
            Phone.step(g);
        }
    }

    @Test
    public void levelOneIsPlayedWithTheKeysToTheExitWhichUnlocksLevelTwo() throws Exception {
        // Cleared so that unlocking level two shows as a change from 0.
        MazeCanvas.maxLevel = 0;
        Phone.begin(g, 0);
        Phone.moves(g, "R3 D3 L2 D2 R4 D1 R2");
        // Three presents at 20 each plus 50 for the exit gives 110.
        assertEquals("three presents and the exit", 3 * 20 + 50, score(g));
        assertEquals("level 2's intro", 5, g.gameState);
        Phone.play(g);
        assertEquals(1, MazeCanvas.maxLevel);
        RecordStore store = RecordStore.openRecordStore("levels", false);
        // The first byte of record 1 in the levels store holds the unlocked index.
        assertEquals(1, store.getRecord(1)[0]);
        store.closeRecordStore();
    }

    @Test
    public void aYetiWalksTheMazeAndKillsTheCavemanItTouches() throws Exception {
        Phone.begin(g, 12);
        Actor yeti = (Actor) g.walkers.elementAt(0);
        int x = yeti.pos[0];
        Phone.tick(g, 20);
        // Twenty steps move the yeti 20 pixels, one a step.
        assertEquals(x + 20, yeti.pos[0]);
        for (int i = 0; i < 100 && g.playerMode == 0; i++) {
            Phone.step(g);
        }
        assertEquals("dying", 1, g.playerMode);
        assertEquals("the angel", 12, g.playerFrame);
    }

    @Test
    public void eachDeathCostsALifeAndReloadsTheLevelUntilTheLastEndsTheGame() throws Exception {
        Phone.begin(g, 12);
        for (int lives = 2; lives > 0; lives--) {
            dieFully(g);
            assertEquals(lives, g.lives);
            Phone.play(g);
            // After each reload the yeti stands again at its starting x, 12.
            assertEquals("the yeti starts again", 12, ((Actor) g.walkers.elementAt(0)).pos[0]);
        }
        dieFully(g);
        assertEquals(0, g.lives);
        assertEquals("game over, no score to keep", -1, g.gameState);
        assertEquals("Новая игра", MenuCanvas.mainMenu.getString(0));
    }

    @Test
    public void starPausesAndResumes() throws Exception {
        Phone.begin(g, 0);
        g.keyPressed('*');
        assertEquals(2, g.gameState);
        int x = g.playerPos[0];
        // Pressed while paused and held across the resume, so the check counts only the steps
        // taken in play.
        g.keyPressed('6');
        Phone.tick(g, 10);
        assertEquals(x, g.playerPos[0]);
        g.keyPressed('*');
        assertEquals(1, g.gameState);
        Phone.tick(g, 6);
        g.keyReleased('6');
        // Six steps in play move 12 pixels, 2 a step, which is one cell.
        assertEquals(x + 12, g.playerPos[0]);
    }

    @Test
    public void fiveOpensTheOverviewMapWhichScrollsAndBlinksUntilFiveClosesIt() throws Exception {
        Phone.begin(g, 12);
        g.keyPressed('5');
        // A key takes effect at the next tick, so each press is followed by a step before the
        // state is read.
        Phone.step(g);
        assertEquals(8, g.gameState);
        assertEquals(0, Phone.field(g, "cameraX"));
        g.keyPressed('6');
        Phone.step(g);
        g.keyReleased('6');
        // One step with '6' held scrolls the camera from 0 to -6.
        assertEquals(-6, Phone.field(g, "cameraX"));
        Object marker = Phone.field(g, "markerVisible");
        Phone.tick(g, 10);
        assertNotEquals("the marker blinks", marker, Phone.field(g, "markerVisible"));
        g.keyPressed('5');
        Phone.step(g);
        assertEquals(1, g.gameState);
    }

    @Test
    public void aSoftKeyOpensTheMenuWhereBackReturnsAndReplayRestartsTheLevelForALife() throws Exception {
        Phone.begin(g, 0);
        Phone.moves(g, "R3");
        // Key codes -6 and -7, the two soft keys, each open the main menu.
        g.keyPressed(-6);
        Phone.awaitCurrent(MenuCanvas.mainMenu);
        assertEquals("Переиграть уровень", MenuCanvas.mainMenu.getString(0));
        Phone.command(MenuCanvas.mainMenu, (Command) Phone.field(g, "backCommand"));
        Phone.awaitCurrent(g);

        g.keyPressed(-7);
        Phone.awaitCurrent(MenuCanvas.mainMenu);
        Phone.choose(MenuCanvas.mainMenu, "Переиграть уровень");
        Phone.awaitCurrent(g);
        // Replaying costs a life as a death does: dying mode first, then lives fall from 3 to 2.
        assertEquals("dying", 1, g.playerMode);
        dieFully(g);
        Phone.play(g);
        assertEquals(2, g.lives);
        // The present taken on the R3 walk is back in its cell, and no targets count as filled.
        assertEquals("the present is back", 4, g.grid[5][2]);
        assertEquals(0, Phone.field(g, "targetsFilled"));
    }

    @Test
    public void aQualifyingScoreAtGameOverIsEnteredUnderTheGivenNameAndShownInTheTable() throws Exception {
        CavemanMidlet midlet = CavemanMidlet.instance;
        Phone.begin(g, 0);
        Phone.moves(g, "R3");
        // Three forced deaths end the game holding the 20 points the R3 walk earned.
        for (int lives = 2; lives > 0; lives--) {
            g.triggerDeath();
            dieFully(g);
            Phone.play(g);
        }
        g.triggerDeath();
        dieFully(g);
        Phone.tick(g, 30);
        Phone.await("the name form", () -> Phone.current() instanceof Form);
        Form form = (Form) Phone.current();
        assertEquals("Новый рекорд!", form.getTitle());
        TextField name = (TextField) form.get(0);
        assertEquals(10, name.getMaxSize());
        // An empty name checks the rule that a single space is stored in its place.
        name.setString("");
        Phone.command(form, (Command) Phone.field(midlet.highScores, "okCommand"));
        Phone.awaitCurrent(midlet.highScores);
        int place = midlet.highScores.newEntryIndex;
        assertEquals(20, midlet.highScores.scores[place]);
        assertEquals("an empty name is kept as a space", " ", midlet.highScores.names[place]);
        midlet.highScores.keyPressed('1');
        Phone.awaitCurrent(g);

        // A fresh HighScoreCanvas reads the table back from storage, so the entry persists.
        HighScoreCanvas restarted = new HighScoreCanvas(midlet);
        assertEquals(20, restarted.scores[place]);
        assertEquals(" ", restarted.names[place]);
    }

    @Test
    public void finishingLevelFifteenShowsTheEndingThenAnyKeyHandsTheScoreToTheTable() throws Exception {
        // Index 14 is the fifteenth level; the route takes nine presents on its way to the exit.
        Phone.begin(g, 14);
        Phone.moves(g, "D1 R6 R1 R1 R1 D2 L1 L1 L1 L1 L1 D2 R1 R1 R2 R1 R1 R1 D2 L1 L1 L4 L1 L1 D3 L3 D5 R2 R8 R3 D2");
        // 9 × 20 + 50 = 230, the score that the name form's label shows below.
        assertEquals(9 * 20 + 50, score(g));
        assertEquals(7, g.gameState);
        Phone.tick(g, 40);
        assertNotNull(g.endImage);
        g.keyPressed('5');
        Phone.step(g);
        Phone.await("the name form", () -> Phone.current() instanceof Form);
        assertEquals("Место 1 Счет 230", ((Form) Phone.current()).get(0).getLabel());
    }

    @Test
    public void aLevelThatFailsToLoadShowsTheErrorAlertAndStopsTheGame() throws Exception {
        CavemanMidlet midlet = CavemanMidlet.instance;
        // Index 15 fails to load; the MIDlet then shows an error Alert and drops both its game and
        // its timer.
        g.startLevel(15);
        Phone.await("the alert", () -> Phone.current() instanceof Alert);
        assertEquals(AlertType.ERROR, ((Alert) Phone.current()).getType());
        assertNull(midlet.game);
        assertNull(midlet.timer);
    }
}
