/*
 * Keeps a ten-row table of scores and names, saved as one record in a record store, and draws it
 * as a full-screen canvas. The constructor reads that record, or rebuilds the store with zero
 * scores and a default name when it does not hold exactly one record. addScore inserts a score in
 * descending order and shows a name form. commandAction then writes the typed name into the new
 * slot and rewrites the whole record. showReturn and keyPressed switch between the table and a
 * screen chosen by the caller.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class HighScoreCanvas extends FullCanvas implements CommandListener {
    
    /**
     * Record store name, used when opening, deleting and recreating the store.
     */
    public final String storeName = "Caveman HighScore";
    
    /**
     * Sets the array sizes and the record layout: the load and save loops each handle exactly this
     * many int-score, UTF-name pairs.
     */
    public final int maxEntries = 10;
    public Image backgroundImage;
    public Image tileImage;
    public String[] names;
    public int[] scores;
    private Command okCommand = new Command("Ок", Command.BACK, 1);
    public CavemanMidlet midlet;
    /**
     * Screen that keyPressed shows next; set by addScore and showReturn.
     */
    public Displayable returnScreen = null;
    /**
     * Slot filled by the latest addScore; commandAction writes the typed name here.
     */
    public int newEntryIndex;
    public TextField nameField;
    
    /** Creates a new instance of HighScoreCanvas */
    public HighScoreCanvas(CavemanMidlet midlet) {
        this.midlet = midlet;
        
        names = new String[maxEntries];
        scores = new int[maxEntries];
        
        DataInputStream in = null;
        DataOutputStream out = null;
        ByteArrayInputStream bin;
        ByteArrayOutputStream bout;
        
        byte[] data = null;
        RecordStore store = null;
        
        try {
            store = RecordStore.openRecordStore(storeName, true);
            // Any record count other than one, such as an empty new store, counts as missing data.
            // The store is closed before deleting because an open record store cannot be deleted.
            // It is then rebuilt holding a single record of defaults.
            if (store.getNumRecords() != 1) {
                store.closeRecordStore();
                RecordStore.deleteRecordStore(storeName);
                store = RecordStore.openRecordStore(storeName, true);
                
                bout = new ByteArrayOutputStream();
                out = new DataOutputStream(bout);
                
                String defaultName = "localizer";
                
                for (int i = 0; i < maxEntries; i++) {
                    scores[i] = 0;
                    names[i] = defaultName;
                    out.writeInt(0);
                    out.writeUTF(defaultName);
                }
                data = bout.toByteArray();
                store.addRecord(data, 0, data.length);
                store.closeRecordStore();
            } else {
                // The table is read from record ID 1, the ID the first record added to a fresh
                // store gets.
                bin = new ByteArrayInputStream(store.getRecord(1));
                in = new DataInputStream(bin);
                
                for (int i = 0; i < maxEntries; i++) {
                    scores[i] = in.readInt();
                    names[i] = in.readUTF();
                }
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            System.out.println(ex.toString());
            ex.printStackTrace();
        }
    }
    
    /**
     * Images are loaded each time the table is shown and dropped in hideNotify, so they take no
     * memory while other screens are up.
     */
    public void showNotify() {
        try {
            backgroundImage = Image.createImage("/resources/highscores.png");
            tileImage = Image.createImage("/resources/highScoreTile.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public void hideNotify() {
        backgroundImage = null;
        tileImage = null;
        System.gc();
    }
    
    
    public void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            try {
                // An empty name is stored as a single space.
                if (nameField.getString().length() > 0) {
                    names[newEntryIndex] = nameField.getString();
                } else {
                    names[newEntryIndex] = " ";
                }
                
                // Deleting and recreating the store, rather than updating in place, leaves exactly
                // one record, so the constructor's count check passes on the next start.
                RecordStore.deleteRecordStore(storeName);
                RecordStore store = RecordStore.openRecordStore(storeName, true);
                
                DataOutputStream out = null;
                ByteArrayOutputStream bout;
                
                byte[] data;
                
                bout = new ByteArrayOutputStream();
                out = new DataOutputStream(bout);
                
                for (byte i = 0 ; i < maxEntries; i++) {
                    out.writeInt(scores[i]);
                    out.writeUTF(names[i]);
                }
                data = bout.toByteArray();
                store.addRecord(data, 0, data.length);
                
                store.closeRecordStore();
            } catch (Exception ex) {
                System.out.println(ex.toString());
                ex.printStackTrace();
            }
            
            // The table is shown next, and any key then leads on to returnScreen.
            Display.getDisplay(midlet).setCurrent(this);
        }
    }
    
    /**
     * Clears to black, draws the background at the top and fills the space below it with 12-pixel
     * tiles. It then writes one text row per entry, 16 pixels apart.
     */
    public void paint(Graphics g) {
        int margin = 5;
        g.setColor(0);
        
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        int startY = backgroundImage.getHeight();
        
        // Columns across the width and rows below the background both round up. For example, a
        // width of 130 gives 10 full tiles plus 1 partial, so 11 columns.
        int columns = getWidth() / 12;
        int rows = ((getHeight() - startY) / 12);
        if ((getWidth() % 12) != 0) {
            columns++;
        }
        // With 208 pixels of height and a 100-pixel background, 108 / 12 leaves no remainder, so
        // there are exactly 9 rows.
        if (((getHeight() - startY) % 12) != 0) {
            rows++;
        }
        for (int x = 0, tileX = 0; x < columns;  x++, tileX += 12) {
            // Rows start directly under the background image.
            for (int y = 0, tileY = startY; y < rows; y++, tileY += 12) {
                g.drawImage(tileImage, tileX, tileY, Graphics.LEFT | Graphics.TOP);
            }
        }
        
        // Text starts 6 pixels below the background, over the tiles.
        startY += 6;
        
        g.setColor(0);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        
        for (byte i = 0; i < maxEntries; i++) {
            g.drawString((i + 1) + ". " + names[i], margin, startY, Graphics.LEFT | Graphics.TOP);
            // Scores are right-aligned, the same margin in from the right edge as the names are
            // from the left.
            g.drawString("" + scores[i], getWidth() - margin, startY, Graphics.RIGHT | Graphics.TOP);
            startY += 16;
        }
    }
    
    /**
     * Inserts the given score and asks for the player's name.
     * The given displayable is shown again after the table is dismissed.
     */
    public void addScore(int score, Displayable d) {
        // Finds the first slot whose score is strictly lower, so ties keep the older entry above.
        // With scores 50, 40, 30, a score of 40 lands in slot 2. The inner loop copies each entry
        // one place down from the end, so the last entry drops off. If no slot is lower, no form
        // appears, although returnScreen is still set. The name field takes at most 10 characters.
        returnScreen = d;
        
        for (byte i = 0; i < maxEntries; i++) {
            if (score > scores[i]) {
                for (byte b = (byte)(maxEntries - 1); b > i; b--) {
                    scores[b] = scores[b - 1];
                    names[b] = names[b - 1];
                }
                newEntryIndex = i;
                scores[i] = score;
                
                Form newRecForm = new Form("Новый рекорд!");
                nameField = new TextField("Место " + (i + 1) + " Счет " + score, "", 10, TextField.ANY);
                newRecForm.append(nameField);
                
                newRecForm.addCommand(okCommand);
                newRecForm.setCommandListener(this);
                Display.getDisplay(midlet).setCurrent(newRecForm);
                break;
            }
        }
    }
    
    /**
     * Uses the same strict comparison as addScore, so it returns true exactly when addScore would
     * insert the score.
     */
    public boolean qualifies(int score) {
        for (byte i = 0; i < maxEntries; i++) {
            if (score > scores[i]) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Sets the displayable to return to when a key is pressed
     * and shows the high score table.
     */
    public void showReturn(Displayable d) {
        returnScreen = d;
        Display.getDisplay(midlet).setCurrent(this);
    }
    
    /**
     * Any key leaves the table for the stored screen.
     */
    public void keyPressed(int key) {
        Display.getDisplay(midlet).setCurrent(returnScreen);
    }
}
