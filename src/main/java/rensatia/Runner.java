/*
 * Controls the player-driven runner on a text-grid level: movement, animation, collisions, digging
 * holes and the checks that end a life or clear the level. The grid is a string with 29 characters
 * per row, and each cell is 20 pixels wide and 22 high. Each tick, the caller's
 * setHorizontalMovement feeds move, which picks a sprite and then defers to Entity. checkCollision
 * then corrects the position against the map and guards, ages open holes, starts new ones, and
 * sets the falling and treasure state that the next move uses. State is shared with Game through
 * flags such as caught, digging, levelCleared, resetX and treasureTotal, and through the map that
 * updateMap writes back.
 */
package rensatia;

import org.lwjgl.util.Rectangle;

public class Runner extends Entity
{
    /**
     * Source of sprite arrays, input flags and shared result flags; it is read and written
     * throughout checkCollision.
     */
    private Game game;

    /**
     * Reused for every dig and fill frame drawn in checkCollision; it is reassigned before each
     * draw.
     */
    private Sprite dig;
    /**
     * One frame counter shared by every animation array, so switching state carries the index
     * over. It wraps when it reaches the length of whichever array is current.
     */
    private int frameNumber;
    /**
     * Accumulates move deltas and is reset to 0 whenever a frame advances, so a frame lasts just
     * over frameDuration units of delta.
     */
    private float lastFrameChange;
    private long frameDuration = 150;

    /**
     * Refreshed near the end of checkCollision and read by the next move to choose ladder
     * animation.
     */
    private boolean onladder = false;
    /**
     * Set when onBar() holds at the end of checkCollision; while set, vertical speed is forced to
     * 0 and move uses the bar frames.
     */
    private boolean onBar = false;

    // digging
    private int[] digtimer = new int[50];
    /**
     * Parallel per-hole records, used from index 1 upward because dignumber is incremented before
     * each write. They hold the tick counter, the draw position and the map index of the cell
     * changed to 'D'. A digtimer of 0 marks a slot as finished.
     */
    private int[] dig_x = new int[50];
    private int[] dig_y = new int[50];
    private int[] dig_idx = new int[50];
    /**
     * Animation frame derived from a hole's timer: timer/10 while digging and (timer-1080)/20
     * while refilling.
     */
    private int digframe;
    /**
     * Highest slot used by the current run of holes. It goes back to 0 only when digcount reaches
     * 0, so slots keep growing while any hole is still open.
     */
    private int dignumber = 0;
    /**
     * Number of holes still open; each one adds 1 when made and takes 1 away when it closes.
     */
    private int digcount = 0;

    /**
     * Set by the downward-movement checks when the runner lands, which stops the fall test later
     * in the same call.
     */
    private boolean hitfloor;
    /**
     * True only on a call to setHorizontalMovement that reversed direction. It makes move advance
     * a walk frame at once.
     */
    private boolean turnedAround;
    /**
     * Counts calls since the last reversal, capped at 60. Below 5 with no left or right key held,
     * a dig goes the way the runner faced before turning.
     */
    private int turnedAroundTimer = 0;

    /**
     * Direction of the current dig attempt: facing by default, flipped after a fresh turn, and
     * overridden by the explicit dig-left or dig-right flags.
     */
    private direction digDirection;

    /**
     * Set when the fall check finds a guard below. On the next call it triggers a one-pixel
     * sideways step using the speed saved in game.resetX.
     */
    private boolean fellOnHead;
    /**
     * Scratch results of the dig test, recomputed on each attempt. space is true when the cell
     * under the runner's column is 'D' or ' '. hanging is true when the runner's own cell is '-'
     * or 'H'. A dig goes ahead only when space is false or hanging is true.
     */
    private boolean space;
    private boolean hanging;

    public Runner(Game game, int level, int x, int y)
    {
        // Starts with the first right-walking frame as the sprite.
        super(game.frames_Rr[0], level, x, y);
        this.game = game;
    }

