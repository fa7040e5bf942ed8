import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CavemanMidlet extends MIDlet {
    
    /** A reference to the currently running instance of the CavemanMidlet */
    public static CavemanMidlet instance = null;
    
    /** The game canvas, created when the first game is started */
    public MazeCanvas game = null;
    /** The main timer task that manages the running of the game. It should be run every
     *  50ms. */
    public TickTask gameTask;
    
    /** The highscore canvas for retrieving and updating highscores */
    public HighScoreCanvas highScores;
    
    /** The timer that will run tick tasks on a regular schedule */
    public Timer timer = null;
    
    /** 
     * Creates a new instance of CavemanMidlet 
     */
    public CavemanMidlet() {
        // The instance is published statically so quit and showError can reach the running MIDlet.
        // Both dereference it, so they only work after construction and before quit.
        instance = this;
    }
    
    /**
     * Creates the high score canvas, loads the sounds and then shows the menu
     */
    public void startApp() {
        //Create the highscore canvas to store the top scores.
        try {
            highScores = new HighScoreCanvas(this);

            MazeCanvas.loadSounds();
            Display.getDisplay(this).setCurrent(new MenuCanvas(this, true));
        } catch (Exception ex) {
            // A failure while building the score table, loading sounds or building the menu ends
            // up here. The menu is then never shown; an alert is shown instead.
            showError(ex.toString() + "\nError initialising.");
        }
    }
    
    public void destroyApp(boolean unconditional) {}
    
    public void pauseApp() {}
    
    /**
     * Exits the Game
     */
    public static void quit() {
        // The timer is cancelled before destroying, so no tick task keeps running once the MIDlet
        // has told the platform it is gone.
        if (instance.timer != null) {
            instance.timer.cancel();
            instance.timer = null;
        }
        instance.destroyApp(true);
        instance.notifyDestroyed();
        // After this the instance is null, and a later quit or showError would throw a
        // NullPointerException.
        instance = null;
    }
    
    /**
     * Starts or restarts the game canvas and schedules its tick task
     */
    public void startGame() {
        try {
            // The canvas is built once and reused. Later games restart it at initialLevel instead
            // of allocating a new canvas.
            if (game == null) {
                game = new MazeCanvas(this);
            } else {
                game.startLevel(MazeCanvas.initialLevel);
            }
            
            // A TimerTask cannot be scheduled twice, so every start needs a fresh task and a fresh
            // timer.
            gameTask = new TickTask(game);
            
            timer = new Timer();
            // The first tick comes after 50 ms and then every 50 ms, about 20 ticks per second.
            timer.schedule(gameTask, 50, 50);
            
            Display.getDisplay(this).setCurrent(game);
        } catch (Exception ex) {
            ex.printStackTrace();
            showError(ex.toString() + "\nError starting game");
        }
    }
    
    /**
     * Displays an error alert to the user and stops the running game
     * @param msg The error message to display
     */
    public static void showError(String msg) {
        Alert al = new Alert("An exception has occured", msg, null, AlertType.ERROR);
        al.setTimeout(Alert.FOREVER);
        
        Display.getDisplay(instance).setCurrent(al);
        
        if (instance.timer != null) {
            instance.timer.cancel();
            instance.timer = null;
        }
        // Clearing game makes the next startGame build a new canvas rather than restart the old
        // one.
        instance.game = null;
        instance.gameTask = null;
    }
    
}
