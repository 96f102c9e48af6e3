package rensatia;

import static org.lwjgl.opengl.GL11.*;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.ImageIcon;

import org.lwjgl.LWJGLException;
import org.lwjgl.Sys;
import org.lwjgl.input.Controller;
import org.lwjgl.input.Controllers;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.openal.AL;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.util.input.ControllerAdapter;
import org.newdawn.slick.openal.Audio;
import org.newdawn.slick.openal.AudioLoader;
import org.newdawn.slick.openal.SoundStore;

public class Game {
  private enum gamestate {
    MENU, STARTING, STARTED, CLEARED, PAUSED, HIGHSCORE, HELP, KEYS
  };

  private String WINDOW_TITLE = "RensaTia";

  // game - screen
  private int width = 640; // height and width of the window
  private int height = 480;

  // Array for runner and guards
  ArrayList<Entity> entities = new ArrayList<Entity>();
  Runner runner;

  private Sprite treasure;
  private Sprite exit;
  private Sprite splashscreen;
  private Sprite retro;
  private Sprite cover;
  private Sprite help;
  private Sprite titlehelp;
  private Sprite quit;
  private Sprite highscore;
  private Sprite canvas;
  private Sprite keys;
  private Sprite levelsEASY;
  private Sprite levelsNORMAL;
  private Sprite levelsHARD;
  private Sprite levelsCHAMPIONSHIP;
  private Sprite levelsCUSTOM;
  /**
   * One slot per character position of a 16-line level string with 29 characters per line (28
   * tiles plus newline): 16 × 29 = 464.
   */
  private Sprite[] canvasTile = new Sprite[464];

  Sprite[] frames_r = new Sprite[3];
  Sprite[] frames_l = new Sprite[3];
  Sprite[] frames_bar_r = new Sprite[3];
  Sprite[] frames_bar_l = new Sprite[3];
  Sprite[] frames_ladder = new Sprite[2];
  Sprite frames_falling_l;
  Sprite frames_falling_r;

  Sprite[] frames_Rr = new Sprite[3];
  Sprite[] frames_Rl = new Sprite[3];
  Sprite[] frames_Rbar_r = new Sprite[3];
  Sprite[] frames_Rbar_l = new Sprite[3];
  Sprite[] frames_Rladder = new Sprite[2];
  Sprite frames_Rfalling_l;
  Sprite frames_Rfalling_r;

  Sprite[] frames_Rdig_r = new Sprite[7];
  Sprite[] frames_Rdig_l = new Sprite[7];
  Sprite[] frames_Rfill = new Sprite[2];

  Image brick;
  Image ladder;
  Image solid;
  Image bar;
  Image info;
  Image canvasImage;
  Image spritesImage;
  Image levelsImage;

  private Font[] font = new Font[128];

  // Vars to measure avg fps
  private long lastLoopTime = getTime(); // Last time a game loop (to measure fps)
  private long lastFpsTime; // Time accumulated since the fps counter was reset
  private int fps; // The current fps

  private static long timerTicksPerSecond = Sys.getTimerResolution();

  public static boolean gameRunning = true; // Set when the game is all over
  boolean fullscreen = true;
  boolean fullscreenArg = false;

  private Audio FALLING;
  private Audio TREASURE;
  private Audio EXIT;
  private Audio DIG;
  private Audio CAUGHT;
  private Audio CLEARED;
  private Audio[] music = new Audio[4];

  boolean musicIsPlaying = false;
  private int currentMusic = 1;
  private Config configObj = Config.get();
  private Level levelObj = Level.get();
  /**
   * Indexed directly by level number, so slot 0 is unused and the size covers levelCount.
   */
  private Sprite[] background = new Sprite[levelObj.levelCount + 1];

  // Vars to store the current button pressed
  boolean leftPressed;
  boolean rightPressed;
  private boolean upPressed;
  private boolean downPressed;
  private boolean buttonPressed;
  private int level;
  long delta;

  // Vars to check if certain sounds are playing
  boolean fallingIsPlaying = false;
  boolean foundTreasureIsPlaying = false;
  boolean diggingIsPlaying = false;
  private boolean exitIsShown = false;

  // Vars used for digging
  boolean tryToDig = false; // Set if the user tries to dig
  boolean tryToDigLeft = false;
  boolean tryToDigRight = false;
  boolean digging = false;

  // Vars used to keep track of the needed treatures and if we're caught.
  int treasureTotal; // The amount of treasures we need to find
  boolean caught; // Set if runner get caught

  // Keep track of the this games gamestate
  private gamestate state = gamestate.MENU;
  private int pauseTimer = 0;
  private int men; // The amount of lifes the runner has left
  int score; // The current score
  boolean levelCleared; // Used to indicate if the level is cleared
  private int clearedTimer = 0; // A timer for when the level is cleared

  // Various high score, level and lifes vars
  private String[] highScoreInitials = new String[11]; // Three letters
  private int[] highScoreLevel = new int[11]; // Three numbers
  private int[] highScore = new int[11]; // Eight numbers
  private char key; // Used by the highscore input
  private int eventKey;
  private int highScoreNew; // Used to indicate the new high score to write
  private int key_pos; // Used for the movement of the cursor in highscore input
  private int cursorTimer; // Timer used to display an underscore cursor

  private int chooseLevel = 0;
  private boolean showSplash = true;

  // Stuff for joystick
  private static Controller joystick = null;
  private boolean useJoystick = false;
  private String temp;

  private int menuTimer = 10;
  private int buttonTimer = 25;

  private boolean showHelp = false;
  private boolean showHighScore = false;
  private boolean showKeys = false;
  private boolean showQuit = false;

  BufferedImage bufferedCanvasImage = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
  Graphics graphicsCanvasImage = bufferedCanvasImage.getGraphics();

  BufferedImage bufferedSpritesImage = new BufferedImage(200, 220, BufferedImage.TYPE_INT_ARGB);
  Graphics graphicsSpritesImage = bufferedSpritesImage.getGraphics();

  boolean quitGame = false;
  boolean showDebug = false;

  private float joyX;
  private float joyY;
  int stepInMoveLoop;
  int spriteX = 0;
  int spriteY = 0;
  int spriteHeight = 22;

  boolean firstTimeInMenu = true;
  boolean secondTimeInMenu = false;
  boolean thirdTimeInMenu = false;
  boolean fourthTimeInMenu = false;

  boolean soundsLoaded = false;
  boolean[] backgroundsLoaded = new boolean[5];
  boolean spritesLoaded = false;
  boolean canvasLoaded = false;

  boolean generateBackgrounds = false;
  boolean loadSprites = false;
  boolean generateCanvasTiles = false;

  private URL url;
  private boolean calibrate = false;
  private boolean buttonActivated = false;
  private int showF1Timer = 0;

  private int[] unlocked = new int[5];

  float resetX;
  boolean firstMove;

  boolean loadLevels = false;
  boolean loadingLevels = false;

  int difficulty = 0;

  private int[][] levels = new int[5][];

  /**
   * Every difficulty list starts with 0, the menu entry, so real levels begin at index 1;
   * levels[d][1] is the default unlock and the first level played. Lists must stay ascending for
   * getChooseLevel and the unlocked comparisons. Every number indexes background[], so none may
   * exceed levelObj.levelCount.
   */
  private int[] levelsEasy = {0, 1, 2, 3, 4, 5, 10, 11, 15, 16, 22, 34, 35, 44, 51,
      58, 61, 73, 75, 76, 78};

  private int[] levelsNormal = {0, 7, 9, 10, 11, 12, 13, 14, 17, 18, 19, 20, 21, 24, 25, 26, 28,
      31, 33, 37, 39, 40, 42, 45, 46, 47, 48, 49, 53, 54, 55, 56, 57, 59, 60, 62, 63, 64,
      65, 66, 67, 69, 70, 74, 77, 80, 81, 82, 83, 85};

  private int[] levelsHard = {0, 6, 8, 23, 27, 29, 30, 32, 36, 38, 41, 43, 50, 52, 66, 68,
      71, 72, 79, 84};

  private int[] levelsChampionship = {0, 151, 152, 153};

  /**
   * Constructor for the game object, nothing done yet
   */
  public Game() {
  }

