import java.util.TimerTask;

/**
 * Forwards each timer run to the canvas tick and stamps the canvas state start time when created.
 */
public class TickTask extends TimerTask
{
	public MazeCanvas game;
	
	public TickTask(MazeCanvas canvas)
	{
		game = canvas;
  	game.stateStartTime = System.currentTimeMillis();
	}
	
	public void run()
	{
		game.tick();
	}

}
