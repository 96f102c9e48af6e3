/*
 * Plans a guard's next step toward the runner on a tile grid. determineRoute copies the level into
 * a padded char maze, marks the runner's cell 'R', and runs one of four depth-first solvers,
 * picked by the larger axis distance; each solver tries neighbour cells in its own order. The
 * solvers share the maze (visited cells become 'o') and fill the route arrays as their recursion
 * unwinds, so the guard's own cell is the last entry. The previous route is kept in the old*
 * arrays for reuse, createAnyRoute builds a bounded wandering route when no path is found, and the
 * chosen move is applied to the guard and kept in lastMove.
 */
package rensatia;

public class Route {
	private Game game;
	private Guard guard;
	private int level;
	private Level levelObj = Level.get();

	/**
	 * Route entries run in reverse path order: index 0 is the cell that steps onto the target and
	 * index routeCounter-1 is the start cell, so entry k+1 holds the move from its cell into entry
	 * k's cell.
	 */
	private int[] routePositionsX = new int[30*10];
	private int[] routePositionsY = new int[30*10];
	private char[] routeMove = new char[30*10];
	private int routeCounter;
	/**
	 * Copy of the route as it stood at the start of the last determineRoute call; it is restored
	 * when the new search fails or gives a longer path.
	 */
	private int[] oldRoutePositionsX = new int[30*10];
	private int[] oldRoutePositionsY = new int[30*10];
	private char[] oldRouteMove = new char[30*10];
	private int oldRouteCounter;
	
	private String mazeMap;
	/**
	 * Maze rows 1..16 and columns 1..28 mirror the level; row and column 0 and row 17 and column
	 * 29 are a wall border. Cells hold 'X' (wall), ' ' (open), 'o' (visited in this search) or 'R'
	 * (runner).
	 */
	private char maze[][] = new char[18][30];
	
	private char move;
	/**
	 * Starts as 'r', so a tie on the first call searches rightward first.
	 */
	private char lastMove = 'r';
	
	private int x_pos;
	private int y_pos;
	
	/**
	 * Budget counters for createAnyRoute: carTries counts every call, maxTries is the current
	 * limit, and insideCAR counts cells marked while the limit is 25.
	 */
	private int carTries;
	private int maxTries;
	private int insideCAR;
	
	/**
	 * resetMaze never writes the border set here, so the 'X' cells stop every search at the grid
	 * edge.
	 */
	public Route(Game game, Guard guard, int level) {
		// Prefill outline of maze:
		for (int i=1; i < 17; i++) {
			maze[i][0] = 'X';
			maze[i][29] = 'X';
		}
		for (int i=0; i < 30; i++) {
			maze[0][i] = 'X';
			maze[17][i] = 'X';
		}
		
		this.game = game;
		this.guard = guard;
		this.level = level;
	}
	
