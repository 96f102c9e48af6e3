/*
 * Level is a single shared store of level maps, indexed from 1 with room for 200. Construction
 * reads resources level.001, level.002 and onward until a read fails, requires each to be 464
 * characters, and appends a closing row of 28 'X' plus a newline. Each level that also exists as a
 * file in the local levels directory is recorded as custom and is flagged for regeneration when
 * its generated file is missing or older. Callers read maps with getLevel, replace them with
 * updateLevel and restore the loaded copies with resetLevels.
 */
package rensatia;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/*
 * Maintains and records changes to levels, generated levels, and custom levels.
 */
public class Level {
  private static final Level single = new Level();
  int levelCount;
  private int tmpLevelsCustom[] = new int[201];
  int levelsCustom[];
  int levelsCustomCount = 0;
  public static Level get() { return single; }
  private String level[] = new String[201];
  private String levelBackup[] = new String[201];
  private boolean needsRegenerate[] = new boolean[201];
  private boolean regenerateNeeded = false;

  private Level()
  {
    // Slot 0 is always entered first, so levelsCustom holds 0 followed by the indices of the
    // custom levels in load order.
    tmpLevelsCustom[levelsCustomCount++] = 0;
    setLevels();
    // Once the count is known, the entries are copied into an array of exactly that size and the
    // 201-slot buffer is dropped.
    levelsCustom = new int[levelsCustomCount];
    // Reduce memory.
    System.arraycopy(tmpLevelsCustom, 0, levelsCustom, 0, levelsCustomCount);
    tmpLevelsCustom = null;
  }
  
  private void setLevels()
  {
    boolean fileFound = true;
    
    // Read the levels.
    levelCount = 0;
    int c = 0;
    String tmp;
    while (fileFound)
    {
      tmp = "";
      levelCount++;
      // The index is zero-padded to three digits, so level 7 is read from "levels/level.007".
      String fmtLevel = String.format("%03d", levelCount);
      try
      {
        // A missing resource gives a null stream, so the read below throws and the catch ends the
        // loop.
        InputStream is = Level.class.getClassLoader().getResourceAsStream("levels/level." + fmtLevel);
        // Read the whole level file.
        while ((c = is.read()) != -1)
        {
          tmp += String.format("%c", c);
        }
        is.close();
        // 464 is 16 rows of 29 characters, the row width Guard uses when it indexes the map.
        if (tmp.length() != 464)
        {
          System.out.println("invalid map " + levelCount);
          System.exit(1);
        }
        level[levelCount] = tmp;
        needsRegenerate[levelCount] = false;
        
        // custom level
        File fileLevel = new File("levels/level." + fmtLevel);
        // This checks a path relative to the working directory, separately from the classpath
        // resource read above.
        if (fileLevel.exists() == true)
        {
          tmpLevelsCustom[levelsCustomCount++] = levelCount;
          
          // Get modification time.
          long LevelLastModified = fileLevel.lastModified();
          // Check if the generated map is newer then the level.
          File fileGenerated = new File("generated/level" + levelCount);
          if (fileGenerated.exists())
          {
            long GeneratedLastModified = fileGenerated.lastModified();

            // Mark as needing regeneration.
            if (LevelLastModified > GeneratedLastModified)
            {
              System.out.println("level " + levelCount + " needs regenerate!");
              needsRegenerate[levelCount] = true;
              regenerateNeeded = true;
            }
          }
          else { System.out.println("level " + levelCount + " needs regenerate!"); needsRegenerate[levelCount] = true; regenerateNeeded = true; }
        }
      }
      catch (Exception e)
      {
        fileFound = false;
        // This undoes the increment made for the level that could not be read.
        levelCount--;
      }
    }
    for (int i = 1; i <= levelCount; i++)
    {
      // The added row gives each map a 17th row, so a cell lookup one row below the last level row
      // stays inside the string.
      updateLevel(i, level[i] + "XXXXXXXXXXXXXXXXXXXXXXXXXXXX\n");
    }
    // Copy the levels so we can reset them.
    System.arraycopy(level, 0, levelBackup, 0, level.length);
  }

  private void setLevelsApplet()
  {
    boolean levelFound = true;

    // Read the levels.
    levelCount = 0;
    int c = 0;
    String tmp;
    InputStream is = Level.class.getClassLoader().getResourceAsStream("levels/applet_levels");
    while (levelFound)
    {
      try
      {
        levelCount++;
        tmp = "";        

        // Read one level (464 characters).
        for (int i = 0; i < 464; i++)
        {
          // When the stream runs out partway through a block, that partial block is discarded and
          // the count is rolled back.
          if ((c = is.read()) == -1)
          {
            levelFound = false;
            break;
          }
          tmp += String.format("%c", c);
        }
        if (levelFound == true)
        {
          level[levelCount] = tmp;
          needsRegenerate[levelCount] = false;
        }
        else levelCount--;
        
      } catch (IOException e)
      {
        e.printStackTrace();
        System.out.println("Could not read levels file.");
      }
    }
    for (int i = 1; i <= levelCount; i++)
    {
      updateLevel(i, level[i] + "XXXXXXXXXXXXXXXXXXXXXXXXXXXX\n");
    }
    // Copy the levels so we can reset them.
    System.arraycopy(level, 0, levelBackup, 0, level.length);
  } 

  // Get current level data.
  public String getLevel(int lvl) { return level[lvl]; }
  
  // Get unmodified copy of the original level.
  public String getLevelOriginal(int lvl) { return levelBackup[lvl]; }
  
  // Reset level map (for game restart).
  public void resetLevels()
  {
    // This copies references back from the backup; later updateLevel calls only replace entries in
    // level, so the backup keeps the maps as first loaded.
    System.arraycopy(levelBackup, 0, level, 0, levelBackup.length);
  }
  
  // Update level map.
  public void updateLevel(int lvl, String level)
  {
    this.level[lvl] = level;
  }
  
  public boolean regenerateNeeded() { return regenerateNeeded; }
  public boolean needsRegenerate(int lvl) { return needsRegenerate[lvl]; }
  public void regenerated(int lvl) { needsRegenerate[lvl] = false; }
}