    /**
     * A reversal replaces the requested speed with 70 in the new direction, flags turnedAround and
     * restarts the turn timer. Otherwise the timer grows by one per call up to 60, and
     * turnedAround is cleared. Calls from checkCollision that halve dx also pass through here and
     * update the timer.
     */
    @Override
    public void setHorizontalMovement(float dx)
    {
        if (turnedAroundTimer < 60) turnedAroundTimer++;
        turnedAround = false;
        if (dx < 0 && facing == direction.RIGHT)
        {
            dx = -70.0f;
            turnedAround = true;
            turnedAroundTimer = 0;
        }
        else if (dx > 0 && facing == direction.LEFT)
        {
            dx = 70.0f;
            turnedAround = true;
            turnedAroundTimer = 0;
        }
        super.setHorizontalMovement(dx);
    }

    /**
     * Picks the sprite in priority order (bar, ladder, falling, walking) before the base class
     * moves the entity. Walking frames advance when more than frameDuration has built up, or at
     * once after a turn. On a ladder, vertical motion takes precedence over horizontal.
     */
    @Override
    public void move(float delta)
    {
        lastFrameChange += delta;

        if (onBar)
        {
            if (dx > 0)
            {
                if (lastFrameChange > frameDuration)
                {
                    lastFrameChange = 0;
                    frameNumber++;
                    if (frameNumber >= game.frames_Rbar_r.length)
                        frameNumber = 0;
                    this.sprite = game.frames_Rbar_r[frameNumber];
                }
            }
            else if (dx < 0)
            {
                if (lastFrameChange > frameDuration)
                {
                    lastFrameChange = 0;
                    frameNumber++;
                    if (frameNumber >= game.frames_Rbar_l.length)
                        frameNumber = 0;
                    this.sprite = game.frames_Rbar_l[frameNumber];
                }
            }
        }
        else if (onladder)
        {
            if (dy != 0)
            {
                if (lastFrameChange > frameDuration)
                {
                    lastFrameChange = 0;
                    frameNumber++;
                    if (frameNumber >= game.frames_Rladder.length)
                        frameNumber = 0;
                    this.sprite = game.frames_Rladder[frameNumber];
                }
            }
            else if (dx > 0)
            {
                if (lastFrameChange > frameDuration)
                {
                    lastFrameChange = 0;
                    frameNumber++;
                    if (frameNumber >= game.frames_Rr.length)
                        frameNumber = 0;
                    this.sprite = game.frames_Rr[frameNumber];
                }
            }
            else if (dx < 0)
            {
                if (lastFrameChange > frameDuration)
                {
                    lastFrameChange = 0;
                    frameNumber++;
                    if (frameNumber >= game.frames_Rl.length)
                        frameNumber = 0;
                    this.sprite = game.frames_Rl[frameNumber];
                }
            }
        }
        else if (falling)
        {
            // The falling sprite follows the sign of the last horizontal step. A step of zero or
            // less selects the left-facing frame.
            if (x - old_x > 0)
                this.sprite = game.frames_Rfalling_r;
            else
                this.sprite = game.frames_Rfalling_l;
        }
        else if (dx > 0)
        {
            if (lastFrameChange > frameDuration || turnedAround)
            {
                lastFrameChange = 0;
                frameNumber++;
                if (frameNumber >= game.frames_Rr.length)
                    frameNumber = 0;
                this.sprite = game.frames_Rr[frameNumber];
            }
        }
        else if (dx < 0)
        {
            if (lastFrameChange > frameDuration || turnedAround)
            {
                lastFrameChange = 0;
                frameNumber++;
                if (frameNumber >= game.frames_Rl.length)
                    frameNumber = 0;
                this.sprite = game.frames_Rl[frameNumber];
            }
        }

        super.move(delta);
    }