	/**
	 * Runs only when the guard sits exactly on a tile or is standing still, so a direction is
	 * never changed halfway between tiles.
	 */
	public void determineRoute() {
		boolean mazeSolved = false;
		boolean anyRouteSolved = false;
		boolean foundInRoute = false;
		resetMaze();
		
		int remainder_x = guard.topleft_x % 20;
		int remainder_y = guard.topleft_y % 22;
		boolean moving = guard.dx != 0 || guard.dy != 0;
		// && binds tighter than ||, so this reads (aligned on both axes) or (not moving).
		if (remainder_x == 0 && remainder_y == 0 || !moving) {
			int rx = game.runner.getX();
			int ry = game.runner.getY();
			
			x_pos = guard.topleft_x / 20;
			y_pos = guard.topleft_y / 22;
		
			// Runner pixels are shifted by 40 before division while the guard's top-left is not.
			// Example: rx=100, ry=84 gives maze column 3+1=4 and row 2+1=3.
			maze[(ry-40)/22+1][(rx-40)/20+1] = 'R';
			if (game.showDebug) System.out.println("-----\n"+guard+" "+x_pos+", "+y_pos+" "+guard.dx+", "+guard.dy+" remainder: "+ (guard.topleft_x % 20));
			// If the guard is standing on a cell of the previous route, cut that route so its last
			// entry is this cell; what remains is the rest of the old path from here.
			for (int i=0; i < routeCounter; i++) {
				if (routePositionsX[i] == x_pos+1 && routePositionsY[i] == y_pos+1) {
					routeCounter = i+1;
					foundInRoute = true;
					break;
				}
			}
			// Drops the match when only one entry remains and that entry's cell is not the
			// runner's cell.
			if (foundInRoute && routeCounter == 1 && maze[routePositionsY[0]][routePositionsX[0]] != 'R') { // make sure it's unique!
				foundInRoute = false;
			}
			if (game.showDebug) {
				System.out.println("foundInRoute "+foundInRoute);
				if (foundInRoute && (routeMove[routeCounter-1] == 'd' || routeMove[routeCounter-1] == 'u')) {
					System.out.println("foundInRoute so cut down to");
					for (int i=0; i<routeCounter; i++) {
						System.out.println(routePositionsX[i]+", "+routePositionsY[i]+" : "+String.format("%c", routeMove[i]));
					}
				}
			}
			// Save the (possibly shortened) route before the search overwrites the arrays from
			// index 0.
			System.arraycopy(routePositionsX, 0, oldRoutePositionsX, 0, routeCounter);
			System.arraycopy(routePositionsY, 0, oldRoutePositionsY, 0, routeCounter);
			System.arraycopy(routeMove, 0, oldRouteMove, 0, routeCounter);
			oldRouteCounter = routeCounter;
			mazeMap = levelObj.getLevel(level);
			routeCounter = 0;
			float diff_x = rx - guard.x;
			if (diff_x<0) diff_x = -diff_x;
			float diff_y = ry - guard.y;
			if (diff_y<0) diff_y = -diff_y;
			// The larger distance decides the solver, and the sign decides its direction. Example:
			// runner 100 px right and 30 px above gives solveMazeRight. Equal distances, zero
			// included, fall back to the last move.
			if (diff_x > diff_y) {
				if (rx > guard.x) // Move right
					mazeSolved = solveMazeRight(maze, x_pos+1, y_pos+1);
				else if (rx < guard.x) // Move left
					mazeSolved = solveMazeLeft(maze, x_pos+1, y_pos+1);
			}
			else if (diff_x < diff_y) {
				if (ry > guard.y) // Move down
					mazeSolved = solveMazeDown(maze, x_pos+1, y_pos+1);
				else if (ry < guard.y) // Move up
					mazeSolved = solveMazeUp(maze, x_pos+1, y_pos+1);
			}
			else {
				switch (lastMove) {
				case 'r': mazeSolved = solveMazeRight(maze, x_pos+1, y_pos+1); break;
				case 'l': mazeSolved = solveMazeLeft(maze, x_pos+1, y_pos+1); break;
				case 'u': mazeSolved = solveMazeUp(maze, x_pos+1, y_pos+1); break;
				case 'd': mazeSolved = solveMazeDown(maze, x_pos+1, y_pos+1); break;
				}
			}
			if (!mazeSolved) {
				if (game.showDebug) System.out.println("NOT MAZESOLVED");
				// The saved route can be reused only if its last entry, the start cell, is the
				// guard's present cell.
				if (oldRouteCounter > 0 && oldRoutePositionsX[oldRouteCounter-1] == x_pos+1 && oldRoutePositionsY[oldRouteCounter-1] == y_pos+1) {
					if (game.showDebug) System.out.println("USING UP OLD ROUTE, counter now "+oldRouteCounter);
					System.arraycopy(oldRoutePositionsX, 0, routePositionsX, 0, oldRoutePositionsX.length);
					System.arraycopy(oldRoutePositionsY, 0, routePositionsY, 0, oldRoutePositionsY.length);
					System.arraycopy(oldRouteMove, 0, routeMove, 0, oldRouteMove.length);
					routeCounter = oldRouteCounter;
				}
				else {
					if (game.showDebug) System.out.println("CREATING ANY ROUTE");
					// The budget halves after each failure (100, 50, 25, 12, 6, 3) and the loop
					// gives up once it falls to 1. Each try starts from a fresh maze and an empty
					// route.
					maxTries = 100;
					while (!anyRouteSolved && maxTries > 2) {
						resetMaze();
						carTries = 0;
						routeCounter = 0;
						insideCAR = 0;
						anyRouteSolved = createAnyRoute(maze, x_pos+1, y_pos+1, maxTries);
						if (!anyRouteSolved) {
							maxTries = maxTries/2;
						}
					}
					if (game.showDebug) {
						System.out.println(guard+" maxTries "+maxTries);
						if (routeCounter > 1) {
							for (int i=routeCounter-2; i<routeCounter; i++) {
								System.out.println(guard+" "+routePositionsX[i]+", "+routePositionsY[i]+" : "+String.format("%c", routeMove[i]));
							}
						}
					}
				}
			}
			// When a new path was found but is longer than the cut-down old one, the old one wins,
			// which keeps the guard on a route it has already started.
			if (foundInRoute && !guard.mazeException) {
				if (routeCounter > oldRouteCounter) {
					if (mazeSolved) { // You're on the route, so use the old route.
						if (game.showDebug) System.out.println("foundInRoute + mazeSolved + copying oldRoute!");
						System.arraycopy(oldRoutePositionsX, 0, routePositionsX, 0, oldRoutePositionsX.length);
						System.arraycopy(oldRoutePositionsY, 0, routePositionsY, 0, oldRoutePositionsY.length);
						System.arraycopy(oldRouteMove, 0, routeMove, 0, oldRouteMove.length);
						routeCounter = oldRouteCounter;
					}
					else {
						if (game.showDebug) System.out.println("foundInRoute + NOT MAZESOLVED + new route longer, probably ANY ROUTE?");
					}
				}
				else {
					if (game.showDebug) System.out.println("foundInRoute + new route shorter or equal!");
				}
			}
			else {
				if (game.showDebug) System.out.println("mazeException? "+guard.mazeException);
			}
			if (game.showDebug && routeCounter > 0) {
				for (int i=routeCounter-1; i<routeCounter; i++) {
					System.out.println(routePositionsX[i]+", "+routePositionsY[i]+" : "+String.format("%c", routeMove[i]));
				}
				System.out.println("-----");
			}
			
			// With no route, turn clockwise from the last move (l to u, u to r, r to d, d to l).
			// Each test reads lastMove, not move, so only one of them fires.
			if (routeCounter == 0) {
				if (lastMove == 'l') move = 'u';
				if (lastMove == 'u') move = 'r';
				if (lastMove == 'r') move = 'd';
				if (lastMove == 'd') move = 'l';
			}
			else
				move = routeMove[routeCounter-1];
				
			// Positive dy is downward, matching the rows growing downward in the maze.
			switch (move) {
				case 'l': guard.setHorizontalMovement(-guard.moveSpeed); guard.setVerticalMovement(0); break;
				case 'r': guard.setHorizontalMovement(guard.moveSpeed); guard.setVerticalMovement(0); break;
				case 'u': guard.setHorizontalMovement(0); guard.setVerticalMovement(-guard.moveSpeed); break;
				case 'd':
					guard.setHorizontalMovement(0);
					// While the guard is digging, a down move leaves vertical speed as it was.
					if (!guard.inDig) guard.setVerticalMovement(guard.moveSpeed);
					break;
			}
			lastMove = move;
			// A route that did not come from a fresh solve is consumed step by step. Dropping the
			// entry for the cell being left makes the next cell the last entry, which the reuse
			// check at the next call compares against.
			if (!mazeSolved) {
				if (routeCounter > 0) routeCounter--;
			}
		}
	}
	
