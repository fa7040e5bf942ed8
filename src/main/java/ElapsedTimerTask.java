/*
 * Steps the menu's timed sequence on each timer run. Each run adds 50 to elapsed and acts on
 * menu.state: after 1500 it drops the first logo, after another 1500 it drops the second, marks
 * the menu ready and plays sound 6. While ready it resets input on every run. In state 3 it slides
 * the splash until splashX reaches the screen width, then stops the sound, cancels the timer,
 * releases menu resources and starts the game.
 */
import java.util.TimerTask;

public class ElapsedTimerTask extends TimerTask {

    public MenuCanvas menu;
    public int elapsed;

    public ElapsedTimerTask(MenuCanvas menu) {
        this.menu = menu;
        elapsed = 0;
    }

    public void run() {
        elapsed += 50;
        switch (menu.state) {
            case 0:
                if (elapsed >= 1500) {
                    menu.brandLogo = null;
                    menu.state = 1;
                    menu.repaint();
                    elapsed = 0;
                }
                break;
            case 1:
                if (elapsed >= 1500) {
                    menu.msLogo = null;
                    menu.state = 2;
                    menu.ready = true;
                    menu.repaint();
                    MazeCanvas.playSound(6, 0);
                }
                break;
            case 2:
                menu.resetInput();
                break;
            case 3:
                if (menu.splashX >= menu.screenWidth) {
                    MazeCanvas.stopSound(6);
                    menu.timer.cancel();
                    menu.splashImage = null;
                    menu.levelList = null;
                    menu.animationTask = null;
                    menu.timer = null;
                    System.gc();
                    menu.midlet.startGame();
                } else {
                    // Each run moves the splash by a thirtieth of the screen size, for example 8
                    // pixels on a 240-pixel-wide screen.
                    menu.splashX += menu.screenWidth / 30;
                    menu.splashY += menu.screenHeight / 30;
                    menu.repaint();
                }
                break;
        }
    }
}