    /**
     * Runs once per tick after move, and the order matters. It resets the flags, replays a stopped
     * fall, adjusts position for one of four movement cases, checks guards and a closed hole, ages
     * the holes, tries a new dig, updates ladder and bar state, decides falling, and finally
     * counts treasure. An early return on capture or level clear skips everything after it.
     */
    @Override
    public void checkCollision()
    {
        // Local copy of the level string; every updateMap result is stored back here so later
        // checks in this call see the new cell.
        String map = levelObj.getLevel(level);

        onladder = false;
        hitfloor = false;
        inTrap = false;

        // Tested at the old position, so a runner who starts the tick inside a trap is allowed to
        // move out of it.
        inTrap = inTrap(old_x, old_y); // if we are in Trap when we start we can get out.

        // if just fallen on head, set x back to where it was that it started falling
        if (fellOnHead && game.resetX != 0)
        {
            // Steps one pixel toward where the interrupted fall was heading: -1 when resetX is
            // negative, +1 otherwise. It restores the saved horizontal speed and clears resetX
            // only if that step is clear of walls.
            int offset = 1;

            if (game.resetX < 0)
            {
                offset = -1;
            }

            if (!touchingWall(this.x + offset, this.y))
            {
                update_x(offset);
                dx = game.resetX;
                game.resetX = 0;
                dy = 0;
            }
        }

        // Horizontal walking into a wall. When the runner sits low in a cell (remainder above 16)
        // over a '-' or 'H' cell and the next cell below in the direction of travel is '-', the
        // runner is pushed down to the next row line instead of stopped. Example: topleft_y 62
        // gives row 2 with remainder 18, so update_y(4) lands it at 66.
        if ((dx != 0) && (dy == 0))
        {
            if (touchingWall(x, y))
            {
                int x_pos = topleft_x / 20;
                int y_pos = topleft_y / 22;
                int remainder = (topleft_y % 22);
                // Map index of the cell directly beneath the runner's top-left cell: (row+1)*29 +
                // column.
                int idx = ((y_pos + 1) * 29) + x_pos;

                if ((map.charAt(idx) == '-' || map.charAt(idx) == 'H') && remainder > 16 )
                {
                    if (dx < 0)
                        idx = (((y_pos + 1) * 29) + x_pos) - 1;
                    else
                        idx = (((y_pos + 1) * 29) + x_pos) + 1;

                    if (map.charAt(idx) == '-')
                    {
                        update_y(22 - remainder);
                    }
                    else
                    {
                        snapX();
                    }
                }
                else
                {
                    snapX();
                }
            }
            else
            {
                //check we are not in or near a trap
                if (!inTrap && touchingTrap(x, y))
                    snapX();
            }
        }

        // Straight down. On a ladder the runner is snapped to the column, and it moves back one
        // cell if snapping left the ladder. Landing on a wall or a guard's head sets hitfloor.
        if ((dx == 0) && (dy > 0))
        {
            if (onLadder(x,y))
            {
                snapX();
                if (!onLadder(x,y))
                    update_x(-20);
            }

            if (touchingWall(x, y) || onGuardsHead(map, x, y))
            {
                snapY();
                hitfloor = true;
            }
        }

        // Straight up. Reaching the top 20 pixels clears the level when no treasure is left;
        // otherwise the runner is pushed back by one pixel. Climbing is allowed only if both the
        // new and the old position are on a ladder; otherwise the vertical move is undone by
        // snapY.
        if ((dx == 0) && (dy < 0))
        {
            if (y < 20)
            {
                if (game.treasureTotal == 0)
                {
                    game.levelCleared = true;
                    return;
                }
                update_y(1);
            }
            if (!onLadder(x, y))
            {
                snapY();
            }
            else if (!onLadder(old_x, old_y))
            {
                snapY();
            }
            else
            {
                snapX();
                if (!onLadder(x, y))
                    update_x(-20);
                if (touchingWall(x, y) || touchingTrap(x, y))
                    snapY();
            }
        }

        // Up and sideways at once. This uses the same top-exit and ladder rules as straight up. If
        // the runner is also blocked one pixel lower, the horizontal part is undone first and the
        // vertical part only if still blocked; otherwise only the vertical part is undone.
        if ((dx != 0) && (dy < 0))
        {
            if (y < 20)
            {
                if (game.treasureTotal == 0)
                {
                    game.levelCleared = true;
                    return;
                }
                update_y(1);
            }
            if (!onLadder(x, y))
            {
                snapY();
            }
            else if (!onLadder(old_x, old_y))
            {
                snapY();
            }
            if (touchingWall(x, y) || touchingTrap(x, y))
            {
                if (touchingWall(x, y + 1) || touchingTrap(x, y + 1))
                {
                    snapX();
                    if (touchingWall(x, y) || touchingTrap(x, y))
                        snapY();
                }
                else
                {
                    snapY();
                }
            }
        }

        // Down and sideways. If nothing blocks and the integer y did not change, the runner counts
        // as on the floor. If blocking happens even at the old x, the runner lands and the
        // horizontal part is undone only if still blocked; otherwise only the horizontal move is
        // undone.
        if ((dx != 0) && (dy > 0))
        {
            if (!touchingWall(x, y) && !touchingTrap(x, y) && !onGuardsHead(map, x, y))
            {
                if ((int) y - (int) old_y == 0)
                {
                    hitfloor = true;
                }
            }
            else
            {
                if (touchingWall(old_x, y) || touchingTrap(old_x, y) || onGuardsHead(map, old_x, y))
                {
                    snapY();
                    hitfloor = true;
                    if (touchingWall(x, y) || touchingTrap(x, y))
                        snapX();
                }
                else
                {
                    snapX();
                }
            }
        }

        // A guard touch counts only while not falling.
        if (touchingGuard(map) && !falling)
        {
            game.caught = true;
            return;
        }

        // see if caught in trap
        int x_pos = topleft_x / 20;
        int y_pos = topleft_y / 22;
        // A '#' in the runner's own cell ends the life. A hole that refilled around the runner
        // produces this, and it is caught on the tick after the refill.
        int idx = (y_pos * 29) + x_pos;

        if (map.charAt(idx) == '#')
        {
            game.caught = true;
            return;
        }

        // see if there is a trap beneath and if so display digs
        for (int i = 1; i <= dignumber; i++)
        {
            if (digtimer[i] > 0)
            {
                digframe = digtimer[i] / 10;

                if (digframe < game.frames_Rdig_r.length)
                {
                    if (facing == direction.LEFT)
                    {
                        if (dig_x[i] < x)
                            setHorizontalMovement(dx / 2.0f);
                        dig = game.frames_Rdig_l[digframe];
                    }
                    else
                    {
                        if (dig_x[i] > x)
                            setHorizontalMovement(dx / 2.0f);
                        dig = game.frames_Rdig_r[digframe];
                    }

                    dig.draw(dig_x[i], dig_y[i]);
                }

                digtimer[i]++;
                if (digtimer[i] > 1080)
                {
                    digframe = (digtimer[i] - 1080) / 20;
                    if (digframe < game.frames_Rfill.length)
                    {
                        dig = game.frames_Rfill[digframe];
                        dig.draw(dig_x[i], dig_y[i]);
                    }
                    if (digtimer[i] > 1120)
                    {
                        // trap has closed
                        digtimer[i] = 0;
                        map = updateMap(map.substring(0, dig_idx[i]) + '#' + map.substring(dig_idx[i] + 1));
                        digcount--;
                    }
                }
            }
        }
        // if no current digs, reset to zero
        if (digcount == 0) dignumber = 0;

        // digging reports only whether a hole was started on this call.
        game.digging = false;
        if (game.tryToDig)
        {
            // Dig requests are resolved here and the request flags are cleared afterwards whether
            // or not a hole was made.
            digDirection = facing;

            // if standing still and digging dont use direction facing, dig the opposite way
            if (!game.leftPressed && !game.rightPressed && turnedAroundTimer < 5)
                if (facing == direction.RIGHT)
                {
                    digDirection = direction.LEFT;
                }
                else
                {
                    digDirection = direction.RIGHT;
                }

            if (game.tryToDigRight) digDirection = direction.RIGHT;
            if (game.tryToDigLeft) digDirection = direction.LEFT;

            // Right dig. The column is rounded to the nearer cell (remainder above 10 moves to the
            // next one) and the target is the cell below and to the right. It must be '#', the
            // cell beside the runner at its own height must be ' ', 'D' or 'E', and the
            // space/hanging rule must pass. Example: topleft_x 66 gives column 3, remainder 6, so
            // the target is under column 4 and the runner shifts 3 pixels left.
            if (digDirection == direction.RIGHT)
            {
                // try to dig
                // look at pixels to right of centre, +/- 3
                x_pos = topleft_x / 20;
                int remainder = (topleft_x % 20);
                if (remainder > 10)
                {
                    x_pos++;  // closer to next cell than this one so use that instead
                }

                y_pos = topleft_y / 22;
                idx = (((y_pos + 1) * 29) + x_pos) + 1;

                if (map.charAt(idx) == '#')
                {
                    // is on edge of something we can dig??
                    space = (map.charAt(idx - 1) == 'D') || (map.charAt(idx - 1) == ' ');
                    hanging = (map.charAt(idx - 1 - 29) == '-') || (map.charAt(idx - 1 - 29) == 'H');

                    int idx_tmp = ((y_pos * 29) + x_pos) + 1;
                    if (((map.charAt(idx_tmp) == ' ') || (map.charAt(idx_tmp) == 'D') || (map.charAt(idx_tmp) == 'E'))
                            && (!space || hanging))
                    {
                        game.digging = true;
                        map = updateMap(map.substring(0, idx) + 'D' + map.substring(idx + 1));
                        dignumber++;
                        dig_idx[dignumber] = idx;
                        // Draw position is the hole cell's pixel origin plus 40 on each axis.
                        dig_x[dignumber] = ((x_pos + 1) * 20) + 40;
                        dig_y[dignumber] = (y_pos * 22) + 40;
                        digtimer[dignumber] = 1;
                        digcount++;
                        if (remainder < 11)
                            update_x(-(remainder / 2));
                    }
                    else
                    {
                        // When the diagonal target fails and the runner is near the middle of a
                        // cell (remainder 11 to 13, where x_pos was already rounded up), it tries
                        // the cell directly below the rounded column instead. It then shifts left
                        // by remainder-10, e.g. 12 gives -2.
                        if ((remainder > 10) && (remainder < 14))
                        {
                            // is in centre ish of square so ok
                            // realign 'x' with centre

                            idx = ((y_pos + 1) * 29) + x_pos;
                            if (map.charAt(idx) == '#')
                            {
                                space = (map.charAt(idx - 1) == 'D') || (map.charAt(idx - 1) == ' ');
                                hanging = (map.charAt(idx - 1 - 29) == '-') || (map.charAt(idx - 1 - 29) == 'H');
                                idx_tmp = (y_pos * 29) + x_pos;

                                if (((map.charAt(idx_tmp) == ' ') || (map.charAt(idx_tmp) == 'D') || (map.charAt(idx_tmp) == 'E'))
                                        && (!space || hanging))
                                {
                                    game.digging = true;
                                    map = updateMap(map.substring(0, idx) + 'D' + map.substring(idx + 1));
                                    dignumber++;
                                    dig_idx[dignumber] = idx;
                                    dig_x[dignumber] = (x_pos * 20) + 40;
                                    dig_y[dignumber] = (y_pos * 22) + 40;
                                    digtimer[dignumber] = 1;
                                    digcount++;
                                    update_x(-(remainder - 10)); // get closer to the square
                                }
                            }
                        }
                    }
                }
                else
                {
                    // look at right below '#' +/- 3 in x direction
                    if ((remainder > 10) && (remainder < 14))
                    {
                        // is in centre ish of square so ok
                        idx = ((y_pos + 1) * 29) + x_pos;
                        if (map.charAt(idx) == '#')
                        {
                            space = (map.charAt(idx - 1) == 'D') || (map.charAt(idx - 1) == ' ');
                            hanging = (map.charAt(idx - 1 - 29) == '-') || (map.charAt(idx - 1 - 29) == 'H');
                            int idx_tmp = (y_pos * 29) + x_pos;

                            if (((map.charAt(idx_tmp) == ' ') || (map.charAt(idx_tmp) == 'D') || (map.charAt(idx_tmp) == 'E'))
                                    && (!space || hanging))
                            {
                                game.digging = true;
                                map = updateMap(map.substring(0, idx) + 'D' + map.substring(idx + 1));
                                dignumber++;
                                dig_idx[dignumber] = idx;
                                dig_x[dignumber] = (x_pos * 20) + 40;
                                dig_y[dignumber] = (y_pos * 22) + 40;
                                digtimer[dignumber] = 1;
                                digcount++;
                                update_x(-(remainder - 10)); // get closer to the square
                            }
                        }
                    }
                }
            }
            else if (digDirection == direction.LEFT)
            {
                // try to dig
                // look at pixels to left of centre, +/- 3
                x_pos = topleft_x / 20;
                int remainder = (topleft_x % 20);
                if (remainder > 10)
                {
                    x_pos++;  // closer to next cell than this one so use that instead
                }

                y_pos = topleft_y / 22;
                idx = (((y_pos + 1) * 29) + x_pos) - 1;

                if (map.charAt(idx) == '#')
                {
                    // is on edge of something we can dig??
                    space = (map.charAt(idx + 1) == 'D') || (map.charAt(idx + 1) == ' ');
                    hanging = (map.charAt(idx + 1 - 29) == '-') || (map.charAt(idx + 1 - 29) == 'H');
                    int idx_tmp = ((y_pos * 29) + x_pos) - 1;

                    if (((map.charAt(idx_tmp) == ' ') || (map.charAt(idx_tmp) == 'D') || (map.charAt(idx_tmp) == 'E'))
                            && (!space || hanging))
                    {
                        game.digging = true;
                        map = updateMap(map.substring(0, idx) + 'D' + map.substring(idx + 1));
                        dignumber++;
                        dig_idx[dignumber] = idx;
                        dig_x[dignumber] = ((x_pos - 1) * 20) + 40;
                        dig_y[dignumber] = (y_pos * 22) + 40;
                        digtimer[dignumber] = 1;
                        digcount++;
                        if (remainder > 10)
                            update_x((20 - remainder) / 2);
                    }
                    else
                    {
                        // The left fallback window is remainder 8 to 10 with no rounding. The
                        // runner shifts right by 10-remainder, e.g. 8 gives +2, so it lines up
                        // with the cell being dug.
                        if ((remainder > 7) && (remainder < 11))
                        {
                            // is in centre ish of square so ok
                            idx = ((y_pos + 1) * 29) + x_pos;
                            if (map.charAt(idx) == '#')
                            {
                                space = (map.charAt(idx + 1) == 'D') || (map.charAt(idx + 1) == ' ');
                                hanging = (map.charAt(idx + 1 - 29) == '-') || (map.charAt(idx + 1 - 29) == 'H');
                                idx_tmp = (y_pos * 29) + x_pos;

                                if (((map.charAt(idx_tmp) == ' ') || (map.charAt(idx_tmp) == 'D') || (map.charAt(idx_tmp) == 'E'))
                                        && (!space || hanging))
                                {
                                    game.digging = true;
                                    map = updateMap(map.substring(0, idx) + 'D' + map.substring(idx + 1));
                                    dignumber++;
                                    dig_idx[dignumber] = idx;
                                    dig_x[dignumber] = (x_pos * 20) + 40;
                                    dig_y[dignumber] = (y_pos * 22) + 40;
                                    digtimer[dignumber] = 1;
                                    digcount++;
                                    update_x(10 - remainder); // get closer to the square
                                }
                            }
                        }
                    }
                }
                else
                {
                    // look at right below '#' +/- 3 in x direction
                    if ((remainder > 7) && (remainder < 11))
                    {
                        // is in centre ish of square so ok
                        idx = ((y_pos + 1) * 29) + x_pos;
                        if (map.charAt(idx) == '#')
                        {
                            space = (map.charAt(idx + 1) == 'D') || (map.charAt(idx + 1) == ' ');
                            hanging = (map.charAt(idx + 1 - 29) == '-') || (map.charAt(idx + 1 - 29) == 'H');
                            int idx_tmp = (y_pos * 29) + x_pos;

                            if (((map.charAt(idx_tmp) == ' ') || (map.charAt(idx_tmp) == 'D') || (map.charAt(idx_tmp) == 'E'))
                                    && (!space || hanging))
                            {
                                game.digging = true;
                                map = updateMap(map.substring(0, idx) + 'D' + map.substring(idx + 1));
                                dignumber++;
                                dig_idx[dignumber] = idx;
                                dig_x[dignumber] = (x_pos * 20) + 40;
                                dig_y[dignumber] = (y_pos * 22) + 40;
                                digtimer[dignumber] = 1;
                                digcount++;
                                update_x(10 - remainder); // get closer to the square
                            }
                        }
                    }
                }
            }
            game.tryToDig = false;
            game.tryToDigLeft = false;
            game.tryToDigRight = false;
        }

        // Ladder and bar state is re-derived from the final position of this call and drives both
        // the fall test below and the next move.
        onladder = onLadder(x, y);

        onBar = false;
        if (onBar())
        {
            onBar = true;
            setVerticalMovement(0);
        }

        falling = false;
        fellOnHead = false;
        // Fall test, run only when the runner is not on a ladder, a bar or a just-found floor. A
        // guard directly below stops the fall and sets fellOnHead. A position between row lines
        // means falling, unless the runner is in the upper half of a '-' cell while walking, in
        // which case it is lifted onto the row line. Example: remainder 6 gives update_y(-6). A
        // runner starting a fall stores its horizontal speed in game.resetX and drops straight
        // down at moveSpeed.
        if (!onladder && !hitfloor && !onBar)
        {
            int remainder = topleft_y % 22;
            // check to see if is falling on guard
            if (fallingOnHead(game, map, x, y))
            {
                fellOnHead = true;
                setVerticalMovement(0);
            }
            else
            {
                // check if falling
                if (remainder != 0)
                {
                    falling = true;

                    // check if there is a bar where falling - set position if there.
                    if ((remainder < 11) && (dx != 0) && (dy ==0))
                    {
                        x_pos = topleft_x / 20;
                        y_pos = topleft_y / 22;
                        idx = (y_pos * 29) + x_pos;
                        if (map.charAt(idx) == '-')
                        {
                            update_y(-remainder);
                            falling = false;
                            setVerticalMovement(0);
                        }
                    }

                    if (falling)
                    {
                        if (dx != 0)
                            game.resetX = dx;
                        setHorizontalMovement(0);
                        setVerticalMovement(moveSpeed);
                    }
                }
                else
                {
                    // is it on the BELOW pixel falling?
                    x_pos = topleft_x / 20;
                    y_pos = topleft_y / 22;
                    idx = ((y_pos + 1) * 29) + x_pos;
                    if ((map.charAt(idx) == ' ') || (map.charAt(idx) == '-') || (map.charAt(idx) == 'T') || (map.charAt(idx) == 'D') || (map.charAt(idx) == '.') || (map.charAt(idx) == 'E'))
                    {
                        x_pos = (topleft_x + 19) / 20;
                        y_pos = topleft_y / 22;
                        idx = ((y_pos + 1) * 29) + x_pos;
                        if ((map.charAt(idx) == ' ') || (map.charAt(idx) == '-') || (map.charAt(idx) == 'T') || (map.charAt(idx) == 'D') || (map.charAt(idx) == '.') || (map.charAt(idx) == 'E'))
                        {
                            if (dx != 0)
                                game.resetX = dx;
                            falling = true;
                            setHorizontalMovement(0);
                            setVerticalMovement(moveSpeed);
                        }
                        else
                        {
                            setVerticalMovement(0);
                        }
                    }
                    else
                    {
                        setVerticalMovement(0);
                    }
                }
            }
        }

        // now look to see if the runner has found treasure
        foundTreasure = false;
        // Each treasure found lowers the level's remaining total, which the top-of-screen exit
        // checks against 0.
        if (foundTreasure(map))
        {
            foundTreasure = true;
            game.treasureTotal--;
        }

    }

