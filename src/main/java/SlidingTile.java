/**
 * Moves one tile in half-square steps of 6 pixels across 12-pixel squares, marking its path in
 * game.grid and registering itself in game.slidingTiles until it stops.
 */
public class SlidingTile
{
	/**
	 * Shared by every tile; the constructor reads the grid at once, so this must be set first.
	 */
	public static MazeCanvas game;
	public int posX;   //not player X position
	public int posY;
	// 2 = moving left, 5 = moving right, 6 = moving down
	public int direction;
	/**
	 * Set once in the constructor and never changed, so the stop code restores the value the
	 * square held then.
	 */
	public byte savedTile;
	
	/**
	 * Takes x and y in grid squares and stores pixel positions, so (3, 4) starts at pixel (36,
	 * 48). setGame must already have been called, or game is null here.
	 */
	public SlidingTile(int x, int y, int dir)
   {
		posX = x * 12;
		posY = y * 12;
      direction = dir;
      // Kept so the square gets its contents back when the tile stops; a 5 here blocks turning
      // and spawns an Actor on stopping vertically.
      savedTile = game.grid[x][y];
      
      // Drawn before any grid change, always with tile 6 whatever savedTile holds.
      game.mapTiles[6].draw(game.bufferGraphics, posX, posY); //repaint the starting square
      // The constructor registers itself, so spawning with a bare "new SlidingTile(...)" is enough
      // to keep it alive.
      game.slidingTiles.addElement(this);    
     
      // Each case marks the current square as moving and the square ahead as 17, and may spawn
      // further sliding tiles nearby, which run this constructor recursively in the same call.
      switch(dir)
      {
      	// Moving left reads x - 1 without a bounds check, so callers must not start a left mover
      	// in column 0.
      	case 2:
      		// Marks are written before followers are spawned, so a nested constructor already sees
      		// this square as 15 and the next as 17.
      		game.grid[x][y] = 15;
      		game.grid[x - 1][y] = 17;    	    		
      		
      		if(y > 0)
      		{
      			byte above = game.grid[x][y - 1];
		
      			// A follower starts diagonally up on the trailing right side, only if that square
      			// is 0 and the square under it is 0 or 5.
      			if((above == 6 || above == 15) && x < game.mapCols - 1)
      			{
      				byte side = game.grid[x + 1][y];
      				if(game.grid[x + 1][y - 1] == 0 && (side == 0 || side == 5))
      					new SlidingTile(x + 1, y - 1, 2);
      			}
      		}
      		
      		// The first half step happens at once, so update() first sees posX off the 12-pixel
      		// grid and moves another 6 before checking the square.
      		posX -= 6;      		
      		break;
      		
      	// Mirror of moving left: the trailing side is left, and x + 1 is written unchecked, so a
      	// right mover must not start in the last column.
      	case 5:
      		game.grid[x][y] = 15;
      		game.grid[x + 1][y] = 17;    	 
      		
      		if(y > 0)
      		{
      			byte above = game.grid[x][y - 1];
		
      			if((above == 6 || above == 15) && x > 0)
      			{
      				byte side = game.grid[x - 1][y];
      				if(game.grid[x - 1][y - 1] == 0 && (side == 0 || side == 5))
      					new SlidingTile(x - 1, y - 1, 5);
      			}
      		}
      		
      		posX += 6;
      		break;
      		
      	// Moving down writes y + 1 unchecked, so the start square must not be in the bottom row.
      	case 6:
      		// 16 marks a square a tile is moving down through, where sideways moves leave 15; each
      		// hardens to 6 in its own update case.
      		game.grid[x][y] = 16;
      		game.grid[x][y + 1] = 17;
      		
      		if(y > 0)
      		{   			
      			// posY has not taken its half step yet, so posY - 12 is the pixel row of the
      			// square above.
      			byte above = game.grid[x][y - 1];  			
		
      			// A nonzero square above holds back a follower unless it is 5 with no walker
      			// standing there; otherwise a down mover is spawned directly above.
      			if(above != 0 && (above != 5 || game.hasWalkerAt(posX, posY - 12)))
      			{
      				if(above == 6 || above == 15)
      				{
      					// The left pocket is tried first; the right side is checked only when the
      					// left one fails.
      					if(x > 0 && game.grid[x - 1][y - 1] == 0 && 
      							(game.grid[x - 1][y] == 0 || game.grid[x - 1][y] == 5))
      					{
      						
      						new SlidingTile(x - 1, y - 1, 5); //pocket on left
      					}
      					else if(x < game.mapCols - 1)
      					{
      						byte side = game.grid[x + 1][y];
      						if((side == 0 || side == 5) && game.grid[x + 1][y - 1] == 0)
      							new SlidingTile(x + 1, y - 1, 2);
      					}
      				}
      			}
      			else
      				new SlidingTile(x, y - 1, 6);
      		}
      		
      		// Speed is 6 pixels per tick, so one square takes two ticks.
      		posY += 6;
      		break;
      }
	}
	
