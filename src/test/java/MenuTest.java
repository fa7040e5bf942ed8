/*
 * Runs the main menu's entries on one MIDlet that is opened once for the class: instructions and
 * about with their back command, settings written to the record stores and read back, and level
 * select. Because the settings test re-enables music, it leaves music playing, and the
 * level-select test, which runs last, leaves a game started.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import com.nokia.mid.sound.Sound;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The first main menu, before any game. The tests run in name order: the last starts a game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void mainMenu() throws Exception {
        Phone.start();
        Phone.openMainMenu();
    }

    @Test
    public void aboutShowsTheSuiteVersionAndBackReturnsToTheMenu() throws Exception {
        Phone.choose(MenuCanvas.mainMenu, "Инструкции");
        Phone.awaitCurrent(MenuCanvas.instructionsForm);
        Phone.command(MenuCanvas.instructionsForm, MenuCanvas.backCommand);
        Phone.awaitCurrent(MenuCanvas.mainMenu);

        Phone.choose(MenuCanvas.mainMenu, "Об игре");
        Phone.awaitCurrent(MenuCanvas.aboutForm);
        String text = ((StringItem) MenuCanvas.aboutForm.get(0)).getText();
        // The version sits on a line of its own within the about text.
        assertTrue(text, text.contains("\n1.0.0\n"));
        Phone.command(MenuCanvas.aboutForm, MenuCanvas.backCommand);
        Phone.awaitCurrent(MenuCanvas.mainMenu);
    }

    @Test
    public void chosenSettingsAndTheUnlockedLevelAreReadBackAfterARestart() throws Exception {
        CavemanMidlet midlet = CavemanMidlet.instance;
        // Sound 6 is set playing first, so that turning music off can be seen stopping it.
        MazeCanvas.playSound(6, 0);
        Phone.choose(MenuCanvas.mainMenu, "Настройки");
        Phone.awaitCurrent(MenuCanvas.settingsForm);
        MenuCanvas.settingsChoices.setSelectedIndex(0, false);
        // Unticking entries 0 and 2 leaves only entry 1, the sound choice, selected.
        MenuCanvas.settingsChoices.setSelectedIndex(2, false);
        Phone.command(MenuCanvas.settingsForm, MenuCanvas.okCommand);
        Phone.awaitCurrent(MenuCanvas.mainMenu);
        assertEquals("music stops", Sound.SOUND_STOPPED, MazeCanvas.sounds[6].getState());
        RecordStore store = RecordStore.openRecordStore("settings", false);
        assertEquals(1, store.getNumRecords());
        // One byte holds the choices as bits; with only the sound entry, index 1, ticked, it reads
        // 2.
        assertEquals("only the sound bit", 2, store.getRecord(1)[0]);
        store.closeRecordStore();

        MazeCanvas.maxLevel = 3;
        MenuCanvas.saveLevels();

        // The statics are set against the stored values, so the fresh MenuCanvas can be seen
        // loading maxLevel and all three choices back from storage.
        MazeCanvas.maxLevel = 0;
        MazeCanvas.musicEnabled = true;
        MazeCanvas.vibrationEnabled = true;
        new MenuCanvas(midlet, false);
        assertEquals(3, MazeCanvas.maxLevel);
        assertFalse(MazeCanvas.musicEnabled);
        assertTrue(MazeCanvas.soundEnabled);
        assertFalse(MazeCanvas.vibrationEnabled);
        assertFalse(MenuCanvas.settingsChoices.isSelected(0));
        assertTrue(MenuCanvas.settingsChoices.isSelected(1));

        // Ticking music again and confirming starts sound 6 playing once more.
        MenuCanvas.settingsChoices.setSelectedIndex(0, true);
        Phone.command(MenuCanvas.settingsForm, MenuCanvas.okCommand);
        assertEquals("music starts", Sound.SOUND_PLAYING, MazeCanvas.sounds[6].getState());
    }

    @Test
    public void levelSelectListsTheUnlockedLevelsAndStartsTheChosenOne() throws Exception {
        CavemanMidlet midlet = CavemanMidlet.instance;
        MazeCanvas.maxLevel = 1;
        Phone.choose(MenuCanvas.mainMenu, "Выбор уровня");
        Phone.await("the level list", () -> "Выбор уровня".equals(Phone.current().getTitle()));
        List levels = (List) Phone.current();
        // maxLevel 1 unlocks two levels, so the list holds entries for indices 0 and 1 only.
        assertEquals(2, levels.size());
        assertEquals("1 - Легкий снег", levels.getString(0));
        assertEquals("2 - Исландия", levels.getString(1));

        Phone.choose(levels, "2 - Исландия");
        Phone.await("the game", () -> midlet.game != null && Phone.current() == midlet.game);
        assertEquals(1, MazeCanvas.initialLevel);
        assertEquals(5, midlet.game.gameState);
        // Read during the intro, where levelIndex is still 0, unlike the level-select test in
        // RulesTest, which reads it after play has started.
        assertEquals((short) 0, Phone.field(midlet.game, "levelIndex"));
    }
}