    /**
     * Tests the 18 by 21 runner box against each guard's box. Overlap while not aligned to a row
     * counts as a capture. On a row line, a guard on the left is survivable only when the runner's
     * remainder is above 13, and one on the right only when it is below 7. Even then, a gap under
     * 14 pixels captures. Otherwise the cell under the runner's nearer column decides: a passable
     * cell does not capture, and a 'G' cell captures only when the guard's y less 40 is a whole
     * number of rows.
     */
    private boolean touchingGuard(String map)
    {
        float diff_x;
        Rectangle runner = new Rectangle((int) x + 1, (int) y, 18, 21);

        int remainder;

        for (Entity entity : game.entities)
        {
            if (entity instanceof Guard)
            {
                Rectangle guard = new Rectangle((int) entity.x + 1, (int) entity.y, 18, 21);
                if (runner.intersects(guard))
                {
                    // have to see if is on a moveable square...
                    remainder = topleft_y % 22;
                    if (remainder == 0)
                    {
                        remainder = topleft_x % 20;
                        int x_pos;

                        // guard could be on left or right.
                        if (entity.x < x)
                        {
                            // guard is on left
                            diff_x = x - entity.x;
                            if (remainder > 13)
                                x_pos = topleft_x / 20;
                            else
                                return true;
                        }
                        else
                        {
                            // guard is on right
                            diff_x = entity.x - x;
                            if (remainder < 7)
                                x_pos = (topleft_x / 20) + 1;
                            else
                                return true;
                        }

                        if (diff_x < 14) return true;

                        // check square beneath guard does not have a ladder or bar or wall on it.
                        int y_pos = topleft_y / 22;
                        int idx = ((y_pos + 1) * 29) + x_pos;

                        if (!((map.charAt(idx) == 'D') || (map.charAt(idx) == ' ') || (map.charAt(idx) == '-') || (map.charAt(idx) == 'T') || (map.charAt(idx) == '.') || (map.charAt(idx) == 'E')))
                        {
                            if (map.charAt(idx) != 'G' || (int) (entity.y - 40) % 22 <= 0)
                                return true;
                        }
                    }
                    else
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reports whether the cell under the runner's left column is one of the passable characters
     * also used by the fall test: ' ', '-', 'T', 'D', '.' or 'E'. The right edge is not checked,
     * unlike in checkCollision.
     */
    boolean startWithFall(String map)
    {
        // check to determine if runner is starting level with a fall
        int x_pos = topleft_x / 20;
        int y_pos = topleft_y / 22;
        int idx = ((y_pos + 1) * 29) + x_pos;
        if ((map.charAt(idx) == ' ') || (map.charAt(idx) == '-') || (map.charAt(idx) == 'T') || (map.charAt(idx) == 'D') || (map.charAt(idx) == '.') || (map.charAt(idx) == 'E'))
            return true;
        return false;
    }
}