	/**
	 * Depth-first search preferring right, then down, then back left, then up on a ladder, with
	 * the route recorded on unwind. Example: guard at (3,5), runner at (5,5) on flat floor: (4,5)
	 * records 'r' at index 0, (3,5) records 'r' at index 1, and the guard moves routeMove[1].
	 */
	private boolean solveMazeRight(char[][] maze, int x, int y) {
		if (maze[y][x] == 'R') return true;
		if ((maze[y][x] == 'X') || (maze[y][x] == 'o')) return false;
	
		// Maze cell (x, y) is map index (y-1)*29+x-1, the same 29-character row stride as
		// resetMaze, and the cell below is y*29+x-1. Marking the cell before recursing stops
		// cycles.
		maze[y][x] = 'o';
		
		// Something to stand on below, or on a bar or ladder: free to move; otherwise only falling is possible.
		if (((mazeMap.charAt((y-1+1)*29+x-1) != ' ')  &&
			(mazeMap.charAt((y-1+1)*29+x-1) != '-')  && 
			(mazeMap.charAt((y-1+1)*29+x-1) != '.')) ||
			(mazeMap.charAt((y-1)*29+x-1) == '-') ||
			(mazeMap.charAt((y-1)*29+x-1) == 'H')) {
				// Sideways and upward steps are refused into a map cell that is '.'; downward
				// steps never check it.
				if ((mazeMap.charAt((y-1)*29+x-1+1) != '.') && solveMazeRight(maze, x+1, y)) { // try standard right-priority route.
					routePositionsX[routeCounter] = x;
					routePositionsY[routeCounter] = y;
					routeMove[routeCounter++] = 'r';
					return true;
				}
				else if (solveMazeRight(maze, x, y+1)) { // if you get stuck, try down
					routePositionsX[routeCounter] = x;
					routePositionsY[routeCounter] = y;
					routeMove[routeCounter++] = 'd';
					return true;
				}
				else if ((x>1) && (mazeMap.charAt((y-1)*29+x-1-1) != '.') && solveMazeRight(maze, x-1, y)) { // we're stuck, return back the way we came
					routePositionsX[routeCounter] = x;
					routePositionsY[routeCounter] = y;
					routeMove[routeCounter++] = 'l';
					return true;
				}
				else if (mazeMap.charAt((y-1)*29+x-1) == 'H') {
					// y>1 keeps the index of the row above at zero or more.
					if ((y>1) && (mazeMap.charAt((y-1-1)*29+x-1) != '.') && solveMazeRight(maze, x, y-1)) { // climb up, only if we are on a ladder
						routePositionsX[routeCounter] = x;
						routePositionsY[routeCounter] = y;
						routeMove[routeCounter++] = 'u';
						return true;
					}
				}
				else return false;
		}
		else {
			if (solveMazeRight(maze, x, y+1)) {  // nothing to stand on, so fall
				routePositionsX[routeCounter] = x;
				routePositionsY[routeCounter] = y;
				routeMove[routeCounter++] = 'd';
				return true;
			}
			else
				return false;
		}
	
		// Reached only on a ladder cell whose climb also failed.
		return false;
	}
	