	/**
	 * Replaces the board for every tile at once, including those already in slidingTiles.
	 */
	public static void setGame(MazeCanvas g)
	{
		game = g;
	}
	
	/**
	 * Called once per tick; it turns, continues or stops only when the position lands on a whole
	 * square, and otherwise moves another 6 pixels.
	 */
	public void update()
	{
		// A turn changes direction during this call, so the new case first runs on the next call.
		switch(direction)
      {
      	case 2:
      	{
      		// Leading square x lies one left of the square just left, so x + 1 below is the
      		// trailing square.
      		if(posX % 12 == 0) //on an integral square
      		{
      			// A left mover's leading square is always one left of a square it moved from, so x
      			// + 1 stays inside the grid.
      			int x = posX / 12; //current logical leading square
            int y = posY / 12;
      			
      			// Left movers trail on the right; a 15 left behind hardens to 6 here.
      			if(game.grid[x + 1][y] == 15)  //the last square becomes a brick
      			{
      				game.grid[x + 1][y] = 6;
      			}
      			
      			// This also fires when the trailing square was already 6 before this tick, not
      			// only when it just hardened.
      			if(game.grid[x + 1][y] == 6) //if it has just been turned into a brick, look for an opening to fall into
      			{
      				if(y > 0 && game.grid[x + 1][y - 1] == 0)
      					new SlidingTile(x + 1, y - 1, 6);
      			}
      			
      			// In the bottom row no rule is tried, so a tile always stops there.
      			if(y < game.mapRows - 1)
      			{
      				byte below = game.grid[x][y + 1];   //the tile below this one, if any
	   					  				
	   				// A solid square below turns this tile downward at the corner, so the break
	   				// below skips the stop code.
	   				if(below == 6 || below == 16)   //look for corner
	   				{
	   					game.grid[x][y] = 16;  //leave a tiny trail
   						game.grid[x][y + 1] = 17;
	   					direction = 6;
	   					
	   					if(y > 0)
	      			{   			
	      				byte above = game.grid[x][y - 1];
		
	      				if(above != 0 && (above != 5 || game.hasWalkerAt(posX, posY - 12)))
	      				{
	      					if(above == 6 || above == 15)
	      					{
	      						if(x > 0 && game.grid[x - 1][y - 1] == 0 && (game.grid[x - 1][y] == 0 || game.grid[x - 1][y] == 5))
	      							new SlidingTile(x - 1, y - 1, 5);
	      						else if(x < game.mapCols - 1)
	      						{
	      							byte side = game.grid[x + 1][y];
	      							if((side == 0 || side == 5) && game.grid[x + 1][y - 1] == 0)
	      								new SlidingTile(x + 1, y - 1, 2);
	      						}
	      					}
	      				}
	      				else
	      					new SlidingTile(x, y - 1, 6);
	      			}
	   					
	   					posY += 6;
	   					break;   					
	   				}
	   				
	   				// A 5 below with no walker on it creates an Actor there, at most one per
	   				// square.
	   				if(below == 5 && !game.hasWalkerAt(posX, posY + 12))
	   				{
	   					// The Actor is added before any turn is tried, so it appears whether this
	   					// tile turns or stops.
	   					game.walkers.addElement(new Actor(posX, posY + 12, (byte) 1));
	   				}
   					
	   				// Turning is never tried when the saved tile was 5, or when the square below
	   				// is anything other than 0, 17 or 5.
	   				if(savedTile != 5 && (below == 0 || below == 17 || below == 5))
	   				{
	   					// Going on left is tried before turning right, so when both qualify the
	   					// tile keeps going left.
	   					if(x > 0)
	   					{
	   						byte side = game.grid[x - 1][y];
	   						byte corner = game.grid[x - 1][y + 1];
	   						
	   						if((side == 6 || side == 15) && (corner == 6 || corner == 16 || corner == 15))  //turn left
	   						{	
	   							game.grid[x][y] = 15;
	   							game.grid[x - 1][y] = 17;
	   							// This turn keeps direction at 2 while the right turn sets 5; both
	   							// then add the first 6-pixel half step.
	   							posX -= 6;
	   							
	   							if(y > 0)
	   				      	{
		   							byte aboveSquare = game.grid[x][y - 1];
		   							if(aboveSquare == 6 || aboveSquare == 15)
		   							{
		   								if(x < game.mapCols - 1)
		   								{
		   									byte eastSide = game.grid[x + 1][y];
		   									if(game.grid[x + 1][y - 1] == 0 && (eastSide == 0 || eastSide == 5))  //and we can go around the northeast corner
		   										new SlidingTile(x + 1, y - 1, 2);
		   								}
		   							}
	   				      	}
	   							break;
	   						}  
	   					} 
	   					
	   					if(x < game.mapCols - 1)
	   					{	  					
	   						byte side = game.grid[x + 1][y];
	   						byte corner = game.grid[x + 1][y + 1];
	   						
	   						if((side == 6 || side == 15) && (corner == 6 || corner == 16 || corner == 15))  //turn right
	   						{	
	   							game.grid[x][y] = 15;
	   							game.grid[x + 1][y] = 17;
	   							direction = 5;
	   							
	   							if(y > 0)
	   				      	{
		   							byte aboveSquare = game.grid[x][y - 1];
		   							if(aboveSquare == 6 || aboveSquare == 15)
		   							{
		   								if(x > 0)
		   								{
		   									byte westSide = game.grid[x - 1][y];
		   									if(game.grid[x - 1][y - 1] == 0 && (westSide == 0 || westSide == 5))  //and we can go around the northwest corner
		   										new SlidingTile(x - 1, y - 1, 5);
		   								}
		   							}
	   				      	}
	   							
	   							posX += 6;
	   							break;
	   						}  
	   					} 
	   				}
   					
   				}   				
      			
      			// Reached when no rule moved it on: restores the square, redraws it, and removes
      			// itself from slidingTiles.
      			game.grid[x][y] = savedTile;
      			game.mapTiles[savedTile].draw(game.bufferGraphics, posX, posY); //restore the original contents of this brick
      			game.slidingTiles.removeElement(this);
      			break;
      		}			
      		posX -= 6;
      		break;
      	}
      	case 5:
      	{
	   		if(posX % 12 == 0) //on an integral square
	   		{
	   			// As with a left mover, x is always one past a square this tile left, so x - 1 is
	   			// never below 0.
	   			int x = posX / 12; //current logical leading square
	         int y = posY / 12;
	   			
	   			// A right mover's trail lies on its left, so the hardening and drop checks read x
	   			// - 1.
	   			if(game.grid[x - 1][y] == 15)  //the last square becomes a brick
	   			{
	   				game.grid[x - 1][y] = 6;
	   			}
	   			
	   			if(game.grid[x - 1][y] == 6) //if it has just been turned into a brick, look for an opening to fall into
	   			{
	   				if(y > 0 && game.grid[x - 1][y - 1] == 0)
	   					new SlidingTile(x - 1, y - 1, 6);
	   			}
	   			
	   			if(y < game.mapRows - 1)
	   			{
	   				byte below = game.grid[x][y + 1];   //the tile below this one, if any
	   				
	   				if(below == 6 || below == 16)   //look for corner
	   				{
	   					game.grid[x][y] = 16;  //leave a tiny trail
   						game.grid[x][y + 1] = 17;
	   					direction = 6;
	   					
	   					if(y > 0)
	   	      	{   			
	   	      		byte above = game.grid[x][y - 1];
			
	   	      		if(above != 0 && (above != 5 || game.hasWalkerAt(posX, posY - 12)))
	   	      		{
	   	      			if(above == 6 || above == 15)
	   	      			{
	   	      				if(x > 0 && game.grid[x - 1][y - 1] == 0 && (game.grid[x - 1][y] == 0 || game.grid[x - 1][y] == 5))
	   	      					new SlidingTile(x - 1, y - 1, 5);
	   	      				else if(x < game.mapCols - 1)
	   	      				{
	   	      					byte side = game.grid[x + 1][y];
	   	      					if((side == 0 || side == 5) && game.grid[x + 1][y - 1] == 0)      					
	   	      						new SlidingTile(x + 1, y - 1, 2);
	   	      				}
	   	      			}
	   	      		}
	   	      		else
	   	      			new SlidingTile(x, y - 1, 6);
	   	      	}
	   					
	   					posY += 6;
	   					break;   					
	   				}
	   				
	   				if(below == 5 && !game.hasWalkerAt(posX, posY + 12))
	   				{
	   					game.walkers.addElement(new Actor(posX, posY + 12, (byte) 1));
	   				}
   					
	   				if(savedTile != 5 && (below == 0 || below == 17 || below == 5))
	   				{
	   					// Here right, the way it is already going, is tried before turning left.
	   					if(x < game.mapCols - 1)
	   					{	  					
	   						byte side = game.grid[x + 1][y];
	   						byte corner = game.grid[x + 1][y + 1];
	   						
	   						if((side == 6 || side == 15) && (corner == 6 || corner == 16 || corner == 15))  //turn right
	   						{	
	   							game.grid[x][y] = 15;
	   							game.grid[x + 1][y] = 17;
	   				
	   							if(y > 0)
	   				      	{
		   							byte aboveSquare = game.grid[x][y - 1];
		   							if(aboveSquare == 6 || aboveSquare == 15)
		   							{
		   								if(x > 0)
		   								{
		   									byte westSide = game.grid[x - 1][y];
		   									if(game.grid[x - 1][y - 1] == 0 && (westSide == 0 || westSide == 5))  //and we can go around the northwest corner
		   										new SlidingTile(x - 1, y - 1, 5);
		   								}
		   							}
	   				      	}
	   							
	   							posX += 6;
	   							break;
	   						}  
	   					} 
	   					
	   					if(x > 0)
	   					{
	   						byte side = game.grid[x - 1][y];
	   						byte corner = game.grid[x - 1][y + 1];
	   						
	   						if((side == 6 || side == 15) && (corner == 6 || corner == 16 || corner == 15))  //turn left
	   						{	
	   							game.grid[x][y] = 15;
	   							game.grid[x - 1][y] = 17;
	   							direction = 2;
	   							
	   							if(y > 0)
	   				      	{
		   							byte aboveSquare = game.grid[x][y - 1];
		   							if(aboveSquare == 6 || aboveSquare == 15)
		   							{
		   								if(x < game.mapCols - 1)
		   								{
		   									byte eastSide = game.grid[x + 1][y];
		   									if(game.grid[x + 1][y - 1] == 0 && (eastSide == 0 || eastSide == 5))  //and we can go around the northeast corner
		   										new SlidingTile(x + 1, y - 1, 2);
		   								}
		   							}
	   				      	}
	   							posX -= 6;
	   							break;
	   						}  
	   					} 
	   				}
   					
	   			}   				
	   			
	   			game.grid[x][y] = savedTile;
	   			game.mapTiles[savedTile].draw(game.bufferGraphics, posX, posY); //restore the original contents of this brick
	   			game.slidingTiles.removeElement(this);
	   			break;
	   		}			
	   		posX += 6;
	   		break;
      	}
      	case 6:
      	{
      		// On a whole square the square above (y - 1) is the trail; if it holds 16 it hardens
      		// to 6. With y of 0 this reads index -1.
      		if(posY % 12 == 0) //on an integral square
      		{
      			int x = posX / 12;
	         	int y = posY / 12;
	         	
	   			if(game.grid[x][y - 1] == 16)
	   			{
	   				game.grid[x][y - 1] = 6;
	   			} 				
      			
      			if(y < game.mapRows - 1)
      			{    	
      				byte below = game.grid[x][y + 1];
         			
      				// A 7 below also lets a down mover continue, unlike the sideways cases.
      				if(below == 6 || below == 7 || below == 16) //continue
      				{
      					game.grid[x][y] = 16;  //leave a tiny trail
      					game.grid[x][y + 1] = 17;
      					
      					if(y > 0)
      		      {   			
      		      	byte above = game.grid[x][y - 1];
      			
      		      	// Same follower rule as the constructor's moving-down case, checked against
      		      	// the square above this one.
      		      	if(above != 0 && (above != 5 || game.hasWalkerAt(posX, posY - 12)))
      		      	{
      		      		if(above == 6 || above == 15)
      		      		{
      		      			if(x > 0 && game.grid[x - 1][y - 1] == 0 && (game.grid[x - 1][y] == 0 || game.grid[x - 1][y] == 5))
      		      				new SlidingTile(x - 1, y - 1, 5);
      		      			else if(x < game.mapCols - 1)
      		      			{
      		      				byte side = game.grid[x + 1][y];
      		      				if((side == 0 || side == 5) && game.grid[x + 1][y - 1] == 0)      					
      		      					new SlidingTile(x + 1, y - 1, 2);
      		      			}
      		      		}
      		      	}
      		      	else
      		      		new SlidingTile(x, y - 1, 6);
      		      }
      					
      					posY += 6;
      					break;   					
      				}
	   				
      				// Same Actor rule as the sideways cases; a walker already at that pixel
      				// position prevents a second.
      				if(below == 5 && !game.hasWalkerAt(posX, posY + 12))
      				{
      					game.walkers.addElement(new Actor(posX, posY + 12, (byte) 1));
      				}
      				
      				if(savedTile != 5 && (below == 0 || below == 17 || below == 5))
      				{
      					// A down mover tries right before left, so when both qualify it turns
      					// right.
      					if(x < game.mapCols - 1)
      					{	  					
      						byte side = game.grid[x + 1][y];
      						byte corner = game.grid[x + 1][y + 1];
      						
      						if((side == 6 || side == 15) && (corner == 6 || corner == 16 || corner == 15))  //turn right
      						{	
      							// A turn off a downward run leaves 15, not 16, so the sideways
      							// trail check later hardens this square.
      							game.grid[x][y] = 15;
      							game.grid[x + 1][y] = 17;
      							direction = 5;
      							
      							if(y > 0)
      				      	{
	   							byte aboveSquare = game.grid[x][y - 1];
	   							if(aboveSquare == 6 || aboveSquare == 15)
	   							{
	   								if(x > 0)
	   								{
	   									byte westSide = game.grid[x - 1][y];
	   									if(game.grid[x - 1][y - 1] == 0 && (westSide == 0 || westSide == 5))  //and we can go around the northwest corner
	   										new SlidingTile(x - 1, y - 1, 5);
	   								}
	   							}
      				      	}
	   							
      							posX += 6;
      							break;
      						}  
      					} 
	   					
      					if(x > 0)
      					{
      						byte side = game.grid[x - 1][y];
      						byte corner = game.grid[x - 1][y + 1];
      						
      						if((side == 6 || side == 15) && (corner == 6 || corner == 16 || corner == 15))  //turn left
      						{	
      							game.grid[x][y] = 15;
      							game.grid[x - 1][y] = 17;
      							direction = 2;
      							
      							if(y > 0)
      				      {
	   							byte aboveSquare = game.grid[x][y - 1];
	   							if(aboveSquare == 6 || aboveSquare == 15)
	   							{
	   								if(x < game.mapCols - 1)
	   								{
	   									byte eastSide = game.grid[x + 1][y];
	   									if(game.grid[x + 1][y - 1] == 0 && (eastSide == 0 || eastSide == 5))  //and we can go around the northeast corner
	   										new SlidingTile(x + 1, y - 1, 2);
	   								}
	   							}
      				      }
      							posX -= 6;
      							break;
      						}  
      					} 
      				}
      				
      			} 
      			
      			// The square is restored first, so a 5 stays in the grid under the new Actor.
      			game.grid[x][y] = savedTile; 				
            // A stopped down mover whose saved tile was 5 becomes an Actor instead of redrawing
            // the tile.
            if(savedTile == 5)
	   				game.walkers.addElement(new Actor(posX, posY, (byte) 1));
	   			else
	   				game.mapTiles[savedTile].draw(game.bufferGraphics, posX, posY); //restore the original contents of this brick
            game.slidingTiles.removeElement(this);
            break;
      		}			
      		posY += 6;
      		break;
      	}
      }
	}
	
	/**
	 * Axis-aligned overlap of two 12-pixel boxes, counted only while game.playerMode is 0;
	 * touching edges do not count.
	 */
	public boolean hitsPlayer()
	{
		// For example posX 24 overlaps a player at x 35 (24 < 47, 36 > 35) but not one at x 36,
		// where the edges only touch.
		if(game.playerMode == 0 && posY < game.playerPos[1] + 12 && posY + 12 > game.playerPos[1] && posX < game.playerPos[0] + 12 && posX + 12 > game.playerPos[0])
			return true;
		
		return false;
	}	

}
