import java.util.TimerTask;

public class ElapsedTimerTask extends TimerTask {

    public MenuCanvas game;
    public int elapsed;

    public ElapsedTimerTask(MenuCanvas instance) {
        game = instance;
        elapsed = 0;
    }

    public void run() {
        // Each run counts as 50 ms of elapsed time, so the 1500 thresholds below are reached after
        // 30 runs.
        elapsed += 50;
        switch (game.state) {
            case 0:
                if (elapsed >= 1500) {
                    // The first logo is released before moving on so only one logo image is held
                    // at a time; elapsed is reset so the next logo gets its own full 1500.
                    game.brandLogo = null;
                    game.state = 1;
                    game.repaint();
                    elapsed = 0;
                }
                break;
            case 1:
                if (elapsed >= 1500) {
                    game.msLogo = null;
                    game.state = 2;
                    game.ready = true;
                    game.repaint();
                    // elapsed is not reset here, because state 2 ignores it and just keeps
                    // clearing input each run.
                    MazeCanvas.playSound(6, 0);
                }
                break;
            case 2:
                game.resetInput();
                break;
            case 3:
                // The splash slides a thirtieth of the screen per run. With a width of 176 the
                // step is 5, so it needs 36 runs to reach the right edge.
                if (game.splashX >= game.screenWidth) {
                    MazeCanvas.stopSound(6);
                    // The timer is cancelled and every splash resource is dropped before the game
                    // starts, so this task stops running and the memory can be reclaimed.
                    game.timer.cancel();
                    game.splashImage = null;
                    game.levelList = null;
                    game.animationTask = null;
                    game.timer = null;
                    System.gc();
                    game.midlet.startGame();
                } else {
                    game.splashX += game.screenWidth / 30;
                    game.splashY += game.screenHeight / 30;
                    game.repaint();
                }
                break;
        }
    }
}