	/**
	 * Same search as solveMazeRight with the order left, up on a ladder, right, then down.
	 */
	private boolean solveMazeLeft(char[][] maze, int x, int y) {
		if (maze[y][x] == 'R') return true;
		if ((maze[y][x] == 'X') || (maze[y][x] == 'o')) return false;
	
		maze[y][x] = 'o';
		
		// Something to stand on below, or on a bar or ladder: free to move; otherwise only falling is possible.
		if (((mazeMap.charAt((y-1+1)*29+x-1) != ' ')  &&
			(mazeMap.charAt((y-1+1)*29+x-1) != '-')  && 
			(mazeMap.charAt((y-1+1)*29+x-1) != '.')) ||
			(mazeMap.charAt((y-1)*29+x-1) == '-') ||
			(mazeMap.charAt((y-1)*29+x-1) == 'H')) {
				if ((x>1) && (mazeMap.charAt((y-1)*29+x-1-1) != '.') && solveMazeLeft(maze, x-1, y)) { // try standard left-priority route.
					routePositionsX[routeCounter] = x;
					routePositionsY[routeCounter] = y;
					routeMove[routeCounter++] = 'l';
					return true;
				}
				else if ((mazeMap.charAt((y-1)*29+x-1) == 'H') && (y>1) && (mazeMap.charAt((y-1-1)*29+x-1) != '.') && solveMazeLeft(maze, x, y-1)) { // climb up, only if we are on a ladder
					routePositionsX[routeCounter] = x;
					routePositionsY[routeCounter] = y;
					routeMove[routeCounter++] = 'u';
					return true;
				}
				else if ((mazeMap.charAt((y-1)*29+x-1+1) != '.') && solveMazeLeft(maze, x+1, y)) { // we're stuck, return back the way we came
					routePositionsX[routeCounter] = x;
					routePositionsY[routeCounter] = y;
					routeMove[routeCounter++] = 'r';
					return true;
				}
				else if (solveMazeLeft(maze, x, y+1)) { // if you get stuck, try down
					routePositionsX[routeCounter] = x;
					routePositionsY[routeCounter] = y;
					routeMove[routeCounter++] = 'd';
					return true;
				}
				else return false;
		}
		else {
			if (solveMazeLeft(maze, x, y+1)) {  // nothing to stand on, so fall
				routePositionsX[routeCounter] = x;
				routePositionsY[routeCounter] = y;
				routeMove[routeCounter++] = 'd';
				return true;
			}
			else
				return false;
		}
	}