  /**
   * Initialize everything that we need to start the game Loads the image
   * information we need
   */
  public void initializeGame() {
    configObj.read(this);

    // The command-line flag overrides the fullscreen value set by read() and is written back to
    // the config.
    if (fullscreenArg) {
      fullscreen = true;
      configObj.write();
    }
    // Try to initialize the OpenGL screen, if it fails malfunction
    try {
      setDisplayMode();

      Display.setTitle(WINDOW_TITLE); // Set the windows title
      Display.setFullscreen(fullscreen);
      Display.create();

      if (fullscreen) {
        Mouse.setGrabbed(true);
      } else {
        Mouse.setCursorPosition(639, 0);
      }

      Display.setVSyncEnabled(true);

      // Setup textures
      glEnable(GL_TEXTURE_2D);
      glDisable(GL_DEPTH_TEST);
      glEnable(GL_BLEND);
      glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);

      glMatrixMode(GL_PROJECTION);
      glLoadIdentity();
      // y runs downward from the top-left corner, matching the pixel coordinates the sprites are
      // drawn at.
      glOrtho(0, width, height, 0, -1, 1);
      glMatrixMode(GL_MODELVIEW);
      glLoadIdentity();
      glViewport(0, 0, width, height);
    } catch (LWJGLException le) {
      System.out.println("Game exiting - exception in initialization:");
      le.printStackTrace();
      gameRunning = false;
      return;
    }

    splashscreen = new Sprite(this, "splashscreen.png");

    retro = new Sprite(this, "retro.png");
    cover = new Sprite(this, "cover.png");

    URL font_url =
        Game.class.getClassLoader().getResource("images/font.png");
    Image font_img = new ImageIcon(font_url).getImage();
    char c;
    // Glyphs exist only for codes 32–41, 45–47, 48–57 and 65–90. Every other font slot stays null.
    for (c = 32; c <= 41; c++) {
      font[c] = new Font(font_img, c);
    }
    for (c = 45; c <= 47; c++) {
      font[c] = new Font(font_img, c);
    }
    for (c = 48; c <= 57; c++) {
      font[c] = new Font(font_img, c);
    }
    for (c = 65; c <= 90; c++) {
      font[c] = new Font(font_img, c);
    }

    // JOY
    try {
      Controllers.create();
      int count = Controllers.getControllerCount();

      for (int i = 0; i < count; i++) {
        Controller controller = Controllers.getController(i);

        if (controller.getButtonCount() > 0 && controller.getAxisCount() > 0) {
          joystick = Controllers.getController(i);
          break;
        }
      }
    } catch (LWJGLException e) {
      e.printStackTrace();
    }

    // joystick is never null after this. Later code calls it even when no controller was found,
    // with useJoystick left false.
    if (joystick == null) {
      joystick = new ControllerAdapter();
    } else {
      useJoystick = true;
    }

    levels[0] = levelsEasy;
    levels[1] = levelsNormal;
    levels[2] = levelsHard;
    levels[3] = levelsChampionship;
    levels[4] = levelObj.levelsCustom;

