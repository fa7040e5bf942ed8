/**
 * Moves an item up 3 pixels per update until progress reaches 6, then back down until it removes
 * itself from game.risingItems.
 */
public class RisingItem
{
	public static MazeCanvas game;
 public int posX;
 public int posY;
 public int progress;
 public byte state;
 
 public RisingItem(int x, int y)
 {
  posX = x * 12;
  posY = y * 12;
  progress = 0;
  state = 1; //rising
 }
 
 public static void setGame(MazeCanvas g)
 {
	 game = g;
 }
 
 public void update()
 {
  if(state == 1)
  {
   posY -= 3;
   progress += 3;
   if(progress >= 6) 
   {
    state = 6;
   }
  }
  else
  {
   posY += 3;
   progress -= 3;
   // Progress falls 6, 3, 0, -3, so the item is removed on the third downward step, 3 pixels below
   // where it started.
   if(progress < 0) game.risingItems.removeElement(this);
  }
 }
}