	/**
	 * Same search with the order up on a ladder, right, down, then left.
	 */
	private boolean solveMazeUp(char[][] maze, int x, int y) {
		if (maze[y][x] == 'R') return true;
		if ((maze[y][x] == 'X') || (maze[y][x] == 'o')) return false;
	
		maze[y][x] = 'o';
		
		// Something to stand on below, or on a bar or ladder: free to move; otherwise only falling is possible.
		if (((mazeMap.charAt((y-1+1)*29+x-1) != ' ')  &&
			(mazeMap.charAt((y-1+1)*29+x-1) != '-')  && 
			(mazeMap.charAt((y-1+1)*29+x-1) != '.')) ||
			(mazeMap.charAt((y-1)*29+x-1) == '-') ||
			(mazeMap.charAt((y-1)*29+x-1) == 'H')) {
				// Not an else chain: after a failed climb the sideways and down branches still
				// run.
				if (mazeMap.charAt((y-1)*29+x-1) == 'H') {
					if ((y>1) && (mazeMap.charAt((y-1-1)*29+x-1) != '.') && solveMazeUp(maze, x, y-1)) { // try standard up-priority route, only if we are on a ladder
						routePositionsX[routeCounter] = x;
						routePositionsY[routeCounter] = y;
						routeMove[routeCounter++] = 'u';
						return true;
					}
				}
				if ((mazeMap.charAt((y-1)*29+x-1+1) != '.') && solveMazeUp(maze, x+1, y)) { // try right
					routePositionsX[routeCounter] = x;
					routePositionsY[routeCounter] = y;
					routeMove[routeCounter++] = 'r';
					return true;
				}
				else if (solveMazeUp(maze, x, y+1)) { // if you get stuck, try down
					routePositionsX[routeCounter] = x;
					routePositionsY[routeCounter] = y;
					routeMove[routeCounter++] = 'd';
					return true;
				}
				else if ((x>1) && (mazeMap.charAt((y-1)*29+x-1-1) != '.') && solveMazeUp(maze, x-1, y)) { // try left
					routePositionsX[routeCounter] = x;
					routePositionsY[routeCounter] = y;
					routeMove[routeCounter++] = 'l';
					return true;
				}
				else return false;
		}
		else {
			if (solveMazeUp(maze, x, y+1)) {  // nothing to stand on, so fall
				routePositionsX[routeCounter] = x;
				routePositionsY[routeCounter] = y;
				routeMove[routeCounter++] = 'd';
				return true;
			}
			else
				return false;
		}
	}

	/**
	 * Same search with the order down, left, up on a ladder, then right.
	 */
	private boolean solveMazeDown(char[][] maze, int x, int y) {
		if (maze[y][x] == 'R') return true;
		if ((maze[y][x] == 'X') || (maze[y][x] == 'o')) return false;
	
		maze[y][x] = 'o';
		
		// Something to stand on below, or on a bar or ladder: free to move; otherwise only falling is possible.
		if (((mazeMap.charAt((y-1+1)*29+x-1) != ' ')  &&
			(mazeMap.charAt((y-1+1)*29+x-1) != '-')  && 
			(mazeMap.charAt((y-1+1)*29+x-1) != '.')) ||
			(mazeMap.charAt((y-1)*29+x-1) == '-') ||
			(mazeMap.charAt((y-1)*29+x-1) == 'H')) {
				if (solveMazeDown(maze, x, y+1)) { // try standard down-priority route.
					routePositionsX[routeCounter] = x;
					routePositionsY[routeCounter] = y;
					routeMove[routeCounter++] = 'd';
					return true;
				}
				else if ((x>1) && (mazeMap.charAt((y-1)*29+x-1-1) != '.') && solveMazeDown(maze, x-1, y)) { // try left
					routePositionsX[routeCounter] = x;
					routePositionsY[routeCounter] = y;
					routeMove[routeCounter++] = 'l';
					return true;
				}
				else if ((mazeMap.charAt((y-1)*29+x-1) == 'H') && (y>1) && (mazeMap.charAt((y-1-1)*29+x-1) != '.') && solveMazeDown(maze, x, y-1)) { // climb up, only if we are on a ladder
					routePositionsX[routeCounter] = x;
					routePositionsY[routeCounter] = y;
					routeMove[routeCounter++] = 'u';
					return true;
				}
				else if ((mazeMap.charAt((y-1)*29+x-1+1) != '.') && solveMazeDown(maze, x+1, y)) { // try right
					routePositionsX[routeCounter] = x;
					routePositionsY[routeCounter] = y;
					routeMove[routeCounter++] = 'r';
					return true;
				}
				else return false;
		}
		else {
			if (solveMazeDown(maze, x, y+1)) {  // nothing to stand on, so fall
				routePositionsX[routeCounter] = x;
				routePositionsY[routeCounter] = y;
				routeMove[routeCounter++] = 'd';
				return true;
			}
			else
				return false;
		}
	}

