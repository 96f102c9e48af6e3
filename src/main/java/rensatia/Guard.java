package rensatia;

import org.lwjgl.Sys;

public class Guard extends Entity
{
  private Game game;
  private int frameNumber;
  private float lastFrameChange;
  private long frameDuration = 150; // Length of a frame.
  private boolean onladder, onBar = false;
  boolean inDig = false;
  private int inDigTimer, inDigIdx, inDigFrame, treasureTimer, treasureDroppedTimer;
  private Route route;
  int doNotTurnTimer = 0;
  private boolean fallingIntoDig = false;
  private int fallingIntoDigTimer = 0;
  boolean mazeException = false;
  int mazeExceptionIdx;

  public Guard(Game game, int level, int x, int y)
  {
    super(game.frames_r[0], level, x, y);
    this.game = game;
    route = new Route(game, this, level);
  }

  // Move, animate guards position according to speed and elapsed time.
  @Override
  public void move(float delta)
  {
    // Update the frame.
    lastFrameChange += delta;

    // Checks run in order of priority: bar, then ladder, then falling, then dig, then walking.
    // Only the first that matches sets the sprite.
    if (onBar)
    {
      // Guard is on a bar.
      if (dx > 0)
      {
        if (lastFrameChange > frameDuration)
        {
          // Reset the animation time.
          lastFrameChange = 0;
          
          // Advance to the next frame and update movement vector.
          frameNumber++;
          if (frameNumber >= game.frames_bar_r.length) frameNumber = 0;
          sprite = game.frames_bar_r[frameNumber];
        }      
      }
      else if (dx < 0)
      {
        if (lastFrameChange > frameDuration)
        {
          // Reset the animation time.
          lastFrameChange = 0;
          
          // Advance to the next frame and update movement vector.
          frameNumber++;
          if (frameNumber >= game.frames_bar_l.length) frameNumber = 0;
          sprite = game.frames_bar_l[frameNumber];
        }         
      }
    }
    else if (onladder)
    {
      // On a ladder.
      if (dy != 0)
      {
        if (lastFrameChange > frameDuration)
        {
          // Reset the animation time.
          lastFrameChange = 0;
          
          // Advance to the next frame and update movement vector.
          frameNumber++;
          if (frameNumber >= game.frames_ladder.length) frameNumber = 0;
          sprite = game.frames_ladder[frameNumber];
        }
      }
      else if (dx > 0)
      {
        if (lastFrameChange > frameDuration)
        {
          // Reset the animation time.
          lastFrameChange = 0;
          
          // Advance to the next frame and update movement vector.
          frameNumber++;
          if (frameNumber >= game.frames_r.length) frameNumber = 0;
          sprite = game.frames_r[frameNumber];
        }        
        
      }
      else if (dx < 0)
      {
        if (lastFrameChange > frameDuration)
        {
          // Reset the animation time.
          lastFrameChange = 0;
          
          // Advance to the next frame and update movement vector.
          frameNumber++;
          if (frameNumber >= game.frames_l.length) frameNumber = 0;
          sprite = game.frames_l[frameNumber];
        }        
      }
    }
    else if (falling)
    {
      // Use new frames for falling.
      if (x - old_x > 0)
      {
        // Zero or leftward horizontal motion uses the left-facing fall sprite.
        sprite = game.frames_falling_r;
      }
      else
      {
        sprite = game.frames_falling_l;
      }
    }
    else if (inDig)
    {
      // Guard is in a dig; animate while it climbs out.
      if (topleft_y % 22 != 0)
      {
        if (lastFrameChange > frameDuration)
        {
          // Reset the animation time.
          lastFrameChange = 0;
          
          // Advance to the next frame and update movement vector.
          frameNumber++;
          if (frameNumber >= game.frames_ladder.length) frameNumber = 0;
          sprite = game.frames_ladder[frameNumber];
        }
      }
      else sprite = game.frames_falling_r;
    } // Moving left or right.
    else if (dx > 0)
    {
      if (lastFrameChange > frameDuration)
      {
        // Reset the animation time.
        lastFrameChange = 0;
        
        // Advance to the next frame and update movement vector.
        frameNumber++;
        if (frameNumber >= game.frames_r.length) frameNumber = 0;
        sprite = game.frames_r[frameNumber];
      }        
    }
    else if (dx < 0)
    {
      if (lastFrameChange > frameDuration)
      {
        // Reset the animation time.
        lastFrameChange = 0;
        
        // Advance to the next frame and update movement vector.
        frameNumber++;
        if (frameNumber >= game.frames_l.length) frameNumber = 0;
        sprite = game.frames_l[frameNumber];
      }        
    }

    // The sprite is chosen first, then the position is advanced.
    super.move(delta);
  }

