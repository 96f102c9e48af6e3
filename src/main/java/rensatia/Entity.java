/*
 * Entity is the base for moving objects on a tile map. Each object keeps a float position plus a
 * top-left corner 40 pixels up and left of it. The map is a String with 29 columns per row,
 * indexed row*29+col, where tiles are 20 pixels wide and 22 high. move applies the speeds, and the
 * collision helpers test the corners of the 20x22 box against map characters. Subclasses decide
 * how to react in checkCollision. All objects share the Level singleton, which stores the current
 * map strings.
 */
package rensatia;

import org.lwjgl.util.Rectangle;

public abstract class Entity {
	
	/**
	 * touchingWall compares topleft_x+40 (the x position itself) with these borders: x must be at
	 * least 40, and x+19 at most 599.
	 */
	private static final int RIGHT_BORDER = 599;
	private static final int LEFT_BORDER = 40;
	
	protected float x;
	protected float y;
	// the sprite to draw for this entity
	protected Sprite sprite;
	
	protected enum direction {LEFT, RIGHT};
	protected float dx;
	// the current vertical speed (pixels/sec) of the entity
	protected float dy;
	
	/**
	 * Always x-40 and y-40. Every position setter and move keeps this true, so the tile lookups
	 * can divide these fields by 20 and 22 directly.
	 */
	protected int topleft_x;
	protected int topleft_y;
	
	/**
	 * The position before the last move call. inTrap reads it.
	 */
	protected float old_x;
	protected float old_y;
	
	protected direction facing;
	
	
	// indicate whether the entity is currently falling
	protected boolean falling = false;
	// the max speed of the entity when moving horizontally
	protected float moveSpeed;
	
	protected boolean foundTreasure = false;
	
	// the current level(!) in which the entity is
	protected int level;
	
	// this entity is currently in a trap
	protected boolean inTrap;
	/**
	 * Scratch rectangles that fallingOnHead rebuilds on each call.
	 */
	private Rectangle me;
	private Rectangle them;
	
	protected Level levelObj = Level.get();
	
	protected Entity(Sprite sprite, int level, int x, int y)
	{
		// remember the sprite
		this.sprite = sprite;
		// remember the level
		this.level = level;
		
		// remember the position
		this.x = x;
		this.y = y;
		
		// initialise dx and dy
		dx = 0;
		dy = 0;
		
		old_x = x;
		old_y = y;
		
		facing = direction.RIGHT;
		
		topleft_x = x - 40;
		topleft_y = y - 40;
	}
	
	public void move(float delta)
	{
		// remember the old position
		old_x = x;
		old_y = y;	
		
		// work out how far the entity has moved since the last update
		x = x + (delta * dx) / 1000;
		y = y + (delta * dy) / 1000;
		// The int cast truncates, so a fractional position uses the tile of its whole-pixel part.
		topleft_x = ((int) x) - 40;
		topleft_y = ((int) y) - 40;
	}
	
	protected void update_x(int delta)
	{
		x = x + delta;
		topleft_x = ((int) x) - 40;
	}
	
	protected void update_y(int delta)
	{
		y = y + delta;
		topleft_y = ((int) y) - 40;
	}
	
	protected void setX(int x)
	{
		this.x = x;
		topleft_x = x - 40;
	}
	
	protected void setY(int y)
	{
		this.y = y;
		topleft_y = y - 40;
	}
	
	public void setHorizontalMovement(float dx)
	{
		this.dx = dx;
		// A dx of zero leaves facing at its previous value.
		if (dx > 0)
			facing = direction.RIGHT;
		if (dx < 0)
			facing = direction.LEFT;
	}
	
	public void setVerticalMovement(float dy)
	{
		this.dy = dy;
	}
	
	public float getHorizontalMovement()
	{
		return dx;
	}
	
	public float getVerticalMovement()
	{
		return dy;
	}
	
	public float getMoveSpeed()
	{
		return moveSpeed;
	}
	
	public void draw()
	{
		sprite.draw((int) x,(int) y);
	}
	
	public int getX()
	{
		return (int) x;
	}
	
	public int getY()
	{
		return (int) y;
	}
	
	public abstract void checkCollision();
	
	public void determineRoute() {}
	
	/*
	 * Collision methods
	 */
	
	protected boolean onGuardsHead(String map,float x, float y)
	{
		// Works from the given coordinates rather than the stored fields. Only the bottom row of
		// the box is tested, at its left and right columns. Example: topleft (60,44) gives column
		// 3 and row 65/22=2, so idx 61.
		int topleft_x = ((int) x) - 40;
		int topleft_y = ((int) y) - 40;
		
		// Using 2 points instead of four
		int x_pos = (topleft_x) / 20;
		int y_pos = (topleft_y + 21) / 22;
		int idx = y_pos * 29 + x_pos; 
		if (map.charAt(idx) == 'G')
			return true;
		else
			x_pos = (topleft_x + 19) / 20;
			y_pos = (topleft_y + 21) / 22;
			idx = y_pos * 29 + x_pos;
			if (map.charAt(idx) == 'G')
				return true;
			else
				return false;
	}
	
