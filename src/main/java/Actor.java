/*
 * Models one maze creature that lives on a 12-pixel grid. It first plays a spark animation, then
 * walks from cell to cell through grid cells holding 6 or 7, and after kill it plays a dying
 * animation and takes itself out of the game's walkers list. Kind 0 follows the edge of the marked
 * cells with a right-turn preference, while kind 1 steers toward the player's pixel position with
 * a random choice at each cell. The tile grid, frame images, player position, sliding tiles and
 * view offsets are all read through the static game reference. Because of that, setGame must run
 * before any update, draw, collision test or isBlocked call.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {

  /**
   * Shared by every actor, so all actors read and change one game's grid, lists and images.
   */
  public static MazeCanvas game;

  /**
   * Top-left corner in pixels, x at index 0 and y at index 1. Dividing by 12 gives the column and
   * row used with grid and isBlocked.
   */
  public int[] pos = new int[2];
  // movement direction: 1 up, 2 left, 5 right, 6 down, -1 none
  public int dir;
  /**
   * kind picks the steering rule and the frame set. state is 0 while the spark runs, 1 while
   * walking and 2 while dying. speed is the number of pixels moved per walking update. frame
   * indexes the frame array that matches the current state.
   */
  public byte kind, state, speed = 1, frame;
  /**
   * Time of the last frame step in the timed states 0 and 2, in milliseconds from
   * System.currentTimeMillis.
   */
  public long lastTick = 0L;

  public static void setGame(MazeCanvas g) {
    game = g;
  }

  /**
   * Kind 0 starts walking at once. Kind 1, and any other kind through the byte default, starts in
   * the spark state. dir -1 makes the first walking update choose a direction from the
   * neighbouring cells. lastTick is stamped so that the first spark frame lasts a full interval.
   */
  public Actor(int x, int y, byte t) {
    pos[0] = x;
    pos[1] = y;
    kind = t;

    switch (kind) {
      case 0:
        state = 1;
        break;
      case 1:
        state = 0;
        break;
    } // end switch

    frame = 0;
    dir = -1;
    lastTick = System.currentTimeMillis();
  }

  /**
   * px and py are the player's pixel position, and only kind 1 reads them. The spark and dying
   * states step their frames on a wall-clock interval. Walking moves speed pixels on every call,
   * so the walking pace follows how often update is called.
   */
  public void update(int px, int py) {
    switch (state) {
      case 0:
        // The interval is 1000 divided by the frame count, so the whole spark lasts about one
        // second. For example, with 5 frames a new one is shown every 200 ms.
        if (System.currentTimeMillis() - lastTick >= 1000 / game.sparkFrames.length) {
          frame++;
          if (frame >= game.sparkFrames.length) {
            MazeCanvas.playSound(1, 1);
            state = 1;
            frame = 0;

            // When the spark finishes, the actor's own cell is set to 6, painted into the
            // off-screen buffer and passed to dropTiles. From then on the cell the actor stands on
            // is one that isBlocked reports true for.
            int col = pos[0] / 12;
            int row = pos[1] / 12;
            game.grid[col][row] = 6;
            game.mapTiles[6].draw(game.bufferGraphics, pos[0], pos[1]);
            game.dropTiles(col, row);
          }

          lastTick = System.currentTimeMillis();
        }
        break;
      case 2:
        // Dying uses the second frame row of this kind. Once frame reaches the row length, the
        // actor removes itself from game.walkers.
        if (System.currentTimeMillis() - lastTick >= 1000 / game.actorFrames[kind][1].length) {
          frame++;
          if (frame >= game.actorFrames[kind][1].length) {
            game.walkers.removeElement(this);
          }

          lastTick = System.currentTimeMillis();
        }
        break;
      // Walking: both kinds choose a new dir only when the position along the axis of travel is an
      // exact multiple of 12. This keeps the actor aligned to the grid; between boundaries it
      // keeps its dir.
      case 1:
        // Kind 0 turns only into cells that isBlocked reports true for, and it prefers a clockwise
        // turn. Going up it tries right, then left, then down. Going left it tries up, down,
        // right. Going right it tries down, up, left. Going down it tries left, right, up.
        switch (kind) {
          case 0:
            switch (dir) {
              // Stopped case: it goes up if the cell above is marked and the cell to the right is
              // not, otherwise right, then left, then down. Right is skipped when the cells below
              // and below-right are both marked, and left is skipped when the cells above and
              // above-left are both marked. If nothing qualifies, dir stays -1 and the actor waits
              // in place.
              case -1:
                int curX = pos[0] / 12;
                int curY = pos[1] / 12;
                if (isBlocked(curX, curY - 1) && !isBlocked(curX + 1, curY)) {
                  dir = 1;
                } else if (isBlocked(curX + 1, curY) && (!isBlocked(curX, curY + 1) || !isBlocked(curX + 1, curY + 1))) {
                  dir = 5;
                } else if (isBlocked(curX - 1, curY) && (!isBlocked(curX, curY - 1) || !isBlocked(curX - 1, curY - 1))) {
                  dir = 2;
                } else if (isBlocked(curX, curY + 1)) {
                  dir = 6;
                } else {
                  dir = -1;
                }
                break;
              case 1:
                // Going up, it keeps climbing while the cell above is marked and the cell to the
                // right is not. Otherwise it re-decides. A right turn is refused when the cells
                // below and below-right are both marked, and a left turn when the cells above and
                // above-left are both marked. Example: at cell (2,5), with (2,4) marked and (3,5)
                // unmarked, it just keeps going up.
                if (pos[1] % 12 == 0) {
                  curX = pos[0] / 12;
                  curY = pos[1] / 12;
                  if (!isBlocked(curX, curY - 1) || isBlocked(curX + 1, curY)) {
                    if (isBlocked(curX + 1, curY) && (!isBlocked(curX, curY + 1) || !isBlocked(curX + 1, curY + 1))) {
                      dir = 5;
                    } else if (isBlocked(curX - 1, curY) && (!isBlocked(curX, curY - 1) || !isBlocked(curX - 1, curY - 1))) {
                      dir = 2;
                    } else if (isBlocked(curX, curY + 1)) {
                      dir = 6;
                    } else {
                      dir = -1;
                    }
                  }
                }
                break;
              case 2:
                // Same rule rotated for going left. It re-decides when the left cell is unmarked
                // or the cell above is marked, then tries up, down and right.
                if (pos[0] % 12 == 0) {
                  curX = pos[0] / 12;
                  curY = pos[1] / 12;
                  if (!isBlocked(curX - 1, curY) || isBlocked(curX, curY - 1)) {
                    if (isBlocked(curX, curY - 1) && (!isBlocked(curX + 1, curY) || !isBlocked(curX + 1, curY - 1))) {
                      dir = 1;
                    } else if (isBlocked(curX, curY + 1) && (!isBlocked(curX - 1, curY) || !isBlocked(curX - 1, curY + 1))) {
                      dir = 6;
                    } else if (isBlocked(curX + 1, curY)) {
                      dir = 5;
                    } else {
                      dir = -1;
                    }
                  }
                }
                break;
              case 5:
                // Going right, it re-decides when the right cell is unmarked or the cell below is
                // marked, then tries down, up and left.
                if (pos[0] % 12 == 0) {
                  curX = pos[0] / 12;
                  curY = pos[1] / 12;
                  if (!isBlocked(curX + 1, curY) || isBlocked(curX, curY + 1)) {
                    if (isBlocked(curX, curY + 1) && (!isBlocked(curX - 1, curY) || !isBlocked(curX - 1, curY + 1))) {
                      dir = 6;
                    } else if (isBlocked(curX, curY - 1) && (!isBlocked(curX + 1, curY) || !isBlocked(curX + 1, curY - 1))) {
                      dir = 1;
                    } else if (isBlocked(curX - 1, curY)) {
                      dir = 2;
                    } else {
                      dir = -1;
                    }
                  }
                }
                break;
              case 6:
                // Going down, it re-decides when the cell below is unmarked or the left cell is
                // marked, then tries left, right and up.
                if (pos[1] % 12 == 0) {
                  curX = pos[0] / 12;
                  curY = pos[1] / 12;
                  if (!isBlocked(curX, curY + 1) || isBlocked(curX - 1, curY)) {
                    if (isBlocked(curX - 1, curY) && (!isBlocked(curX, curY - 1) || !isBlocked(curX - 1, curY - 1))) {
                      dir = 2;
                    } else if (isBlocked(curX + 1, curY) && (!isBlocked(curX, curY + 1) || !isBlocked(curX + 1, curY + 1))) {
                      dir = 5;
                    } else if (isBlocked(curX, curY - 1)) {
                      dir = 1;
                    } else {
                      dir = -1;
                    }
                  }
                }
                break;
            } // end switch
            break;
          // Kind 1 also enters only marked cells, but it steers toward the player. At each
          // boundary, a coin flip from game.random chooses one of two rules. When neither rule
          // picks a turn and the cell ahead is marked, it keeps its heading.
          case 1:
            switch (dir) {
              // Stopped case: it takes the first marked neighbour in the order up, down, left,
              // right, or stays at -1.
              case -1:
                int curX = pos[0] / 12;
                int curY = pos[1] / 12;
                if (isBlocked(curX, curY - 1)) {
                  dir = 1;
                } else if (isBlocked(curX, curY + 1)) {
                  dir = 6;
                } else if (isBlocked(curX - 1, curY)) {
                  dir = 2;
                } else if (isBlocked(curX + 1, curY)) {
                  dir = 5;
                } else {
                  dir = -1;
                }
                break;
              case 1:
                if (pos[1] % 12 == 0) {
                  curX = pos[0] / 12;
                  curY = pos[1] / 12;
                  // Going up: on an even draw, it considers turning only if the player is level or
                  // below (py - pos[1] >= 0) or the cell above is unmarked. It then tries the side
                  // toward the player first. On an odd draw, it turns toward the player's side
                  // whenever that cell is marked. Example: at (24,36) with the player at (60,80),
                  // distX is 36 and py - pos[1] is 44. It turns right if cell (3,3) is marked,
                  // else left if (1,3) is.
                  int distX = px - pos[0];
                  if ((Math.abs(game.random.nextInt()) % 2) == 0) {
                    if (py - pos[1] >= 0 || !isBlocked(curX, curY - 1)) {
                      if (distX > 0) {
                        if (isBlocked(curX + 1, curY)) {
                          dir = 5;
                        } else if (isBlocked(curX - 1, curY)) {
                          dir = 2;
                        } else if (!isBlocked(curX, curY - 1)) {
                          if (isBlocked(curX, curY + 1)) {
                            dir = 6;
                          } else {
                            dir = -1;
                          }
                        }
                      } else if (isBlocked(curX - 1, curY)) {
                        dir = 2;
                      } else if (isBlocked(curX + 1, curY)) {
                        dir = 5;
                      } else if (!isBlocked(curX, curY - 1)) {
                        if (isBlocked(curX, curY + 1)) {
                          dir = 6;
                        } else {
                          dir = -1;
                        }
                      }
                    }
                  } else if (distX > 0) {
                    if (isBlocked(curX + 1, curY)) {
                      dir = 5;
                    } else if (!isBlocked(curX, curY - 1)) {
                      if (isBlocked(curX - 1, curY)) {
                        dir = 2;
                      } else if (isBlocked(curX, curY + 1)) {
                        dir = 6;
                      } else {
                        dir = -1;
                      }
                    }
                  } else if (distX < 0) {
                    if (isBlocked(curX - 1, curY)) {
                      dir = 2;
                    } else if (!isBlocked(curX, curY - 1)) {
                      if (isBlocked(curX + 1, curY)) {
                        dir = 5;
                      } else if (isBlocked(curX, curY + 1)) {
                        dir = 6;
                      } else {
                        dir = -1;
                      }
                    }
                  } else {
                    // In the player's column, it leaves the column only when the way up is
                    // unmarked, trying left, right and then down.
                    if (!isBlocked(curX, curY - 1)) {
                      if (isBlocked(curX - 1, curY)) {
                        dir = 2;
                      } else if (isBlocked(curX + 1, curY)) {
                        dir = 5;
                      } else if (isBlocked(curX, curY + 1)) {
                        dir = 6;
                      } else {
                        dir = -1;
                      }
                    }
                  }
                }
                break;
              // Going left mirrors the up case with the axes swapped: distY decides whether down
              // or up is tried first. The even-draw rule turns only when the player is not to the
              // left (px - pos[0] >= 0) or the left cell is unmarked.
              case 2:
                if (pos[0] % 12 == 0) {
                  curX = pos[0] / 12;
                  curY = pos[1] / 12;
                  int distY = py - pos[1];
                  if ((Math.abs(game.random.nextInt()) % 2) == 0) {
                    if (px - pos[0] >= 0 || !isBlocked(curX - 1, curY)) {
                      if (distY > 0) {
                        if (isBlocked(curX, curY + 1)) {
                          dir = 6;
                        } else if (isBlocked(curX, curY - 1)) {
                          dir = 1;
                        } else if (!isBlocked(curX - 1, curY)) {
                          if (isBlocked(curX + 1, curY)) {
                            dir = 5;
                          } else {
                            dir = -1;
                          }
                        }
                      } else if (isBlocked(curX, curY - 1)) {
                        dir = 1;
                      } else if (isBlocked(curX, curY + 1)) {
                        dir = 6;
                      } else if (!isBlocked(curX - 1, curY)) {
                        if (isBlocked(curX + 1, curY)) {
                          dir = 5;
                        } else {
                          dir = -1;
                        }
                      }
                    }
                  } else if (distY > 0) {
                    if (isBlocked(curX, curY + 1)) {
                      dir = 6;
                    } else if (!isBlocked(curX - 1, curY)) {
                      if (isBlocked(curX, curY - 1)) {
                        dir = 1;
                      } else if (isBlocked(curX + 1, curY)) {
                        dir = 5;
                      } else {
                        dir = -1;
                      }
                    }
                  } else if (distY < 0) {
                    if (isBlocked(curX, curY - 1)) {
                      dir = 1;
                    } else if (!isBlocked(curX - 1, curY)) {
                      if (isBlocked(curX, curY + 1)) {
                        dir = 6;
                      } else if (isBlocked(curX + 1, curY)) {
                        dir = 5;
                      } else {
                        dir = -1;
                      }
                    }
                  } else if (!isBlocked(curX - 1, curY)) {
                    if (isBlocked(curX, curY - 1)) {
                      dir = 1;
                    } else if (isBlocked(curX, curY + 1)) {
                      dir = 6;
                    } else if (isBlocked(curX + 1, curY)) {
                      dir = 5;
                    } else {
                      dir = -1;
                    }
                  }
                }
                break;
              // Going right: the even-draw rule turns only when the player is not to the right (px
              // - pos[0] <= 0) or the right cell is unmarked. The odd draw tries down when distY >
              // 0 and up when distY < 0.
              case 5:
                if (pos[0] % 12 == 0) {
                  curX = pos[0] / 12;
                  curY = pos[1] / 12;
                  int distY = py - pos[1];
                  if ((Math.abs(game.random.nextInt()) % 2) == 0) {
                    if (px - pos[0] <= 0 || !isBlocked(curX + 1, curY)) {
                      if (distY > 0) {
                        if (isBlocked(curX, curY + 1)) {
                          dir = 6;
                        } else if (isBlocked(curX, curY - 1)) {
                          dir = 1;
                        } else if (!isBlocked(curX + 1, curY)) {
                          if (isBlocked(curX - 1, curY)) {
                            dir = 2;
                          } else {
                            dir = -1;
                          }
                        }
                      } else if (isBlocked(curX, curY - 1)) {
                        dir = 1;
                      } else if (isBlocked(curX, curY + 1)) {
                        dir = 6;
                      } else if (!isBlocked(curX + 1, curY)) {
                        if (isBlocked(curX - 1, curY)) {
                          dir = 2;
                        } else {
                          dir = -1;
                        }
                      }
                    }
                  } else if (distY > 0) {
                    if (isBlocked(curX, curY + 1)) {
                      dir = 6;
                    } else if (!isBlocked(curX + 1, curY)) {
                      if (isBlocked(curX, curY - 1)) {
                        dir = 1;
                      } else if (isBlocked(curX - 1, curY)) {
                        dir = 2;
                      } else {
                        dir = -1;
                      }
                    }
                  } else if (distY < 0) {
                    if (isBlocked(curX, curY - 1)) {
                      dir = 1;
                    } else if (!isBlocked(curX + 1, curY)) {
                      if (isBlocked(curX, curY + 1)) {
                        dir = 6;
                      } else if (isBlocked(curX - 1, curY)) {
                        dir = 2;
                      } else {
                        dir = -1;
                      }
                    }
                  } else if (!isBlocked(curX + 1, curY)) {
                    if (isBlocked(curX, curY - 1)) {
                      dir = 1;
                    } else if (isBlocked(curX, curY + 1)) {
                      dir = 6;
                    } else if (isBlocked(curX - 1, curY)) {
                      dir = 2;
                    } else {
                      dir = -1;
                    }
                  }
                }
                break;
              // Going down: the even-draw rule turns only when the player is not below (py -
              // pos[1] <= 0) or the cell below is unmarked. In both rules, the side given by the
              // sign of distX is tried first.
              case 6:
                if (pos[1] % 12 == 0) {
                  curX = pos[0] / 12;
                  curY = pos[1] / 12;
                  int distX = px - pos[0];
                  if ((Math.abs(game.random.nextInt()) % 2) == 0) {
                    if (py - pos[1] <= 0 || !isBlocked(curX, curY + 1)) {
                      if (distX > 0) {
                        if (isBlocked(curX + 1, curY)) {
                          dir = 5;
                        } else if (isBlocked(curX - 1, curY)) {
                          dir = 2;
                        } else if (!isBlocked(curX, curY + 1)) {
                          if (isBlocked(curX, curY - 1)) {
                            dir = 1;
                          } else {
                            dir = -1;
                          }
                        }
                      } else if (isBlocked(curX - 1, curY)) {
                        dir = 2;
                      } else if (isBlocked(curX + 1, curY)) {
                        dir = 5;
                      } else if (!isBlocked(curX, curY + 1)) {
                        if (isBlocked(curX, curY - 1)) {
                          dir = 1;
                        } else {
                          dir = -1;
                        }
                      }
                    }
                  } else if (distX > 0) {
                    if (isBlocked(curX + 1, curY)) {
                      dir = 5;
                    } else if (!isBlocked(curX, curY + 1)) {
                      if (isBlocked(curX - 1, curY)) {
                        dir = 2;
                      } else if (isBlocked(curX, curY - 1)) {
                        dir = 1;
                      } else {
                        dir = -1;
                      }
                    }
                  } else if (distX < 0) {
                    if (isBlocked(curX - 1, curY)) {
                      dir = 2;
                    } else if (!isBlocked(curX, curY + 1)) {
                      if (isBlocked(curX + 1, curY)) {
                        dir = 5;
                      } else if (isBlocked(curX, curY - 1)) {
                        dir = 1;
                      } else {
                        dir = -1;
                      }
                    }
                  } else if (!isBlocked(curX, curY + 1)) {
                    if (isBlocked(curX - 1, curY)) {
                      dir = 2;
                    } else if (isBlocked(curX + 1, curY)) {
                      dir = 5;
                    } else if (isBlocked(curX, curY - 1)) {
                      dir = 1;
                    } else {
                      dir = -1;
                    }
                  }
                }
                break;
            } // end switch
        } // end kind switch

        // the walking animation steps at offsets 0, 4 and 8 within a cell
        int cellOffset = -1;
        // dir -1 matches no case, so the actor stays put. The boundary tests above need pos to
        // land exactly on multiples of 12. That holds for the initial speed 1, but a speed that
        // does not divide 12, such as 5, steps from 10 to 15 and never lands on 12.
        switch (dir) {
          case 1:
            pos[1] -= speed;
            cellOffset = pos[1] % 12;
            break;
          case 2:
            pos[0] -= speed;
            cellOffset = pos[0] % 12;
            break;
          case 5:
            pos[0] += speed;
            cellOffset = pos[0] % 12;
            break;
          case 6:
            pos[1] += speed;
            cellOffset = pos[1] % 12;
            break;
        } // end switch
        // A stopped actor keeps cellOffset -1, so its frame holds. With speed 1 the frame steps
        // three times per cell and wraps at the walking frame count.
        if (cellOffset == 0 || cellOffset == 4 || cellOffset == 8) {
          frame = (byte) ((frame + 1) % game.actorFrames[kind][0].length);
        }
        break;
    } // end switch
  }

  /**
   * Works from any state. It restarts the frame and the timer so that the dying row plays from its
   * first frame before update removes the actor, and it plays sound 4. Afterwards hitsPlayer and
   * collidesObstacle return false, since both require state 1.
   */
  public void kill() {
    state = 2;
    frame = 0;
    lastTick = System.currentTimeMillis();
    MazeCanvas.playSound(4, 1);
  }

  /**
   * Both the actor and the player are treated as 12-pixel squares with strict overlap, so touching
   * edges do not count. For example, actor x 24 and player x 36 give 36 > 36, which is false, so
   * there is no hit.
   */
  public boolean hitsPlayer() {
    if (state == 1 && game.playerMode == 0) {
      if ((pos[1] < game.playerPos[1] + 12 && pos[1] + 12 > game.playerPos[1])
              && (pos[0] < game.playerPos[0] + 12 && pos[0] + 12 > game.playerPos[0])) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true when a sliding tile's top-left corner lies strictly within 12 pixels of the
   * actor's on both axes, which is the same as two 12-pixel squares overlapping. It stops at the
   * first such tile.
   */
  public boolean collidesObstacle() {
    if (state == 1) {
      int top = pos[1] - 12;
      int bottom = pos[1] + 12;
      int left = pos[0] - 12;
      int right = pos[0] + 12;

      for (int i = 0; i < game.slidingTiles.size(); i++) {
        SlidingTile s = (SlidingTile) game.slidingTiles.elementAt(i);
        if (top < s.posY && bottom > s.posY && left < s.posX && right > s.posX) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Converts to screen coordinates and skips drawing when the 12-pixel square lies wholly outside
   * the view. Otherwise it draws from the frame set that matches state, so frame must be a valid
   * index into that set.
   */
  public void draw(Graphics g) {
    int x = pos[0] + game.viewOffsetX, y = pos[1] + game.viewOffsetY;
    if (x >= game.viewWidth || x + 12 <= 0 || y >= game.viewHeight || y + 12 <= 0) {
    } else {
      if (state == 1) {
        game.actorFrames[kind][0][frame].draw(g, x, y);
      } else if (state == 0) {
        game.sparkFrames[frame].draw(g, x, y);
      } else if (state == 2) {
        game.actorFrames[kind][1][frame].draw(g, x, y);
      }
    }
  }

  /**
   * Cells outside the map return false, so neither steering rule ever chooses a direction off the
   * grid. The grid is indexed [column][row].
   */
  public boolean isBlocked(int col, int row) {
    if (col >= 0 && col < game.mapCols && row >= 0 && row < game.mapRows) {
      if (game.grid[col][row] == 6 || game.grid[col][row] == 7) {
        return true;
      }
    }
    return false;
  }
}