    // highScoreRead takes its defaults from levels[], so it must run after the lists are assigned
    // above.
    highScoreRead();
  }

  /**
   * Prepare the level we will play (When die, when level cleared, entering a
   * level)
   */
  private void initializeLevel() {
    runner = null;
    entities.clear();
    treasureTotal = 0;
    caught = false;
    exitIsShown = false;
    levelCleared = false;
    firstMove = true;

    levelObj.resetLevels();

    String map = levelObj.getLevel(level); // get level
    int x = 40;
    int y = 40;
    // Level strings map onto a grid starting at (40, 40), with 20 px per character and 22 px per
    // line. The character at line 2, column 3 lands at (100, 84).
    for (int i = 0; i < map.length(); i++) {
      char item = map.charAt(i);
      if (item == '\n') {
        y += 22;
        x = 40;
      } else {
        if (item == 'T') {
          treasureTotal++;
        } else if (item == 'G') {
          Entity guard = new Guard(this, level, x, y);
          // Guards move at 70, half the runner's 140.
          guard.moveSpeed = 70;
          entities.add(guard);
          // Guards and the runner are cut out of the stored map, replaced by one space so i stays
          // valid. The map then holds terrain and treasure only.
          map =
              updateMap(map.substring(0, i) + " " + map.substring(i + 1));
        } else if (item == 'R') {
          // A second 'R' ends the program. The playing state dereferences runner, so a map needs
          // one.
          if (runner != null) {
            System.out.println("invalid level");
            System.exit(1);
          }
          runner = new Runner(this, level, x, y);
          runner.moveSpeed = 140;
          entities.add(runner);
          map =
              updateMap(map.substring(0, i) + " " + map.substring(i + 1));
        }
        x += 20;
      }
    }
  }

  /**
   * Mainloop of our game, this method keeps looping and doing stuff def userInput
   * -> update objects and then render everything. This method is stopped by
   * setting the "gameRunning" var to false
   */
  private void gameLoop() {
    // gameLoop
    while (gameRunning) {
      glClear(GL_COLOR_BUFFER_BIT);

      glMatrixMode(GL_MODELVIEW);
      // Resetting the modelview every frame discards any scale left by text drawing in the
      // previous frame.
      glLoadIdentity();
      renderFrame();

      SoundStore.get().poll(0);

      // Update the display
      Display.update();
    }

    Display.destroy();
    AL.destroy();
  }

  public void renderFrame() {
    // Always delay
    Display.sync(60);

    // Make sure frames per second is constant
    getTimeDelta();

    // Grab the input data
    getInput();

    // Check if we need to close
    if (Display.isCloseRequested() || (quitGame && state == gamestate.MENU)) {
      gameRunning = false;
      return;
    }

    // Check if entering the game menu
    if (state == gamestate.MENU) {
      // Start-up loading is spread over frames. Each LOADING block below draws its message and
      // raises a flag, and the matching load runs here at the top of the next frame, after
      // Display.update has shown the message. Frame 1 shows LOADING SOUND, frame 2 loads sounds,
      // frame 3 backgrounds, frame 4 sprites and frame 5 the canvas tiles.
      if (!soundsLoaded && !firstTimeInMenu) {
        loadSounds();
        soundsLoaded = true;
      }

      if (!backgroundsLoaded[difficulty] && generateBackgrounds) {
        loadBackgrounds();
        generateBackgrounds = false;
      }

      if (!spritesLoaded && loadSprites) {
        loadSprites();
        spritesLoaded = true;
        loadSprites = false;
      }

      if (!canvasLoaded && generateCanvasTiles) {
        loadCanvas();
        canvasLoaded = true;
        generateCanvasTiles = false;

        if (musicIsPlaying) {
          music[currentMusic].playAsMusic(1f, 0.2f, true);
        }

        showF1Timer = 1;
      }

      // Limits left/right in the menu to one step every 10 frames, six per second at 60 fps.
      menuTimer++;

      if (menuTimer > 10) {
        menuTimer = 10;
      }

      if (menuTimer == 10) {
        if (leftPressed && spritesLoaded && calibrate == false) {
          showSplash = false;
          showHelp = false;
          showHighScore = false;
          showKeys = false;

          chooseLevel = getChooseLevel(chooseLevel - 1);
        }

        if (rightPressed && spritesLoaded && calibrate == false) {
          showSplash = false;
          showHelp = false;
          showHighScore = false;
          showKeys = false;

          chooseLevel = getChooseLevel(chooseLevel + 1);
        }

        menuTimer = 0;
      }

      if (chooseLevel == 0 || showSplash) {
        // draw main menu
        glColor4f(1, 1, 1, 0.4f);
        cover.draw(202, 153);
        glColor4f(1, 1, 1, 1);
        splashscreen.draw(0, 0);
        retro.draw(460, 83);
      } else {
        // CHOOSE LEVEL
        glColor4f(1, 1, 1, 0.2f);
        canvas.draw(0, 0);

        glColor4f(1, 1, 1, 1);
        background[chooseLevel].draw(40, 40);

        temp = "" + chooseLevel;
        // Right-aligns the number to end at x 600: level 12 starts at 560.
        drawString(600 - temp.length() * 20, 408, temp, 2, 20);

        if (chooseLevel > unlocked[difficulty]) {
          glColor4f(1, 1, 1, 0.9f);
          glScalef(0.40f, 0.40f, 0.40f);

          highscore.draw(500, 400);

          glColor4f(1, 1, 0, 1);
          // 2.5 undoes the 0.40 scale above (0.40 × 2.5 = 1), so the LOCKED text is placed in
          // screen coordinates.
          glScalef(2.5f, 2.5f, 2.5f);
          temp = "LOCKED";
          drawString(320 - (temp.length() * 20) / 2, 230, temp, 1, 20);

          glColor4f(1, 1, 1, 1);
        }
      }

      if (showHelp && spritesLoaded) {
        glColor4f(1, 1, 1, 0.9f);
        titlehelp.draw(80, 78);

        switch (difficulty) {
          case 0:
            levelsEASY.draw(251, 177);
            break;
          case 1:
            levelsNORMAL.draw(251, 177);
            break;
          case 2:
            levelsHARD.draw(251, 177);
            break;
          case 3:
            levelsCHAMPIONSHIP.draw(251, 177);
            break;
          case 4:
            levelsCUSTOM.draw(251, 177);
            break;
        }

        if (showQuit) {
          glBlendFunc(GL_SRC_ALPHA, GL_ONE);
          quit.draw(80, 256);
          glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        }

        glColor4f(1, 1, 1, 1);
      }

      if (showHighScore && spritesLoaded) {
        glColor4f(1, 1, 1, 0.9f);
        highscore.draw(20, 40);

        drawHighScore();

        glColor4f(1, 1, 1, 1);
      }

      if (showKeys && spritesLoaded) {
        glColor4f(1, 1, 1, 0.9f);
        keys.draw(20, 215);

        glColor4f(1, 1, 1, 1);
      }

      if (buttonPressed && canvasLoaded && chooseLevel <= unlocked[difficulty]) {
        // Pressing the button on the title screen starts the first level of the difficulty.
        if (chooseLevel == 0) {
          chooseLevel = getChooseLevel(1);
        }

        level = chooseLevel;

        if (musicIsPlaying) {
          music[currentMusic].stop();
        }

        // Maps levels onto music[1] to music[3]; music[0] is never loaded. Level 22 gives 22 % 3 +
        // 1 = 2.
        currentMusic = (level % 3) + 1;
        if (musicIsPlaying) {
          music[currentMusic].playAsMusic(1f, 0.2f, true);
        }

        showHelp = false;
        showHighScore = false;
        showKeys = false;

        showF1Timer = 0;

        men = 5;
        score = 0; // Initialize score
        state = gamestate.STARTING; // We are going to be ready to start
      }

      // LOADING 4rth TIME

      if (fourthTimeInMenu) {
        // The stages are tested fourth to first, so a flag raised by one stage is only seen on the
        // next frame and exactly one LOADING message is drawn per frame.
        glScalef(0.5f, 0.5f, 0.5f);

        glColor4f(1, 1, 0, 1);
        temp = "LOADING BACKGROUND";
        // Coordinates are in half-scale space, so (640, 900) is screen (320, 450). Subtracting
        // half the unscaled width (length × 10) centres the text on 640.
        drawString(640 - (temp.length() * 20) / 2, 900, temp, 1, 20);

        glColor4f(1, 1, 1, 1);
        glScalef(1, 1, 1);

        generateCanvasTiles = true;

        fourthTimeInMenu = false;
      }

      // LOADING 3rd TIME

      if (thirdTimeInMenu) {
        glScalef(0.5f, 0.5f, 0.5f);

        glColor4f(1, 1, 0, 1);
        temp = "LOADING SPRITES";
        drawString(640 - (temp.length() * 20) / 2, 900, temp, 1, 20);

        glColor4f(1, 1, 1, 1);
        glScalef(1, 1, 1);

        loadSprites = true;

        thirdTimeInMenu = false;
        fourthTimeInMenu = true;
      }

      // LOADING 2nd TIME

      if (secondTimeInMenu) {
        // Axes are sampled once during loading. Any non-zero reading at rest turns on calibration,
        // which blocks left/right level selection until both axes read exactly 0.
        joyX = joystick.getXAxisValue();
        joyY = joystick.getYAxisValue();

        if (joyX != 0 || joyY != 0) {
          calibrate = true;
        }

        glScalef(0.5f, 0.5f, 0.5f);

        glColor4f(1, 1, 0, 1);
        temp = "LOADING LEVELS";
        drawString(640 - (temp.length() * 20) / 2, 900, temp, 1, 20);

        glColor4f(1, 1, 1, 1);
        glScalef(1, 1, 1);

        generateBackgrounds = true;

        secondTimeInMenu = false;
        thirdTimeInMenu = true;
      }

      // LOADING 1st TIME

      if (firstTimeInMenu) {
        glScalef(0.5f, 0.5f, 0.5f);

        glColor4f(1, 1, 0, 1);
        temp = "LOADING SOUND";
        drawString(640 - (temp.length() * 20) / 2, 900, temp, 1, 20);

        glColor4f(1, 1, 1, 1);
        glScalef(1, 1, 1);

        firstTimeInMenu = false;
        secondTimeInMenu = true;
      }

      // JOYSTICK CALIBRATION
      if (canvasLoaded && calibrate == true) {
        glScalef(0.5f, 0.5f, 0.5f);

        glColor4f(1, 1, 0, 1);
        temp = "PLEASE MOVE YOUR JOYSTICK OR GAMEPAD IN ALL DIRECTIONS";
        drawString(640 - (temp.length() * 20) / 2, 900, temp, 1, 20);

        glColor4f(1, 1, 1, 1);
        glScalef(1, 1, 1);

        joyX = joystick.getXAxisValue();
        joyY = joystick.getYAxisValue();

        if (joyX == 0 && joyY == 0) {
          calibrate = false;
        }
      }

      // F1 HELP TEXT

      if (calibrate == false && showF1Timer > 0 && showF1Timer < 180) {
        glScalef(0.5f, 0.5f, 0.5f);

        glColor4f(1, 1, 0, 1);
        temp = "PRESS F1 FOR HELP";
        drawString(640 - (temp.length() * 20) / 2, 900, temp, 1, 20);

        glColor4f(1, 1, 1, 1);
        glScalef(1, 1, 1);

        showF1Timer++;
      }

      // LOAD NEW LEVELS

      if (loadLevels) {
        // Load background
        loadBackgrounds();

        loadLevels = false;
      }

      if (loadingLevels) {
        glScalef(0.5f, 0.5f, 0.5f);

        glColor4f(1, 1, 0, 1);
        temp = "LOADING LEVELS";
        drawString(640 - (temp.length() * 20) / 2, 900, temp, 1, 20);

        glColor4f(1, 1, 1, 1);
        glScalef(1, 1, 1);

        loadLevels = true;
      }
    } else if (state == gamestate.HIGHSCORE) {
      // Draw the level
      glColor4f(1, 1, 1, 0.2f);
      canvas.draw(0, 0);
      glColor4f(1, 1, 1, 1);

      background[level].draw(40, 40);
      drawInfo();
      drawTreasure();

      drawDig();
      if (exitIsShown) {
        drawExit();
      }

      // Paint the entities (runner, guards, holes...)
      for (Entity entity : entities) {
        entity.draw();
      }

      // Draw the highscore
      glColor4f(1, 1, 1, 0.9f);
      highscore.draw(20, 40);

      drawHighScore();
      glColor4f(1, 1, 1, 1);
    } else if (state == gamestate.KEYS) {
      glColor4f(1, 1, 1, 0.2f);
      canvas.draw(0, 0);
      glColor4f(1, 1, 1, 1);

      background[level].draw(40, 40);
      drawInfo();
      drawTreasure();

      drawDig();
      if (exitIsShown) {
        drawExit();
      }

      // Paint the entities (runner, guards, holes...)
      for (Entity entity : entities) {
        entity.draw();
      }

      // Help
      glColor4f(1, 1, 1, 0.9f);
      keys.draw(20, 215);
      glColor4f(1, 1, 1, 1);

      if (leftPressed || rightPressed) {
        showKeys = false;
        state = gamestate.STARTED;
      }
    } else if (state == gamestate.STARTING) {
      // Prepare the level we are going to play
      initializeLevel();

      // Every start or restart goes to PAUSED, where the runner flickers until a direction is
      // pressed.
      state = gamestate.PAUSED;
    } else if (state == gamestate.CLEARED) {
      // Draw the level and runner etc..and add score each cycle
      if (clearedTimer % 5 == 0) {
        // The cleared screen lasts while clearedTimer runs 0–70, 71 frames. Adding 100 points on
        // every fifth frame gives 15 × 100 = 1500 bonus points per cleared level.
        score += 100;
      }

      glColor4f(1, 1, 1, 0.2f);
      canvas.draw(0, 0);
      glColor4f(1, 1, 1, 1);

      background[level].draw(40, 40);
      drawInfo();

      drawDig();
      drawExit();

      for (Entity entity : entities) {
        entity.draw();
      }

      // Increment timer used to prepare for next level
      clearedTimer++;
      if (clearedTimer > 70) {
        clearedTimer = 0;
        // Goto next level when cleared >70 timer
        level = getChooseLevel(level + 1); // Goto the next level
        // Past the last level of a difficulty, getChooseLevel wraps to 0, which moves play on to
        // the next difficulty. Custom (4) is skipped when it holds only the 0 entry, and after
        // custom play wraps to easy, resuming at that difficulty's first real level.
        if (level == 0) {
          difficulty++;

          if (difficulty == 4 && levels[4].length == 1) {
            difficulty++;
          }

          if (difficulty > 4) {
            difficulty = 0;
          }

          if (!backgroundsLoaded[difficulty]) {
            loadBackgrounds();
          }

          level = levels[difficulty][1];
        }

        chooseLevel = level;

        // unlocked stores a level number, not an index, so the ascending list order makes
        // "greater" mean "further on". Progress is saved at once.
        if (level > unlocked[difficulty]) {
          unlocked[difficulty] = level;
          highScoreWrite();
        }

        if (musicIsPlaying) {
          music[currentMusic].stop();
        }

        currentMusic = (level % 3) + 1;
        if (musicIsPlaying) {
          music[currentMusic].playAsMusic(1f, 0.2f, true);
        }

        // Each cleared level grants one extra life.
        men++;
        state = gamestate.STARTING;
      }
    } else if (state == gamestate.PAUSED) {
      pauseTimer++;

      // Draw the level
      glColor4f(1, 1, 1, 0.2f);
      canvas.draw(0, 0);
      glColor4f(1, 1, 1, 1);

      background[level].draw(40, 40);
      drawInfo();
      drawTreasure();

      drawDig();
      if (exitIsShown) {
        drawExit();
      }

      // Flicker the runner
      for (Entity entity : entities) {
        if (entity instanceof Runner) {
          // pauseTimer counts to 5 and the runner is drawn only on that frame, so it shows one
          // frame in five.
          if (pauseTimer == 5) {
            pauseTimer = 0;
            entity.draw();
          }
        } else {
          entity.draw();
        }
      }

      if (showHelp) {
        glColor4f(1, 1, 1, 0.9f);
        help.draw(120, 63);

        glColor4f(1, 1, 1, 1);
        glScalef(0.66f, 0.66f, 0.66f);

        retro.draw(630, 127);
        glScalef(1, 1, 1);
      }

      if (showHighScore) {
        glColor4f(1, 1, 1, 0.9f);
        highscore.draw(20, 40);

        drawHighScore();
        glColor4f(1, 1, 1, 1);
      }

      if (showKeys) {
        glColor4f(1, 1, 1, 0.9f);
        keys.draw(20, 215);
        glColor4f(1, 1, 1, 1);
      }

      // Check if any key is pressed and pause off
      if (leftPressed || rightPressed || upPressed || downPressed) {
        state = gamestate.STARTED;
      }
    } else if (state == gamestate.HELP) {
      // Draw the level
      glColor4f(1, 1, 1, 0.2f);
      canvas.draw(0, 0);
      glColor4f(1, 1, 1, 1);

      background[level].draw(40, 40);
      drawInfo();
      drawTreasure();

      drawDig();
      if (exitIsShown) {
        drawExit();
      }

      // Paint the entities (runner, guards, holes...)
      for (Entity entity : entities) {
        entity.draw();
      }

      // Help
      glColor4f(1, 1, 1, 0.9f);
      help.draw(120, 63);

      glColor4f(1, 1, 1, 1);
      glScalef(0.66f, 0.66f, 0.66f);

      retro.draw(630, 127);
      glScalef(1, 1, 1);

      // Check if any key is pressed and pause off
      if (leftPressed || rightPressed) {
        state = gamestate.STARTED;
      }
    } else if (state == gamestate.STARTED) {
      glColor4f(1, 1, 1, 0.2f);
      canvas.draw(0, 0);
      glColor4f(1, 1, 1, 1);

      background[level].draw(40, 40);
      drawInfo();
      drawTreasure();

      drawDig();
      if (exitIsShown) {
        drawExit();
      }

      // Set runner movement depending on the user choice
      runner.setHorizontalMovement(0); // By default stand still
      runner.setVerticalMovement(0);

      resetX = 0;
      if (leftPressed && !rightPressed) {
        runner.setHorizontalMovement(-runner.moveSpeed);
      } else if (rightPressed && !leftPressed) {
        runner.setHorizontalMovement(runner.moveSpeed);
      }

      if (upPressed && !downPressed) {
        runner.setVerticalMovement(-runner.moveSpeed);
      } else if (downPressed && !upPressed) {
        runner.setVerticalMovement(runner.moveSpeed);
      }

      // Update the guard movements
      for (Entity entity : entities) {
        if (entity instanceof Guard) {
          entity.determineRoute();
        }
      }

      for (Entity entity : entities) {
        if (entity.falling) {
          if (entity instanceof Runner) {
            resetX = runner.getHorizontalMovement();

            // Any falling entity, guard or runner, falls at the runner's speed (140), not its own.
            entity.setVerticalMovement(runner.moveSpeed);
          } else {
            entity.setVerticalMovement(runner.moveSpeed);
          }
          entity.setHorizontalMovement(0);
        }
      }

      // Runs once per level start. If startWithFall reports it for this level, the runner begins
      // by falling instead of standing.
      if (firstMove) {
        firstMove = false;
        if (runner.startWithFall(levelObj.getLevel(level))) {
          runner.setHorizontalMovement(0);
          runner.setVerticalMovement(runner.moveSpeed);
        }
      }

      if (runner.falling) {
        if (!fallingIsPlaying) {
          FALLING.playAsSoundEffect(1.0f, 1.0f, false);
          fallingIsPlaying = true;
        }
      } else {
        if (fallingIsPlaying) {
          FALLING.stop();
          fallingIsPlaying = false;
        }
      }

      if (buttonPressed) {
        tryToDig = true;
      }

      /**
       * Using 3 sub loops so that things move smooth, basicly we just split
       * the movement into 3 steps
       */
      for (stepInMoveLoop = 0; stepInMoveLoop < 3; stepInMoveLoop++) {
        // Loop through all the entities / sprites and move them - one third of
        // a movement each step seems ok for this game
        for (Entity entity : entities) {
          // Movement is split into thirds of delta, with collisions checked after each third. With
          // delta capped at 22 ms an entity moves at most about 7 ms worth between checks; delta
          // 18 gives three 6 ms steps.
          entity.move(delta / 3.0f);
        }

        // Check surroundings of all characters to trigger sound and dig
        // animation
        for (Entity entity : entities) {
          // Check if all gold is collected
          entity.checkCollision();
          // Clearing stops the entity loop here; the check after it skips the remaining substeps.
          if (levelCleared) {
            CLEARED.playAsSoundEffect(1.0f, 1.0f, false);
            state = gamestate.CLEARED;
            break;
          }

          if (!caught) {
            // Play dig effect or pick-up gold sound if a entity
            // digs or picks up gold
            if (runner.foundTreasure) {
              // foundTreasureIsPlaying latches a pickup. Collision is checked for every entity in
              // every substep, so without it the 250 points would be added repeatedly while
              // runner.foundTreasure stays set.
              if (!foundTreasureIsPlaying) {
                TREASURE.playAsSoundEffect(1.0f, 1.0f, false);
                foundTreasureIsPlaying = true;
                score += 250;
              }
            } else {
              foundTreasureIsPlaying = false;
            }

            if (digging) {
              if (!diggingIsPlaying) {
                DIG.playAsSoundEffect(1.0f, 1.0f, false);
                diggingIsPlaying = true;
              }
              // stop runner
              runner.setHorizontalMovement(0);
            } else {
              diggingIsPlaying = false;
            }
          } else {
            // We have been captured, play sound, check men and possible
            // highscore
            // and reset

            CAUGHT.playAsSoundEffect(1.0f, 1.0f, false);
            men--;
            if (men == 0) {
              // Check if the score should be added to the highscore list
              highScoreCheck();
              state = gamestate.HIGHSCORE;
            } else {
              state = gamestate.STARTING;
            }

            // This break and the caught check below make a capture cost exactly one life, even
            // though more entities and substeps would follow.
            break;
          }
        }

        if (caught || levelCleared) {
          break;
        }
      }

      // Draw all the entities / sprites
      for (Entity entity : entities) {
        entity.draw();
      }

      // The exit appears once the treasure count reaches 0; a map with no 'T' shows it on the
      // first playing frame. exitIsShown limits the sound and map change to once per level.
      if (treasureTotal == 0 && !exitIsShown) {
        EXIT.playAsSoundEffect(1.0f, 1.0f, false);

        exitIsShown = true;
        updateMapWithExit();
      }
    }
  }

  /**
   * Returns null when the sound cannot be loaded; the error is only printed.
   */
  public Audio getSound(String sound) {
    Audio temp = null;
    try (InputStream stream = Game.class.getClassLoader().getResourceAsStream("sounds/" + sound)) {
      BufferedInputStream bis = new BufferedInputStream(stream);
      temp = AudioLoader.getAudio("WAV", bis);
    } catch (IOException e) {
      e.printStackTrace();
    } catch (Exception e) {
      System.out.println(sound + " not found");
      e.printStackTrace();
    }

    return temp;
  }

  /**
   * Grab the input data, stored in the member vars leftPressed/rightPressed
   * and interrupt (SPACE -> dig sound)
   */
  private void getInput() {
    // Reset the input states
    leftPressed = false;
    rightPressed = false;
    upPressed = false;
    downPressed = false;
    buttonPressed = false;

    // Check input
    if (useJoystick) {
      buttonPressed = joystick.isButtonPressed(0);
      joyX = joystick.getXAxisValue();
      joyY = joystick.getYAxisValue();

      if (joyX < -0.5f) {
        leftPressed = true;
      } else if (joyX > 0.5f) {
        rightPressed = true;
      }

      if (joyY < -0.5f) {
        upPressed = true;
      } else if (joyY > 0.5f) {
        downPressed = true;
      }

      // A joystick press is accepted only after buttonTimer has run up to 25, so at most once
      // every 25 frames. The raw button state is not passed on; only the timer decides below.
      if (buttonTimer < 25) {
        buttonTimer++;
      }

      if (buttonPressed == true && buttonTimer == 25) {
        buttonTimer = 0;
        buttonActivated = false;
      }

      buttonPressed = false;

      // After a press restarts the timer at 0, the dig fires on frame 1 or 2 if left or right is
      // held then, and buttonActivated stops a second firing. Otherwise it fires on frame 3 with
      // no direction.
      if (buttonTimer == 3 && buttonActivated == false) {
        buttonPressed = true;
      } else if ((buttonTimer > 0 && buttonTimer < 3) && buttonActivated == false
          && (leftPressed || rightPressed)) {
        buttonPressed = true;
        buttonActivated = true;
      }
    }

    if (Keyboard.isKeyDown(Keyboard.KEY_LEFT)) {
      leftPressed = true;
    }

    if (Keyboard.isKeyDown(Keyboard.KEY_RIGHT)) {
      rightPressed = true;
    }

    if (Keyboard.isKeyDown(Keyboard.KEY_UP)) {
      upPressed = true;
    }

    if (Keyboard.isKeyDown(Keyboard.KEY_DOWN)) {
      downPressed = true;
    }

    // Held arrow keys are polled above. This loop handles one-shot presses from the event queue,
    // key-down events only.
    while (Keyboard.next()) {
      if (Keyboard.getEventKeyState()) {
        // In the high-score state keys are taken as characters, so drawHighScore can consume key
        // as typed initials; the switch below is not reached in this state.
        if (state == gamestate.HIGHSCORE) {
          key = Keyboard.getEventCharacter();
          // 13 is carriage return (Enter). It saves the table only if a new entry exists, then
          // returns to the menu.
          if (key == 13) {
            // Write the highscore
            if (highScoreNew > 0) {
              highScoreWrite();
            }
            highScoreNew = 0;
            state =
                gamestate.MENU;
            showSplash = true;
          }

          // With no entry being typed, arrows, the button, h, space (32) or Esc (27) close the
          // table: back to the menu when no lives remain, otherwise back into play. Keys without a
          // character (key 0) are checked for F1, others for K.
          if (highScoreNew == 0) {
            if (leftPressed || rightPressed || joystick.isButtonPressed(0)
                || key == 'h' || key == 32
                || key == 27) {
              key = 0;

              showHighScore =
                  false;
              if (men == 0) {
                state = gamestate.MENU;
                showSplash = true;
              } else {
                state =
                    gamestate.STARTED;
              }
            } else if (key == 0) {
              eventKey = Keyboard.getEventKey();

              if (eventKey == Keyboard.KEY_F1) {
                state = gamestate.HELP;
              }
            } else {
              eventKey = Keyboard.getEventKey();

              if (eventKey == Keyboard.KEY_K) {
                state = gamestate.KEYS;
              }
            }

          }
        } else {
          int eventKey = Keyboard.getEventKey();

          switch (eventKey) {
            case Keyboard.KEY_Q:
              quitGame = true;

              if (state == gamestate.STARTED || state == gamestate.PAUSED) {
                state = gamestate.MENU;
              }
              break;

            case Keyboard.KEY_R:
              if (state == gamestate.STARTED) {
                men--;

                if (men == 0) {
                  // Check if the score should be added to the highscore list
                  highScoreCheck();
                  state = gamestate.HIGHSCORE;
                } else {
                  state = gamestate.STARTING;
                }
              }
              break;

            case Keyboard.KEY_P:
              if (state == gamestate.PAUSED) {
                pauseTimer = 0;
                state = gamestate.STARTED;
              } else if (state == gamestate.STARTED) {
                state = gamestate.PAUSED;
              }
              break;

            case Keyboard.KEY_F:
              try {
                fullscreen = !fullscreen;
                Display.setFullscreen(fullscreen);
                Mouse.setGrabbed(fullscreen);

                if (!fullscreen) {
                  Mouse.setCursorPosition(639, 0);
                }
                configObj.write();
              } catch (LWJGLException e) {
                e.printStackTrace();
              }
              break;

            case Keyboard.KEY_H:
              showQuit = false;

              if (state == gamestate.STARTED) {
                state = gamestate.HIGHSCORE;
              } else if (state == gamestate.HELP || state == gamestate.KEYS) {
                state = gamestate.HIGHSCORE;
              } else if (state == gamestate.PAUSED || state == gamestate.MENU) {
                showHighScore =
                    !showHighScore;

                if (showHighScore == true) {
                  showHelp =
                      false;
                  showKeys =
                      false;
                }
              }
              break;
            case Keyboard.KEY_F1:
              showQuit = false;

              if (state == gamestate.HELP) {
                state =
                    gamestate.STARTED;
              } else if (state == gamestate.STARTED || state == gamestate.KEYS) {
                state =
                    gamestate.HELP;
              } else if (state == gamestate.PAUSED || state == gamestate.MENU) {
                showHelp = !showHelp;
                if (showHelp == true) {
                  showHighScore =
                      false;
                  showKeys =
                      false;
                }
              }
              break;

            case Keyboard.KEY_K:
              if (state == gamestate.STARTED) {
                state =
                    gamestate.KEYS;
              } else if (state == gamestate.HELP || state == gamestate.HIGHSCORE) {
                state =
                    gamestate.KEYS;
              } else if (state == gamestate.PAUSED || state == gamestate.MENU) {
                showKeys = !showKeys;
                if (showKeys == true) {
                  showHelp =
                      false;
                  showHighScore =
                      false;
                }
              }
              break;

            case Keyboard.KEY_M:
              if (musicIsPlaying) {
                music[currentMusic].stop();
              } else {
                music[currentMusic].playAsMusic(1f, 0.2f, true);
              }
              musicIsPlaying = !musicIsPlaying;
              configObj.write();
              break;

            case Keyboard.KEY_Z:
              buttonPressed = true;
              tryToDigLeft = true;
              break;

            case Keyboard.KEY_X:
              buttonPressed = true;
              tryToDigRight = true;
              break;

            case Keyboard.KEY_T:
              if (Keyboard.isKeyDown(Keyboard.KEY_LCONTROL)) {
                showDebug = !showDebug;
              }
              break;

            case Keyboard.KEY_U:
              // Ctrl+Shift+U unlocks up to the last level of the current difficulty. It is saved
              // only with the next high-score write.
              if (Keyboard.isKeyDown(Keyboard.KEY_LCONTROL)) {
                if (Keyboard.isKeyDown(Keyboard.KEY_LSHIFT)) {
                  // Unlock all levels
                  unlocked[difficulty] = levels[difficulty][levels[difficulty].length - 1];
                }
              }
              break;

            case Keyboard.KEY_ESCAPE:

              showQuit = false;

              if (state == gamestate.STARTED || (state == gamestate.PAUSED && !(showHelp || showHighScore || showKeys))) {
                state = gamestate.MENU;
                showSplash = true;
              } else if (state == gamestate.HELP) {
                state = gamestate.STARTED;
              } else if (state == gamestate.HIGHSCORE) {
                state = gamestate.STARTED;
              } else if (state == gamestate.KEYS) {
                state = gamestate.STARTED;
              } else if ((state == gamestate.MENU || state == gamestate.PAUSED)
                  && (showHelp || showHighScore || showKeys)) {
                showHelp = false;
                showHighScore =
                    false;
                showKeys = false;
              } else if (state == gamestate.MENU && (!(showHelp || showHighScore || showKeys))
                  && showSplash) {
                showHelp = true;
                showQuit = true;
              } else if (state == gamestate.MENU && !showSplash) {
                chooseLevel = 0;
                showSplash = true;
              } else {
                key = 27;
              }

              break;

            case Keyboard.KEY_SPACE:
              buttonPressed = true;
              break;

            case Keyboard.KEY_RETURN:
              if (showQuit) {
                quitGame = true;
              }

              break;

            case Keyboard.KEY_L:
              // Changing difficulty only raises loadingLevels. The message is drawn this frame and
              // loadBackgrounds runs on the next (via loadLevels), which clears loadingLevels and
              // so lets L be pressed again.
              if (state == gamestate.MENU && canvasLoaded && !loadingLevels) {
                difficulty++;

                if (difficulty == 4 && levels[4].length == 1) {
                  difficulty++;
                }

                if (difficulty > 4) {
                  difficulty = 0;
                }

                chooseLevel = 0;
                showSplash = true;
                showHelp = true;
                showHighScore = false;
                showKeys = false;

                showF1Timer = 0;

                if (!backgroundsLoaded[difficulty]) {
                  loadingLevels = true;
                }
              }
              break;
          }
        }
      }
    }

    // The joystick is read only by polling, so its event queue is emptied every frame.
    Controllers.clearEvents();
  }

  /**
   * Used to control the game speed It measures the time we have used to
   * process the last step and figures out how many milliseconds we must
   * move based on that
   */
  private void getTimeDelta() {
    // work out how long its been since the last update, this
    // will be used to calculate how far the entities should
    // move this loop
    delta = getTime() - lastLoopTime;
    // A stalled frame (e.g. 200 ms) moves entities as if 22 ms had passed instead of making one
    // large jump.
    if (delta > 22) {
      delta = 22;
    }
    lastLoopTime = getTime();

    // Update the frame-rate
    lastFpsTime += delta;
    fps++;
    if (lastFpsTime >= 1000) {
      // Update frame-rate
      lastFpsTime = 0;
      fps = 0; // Reset the FPS counter
    }
  }

  /**
   * Draw the treasure for a given level, method keeps looping through the array
   * string and gets some information about how the level should look like
   */
  private void drawTreasure() {
    String map = levelObj.getLevel(level); // get level, HACK
    int x = 40;
    int y = 40;

    for (int i = 0; i < map.length(); i++) {
      char item = map.charAt(i);

      // Decide if we should draw treasure or not
      if (item == '\n') {
        y += 22;
        x = 40;
      } else {
        if (item == 'T') {
          treasure.draw(x, y);
        }

        x += 20;
      }
    }
  }

  /**
   * Draw the diggable tile if the user tries to dig for a given level
   */
  private void drawDig() {
    String map = levelObj.getLevel(level); // get level, HACK
    int x = 40;
    int y = 40;

    for (int i = 0; i < map.length(); i++) {
      char item = map.charAt(i);

      // Decide if we should draw the dug tile
      if (item == '\n') {
        y += 22;
        x = 40;
      } else {
        if (item == 'D' || item == 'G') {
          glColor4f(0.2f, 0.2f, 0.2f, 1);
          // i is the position in the level string, newlines included, which is how loadCanvas
          // numbered the tiles. This only lines up while every row is exactly 28 tiles wide.
          canvasTile[i].draw(x, y);
          glColor4f(1, 1, 1, 1);
        }
        x += 20;
      }
    }
  }

  /**
   * Draw the exit
   */
  private void drawExit() {
    // The working map loses its 'E's once the exit opens, so exit positions come from the original
    // map.
    String map = levelObj.getLevelOriginal(level); // get level, HACK
    int x = 40;
    int y = 40;

    for (int i = 0; i < map.length(); i++) {
      char item = map.charAt(i);

      // Decide if we should draw the exit
      if (item == '\n') {
        y += 22;
        x = 40;
      } else {
        if (item == 'E') {
          exit.draw(x, y);
        }
        x += 20;
      }
    }
  }

  /**
   * Update the level map used a in the collision detection and draw exit methods
   */
  private void updateMapWithExit() {
    // Exit tiles become ladders ('H') in the working map so later map reads treat them as ladders.
    // drawExit reads the original map because this one no longer has 'E'.
    String map = levelObj.getLevel(level); // get level, HACK

    // Turn every exit tile into a ladder
    for (int i = 0; i < map.length(); i++) {
      char item = map.charAt(i);
      if (item == 'E') {
        map = updateMap(map.substring(0, i) + "H" + map.substring(i + 1));
      }
    }
  }

  private boolean setDisplayMode() {
    try {
      DisplayMode mode = null;
      DisplayMode[] modes = Display.getAvailableDisplayModes();

      for (DisplayMode candidate : modes) {
        if (candidate.getWidth() == width && candidate.getHeight() == height
            && candidate.getFrequency() == 60) {
          mode = candidate;
          break;
        }
      }

      // Without that mode, a 640x480 window: LWJGL takes only a listed mode full screen.
      if (mode == null) {
        mode = new DisplayMode(width, height);
        System.out.println("Unable to enter fullscreen, continuing in windowed mode");
      }
      Display.setDisplayMode(mode);
      return mode.isFullscreenCapable();
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println("Unable to enter fullscreen, continuing in windowed mode");
    }
    return false;
  }

  /**
   * Used to get the current time for the timer function ( game speed )
   *
   * @return the system time in milliseconds
   */
  public static long getTime() {
    // Converts timer ticks to milliseconds. Multiplying first keeps precision: 1,234,567 ticks at
    // 1,000,000 per second gives 1234 ms, while dividing first would give 1000.
    return (Sys.getTime() * 1000) / timerTicksPerSecond;
  }

  /**
   * Only characters with a loaded glyph may be passed: codes 33–41, '-', '.', '/', digits and A–Z.
   * Anything else finds a null font slot, and codes of 128 or more are beyond the array.
   */
  public void drawString(int x, int y, String str, int fontnr, int spacing) {
    for (int i = 0; i < str.length(); i++) {
      if (fontnr == 1) {
        char c = str.charAt(i);

        if (c != 32) {
          font[c].draw(x + i * spacing, y);
        }
      } else {
        char c = str.charAt(i);

        if (c != 32) {
          // Font set 2 draws digits with the glyphs stored at 32–41, the codes 16 below: '7' (55)
          // uses slot 39. Spaces are skipped first, so slot 32 serves only as '0' here.
          if (c >= 48 && c <= 57) {
            c = (char) (c - 16);
          }
          font[c].draw(x + i * spacing, y);
        }
      }
    }
  }

  /**
   * Draw the game information to the canvas: score, men and level
   */
  private void drawInfo() {
    String str = "" + score;
    drawString(280 - str.length() * 20, 408, str, 2, 20);

    str = "" + men;
    drawString(420 - str.length() * 20, 408, str, 2, 20);

    str = "" + level;
    drawString(600 - str.length() * 20, 408, str, 2, 20);
  }

  /**
   * Draw the high score table and process the input of new initials
   */
  private void drawHighScore() {
    String str;
    String backup = "";
    boolean showCursor = false;

    cursorTimer++;
    // cursorTimer runs 1 to 16 and wraps. The cursor shows for values 8–15, so it is on for 8 of
    // every 16 frames.
    if (cursorTimer % 16 > 7) {
      showCursor = true;
    }

    if (cursorTimer == 16) {
      cursorTimer = 0; // Reset the timer
    }

    // key_pos counts typed initials, 0 to 3. Once three are typed, further characters replace the
    // third.
    if (this.highScoreNew > 0) {
      if (key != 0) { // Check if the letters should be processed
        if ((key >= 'a' && key <= 'z') || (key >= '0' && key <= '9') || key == 32
            || key == '.') { // Check if it was a valid alphabet
          // if a letter, make it uppercase
          if (key >= 'a' && key <= 'z') {
            // The font has only upper-case glyphs (65–90), so lower case is shifted by 32: 'a'
            // (97) becomes 'A' (65).
            key -= 32;
          }

          // Save the new letter
          if (key_pos < 3) {
            // Assign one of the three letters
            this.highScoreInitials[this.highScoreNew] =
                this.highScoreInitials[this.highScoreNew] + String.format("%c", key);
            key_pos++;
          } else {
            // Replace one of the 3 characters
            this.highScoreInitials[this.highScoreNew] =
                this.highScoreInitials[this.highScoreNew].substring(0, 2)
                    + String.format("%c", key);
          }
        }
        // Code used to remove a character if backspace is presed
        else if (key == 8) {
          key = 0;
          if (key_pos == 3) {
            // Replace last character
            key_pos = 2;
            this.highScoreInitials[this.highScoreNew] =
                this.highScoreInitials[this.highScoreNew].substring(0, key_pos);
          } else if (key_pos > 0) {
            // Remove last character
            key_pos--;
            this.highScoreInitials[this.highScoreNew] =
                this.highScoreInitials[this.highScoreNew].substring(0, key_pos);
          }
        }

        key = 0; // Reset action
      }

      if (showCursor) {
        // The cursor is spliced into the stored initials as '/' only for drawing. backup is
        // restored after the table is drawn, so the saved entry never contains it.
        backup = this.highScoreInitials[this.highScoreNew]; // Store variable
        if (key_pos < 3) {
          this.highScoreInitials[this.highScoreNew] =
              this.highScoreInitials[this.highScoreNew].substring(0, key_pos);

          this.highScoreInitials[this.highScoreNew] += '/';
          this.highScoreInitials[this.highScoreNew] +=
              this.highScoreInitials[this.highScoreNew].substring(key_pos, this.highScoreInitials[this.highScoreNew].length() - 1);
        } else {
          this.highScoreInitials[this.highScoreNew] = this.highScoreInitials[this.highScoreNew].substring(0, 2);
          this.highScoreInitials[this.highScoreNew] += '/';
        }
      }
    }

    // Draw header
    drawString(120, 66, "LODE RUNNER HIGH SCORES", 1, 20);
    drawString(120, 132, "INITIALS LEVEL  SCORE", 1, 20);
    drawString(120, 154, "----------", 1, 16);
    drawString(300, 154, "------", 1, 16);
    drawString(420, 154, "----------", 1, 16);

    // Draw initials
    for (int i = 1; i <= 10; i++) {
      // Rows start at y 176 and step 22 px: row 10 is at 176 + 9 × 22 = 374, the y used for the
      // separate "10" line below.
      str = ".    " + highScoreInitials[i] +
          "                 ";
      drawString(80, 176 + (i - 1) * 22, str, 1, 20);
    }

    // Draw levels and score
    for (int i = 1; i < 10; i++) {
      str = i + "            " + String.format("%03d", highScoreLevel[i]) +
          "  " + String.format("%08d", highScore[i]);

      drawString(60, 176 + (i - 1) * 22, str, 2, 20);
    }

    // Rank 10 has two digits, so its line starts 20 px further left (x 40 instead of 60) to keep
    // the columns aligned. Values are zero-padded: level 7 prints 007, score 1500 prints 00001500.
    str = "10            " + String.format("%03d", highScoreLevel[10]) +
        "  " + String.format("%08d", highScore[10]);

    drawString(40, 374, str, 2, 20);

    // Remove the cursor again
    if (showCursor && this.highScoreNew > 0) {
      this.highScoreInitials[this.highScoreNew] = backup; // Restore variable
    }
  }

  /**
   * Updates the level map given certain conditions action/caught We update the
   * level map(string) and print it to the screen to draw where the user resides
   *
   * @return the updated level map
   */
  private String updateMap(String str) {
    levelObj.updateLevel(level, str);
    return levelObj.getLevel(level);
  }

  /**
   * Read the high scores and unlocked levels from highscore.dat
   */
  private void highScoreRead() {
    // Read highscore
    // File layout, which must match highScoreWrite: ten records of (UTF initials, int level, int
    // score) for slots 1–10, then five ints of unlocked, one per difficulty.
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(
          // Load the file called highscore.dat
          new FileInputStream("highscore.dat")))) {

      // Move through the highscore array and read important data
      for (int i = 1; i <= 10; i++) {
        highScoreInitials[i] = in.readUTF();
        highScoreLevel[i] = in.readInt();
        highScore[i] = in.readInt();
      }

      unlocked[0] = in.readInt();
      unlocked[1] = in.readInt();
      unlocked[2] = in.readInt();
      unlocked[3] = in.readInt();
      unlocked[4] = in.readInt();
    } catch (FileNotFoundException e) {
      // Without a file the table is empty and each difficulty unlocks its first real level (index
      // 1). A custom list holding only the 0 entry unlocks 0.
      for (int i = 1; i <= 10; i++) {
        highScoreInitials[i] = "";
        highScoreLevel[i] = 0;
        highScore[i] = 0;
      }

      unlocked[0] = levels[0][1];
      unlocked[1] = levels[1][1];
      unlocked[2] = levels[2][1];
      unlocked[3] = levels[3][1];

      if (levels[4].length > 1) {
        unlocked[4] = levels[4][1];
      } else {
        unlocked[4] = levels[4][0];
      }

      return;
    } catch (IOException e) {
      // On a read error unlocked is reset; table slots read before the error keep their values
      // and the initials of unread slots are empty.
      for (int i = 1; i <= 10; i++) {
        if (highScoreInitials[i] == null) {
          highScoreInitials[i] = "";
        }
      }
      unlocked[0] = levels[0][1];
      unlocked[1] = levels[1][1];
      unlocked[2] = levels[2][1];
      unlocked[3] = levels[3][1];
      if (levels[4].length > 1) {
        unlocked[4] = levels[4][1];
      } else {
        unlocked[4] = levels[4][0];
      }
    }
  }

  /**
   * Save the high scores and unlocked levels to highscore.dat
   */
  private void highScoreWrite() {
    // Write highscore
    try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
          // Save the file called highscore.dat
          new FileOutputStream("highscore.dat")))) {

      // Move through the highscore array and write important data
      for (int i = 1; i <= 10; i++) {
        out.writeUTF(highScoreInitials[i]);
        out.writeInt(highScoreLevel[i]);
        out.writeInt(highScore[i]);
      }

      out.writeInt(unlocked[0]);
      out.writeInt(unlocked[1]);
      out.writeInt(unlocked[2]);
      out.writeInt(unlocked[3]);
      out.writeInt(unlocked[4]);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Method used to check if the user got a new high score, and which position
   */
  private void highScoreCheck() {
    // Check if this was a new highscore
    key_pos = 0;
    cursorTimer = 0;
    this.highScoreNew = 0;
    for (int i = 1; i <= 10; i++) {
      // Strict > means a tie never displaces an older entry, and a score of 0 never enters a table
      // of zeros. The first slot beaten takes the new score, the slots below shift down one, and
      // slot 10 drops off. highScoreNew stays 0 when nothing qualified.
      if (score > highScore[i]) {
        for (int j = 10; j >= i + 1; j--) {
          this.highScoreInitials[j] = this.highScoreInitials[j - 1];
          this.highScoreLevel[j] = this.highScoreLevel[j - 1];
          this.highScore[j] = this.highScore[j - 1];
        }
        this.highScoreInitials[i] = "";
        this.highScoreLevel[i] = level;
        this.highScore[i] = score;
        this.highScoreNew = i;
        break;
      }
    }
  }

  private void loadSounds() {
    // Load and setup our sounds
    try {
      for (int i = 1; i < 4; i++) {
        URL url =
            Game.class.getClassLoader().getResource("sounds/music" + i + ".mod");
        music[i] = AudioLoader.getStreamingAudio("MOD", url);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }

    FALLING = getSound("falling.wav");
    TREASURE = getSound("treasure.wav");
    DIG = getSound("dig.wav");
    EXIT = getSound("exit.wav");
    CAUGHT = getSound("caught.wav");
    CLEARED = getSound("cleared.wav");
  }

  private void loadBackgrounds() {

    if (levelObj.regenerateNeeded()) {
      // Load the tile images from the images folder
      url =
          Game.class.getClassLoader().getResource("images/brick.png");
      brick = new ImageIcon(url).getImage();

      url =
          Game.class.getClassLoader().getResource("images/ladder.png");
      ladder = new ImageIcon(url).getImage();

      url =
          Game.class.getClassLoader().getResource("images/solid.png");
      solid = new ImageIcon(url).getImage();

      url =
          Game.class.getClassLoader().getResource("images/bar.png");
      bar = new ImageIcon(url).getImage();

      url =
          Game.class.getClassLoader().getResource("images/info.png");
      info = new ImageIcon(url).getImage();
    }

    // Only the current difficulty's backgrounds are built; index 0, the menu entry, is skipped.
    for (int i = 1; i < levels[difficulty].length; i++) {
      background[levels[difficulty][i]] = new Sprite(this, "level" + levels[difficulty][i]);
    }

    // Marked per difficulty, so returning to a difficulty does not rebuild its backgrounds.
    backgroundsLoaded[difficulty] = true;
    loadingLevels = false;
  }

  private void loadSprites() {
    treasure = new Sprite(this, "treasure.png");
    exit = new Sprite(this, "ladder.png");

    help = new Sprite(this, "help.png");
    titlehelp = new Sprite(this, "titlehelp.png");
    quit = new Sprite(this, "quit.png");

    highscore = new Sprite(this, "highscore.png");

    canvas = new Sprite(this, "canvas.jpg");
    keys = new Sprite(this, "keys.png");

    levelsEASY = new Sprite(this, "easy.png");
    levelsNORMAL = new Sprite(this, "normal.png");
    levelsHARD = new Sprite(this, "hard.png");
    levelsCHAMPIONSHIP = new Sprite(this, "championship.png");
    levelsCUSTOM = new Sprite(this, "custom.png");

    url =
        Game.class.getClassLoader().getResource("images/sprites.png");
    spritesImage = new ImageIcon(url).getImage();
    graphicsSpritesImage.drawImage(spritesImage, 0, 0, null);

    frames_Rl[0] = new Sprite(this, "sprites_runner1l.png");
    frames_Rr[0] = new Sprite(this, "sprites_runner1r.png");
    frames_Rl[1] = new Sprite(this, "sprites_runner2l.png");
    frames_Rr[1] = new Sprite(this, "sprites_runner2r.png");
    frames_Rl[2] = new Sprite(this, "sprites_runner3l.png");
    frames_Rr[2] = new Sprite(this, "sprites_runner3r.png");

    frames_Rfalling_l = new Sprite(this, "sprites_runner_fall1.png");
    frames_Rfalling_r = new Sprite(this, "sprites_runner_fall2.png");

    frames_Rladder[0] = new Sprite(this, "sprites_runner_ladder1.png");
    frames_Rladder[1] = new Sprite(this, "sprites_runner_ladder2.png");

    frames_Rbar_l[0] = new Sprite(this, "sprites_runner_r1.png");
    // Bar frames 0 and 1 are shared by both directions; only the third differs.
    frames_Rbar_r[0] = frames_Rbar_l[0];
    frames_Rbar_l[1] = new Sprite(this, "sprites_runner_r2.png");
    frames_Rbar_r[1] = frames_Rbar_l[1];
    frames_Rbar_l[2] = new Sprite(this, "sprites_runner_r3l.png");
    frames_Rbar_r[2] = new Sprite(this, "sprites_runner_r3r.png");

    // Setup guards
    frames_l[0] = new Sprite(this, "sprites_guard1l.png");
    frames_r[0] = new Sprite(this, "sprites_guard1r.png");
    frames_l[1] = new Sprite(this, "sprites_guard2l.png");
    frames_r[1] = new Sprite(this, "sprites_guard2r.png");
    frames_l[2] = new Sprite(this, "sprites_guard3l.png");
    frames_r[2] = new Sprite(this, "sprites_guard3r.png");

    frames_falling_l = new Sprite(this, "sprites_guard_fall1.png");
    frames_falling_r = new Sprite(this, "sprites_guard_fall2.png");

    frames_ladder[0] = new Sprite(this, "sprites_guard_ladder1.png");
    frames_ladder[1] = new Sprite(this, "sprites_guard_ladder2.png");

    frames_bar_l[0] = new Sprite(this, "sprites_guard_r1.png");
    frames_bar_r[0] = frames_bar_l[0];
    frames_bar_l[1] = new Sprite(this, "sprites_guard_r2.png");
    frames_bar_r[1] = frames_bar_l[1];
    frames_bar_l[2] = new Sprite(this, "sprites_guard_r3l.png");
    frames_bar_r[2] = new Sprite(this, "sprites_guard_r3r.png");

    frames_Rdig_l[0] = new Sprite(this, "sprites_dig1_l.png");
    frames_Rdig_r[0] = new Sprite(this, "sprites_dig1_r.png");
    frames_Rdig_l[1] = new Sprite(this, "sprites_dig2_l.png");
    frames_Rdig_r[1] = new Sprite(this, "sprites_dig2_r.png");
    frames_Rdig_l[2] = new Sprite(this, "sprites_dig3_l.png");
    frames_Rdig_r[2] = new Sprite(this, "sprites_dig3_r.png");
    frames_Rdig_l[3] = new Sprite(this, "sprites_dig4_l.png");
    frames_Rdig_r[3] = new Sprite(this, "sprites_dig4_r.png");
    frames_Rdig_l[4] = new Sprite(this, "sprites_dig5_l.png");
    frames_Rdig_r[4] = new Sprite(this, "sprites_dig5_r.png");
    frames_Rdig_l[5] = new Sprite(this, "sprites_dig6_l.png");
    frames_Rdig_r[5] = new Sprite(this, "sprites_dig6_r.png");
    frames_Rdig_l[6] = new Sprite(this, "sprites_dig7_l.png");
    frames_Rdig_r[6] = new Sprite(this, "sprites_dig7_r.png");

    frames_Rfill[0] = new Sprite(this, "sprites_fill1.png");
    frames_Rfill[1] = new Sprite(this, "sprites_fill2.png");

    graphicsSpritesImage.dispose();
  }

  private void loadCanvas() {
    url =
        Game.class.getClassLoader().getResource("images/canvas.jpg");
    canvasImage = new ImageIcon(url).getImage();
    graphicsCanvasImage.drawImage(canvasImage, 0, 0, null);

    for (int i = 0; i < 16; i++) {
      for (int j = 0; j < 28; j++) {
        // Map rows are 28 tiles plus a newline, so a tile's position in the level string is row *
        // 29 + column. Numbering tiles the same way lets drawDig use the string index directly.
        // Row 2, column 5 is index 63; column 28 (the newline) stays null.
        int ij = i * 29 + j;
        canvasTile[ij] = new Sprite(this, "canvasTile" + ij);
      }
    }

    graphicsCanvasImage.dispose();
  }

  /**
   * Maps a requested level number onto levels[difficulty], which must be ascending with 0 at index
   * 0. An exact match is returned as is. Otherwise the direction is judged against the field
   * chooseLevel, so callers must keep that field equal to the current level. Moving down returns
   * the nearest lower entry, and -1 wraps to the last one. Moving up returns the next higher
   * entry, and anything past the last wraps to 0. With the easy list and chooseLevel 10: 9 gives
   * 5, 11 gives 11, 12 gives 15 and 79 gives 0.
   */
  private int getChooseLevel(int chooseLevel) {
    int i;

    for (i = 0; i < levels[difficulty].length; i++) {
      if (levels[difficulty][i] == chooseLevel) {
        return chooseLevel;
      }

      if (levels[difficulty][i] > chooseLevel) {
        break;
      }
    }

    if (chooseLevel < this.chooseLevel) {
      if (chooseLevel == -1) {
        // -1 is what pressing left on entry 0 asks for; it selects the last level instead of
        // indexing before the start.
        i = levels[difficulty].length;
      }
      return levels[difficulty][i - 1];
    } else {
      if (chooseLevel > levels[difficulty][levels[difficulty].length - 1]) {
        i = 0;
      }
      return levels[difficulty][i];
    }
  }

  /**
   * Starting point of the program. Here we just make a new instance of the game, try to init it and then call the gameLoop()
   * method keeps looping until the game exists
   *
   * @param args optional "-fullscreen" to start in fullscreen mode
   */

  public static void main(String[] args) {
    Game game = new Game(); // Make an instance of the game

    game.fullscreenArg =
        (args.length > 0 && "-fullscreen".equalsIgnoreCase(args[0]));

    game.initializeGame(); // Try to get everything ready

    game.gameLoop(); // Start the game running

    // Exit the game on finish
    System.exit(0);
  }
}