	protected boolean fallingOnHead(Game game, String map,float x, float y)
	{
		// A 20x1 strip 22 pixels below y, just under the box, is compared with a 20x2 strip at the
		// top of every other entity. Any overlap counts, and the entity itself is skipped by
		// reference.
		me = new Rectangle((int)x, (int)y + 22, 20, 1);
		for (Entity entity : game.entities)
       	{
			if (entity == this) {continue;}  	
			them = new Rectangle((int)entity.x, (int)entity.y, 20, 2);
			if (me.intersects(them))
			{
				return true;
			}
       	}
		return false;
	}
	
	protected String updateMap(String map)
	{
		// Stores the edited map in Level and returns Level's stored copy, so callers see what
		// Level holds.
		levelObj.updateLevel(level, map);
		return levelObj.getLevel(level);
	}
	
	protected boolean foundTreasure(String map)
	{
		// The corners are checked in the order top-left, top-right, bottom-left, bottom-right. The
		// first 'T' found becomes a space and is saved through updateMap, so a call removes at
		// most one treasure. The change reaches other code only through Level.
		int x_pos = topleft_x / 20;
		int y_pos = topleft_y / 22;
		int idx = y_pos * 29 + x_pos; 
		if (map.charAt(idx) == 'T')
		{
			map = updateMap(map.substring(0,idx) 
					+ " "
					+ map.substring(idx + 1));
			return true;
		}
		x_pos = (topleft_x + 19) / 20;
		y_pos = topleft_y / 22;
		idx = y_pos * 29 + x_pos; 
		if (map.charAt(idx) == 'T')
		{
			map = updateMap(map.substring(0,idx) 
					+ " "
					+ map.substring(idx + 1));
			return true;
		}
		x_pos = topleft_x / 20;
		y_pos = (topleft_y + 21) / 22;
		idx = y_pos * 29 + x_pos; 
		if (map.charAt(idx) == 'T')
		{
			map = updateMap(map.substring(0,idx) 
					+ " "
					+ map.substring(idx + 1));
			return true;
		}
		x_pos = (topleft_x + 19) / 20;
		y_pos = (topleft_y + 21) / 22;
		idx = y_pos * 29 + x_pos; 
		if (map.charAt(idx) == 'T')
		{
			map = updateMap(map.substring(0,idx) 
					+ " "
					+ map.substring(idx + 1));
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true if any corner is on a '#' or 'X' tile, or if the box crosses a border. For
	 * example, x=590 gives a right edge of 609, which is beyond 599, so the result is true.
	 */
	protected boolean touchingWall(float x, float y)
	{
		int topleft_x = ((int) x) - 40;
		int topleft_y = ((int) y) - 40;
		String map = levelObj.getLevel(level);
		
		int x_pos = (topleft_x) / 20;
		int y_pos = (topleft_y) / 22;
		int idx = y_pos * 29 + x_pos; 
		if ((map.charAt(idx) != '#' && map.charAt(idx) != 'X') && (topleft_x + 40 >= LEFT_BORDER))
		{
			// The other corners lie 19 pixels right and 21 pixels down, which covers a 20x22 box
			// inside one tile.
			x_pos = (topleft_x + 19) / 20;
			y_pos = (topleft_y) / 22;
			idx = y_pos * 29 + x_pos; 
			if ((map.charAt(idx) != '#' && map.charAt(idx) != 'X') && (topleft_x + 40 + 19 <= RIGHT_BORDER))
			{
				x_pos = topleft_x / 20;
				y_pos = (topleft_y + 21) / 22;
				idx = y_pos * 29 + x_pos; 
				if ((map.charAt(idx) != '#' && map.charAt(idx) != 'X') && (topleft_x + 40 >= LEFT_BORDER))
				{
					x_pos = (topleft_x + 19) / 20;
					y_pos = (topleft_y + 21) / 22;
					idx = y_pos * 29 + x_pos; 
					if ((map.charAt(idx) != '#' && map.charAt(idx) != 'X') && (topleft_x + 40 + 19 <= RIGHT_BORDER))
					{
						return false;
					}
					else
					{
						return true;
					}
				}
				else
				{
					return true;
				}
			}
			else
			{
				return true;
			}
		}
		else
		{
			return true;
		}
	}
	
	protected void snapX()
	{
		// Aligns topleft_x to a multiple of 20. It rounds down when moving right and up otherwise.
		// Example: 47 gives modulo 7, so moving right goes to 40, and any other dx goes to 60.
		int modulo = topleft_x % 20;
		int remainder;
		if (dx > 0)
			remainder = 0 - modulo;
		else
		{
			if (modulo > 0)
				remainder = 20 - modulo;
			else
				remainder = 0 - modulo;
		}
		
		if (remainder != 0)
			update_x(remainder);
	}
	
	protected void snapY()
	{
		// The same alignment on 22-pixel rows, rounding down when dy is positive and up otherwise.
		int modulo = topleft_y % 22;
		int remainder;
		if (dy > 0)
			remainder = 0 - modulo;
		else
		{
			if (modulo > 0)
				remainder = 22 - modulo;
			else
				remainder = 0 - modulo;
		}
		
		if (remainder != 0)
			update_y(remainder);
	}
	
	protected boolean onBar()
	{
		String map = levelObj.getLevel(level);

		// Counts as hanging only when the top edge lies exactly on a row boundary. The row's left
		// and right columns are then checked for '-'.
		int remainder = topleft_y % 22;
		if (remainder != 0)
			return false;
		
		int x_pos = (topleft_x) / 20;
		int y_pos = (topleft_y) / 22;
		int idx = y_pos * 29 + x_pos; 
		if (map.charAt(idx) == '-')
			return true;
		else
			x_pos = (topleft_x + 19) / 20;
			y_pos = (topleft_y) / 22;
			idx = y_pos * 29 + x_pos;
			if (map.charAt(idx) == '-')
				return true;
			else
				return false;
	}
	
	protected boolean onLadder(float x, float y)
	{
		int topleft_x = ((int) x) - 40;
		int topleft_y = ((int) y) - 40;
		String map = levelObj.getLevel(level);
		// True if any of the four corners of the box at the given position is on an 'H' tile.
		int x_pos = (topleft_x) / 20;
		int y_pos = (topleft_y) / 22;
		int idx = y_pos * 29 + x_pos; 
		if (map.charAt(idx) == 'H')
			return true;
		else
		{
			x_pos = (topleft_x + 19) / 20;
			y_pos = (topleft_y) / 22;
			idx = y_pos * 29 + x_pos;
			if (map.charAt(idx) == 'H')
				return true;
			else
			{
				x_pos = (topleft_x) / 20;
				y_pos = (topleft_y + 21) / 22;
				idx = y_pos * 29 + x_pos;
				if (map.charAt(idx) == 'H')
					return true;
				else
				{
					x_pos = (topleft_x + 19) / 20;
					y_pos = (topleft_y + 21) / 22;
					idx = y_pos * 29 + x_pos;
					if (map.charAt(idx) == 'H')
						return true;
					else
						return false;
				}
			}
		}
	}
	
	protected boolean touchingTrap(float x, float y)
	{
		int topleft_x = ((int) x) - 40;
		int topleft_y = ((int) y) - 40;
		String map = levelObj.getLevel(level);
		// Same four-corner test as onLadder, here for '.' tiles.
		int x_pos = (topleft_x) / 20;
		int y_pos = (topleft_y) / 22;
		int idx = y_pos * 29 + x_pos; 
		if (map.charAt(idx) == '.')
			return true;
		else
		{
			x_pos = (topleft_x + 19) / 20;
			y_pos = (topleft_y) / 22;
			idx = y_pos * 29 + x_pos;
			if (map.charAt(idx) == '.')
				return true;
			else
			{
				x_pos = (topleft_x) / 20;
				y_pos = (topleft_y + 21) / 22;
				idx = y_pos * 29 + x_pos;
				if (map.charAt(idx) == '.')
					return true;
				else
				{
					x_pos = (topleft_x + 19) / 20;
					y_pos = (topleft_y + 21) / 22;
					idx = y_pos * 29 + x_pos;
					if (map.charAt(idx) == '.')
						return true;
					else
						return false;
				}
			}
		}
	}
	
	protected boolean inTrap(float x, float y)
	{
		// checks the previous position, and only while moving sideways and not falling
		String map = levelObj.getLevel(level);
		if (!falling && (dx != 0))
		{
			// Uses the position from before the last move, and only its top row at the left and
			// right columns.
			int y_pos = ((int)old_y - 40) / 22;
			int x_pos = ((int)old_x - 40) / 20;
			int idx = y_pos * 29 + x_pos; 
			if (map.charAt(idx) == '.')
				return true;
			else
			{
				x_pos = ((int)old_x - 40 + 19) / 20;
				idx = y_pos * 29 + x_pos; 
				if (map.charAt(idx) == '.')
					return true;
				else
					return false;
			}
		}
		return false;
	}
}