  // Determine the next move.
  @Override
  public void determineRoute()
  {
    // The route is frozen in a dig. Leaving the dig triggers its own determineRoute call.
    if (!inDig) route.determineRoute();
  }

  // Determine if guard is blocked and adjust accordingly.
  @Override
  public void checkCollision()
  {
    boolean hitfloor = false, justClimbedOut = false;
    String map = levelObj.getLevel(level);
    int x_pos, y_pos, idx;

    onladder = false;
    boolean tmpLadder = false;
    boolean descendingOnLadder = false;

    // The timer counts calls to this method. After 45 calls the guard stops being treated as
    // dropping into a dig, so the check for standing on another guard's head applies again.
    if (fallingIntoDigTimer > 0)
    {
      // Stop treating the guard as falling into a dig after a while.
      fallingIntoDigTimer++;
      if (fallingIntoDigTimer > 45)
      {
        fallingIntoDigTimer = 0;
        fallingIntoDig = false;
      }
    }
    
    // Uses the position from before this step's corrections, so a guard already inside a trap cell
    // is not stopped by that same trap below.
    inTrap = inTrap(old_x, old_y);

    // A guard in a dig, or dropping into one, must not be held up by a guard underneath it, or it
    // would hang above the hole.
    if (!inDig && !fallingIntoDig)
    {
      // Only check for guards above if we have not fallen into a dig.
      if (onGuardsHead(map, x, y+1))
      {
        snapY();
        setVerticalMovement(0.0f);
        hitfloor = true;
      }
    }

    if (doNotTurnTimer > 0)
    {
      // This timer prevents a guard from immediately changing route when falling
      // out of a dig. Otherwise a guard could always fall out of a dig into the same
      // dig.
      doNotTurnTimer++;
      // After 540 calls the guard may turn freely again, and the dig it climbed out of stops being
      // a route exception.
      if (doNotTurnTimer > 540)
      {
        doNotTurnTimer = 0;
        mazeException = false;
      }
    }

    if (dx !=0 && dy == 0)
    {
      // Guard is moving horizontally.
      if (touchingWall(x, y))
      {
        // If it is a wall and not a trap 
        // block the guards movement and handle traps.
        snapX();
      }
      else if (!inTrap && touchingTrap(x, y))
      {
        snapX();
      }
    }
    // Descending. On an exact row boundary the guard probes one pixel lower, so the ladder in the
    // row below counts.
    if (dx == 0 && dy > 0)
    {
      // Guard is going down.
      int offset = 0, remainder = topleft_y % 22;

      // Guard x, y is at the bottom left.
      if (remainder == 0) offset = 1;
      tmpLadder = tmpLadder || onLadder(x, y + offset);
      if (tmpLadder)
      {
        // snap guard onto ladder.
        snapX();
        // If snapping moved the guard off the ladder, shift it one column (20 px) left, back onto
        // the ladder.
        if (!onLadder(x, y + offset)) update_x(-20);
        descendingOnLadder = true;
      }
      if (touchingWall(x, y))
      {
        // blocks guards vertical movement.
        snapY();
        hitfloor = true;
      }
    }
    // Climbing straight up. Both the current and the previous position must be on a ladder, or the
    // move is cancelled.
    if (dx == 0 && dy < 0)
    {
      // Keep the guard from climbing above the top of the screen.
      if (topleft_y < 0) update_y(1);
      
      // Only climb if the guard is on a ladder.
      if (!onLadder(x, y)) snapY();
      else if (!onLadder(old_x, old_y)) snapY();
      else 
      {
        // Make sure guard is centered on ladder.
        snapX();
        if (!onLadder(x, y)) update_x(-20);
        
        // Blocks guards vertical movement.
        if (touchingWall(x, y) || touchingTrap(x, y))
          snapY();
      }
    }

    if (dx != 0.0f && dy < 0)
    {
      // Only move up if on a ladder.
      if (!onLadder(x, y)) snapY();
      else if (!onLadder(old_x, old_y)) snapY();
      
      // Only move horizontally if on a trap or wall if under the trap/wall.
      if (touchingWall(x, y) || touchingTrap(x, y))
      {
        if (touchingWall(x, y+1) || touchingTrap(x, y+1))
        {
          snapX();
          // Blocks guards vertical movement.
          if (touchingWall(x, y) || touchingTrap(x, y)) snapY();
        }
        else snapY();
      }     
    }

    if (dx != 0.0f && dy > 0)
    {
      // If not blocked by a wall or trap.
      if (!touchingWall(x, y) && !touchingTrap(x, y))
      {
        // If on the floor. Don't move down!
        if ((int) y - (int) old_y == 0) hitfloor = true;
      }
      else
      {
        // Also blocked at the previous horizontal position.
        if (touchingWall(old_x, y) || touchingTrap(old_x, y))
        {
          // Blocks guards vertical movement.
          snapY();
          hitfloor = true;
          if (touchingWall(x, y) || touchingTrap(x, y)) snapX();
          
        }
        else snapX();
      }
    }

    // Collision detection for traps.
    x_pos = topleft_x / 20;
    // Cells are 20 px wide and 22 px tall. Each map row is 29 chars: 28 cells plus a newline. For
    // example, topleft (45, 50) gives column 2, row 2 and idx 60.
    y_pos = topleft_y / 22;
    idx = (y_pos * 29) + x_pos;
    // While in a dig, the dig's own cell is checked rather than the guard's corner, because the
    // guard jiggles there.
    if ((map.charAt(idx) == '#' && !inDig) || (map.charAt(inDigIdx) == '#' && inDig) || (map.charAt(idx) == '#' && fallingIntoDig))
    {
      // The guard is inside a trap. Drop treasure if any.
      if (treasureTimer > 0 && treasureDroppedTimer == 0)
      {
        // On an exact row boundary the treasure goes in the cell above. Otherwise it goes in the
        // cell the top edge is in.
        if (topleft_y % 22 == 0) idx = ((y_pos-1) * 29) + x_pos;
        else idx = (y_pos * 29) + x_pos;
        if (map.charAt(idx) == ' ')
        {
          // updateMap's result replaces the local copy, so the checks later in this call see the
          // change.
          map = updateMap(map.substring(0,idx) + "T" + map.substring(idx+1));
          treasureDroppedTimer = 1;
        }
      }
      inDig = false;
      fallingIntoDig = false;
      fallingIntoDigTimer = 0;
      // Respawn at the top. The x is replaced below if an entrance column is found.
      setX(40); setY(40);

      // A value from 0 to 9. Its parity picks a scan from the left or the right, and its size is
      // how far to shift off the entrance.
      int random = (int) (Sys.getTime() % 10);
      boolean exitFound = false;
      int exit = 0;
      // Plan on coming up one of the ladders randomly.
      if ((random % 2) == 0)
      {
        // Find ladder.
        for (exit = 0; exit < 28; exit++)
        {
          // Only the first 28 chars, the top row, are scanned. 'E' cells are preferred over 'H'.
          if (map.charAt(exit) == 'E') 
          { 
            exitFound = true; 
            // Screen x is 40 + 20 px per column. For example, column 3 gives 100.
            setX(40 + (exit * 20));
            break;
          }
        }
        if (!exitFound)
        {
          for (exit = 0; exit < 28; exit++)
          {
            if (map.charAt(exit) == 'H') 
            { 
              exitFound = true;
              setX(40 + (exit * 20));
              break;
            }
          }
        }
      }
      else
      {
        // Find ladder.
        for (exit = 27; exit >= 0; exit--)
        {
          if (map.charAt(exit) == 'E') 
          { 
            exitFound = true; 
            setX(40 + (exit * 20));
            break;
          }
        }
        if (!exitFound)
        {
          for (exit = 27; exit >= 0; exit--)
          {
            if (map.charAt(exit) == 'H') 
            { 
              exitFound = true;
              setX(40 + (exit * 20));
              break;
            }
          }
        }  
      }

      if (exitFound)
      {
        // Tries the largest shift first, left before right, shrinking to 0. For example, random 4
        // and exit 10 try 6, 14, 7, 13, and so on down to 10 itself. The first cell in that set
        // wins.
        for (; random >= 0; random--)
        {
          if ((exit-random) >= 0)
          {
            if (map.charAt(exit-random) == ' ' || map.charAt(exit-random) == 'H' || map.charAt(exit-random) == '-' || map.charAt(exit-random) == 'T' || map.charAt(exit-random) == '.' || map.charAt(exit-random) == 'E')
            {
              exit -= random;
              break;
            }
          }
          if ((exit+random) < 28)
          {
            if (map.charAt(exit+random) == ' ' || map.charAt(exit+random) == 'H' || map.charAt(exit+random) == '-' || map.charAt(exit+random) == 'T' || map.charAt(exit+random) == '.' || map.charAt(exit+random) == 'E')
            {
              exit += random;
              break;
            }
          }
        }
        // Set the guard location.
        setX(40 + (exit * 20));
      }

      // Trapping a guard is worth 75 points.
      game.score = game.score + 75;
    }

    if (inDig)
    {
      // Guard is in dig "hole" animate.  
      inDigTimer++;
      setHorizontalMovement(0);
      setVerticalMovement(0);
      // Calls 360 to 539 form nine 20-call frames. Frames 0 to 5 shake by ±1 px, which nets to
      // zero. Frames 6 to 8 rise 5 px each. For example, call 400 is frame 2.
      if (inDigTimer > 359 && inDigTimer < 540)
      {
        inDigFrame = (inDigTimer - 360) / 20;
        
        if (((inDigTimer - 360) % 20) == 0)
        {
          if (inDigFrame == 0) update_x(-1);
          if (inDigFrame == 1) update_x(1);
          if (inDigFrame == 2) update_x(1);
          if (inDigFrame == 3) update_x(-1);
          if (inDigFrame == 4) update_x(-1);
          if (inDigFrame == 5) update_x(1);
          if (inDigFrame == 6) update_y(-5);
          if (inDigFrame == 7) update_y(-5);
          if (inDigFrame == 8) update_y(-5);
        }
      }
      
      if (inDigTimer >= 540)
      {
        // Time to leave dig.
        inDig = false;
        // 15 px from frames 6 to 8 plus these 7 px equal one 22 px row, lifting the guard out of
        // the hole.
        update_y(-7);
        justClimbedOut = true;
        mazeException = true;
        // Remembers the dig just left, so routing can treat it as an exception.
        mazeExceptionIdx = inDigIdx;

        // Determine route out.
        route.determineRoute();
        // Prevent turning around.
        doNotTurnTimer = 1;

        x_pos = topleft_x / 20;
        y_pos = topleft_y / 22;

        if (route.getLastMove() == 'l')
        {
          update_x(-1);
          // The cell below and to the left. If it is a dig, walking left would drop the guard
          // straight into it, so it is sent right instead. The net shift is +1 px.
          idx = ((y_pos + 1) * 29) + x_pos - 1;
          // Switch position if dig.
          // Handle case of falling out of dig to the left. If the guard 
          // goes in a straight line our route determination hits the end
          // of the dig.
          if (map.charAt(idx) == 'D')
          {
            update_x(2);
            setHorizontalMovement(moveSpeed);
          }
        }
        else if (route.getLastMove() == 'r')
        {
          update_x(1);
          idx = ((y_pos + 1) * 29) + x_pos + 1;
          // Switch position if dig.
          // Handle case of falling out of dig to the right. If the guard 
          // goes in a straight line our route determination hits the end
          // of the dig.
          if (map.charAt(idx) == 'D')
          {
            update_x(-2);
            setHorizontalMovement(-moveSpeed);
          }
        }
        
        // Update the map.
        map = updateMap(map.substring(0,inDigIdx) + "D" + map.substring(inDigIdx+1));
      }
    }

    if (treasureTimer > 0)
    {
      treasureTimer++;
      // A carried treasure is dropped after 1260 calls, but only on a plain cell with solid ground
      // under it.
      if (treasureTimer > 1260 && treasureDroppedTimer == 0)
      {
        // Pick a spot and drop the treasure.
        x_pos = topleft_x / 20;
        y_pos = topleft_y / 22;
        idx = (y_pos * 29) + x_pos;
        if (map.charAt(idx) != 'T' &&
            map.charAt(idx) != 'G' &&
            map.charAt(idx) != 'D' &&
            map.charAt(idx) != 'H' &&
            map.charAt(idx) != '-' &&
            map.charAt(idx) != 'E' &&
            map.charAt(idx) != '.')
        {
          // Drop treasure if standing on floor.
          int idx_tmp = ((y_pos + 1) * 29) + x_pos;
          if ((map.charAt(idx_tmp) != ' ') && (map.charAt(idx_tmp) != '-'))
          {
            map = updateMap(map.substring(0,idx) + "T" + map.substring(idx+1));
            treasureDroppedTimer = 1;
          }
        }        
      }
      // 180 calls after a drop, the guard may pick up treasure again.
      if (treasureDroppedTimer > 180)
      {
        treasureTimer = 0;
        treasureDroppedTimer = 0;
      }
    }
    if (treasureDroppedTimer > 0) treasureDroppedTimer++;

    // Check for movement on ladder
    // Make sure x, y location is left upper corner of shape.
    if (!inDig && !fallingIntoDig)
    {
      if (descendingOnLadder) onladder = true;
      else onladder = onLadder(x, y);
    }
    onBar = false;
    // On bar?
    if (onBar() == true)
    {
      onBar = true;
      setVerticalMovement(0.0f);
    }

    if (hitfloor == true || justClimbedOut == true) setVerticalMovement(0.0f);

    
    falling = false;
    if (!onladder && !hitfloor && !onBar && !inDig && !justClimbedOut)
    {
      x_pos = topleft_x / 20;
      y_pos = topleft_y / 22;
      // Between rows, so the guard keeps falling.
      if ((topleft_y % 22) != 0)
      {    
        // Guard is falling (on left edge).
        // Fall into dig immediately if next to dig.
        idx = ((y_pos + 1) * 29) + x_pos;
        if (map.charAt(idx) == 'D')
        {
          // Marks the dig below as holding a guard. Once the guard reaches that row, the 'G' check
          // below makes it inDig.
          map = updateMap(map.substring(0,idx) + "G" + map.substring(idx+1));
          fallingIntoDig = true;
          fallingIntoDigTimer = 1;
        }
        falling = true;
        setHorizontalMovement(0.0f);
        setVerticalMovement(moveSpeed);
      }
      else
      {
        idx = (y_pos * 29) + x_pos;
        if (map.charAt(idx) == 'G')
        {
          // If in a dig handle it.
          fallingIntoDig = false;
          fallingIntoDigTimer = 0;
          inDig = true;
          inDigTimer = 0;
          inDigIdx = idx;
          setHorizontalMovement(0);
          setVerticalMovement(0);
          if (treasureTimer > 0 && treasureDroppedTimer == 0)
          {
            // Treasure is left in the cell above the dig, if that cell is empty; else it is kept.
            idx = ((y_pos - 1) * 29) + x_pos;
            if (map.charAt(idx) == ' ')
            {
              map = updateMap(map.substring(0,idx) + "T" + map.substring(idx+1));
              treasureTimer = 0;
            }
          }
          // points for falling into dig
          game.score = game.score + 75;
        }
        else
        {
          if (map.charAt(((y_pos+1) * 29) + x_pos) == ' ' ||
              map.charAt(((y_pos+1) * 29) + x_pos) == '-' ||
              map.charAt(((y_pos+1) * 29) + x_pos) == 'T' ||
              map.charAt(((y_pos+1) * 29) + x_pos) == 'D' ||
              map.charAt(((y_pos+1) * 29) + x_pos) == '.' ||
              map.charAt(((y_pos+1) * 29) + x_pos) == 'E')
          {
            // Need to check the right side of guard for falling.
            x_pos = (topleft_x + 19) / 20;
            y_pos = topleft_y / 22;
            if (map.charAt(((y_pos+1) * 29) + x_pos) == ' ' ||
                map.charAt(((y_pos+1) * 29) + x_pos) == '-' ||
                map.charAt(((y_pos+1) * 29) + x_pos) == 'T' ||
                map.charAt(((y_pos+1) * 29) + x_pos) == 'D' ||
                map.charAt(((y_pos+1) * 29) + x_pos) == '.' ||
                map.charAt(((y_pos+1) * 29) + x_pos) == 'E')
            {
              falling = true;
              setHorizontalMovement(0.0f);
              setVerticalMovement(moveSpeed);
            }   
            else setVerticalMovement(0.0f);
          }
          else setVerticalMovement(0.0f);
        }
      }
      // Landing on another guard's head ends the fall.
      if (fallingOnHead(game, map, x, y))
      {
        falling = false;
        setVerticalMovement(0.0f);
      }
    }

    if (treasureTimer == 0)
    {
      // If has not fallen into a dig, check if found treasure.
      if (foundTreasure(map) == true) 
      {
        treasureTimer = 1;
        treasureDroppedTimer = 0;
      }
    }

    boolean moving = dx != 0 || dy != 0;
    // An idle guard replans its route, but only while game.stepInMoveLoop is below 2.
    if (!moving && !inDig)
    {
      if (game.stepInMoveLoop < 2) route.determineRoute();
    }
  }
}
