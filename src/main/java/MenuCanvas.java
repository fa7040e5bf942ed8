/*
 * Runs the start-up screens and the main menu. The constructor loads images, cuts the menu icons
 * from one strip and reads the saved settings and highest unlocked level, creating default records
 * when none exist. It then builds the shared forms and the main list and starts a 50 ms timer
 * task. `state` picks what paint draws, and a new game or a chosen level sets it to 3.
 * commandAction acts on each menu choice by comparing its text with menuItems, and it writes
 * settings back through saveSettings.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class MenuCanvas extends FullCanvas implements CommandListener {
    /**
     * Read by paint: 0 draws the brand logo, 1 the logo screen with text lines, 2 the splash, and
     * 3 the splash reveal or a loading message.
     */
    public byte state;
    public Image msLogo;
    public Image brandLogo = null;
    
    /**
     * Screen size, cached once at construction; paint uses these values rather than asking the
     * canvas again.
     */
    public short screenHeight;
    public short screenWidth;
    
    /**
     * Both shared commands have the BACK type, so commandAction tells them apart by identity.
     * okCommand appears only on the settings form.
     */
    public static Command backCommand = new Command("Назад", Command.BACK, 1);
    public static Command okCommand = new Command("Ок", Command.BACK, 1);
    
    public static List mainMenu;
    /**
     * The order matters: commandAction matches the selected text against these indexes, and the
     * icon array in the constructor follows the same order.
     */
    public static String[] menuItems = {
        "Новая игра",
        "Выбор уровня",
        "Рекорды",
        "Настройки",
        "Инструкции",
        "Об игре",
        "Выход"
    };
    
    /**
     * Gates keyPressed; the constructor sets it only when starting straight at the splash (state
     * 2).
     */
    public boolean ready = false;
    public static Image highlightIcon;
    public static Image levelIcon;
    public static Image recordsIcon;
    public static Image newGameIcon;
    
    public static Form settingsForm;
    public static Form instructionsForm;
    public static Form aboutForm;
    public static ChoiceGroup settingsChoices;
    
    public List levelList;
    public CavemanMidlet midlet;
    
    public ElapsedTimerTask animationTask;
    public Timer timer;
    
    /**
     * Throws if the logo, splash or icon strip fails to load. The brand logo is optional: when it
     * is missing the field stays null and state 1 is chosen instead of 0.
     */
    public MenuCanvas(CavemanMidlet midlet, boolean showLogos) throws Exception {
        this.midlet = midlet;
        screenHeight = (short) getHeight();
        screenWidth = (short) getWidth();
        
        msLogo = Image.createImage("/resources/ms_logo.png");
        splashImage = Image.createImage("/resources/splash.png");

        try {
            brandLogo = Image.createImage("/resources/brand_logo.png");
        } catch (Exception ex) {
            
        }

        if (showLogos) {
            if (brandLogo == null) {
                state = 1;
            } else {
                state = 0;
            }
        } else {
            state = 2;
        }
        
        // The strip holds 12×12 icons side by side, and the column number picks one. For example,
        // column 5 is drawn at x = -60.
        Image icons = Image.createImage("/resources/icons.png");
        Image[] menuIcons = {
            cropIcon(icons, 5, 0, 12, 12, 0, 0),
            cropIcon(icons, 6, 0, 12, 12, 0, 0),
            cropIcon(icons, 4, 0, 12, 12, 0, 0),
            cropIcon(icons, 0, 0, 12, 12, 0, 0),
            cropIcon(icons, 1, 0, 12, 12, 0, 0),
            cropIcon(icons, 3, 0, 12, 12, 0, 0),
            cropIcon(icons, 2, 0, 12, 12, 0, 0)
        };
        
        highlightIcon = cropIcon(icons, 10, 0, 12, 12, 0, 0);
        levelIcon = menuIcons[1];
        recordsIcon = menuIcons[2];
        newGameIcon = menuIcons[0];
        
        Image[] settingsIcons = {
            cropIcon(icons, 7, 0, 12, 12, 0, 0),
            cropIcon(icons, 8, 0, 12, 12, 0, 0),
            cropIcon(icons, 9, 0, 12, 12, 0, 0)
        };
        // Drops the strip reference before gc so its memory can be reclaimed once the icons are
        // cut.
        icons = null;
        System.gc();
        // Any failure in this block is ignored, leaving the MazeCanvas flags and maxLevel
        // unchanged.
        try {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            byte[] data;
            
            // The settings record is one byte of bit flags: 1 music, 2 sound, 4 vibration. The
            // default 7 turns all three on.
            if (store.getNumRecords() == 0) {
                data = new byte[1];
                data[0] = 7;
                store.addRecord(data, 0, 1);
            } else {
                data = store.getRecord(1);
            }
            store.closeRecordStore();

            MazeCanvas.musicEnabled = (data[0] & 1) == 1;
            MazeCanvas.soundEnabled      = (data[0] & 2) == 2;
            MazeCanvas.vibrationEnabled  = (data[0] & 4) == 4;
            
            // The levels record is one byte holding the highest unlocked level index; the default
            // 0 unlocks only the first level.
            store = RecordStore.openRecordStore("levels", true);
            
            if (store.getNumRecords() == 0) {
                data = new byte[1];
                data[0] = 0;
                store.addRecord(data, 0, 1);
            } else {
                data = store.getRecord(1);
            }
            store.closeRecordStore();
            MazeCanvas.maxLevel = data[0];
        } catch (Exception ex) {}
        
        settingsForm = new Form("Настройки");
        String[] settings = {
            "Музыка",
            "Звук",
            "Вибрация"
        };
        // Choice indexes 0–2 follow the same order as the three flags.
        settingsChoices = new ChoiceGroup("", Choice.MULTIPLE, settings, settingsIcons);
        settingsChoices.setSelectedIndex(0, MazeCanvas.musicEnabled);
        settingsChoices.setSelectedIndex(1, MazeCanvas.soundEnabled);
        settingsChoices.setSelectedIndex(2, MazeCanvas.vibrationEnabled);
        settingsForm.append(settingsChoices);
        settingsForm.addCommand(okCommand);
        settingsForm.setCommandListener(this);

        instructionsForm = new Form("Инструкции");
        instructionsForm.append("Фред Пещерный человек потерял все свои Рождественские подарки! Помогите ему собрать подарки на всех уровнях. Но будьте осторожны, тем не менее, поскольку злые йети бродят по лесу и падающие снежные комы преграждают вам путь! Вы можете двигать снежные комы и если делать все правильно они помогут Вам на вашем пути." +
                "\nИспользуйте 2, 4, 6, 8 или стрелки джойстика, чтобы переместиться." +
                "\nИспользуйте 5, чтобы открыть миникарту, которая дает Вам краткий обзор уровня.");
        instructionsForm.addCommand(backCommand);
        instructionsForm.setCommandListener(this);
        
        aboutForm = new Form("Об игре");
        // The version text comes from the MIDlet-Version application property.
        aboutForm.append("Троглодит: С Новым Годом!\n" +
                midlet.getAppProperty("MIDlet-Version") +
                "\n\nExample Publisher\nExample Studio\n\nwww.localizer.example");
        aboutForm.addCommand(backCommand);
        aboutForm.setCommandListener(this);
        
        // An implicit list, so picking an item sends List.SELECT_COMMAND to commandAction.
        mainMenu = new List("Гланое меню", Choice.IMPLICIT, menuItems, menuIcons);
        mainMenu.setCommandListener(this);
        
        // Runs ElapsedTimerTask every 50 ms after a 50 ms delay. The Quit item cancels this timer
        // itself, since CavemanMidlet.quit cancels only its own timer.
        timer = new Timer();
        animationTask = new ElapsedTimerTask(this);
        timer.schedule(animationTask, 50, 50);
        // With logos skipped, the menu is ready at once and starts sound 6, the sound
        // commandAction stops when music is turned off.
        if (state == 2) {
            ready = true;
            MazeCanvas.playSound(6,0);
        }
        repaint();
    }
    
    /**
     * Draws the source shifted so that tile (x, y) of size w×h, moved by (dx, dy), lands at the
     * origin of a blank w×h image. It returns an immutable copy of that image.
     */
    public Image cropIcon(Image src, int x, int y, int w, int h, int dx, int dy) {
        Image img = Image.createImage(w, h);
        img.getGraphics().drawImage(src, -dx -(x * w), -dy -(y * h), Graphics.LEFT | Graphics.TOP);
        return Image.createImage(img);
    }
    
    public void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            Display.getDisplay(midlet).setCurrent(mainMenu);
        } else if (c == okCommand) {
            // Saves the settings first, so the music check below reads the updated flag.
            saveSettings();
            if (!MazeCanvas.musicEnabled) {
                MazeCanvas.stopSound(6);
            }
            else {
                MazeCanvas.playSound(6,0);
            }
            Display.getDisplay(midlet).setCurrent(mainMenu);
        } else if (c == List.SELECT_COMMAND) {
            // A selected index becomes the starting level and switches to state 3. With no
            // selection the canvas is still shown, but the state stays the same.
            if (d == levelList) {
                if (levelList.getSelectedIndex() >= 0) {
                    MazeCanvas.initialLevel = (byte)levelList.getSelectedIndex();
                    state = 3;
                }
                Display.getDisplay(midlet).setCurrent(this);
                return;
            }
            // Items are matched by their text, so menuItems and the list entries must stay
            // identical.
            String cmd = mainMenu.getString(mainMenu.getSelectedIndex());
            if (cmd.equals(menuItems[0])) {
                //Start new game
                MazeCanvas.initialLevel = 0;
                Display.getDisplay(midlet).setCurrent(this);
                state = 3;
            } else if (cmd.equals(menuItems[1])) {
                //Level select
                String[] levels = new String[MazeCanvas.maxLevel + 1];
                Image[] levelIcons = new Image[levels.length];
                // MazeCanvas.levelNames must hold at least maxLevel + 1 names.
                for (int i = 0; i < MazeCanvas.maxLevel + 1; i++) {
                    levelIcons[i] = levelIcon;
                    levels[i] = ((i + 1) + " - " + MazeCanvas.levelNames[i]);
                }
                levelList = new List("Выбор уровня", Choice.IMPLICIT, levels, levelIcons);
                levelList.addCommand(backCommand);
                levelList.setCommandListener(this);
                Display.getDisplay(midlet).setCurrent(levelList);
            } else if (cmd.equals(menuItems[2])) {
                //Records
                midlet.highScores.showReturn(mainMenu);
            } else if (cmd.equals(menuItems[3])) {
                //Settings
                Display.getDisplay(midlet).setCurrent(settingsForm);
            } else if (cmd.equals(menuItems[4])) {
                //Instructions
                Display.getDisplay(midlet).setCurrent(instructionsForm);
            } else if (cmd.equals(menuItems[5])) {
                //About
                Display.getDisplay(midlet).setCurrent(aboutForm);
            } else if (cmd.equals(menuItems[6])) {
                //Quit
                timer.cancel();
                CavemanMidlet.quit();
            }
        }
    }
    /**
     * Writes only when a checkbox differs from the current flags. For example, music plus
     * vibration stores 1 | 4 = 5. The store is deleted and recreated so it holds one record, which
     * the constructor reads as record 1.
     */
    public static void saveSettings() {
        if (settingsChoices.isSelected(0) != MazeCanvas.musicEnabled
            || settingsChoices.isSelected(1) != MazeCanvas.soundEnabled
            || settingsChoices.isSelected(2) != MazeCanvas.vibrationEnabled
        ) {
            MazeCanvas.musicEnabled = settingsChoices.isSelected(0);
            MazeCanvas.soundEnabled = settingsChoices.isSelected(1);
            MazeCanvas.vibrationEnabled = settingsChoices.isSelected(2);
            
            try {
                RecordStore.deleteRecordStore("settings");
                RecordStore store = RecordStore.openRecordStore("settings", true);
                byte[] data = {0};
                if (MazeCanvas.musicEnabled) {
                    data[0] |= 1;
                }
                if (MazeCanvas.soundEnabled) {
                    data[0] |= 2;
                }
                if (MazeCanvas.vibrationEnabled) {
                    data[0] |= 4;
                }
                
                store.addRecord(data, 0, 1);
                store.closeRecordStore();
                data = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Rewrites the levels store with the current maxLevel as its single byte every time it is
     * called.
     */
    public static void saveLevels() {
        try {
            RecordStore.deleteRecordStore("levels");
            RecordStore store = RecordStore.openRecordStore("levels", true);
            store.addRecord(new byte[]{MazeCanvas.maxLevel}, 0, 1);
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public void paint(Graphics g) {
        switch (state) {
            case 0:
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(brandLogo,
                            screenWidth / 2, screenHeight / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 1:
                Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
                Font authorFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                
                int startY;

                g.setFont(titleFont);
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0, 0, 0);

                // Centres the logo and two text lines as a block. For example, height 208 with a
                // 40-pixel logo, a 20-pixel title font and a 12-pixel author font gives 104 - 36 =
                // 68.
                startY = (screenHeight / 2) - (msLogo.getHeight() + titleFont.getHeight() + authorFont.getHeight()) / 2;

                g.drawImage(msLogo, screenWidth / 2, startY, Graphics.HCENTER | Graphics.TOP);
                startY += msLogo.getHeight();
                g.drawString(" ", 
                             screenWidth / 2,
                             startY,
                             Graphics.HCENTER | Graphics.TOP);
                startY += titleFont.getHeight();
                
                g.setFont(authorFont);
                
                g.drawString(" ", screenWidth / 2, startY, Graphics.HCENTER | Graphics.TOP);
                break;
            case 2:
                //Splash screen
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);

                g.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 3:
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, screenWidth, screenHeight);
                
                // While both inset offsets are below half the screen size, the splash is drawn
                // through a centred clip inset by splashX and splashY. For example, width 128 and
                // splashX 20 gives a clip 88 wide. Once either offset reaches half, the loading
                // text appears instead.
                if (!(splashX < screenWidth / 2 && splashY < screenHeight / 2)) {
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                    
                    // The clip is widened to the whole screen before the text is drawn.
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0, 0, 0);
                    g.drawString("Загрузка...",
                                 screenWidth / 2,
                                 screenHeight / 2,
                                 Graphics.BOTTOM | Graphics.HCENTER);
                    g.drawString("Пожалуйста подождите",
                                 screenWidth / 2,
                                 screenHeight / 2,
                                 Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.setClip(splashX, splashY, screenWidth - (splashX * 2), screenHeight - (splashY * 2));
                    g.drawImage(splashImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                }
                break;
        }
    }
    
    //Splash stuff
    public Image splashImage;
    /**
     * Inset offsets read by the state 3 drawing; they start at zero, which shows the full splash.
     */
    public short splashX = 0;
    public short splashY = 0;
    public long startTime = 0;
    public boolean running = true;
    
    /**
     * Keys are ignored until `ready` is set; after that any key opens the main menu.
     */
    public void keyPressed(int keyCode) {
        if (ready) {
            Display.getDisplay(midlet).setCurrent(mainMenu);
        }
    }
    
    public void resetInput() {
    }
}
