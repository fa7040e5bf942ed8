/*
 * Plays the maze's rules one at a time on the levels that show them: digging and presents, falling
 * and pushed snowballs, crushed yetis, hatching eggs, the level list and the high-score order.
 * Grid cells are read as the raw values that the game stores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

/** The rules that the jobs rest on, played on the levels that show them. */
public class RulesTest {

    MazeCanvas g;

    @Before
    public void game() throws Exception {
        g = Phone.game();
    }

    int filled() throws Exception {
        // Read by reflection; targetsFilled counts the presents taken so far.
        return (Integer) Phone.field(g, "targetsFilled");
    }

    @Test
    public void snowIsDugAPresentCountsOnceAndOnlyTheLastOpensTheExit() throws Exception {
        Phone.begin(g, 0);
        Phone.moves(g, "D1 R7 D5");
        // A dug cell reads 6, and walking onto the closed exit keeps play going.
        assertEquals("dug", 6, g.grid[4][3]);
        assertEquals("on the closed exit", 1, g.gameState);
        assertEquals(0, GameTest.score(g));

        Phone.moves(g, "L2 U1 D1 U1");
        assertEquals(1, filled());
        assertEquals(20, GameTest.score(g));
        Phone.moves(g, "L4 U2");
        assertEquals(2, filled());
        // After two of the three presents the exit cell still reads 6; the third turns it to 3.
        assertEquals("still closed", 6, g.grid[9][8]);
        Phone.moves(g, "R2 U3");
        assertEquals(3, filled());
        assertEquals("open", 3, g.grid[9][8]);
    }

    @Test
    public void aSnowballFallsIntoTheCellTheCavemanLeavesBesideItHeLivesBelowItHeDies() throws Exception {
        Phone.begin(g, 1);
        // W10 gives the snowball ten steps to fall into the cell left beside it; its old cell then
        // reads 6.
        Phone.moves(g, "D2 R2 R1 W10");
        assertEquals("fallen one cell, onto snow", 0, g.grid[3][3]);
        assertEquals(6, g.grid[3][2]);
        assertEquals(0, g.playerMode);

        Phone.begin(g, 1);
        // The level is started afresh, and this time stepping down under the snowball crushes the
        // caveman.
        Phone.moves(g, "D2 R2 D1 W4");
        assertEquals("crushed", 1, g.playerMode);
    }

    @Test
    public void aSnowballIsPushedOnlyIntoFloorAndFallsThroughIt() throws Exception {
        Phone.begin(g, 2);
        Phone.moves(g, "R2 R1 W10");
        assertEquals("down the pit", 0, g.grid[5][4]);
        assertEquals(6, g.grid[5][2]);
        assertEquals(48, g.playerPos[0]);

        Phone.begin(g, 11);
        Phone.moves(g, "R1");
        g.keyPressed('6');
        // Twelve steps at 2 pixels a step would make one cell; x staying at 24 shows that the push
        // was refused.
        Phone.tick(g, 12);
        g.keyReleased('6');
        assertEquals("snow lies behind it", 24, g.playerPos[0]);
        assertEquals(0, g.grid[3][1]);
    }

    @Test
    public void aPushedSnowballCrushesTheYetiBelow() throws Exception {
        Phone.begin(g, 8);
        Actor yeti = (Actor) g.walkers.elementAt(0);
        Phone.moves(g, "D1 R4 W20 R1");
        // Yeti state 1 is walking and 2 is dying; the crush is waited for up to 20 steps, and it
        // is worth 10.
        for (int i = 0; i < 20 && yeti.state == 1; i++) {
            Phone.step(g);
        }
        assertEquals("dying", 2, yeti.state);
        assertEquals(10, GameTest.score(g));
        Phone.tick(g, 30);
        assertFalse(g.walkers.contains(yeti));
    }

    @Test
    public void anEggThatFallsHatchesAYetiWhichTheSnowballOnItCrushes() throws Exception {
        Phone.begin(g, 5);
        Phone.moves(g, "D2 R1 R2 R1 L1");
        // No walker exists until the falling egg hatches one, within 20 steps.
        for (int i = 0; i < 20 && g.walkers.isEmpty(); i++) {
            Phone.step(g);
        }
        Actor yeti = (Actor) g.walkers.elementAt(0);
        assertEquals("hatched", 1, yeti.kind);
        assertEquals("a spark first", 0, yeti.state);
        assertEquals("the egg stopped at the pit's foot", 5, g.grid[5][5]);
        for (int i = 0; i < 40 && yeti.state != 2; i++) {
            Phone.step(g);
        }
        assertEquals(2, yeti.state);
        // 20 for the present on the route plus 10 for the yeti.
        assertEquals(20 + 10, GameTest.score(g));
    }

    @Test
    public void levelSelectOffersOnlyTheUnlockedLevelsAndStartsTheChosenOne() throws Exception {
        MazeCanvas.maxLevel = 2;
        Phone.begin(g, 0);
        g.keyPressed(-6);
        Phone.awaitCurrent(MenuCanvas.mainMenu);
        Phone.choose(MenuCanvas.mainMenu, "Выбор уровня");
        Phone.await("the level list", () -> "Выбор уровня".equals(Phone.current().getTitle()));
        List levels = (List) Phone.current();
        // maxLevel 2 unlocks three levels, reached here through the in-game menu's soft key.
        assertEquals(3, levels.size());
        Phone.choose(levels, "3 - Потерянный в лесу");
        Phone.awaitCurrent(g);
        Phone.play(g);
        assertEquals((short) 2, Phone.field(g, "levelIndex"));
    }

    @Test
    public void scoresGoInOrderTheLastFallsOffAndATieStaysOut() throws Exception {
        HighScoreCanvas table = CavemanMidlet.instance.highScores;
        Command ok = (Command) Phone.field(table, "okCommand");
        // Ten entries, 100 down to 10, fill the table, each named after its score.
        for (int score = 100; score > 0; score -= 10) {
            table.addScore(score, g);
            table.nameField.setString("n" + score);
            table.commandAction(ok, null);
        }
        table.addScore(55, g);
        table.nameField.setString("new");
        table.commandAction(ok, null);
        // 55 goes in at index 5, between 60 and 50; the entries below move down one and 10 drops
        // off.
        assertEquals(5, table.newEntryIndex);
        int[] expected = {100, 90, 80, 70, 60, 55, 50, 40, 30, 20};
        for (int i = 0; i < 10; i++) {
            assertEquals(expected[i], table.scores[i]);
        }
        assertEquals("new", table.names[5]);
        assertEquals("n50", table.names[6]);

        // 20 now ties the lowest entry, so it does not qualify, and adding it changes neither
        // newEntryIndex nor the names.
        assertFalse(table.qualifies(20));
        table.addScore(20, g);
        assertEquals(5, table.newEntryIndex);
        assertEquals("n20", table.names[9]);
        assertTrue(table.qualifies(21));
    }
}