	/**
	 * Wanders without looking for 'R' and reports success once the call budget is spent, so the
	 * route found is whatever path led to that point. Order: down, left, up on a ladder, right.
	 */
	private boolean createAnyRoute(char[][] maze, int x, int y, int maxTries) {
		// The count rises on every call, even calls that hit a wall, so the budget bounds work,
		// not path length.
		if (carTries++ > maxTries) return true;
		if ((maze[y][x] == 'X') || (maze[y][x] == 'o')) return false;
	
		maze[y][x] = 'o';
		// Only at a budget of 25, the ninth cell marked ends the walk, giving a shorter route.
		if (maxTries == 25 && insideCAR++ > 7) return true;
		
		// Something to stand on below, or on a bar or ladder: free to move; otherwise only falling is possible.
		if (((mazeMap.charAt((y-1+1)*29+x-1) != ' ')  &&
			(mazeMap.charAt((y-1+1)*29+x-1) != '-')  && 
			(mazeMap.charAt((y-1+1)*29+x-1) != '.')) ||
			(mazeMap.charAt((y-1)*29+x-1) == '-') ||
			(mazeMap.charAt((y-1)*29+x-1) == 'H')) {
				if (createAnyRoute(maze, x, y+1, maxTries)) { // try down
					routePositionsX[routeCounter] = x;
					routePositionsY[routeCounter] = y;
					routeMove[routeCounter++] = 'd';
					return true;
				}
				else if ((x>1) && (mazeMap.charAt((y-1)*29+x-1-1) != '.') && createAnyRoute(maze, x-1, y, maxTries)) { // try left
					routePositionsX[routeCounter] = x;
					routePositionsY[routeCounter] = y;
					routeMove[routeCounter++] = 'l';
					return true;
				}
				else if ((mazeMap.charAt((y-1)*29+x-1) == 'H') && createAnyRoute(maze, x, y-1, maxTries)) { // climb up, only if we are on a ladder
					routePositionsX[routeCounter] = x;
					routePositionsY[routeCounter] = y;
					routeMove[routeCounter++] = 'u';
					return true;
				}
				else if ((mazeMap.charAt((y-1)*29+x-1+1) != '.') && createAnyRoute(maze, x+1, y, maxTries)) { // try right
					routePositionsX[routeCounter] = x;
					routePositionsY[routeCounter] = y;
					routeMove[routeCounter++] = 'r';
					return true;
				}
				else return false;
		}
		else {
			if (createAnyRoute(maze, x, y+1, maxTries)) {  // nothing to stand on, so fall
				routePositionsX[routeCounter] = x;
				routePositionsY[routeCounter] = y;
				routeMove[routeCounter++] = 'd';
				return true;
			}
			else
				return false;
		}
	}

	/**
	 * Rebuilds the maze interior from the level, which clears every 'o' and 'R' left by an earlier
	 * search.
	 */
	public void resetMaze() {
		String map = levelObj.getLevel(level);
		char c;
		for (int i=0; i<16; i++) {
			for (int j=0; j<28; j++) {
				// replace all with 'space'
				// unless masonry & diggables, which are 'UNDER'
				c = map.charAt(i*29+j);
				// Only these four characters become walls; ladders, bars and every other character
				// become open cells.
				if (c == '#' || c == 'X' || c == 'D' || c == 'G') c = 'X';
				else c = ' ';
				maze[i+1][j+1] = c;
			}
		}
		if (guard.mazeException) {
			// The blocked cell is the maze cell one row above the one the index names. Example:
			// index 60 gives eX=2, eY=2 and sets maze[2][3], while map row 2 column 2 maps to
			// maze[3][3].
			int eX = guard.mazeExceptionIdx%29;
			int eY = guard.mazeExceptionIdx/29;
			maze[eY-1+1][eX+1] = 'X'; // block obstacle
		}
	}

	/**
	 * Returns the move applied in the last call that aligned, or 'r' before any such call.
	 */
	public char getLastMove() {
		return lastMove;
	}
}
