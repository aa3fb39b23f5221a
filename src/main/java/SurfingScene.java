/*
 * Runs the surfing mini-game screen, which moves through these modes: surfer selection, a level
 * intro, the animated run, wipeouts that cost lives, a 90-second level clock, and then a quiz
 * result before the next level starts. update reads the keys for the current mode, then calls
 * render, which both draws the frame and advances all positions, so physics steps once per update.
 * Positions, speeds and angles are integers in fixed point with 12 fractional bits, and angles
 * index the 64-entry sine table. Score, key masks, shared images, dialog builders and menu
 * sub-state live on the GameScreen2 parent. loadMenuPath must run before layout.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Läuft während des Surfens.
 */
public final class SurfingScene implements GameScreen {

  /**
   * Loaded when the surfer choice is confirmed in update. sprSurfer is a vertical strip of nine
   * frames, each surferHeight tall, and boardWaterImage is drawn with the same frame offset
   * underneath it.
   */
  private Image sprSurfer, sprLife, sprTime, sprScore, sprNumbers, sprGameover, sprResultBanner,
  			tilOcean, tilSand, sprArrow, dlgMessage, dlgGo, boardWaterImage;
  /**
   * Indexed 0..9 by the landing lookup against combotypes, so each slot matches one combo message.
   */
  private Image combomsgs[] = new Image[10];
  private Image imgResult;
  // Punkte je Kombination aus Links- und Rechtsdrehungen
  private static final int combos[] = {
    10, 40, 90, 160, 250, 360,
    40, 90, 160, 250, 360, 490,
    90, 160, 250, 360, 490, 640,
    160, 250, 360, 490, 640, 810,
    250, 360, 490, 640, 810, 1000,
    360, 490, 640, 810, 1000, 1210 };
  // Punktgrenzen für die Kombo-Meldungen
  private int combotypes[] = { 0, 40, 90, 160, 250, 360, 490, 640, 810, 1000 };
  /**
   * Cloud and shadow images are loaded once in layout and drawn in every mode.
   */
  private Image imgCloudNear, imgCloudFar;
  private Image imgShadow;

  /**
   * Indexed by selectedSurfer when the choice is confirmed.
   */
  private static final String SURFER_PICS[] = {
  	  "/gfx/talan_01.png",
  	  "/gfx/stephen_03.png",
  	  "/gfx/kristin_07.png",
  	  "/gfx/trey_05.png" };
  /**
   * Idle sprites for the four selection slots; they are set to null on confirmation so the run
   * sprites can be loaded in their place.
   */
  private Image sprSurfieSelect[] = { null, null, null, null };
  /**
   * Slot the arrow rests on. The arrow slides toward targetSurfer, and input only moves
   * targetSurfer while arrowOffset is 0, so the two never differ by more than one.
   */
  private int selectedSurfer;
  /**
   * Pixel offset of the arrow during a slide; it is reset to 0 on reaching ±screenWidth/4, the
   * spacing between slots.
   */
  private int arrowOffset;
  private int targetSurfer;
  private GameScreen2 parent;
  private int screenWidth, screenHeight;
  /**
   * Height of one frame of sprSurfer, which is the image height divided by 9.
   */
  private int surferHeight;
  /**
   * Set by update to the rotation step for this frame, then raised by 512; render uses it as the
   * acceleration factor on the wave.
   */
  private int speed;
  /**
   * Speed along the board. The start value 32768 is 8.0, and riding caps it at 57344, which is
   * 14.0.
   */
  private int vel;
  /**
   * Board angle. (rot >> 9) & 0x3F indexes the table, so 32768 units make one full turn and 4096
   * units select one of the eight sprite frames.
   */
  private int rot;
  /**
   * Horizontal speed while airborne, and the board's drift after a wipeout.
   */
  private int speedX;
  /**
   * Angle frozen at takeoff; it fixes the vertical share of vel for the whole jump.
   */
  private int jumprot;
  /**
   * leftTurn and rightTurn sum the rotation done in the air; on landing they become half turns
   * through (x + 2048) >> 14.
   */
  private int leftTurn;
  private int rightTurn;
  // Positionen in Festkomma mit 12 Nachkommabits
  private int surferX;
  /**
   * A negative surferY means the surfer is above the wave top and airborne; render then raises the
   * sky band by that height so the wave drops.
   */
  private int surferY;
  private boolean jumping = false;
  private boolean gameover = false;
  /**
   * Wave scroll in fixed point: >> 12 gives pixels and >> 16 gives the 16-pixel column index.
   * During a run it is held at surferX minus half the screen width, which keeps the surfer
   * centred.
   */
  private int waveX;
  /**
   * Recomputed by every render call from the sky height, so writes elsewhere are overwritten.
   */
  private int waveY;
  /**
   * -1 until the first wipeout frame stores the board angle.
   */
  private int wipeoutAngle = -1;
  /**
   * Vertical speed of the board after a wipeout.
   */
  private int boardSpeed;
  /**
   * Set to three only in layout; lives carry over between levels.
   */
  private int lifes;
  private int mode;
  /**
   * Shifted forward by each paused span, so the 90-second limit counts only play time.
   */
  private long levelStartTime;
  /**
   * Time at which the clock froze; quickHud shows the remaining time as of this moment while
   * frozen.
   */
  private long clockStopTime;
  /**
   * -1 means the GO message has no running timer yet.
   */
  private long goMessageEnd = -1;
  /**
   * Raised by each startNewRun; it shrinks the starting lead given in resetRun.
   */
  private int level_nummer = 0;

  // Sinuswerte in Festkomma mit 12 Nachkommabits
  private static final int sinustable[] = {
    0, 401, 799, 1189, 1567, 1931, 2276, 2598,
    2896, 3166, 3406, 3612, 3784, 3920, 4017, 4076,
    4096, 4076, 4017, 3920, 3784, 3612, 3406, 3166,
    2896, 2598, 2276, 1931, 1567, 1189, 799, 401,
    0, -401, -799, -1189, -1567, -1931, -2276, -2598,
    -2896, -3166, -3406, -3612, -3784, -3920, -4017, -4076,
    -4096, -4076, -4017, -3920, -3784, -3612, -3406, -3166,
    -2896, -2598, -2276, -1931, -1567, -1189, -799, -401 };

  /**
   * Equal to the surfer position until a wipeout separates the board from the surfer.
   */
  private int boardX, boardY;

  /**
   * Compared with GameScreen2.elapsedTime, not the system clock.
   */
  private long comboMessageEnd;
  private Image comboMessage;

  /**
   * Stores the parent and screen size that layout and every drawing method rely on, so it has to
   * be called first.
   */
  public final String loadMenuPath(GameScreen2 parent) {
    this.parent = parent;
    screenWidth  = GameScreen2.screenWidth;
    screenHeight = GameScreen2.screenHeight;
    return GameScreen2.languagePath + "/Game.bin";
  }

  /**
   * Lädt die Grafiken für die Animation.
   */
  public final void layout() {
	  // dlgMessage and dlgGo built here serve the selection screen; update and startNewRun rebuild
	  // both once a surfer is chosen.
	  try {
		  imgCloudNear = Image.createImage("/gfx/cloud1.png");
		  imgCloudFar = Image.createImage("/gfx/cloud2.png");
		  imgShadow = Image.createImage("/gfx/shadow.png");
		  sprSurfieSelect[0] = Image.createImage("/gfx/talan_idle.png");
		  sprSurfieSelect[1] = Image.createImage("/gfx/stephen_idle.png");
		  sprSurfieSelect[2] = Image.createImage("/gfx/kristin_idle.png");
		  sprSurfieSelect[3] = Image.createImage("/gfx/trey_idle.png");
		  tilOcean = Image.createImage("/gfx/ocean_tile.png");
		  tilSand = Image.createImage("/gfx/sandtile.png");
		  sprArrow = Image.createImage("/gfx/redarrow.png");
		  dlgMessage = parent.createDialogImage(GameScreen2.borderColors, 0,
				  screenWidth, GameScreen2.lineHeight * 2 + 2 * 2, Graphics.HCENTER | Graphics.VCENTER);
		  dlgGo = parent.createDialogImage(GameScreen2.borderColors, 1,
				  screenWidth, GameScreen2.lineHeight * 7 + 2 * 2, Graphics.HCENTER | Graphics.VCENTER);
	  } catch (IOException e) {
		  // A missing resource ends the screen at once instead of leaving null images for render.
		  throw new Error(e.getMessage());
	  }
    lifes = 3;
    // Selection is the first mode; subState 0 and subMode -1 are handed to the parent.
    mode = MODE_SELECTSURFIE;
    parent.subState = 0;
    parent.subMode = -1;
  }

  /**
   * Startet einen neuen Surf-Run.
   */
  private void startNewRun() {
    // Each run is a new level. The question index wraps around the question list, and strings[2]
    // becomes the level label.
    level_nummer++;
    parent.questionIndex = (parent.questionIndex + 1) % QuizData.questions.length;
    parent.strings[2] = parent.strings[7] + " " + level_nummer;
    // Both stamps are equal here. When the GO message ends, levelStartTime moves forward by now −
    // clockStopTime, so intro time does not use up the level clock.
    clockStopTime = System.currentTimeMillis();
    levelStartTime = System.currentTimeMillis();
    dlgMessage = parent.createDialogImage(GameScreen2.borderColors, 2,
    		screenWidth, GameScreen2.lineHeight + 2 * 2, Graphics.HCENTER | Graphics.VCENTER);
    resetRun();
  }

  /**
   * Setzt alle Werte für den Animationslauf zurück.
   */
  private void resetRun() {
    // Later levels start closer to the wave. For example, level 1 gives a bonus of 9, so x = 128 +
    // 135 = 263 px, and from level 10 on x stays at 128 px.
    int levelBonus = 10 - level_nummer;
    if (levelBonus < 0) levelBonus = 0;
    surferX = (128 + levelBonus * 15) << 12;
    surferY = 48 << 12;
    // The wave starts one screen width to the left, and the intro scrolls it in until it reaches
    // the camera position.
    waveX = -screenWidth << 12;
    waveY = (screenHeight - 96) << 12;
    vel = 32768;
    wipeoutAngle = -1;
    boardX = surferX;
    boardY = surferY;
    gameover = false;
    boardSpeed = 0;
    rot = 0;
    // Runs for both a new level and a lost life, so every restart replays the intro.
    mode = MODE_INGAMEMESSAGE;
    jumping = false;
  }

  /**
   * Gibt die Welle hinter den Surfer aus.
   */
  private void drawInBackWave(Graphics g) {
    int x, y;
    // One column per 16 px. The first x is shifted by the sub-column part of waveX so the columns
    // scroll smoothly.
    int cnt = waveX >> 16;
    y = waveY >> 12;
    int delta = (int) (System.currentTimeMillis() / (250));
    // Animation advances every 250 ms but stops in the results and description modes, whose values
    // are both ≥ MODE_RESULTS.
    if (mode >= MODE_RESULTS) delta = 0;
    for (x = -((waveX >> 12) & 15);
         x < screenWidth; x += 16, cnt++) {
      // The hash gives each column a fixed phase so neighbouring tiles animate out of step; the
      // mask keeps offset non-negative, so & 3 and % 3 stay within the frame counts.
      int hash = cnt * 7 ^ cnt * 5;
      int offset = (hash / 3 + delta) & 0x7FFFFFFF;
      // Columns to the left of the wave's start are empty.
      if (cnt < 0) continue;
      // Full-height column: a 16-px top tile with four frames, a 48-px body, and a 16-px base with
      // two frames.
      if (cnt >= 4) {
        g.setClip(x, y + 16, 16, 16);
        g.drawImage(parent.images[5],
             x, y + 16 - ((offset & 3) << 4), Graphics.TOP | Graphics.LEFT);
        g.setClip(x, y + 32, 16, 48);
        g.drawImage(parent.images[7], x, y + 32, Graphics.TOP | Graphics.LEFT);
        g.setClip(x, y + 80, 16, 16);
        g.drawImage(parent.images[6],
             x, y + 80 -
             ((offset & 1) << 4), Graphics.TOP | Graphics.LEFT);
      } else {
        // Rising front of the wave: relpos is 80, 64, 48 and 32 for columns 0 to 3, so the visible
        // body grows from 0 to 48 px.
        int relpos = 64 - ((cnt - 1) << 4);
        g.setClip(x, y + relpos, 16, 80 - relpos);
        g.drawImage(parent.images[7],
             x, y + 32, Graphics.TOP | Graphics.LEFT);
        g.setClip(x, y + 80, 16, 16);
        g.drawImage(parent.images[6],
             x, y + 80 -
             ((offset & 1) << 4), Graphics.TOP | Graphics.LEFT);
      }
    }
    // Crest tiles are 32 px wide and sit on even columns, so waveX is rounded down to an even
    // column index and x to 32 px.
    cnt = (waveX >> 17) << 1;
    x = -((waveX >> 12) & 31);
    // Crest tiles start at column 4, where the full-height body begins.
    if (cnt < 4) { x += (4 - cnt) * 16;
      cnt = 4; }
    for (;
         x < screenWidth; x += 32, cnt += 2) {
      int hash = cnt * 7 ^ cnt * 5;
      int offset = (hash / 3 + delta) & 0x7FFFFFFF;
      g.setClip(x, y, 32, 16);
      // offset % 3 picks one of three 16-px crest frames.
      g.drawImage(parent.images[0],
           x, y - ((offset % 3) << 4), Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Gibt die Welle vor den Surfer aus.
   */
  private void drawInFrontWave(Graphics g) {
    int x, y;
    // Mirrors drawInBackWave for the layer drawn over the surfer.
    int cnt = waveX >> 16;
    y = waveY >> 12;
    int delta = (int) (System.currentTimeMillis() / (250));
    if (mode >= MODE_RESULTS) delta = 0;
    for (x = -((waveX >> 12) & 15);
         x < screenWidth; x += 16, cnt++) {
      int hash = cnt * 7 ^ cnt * 5;
      // Not masked here; only bit 0 is read, and that bit is the same for negative values.
      int offset = (hash / 3 + delta);
      if (cnt == 0) {
        g.setClip(x, y, 16, 80);
        // Four variants of images[8]: column parity selects an 80-px step and the time phase a
        // 160-px step.
        g.drawImage(parent.images[8], x, y -
                  (cnt & 1) * 80 -
                  (offset & 1) * 160, Graphics.TOP | Graphics.LEFT);
        g.setClip(x, y + 48, 16, 48);
        // Column 0 also gets a 48-px foam tile that switches frame with delta.
        g.drawImage(parent.images[4], x,
                  y + 48 - (delta & 1) * 48, Graphics.TOP | Graphics.LEFT);
      } else if (cnt < 0) {
        g.setClip(x, y, 16, 80);
        g.drawImage(parent.images[8], x, y -
                  (cnt & 1) * 80 -
                  (offset & 1) * 160, Graphics.TOP | Graphics.LEFT);
      } else if (cnt <= 4) {
        if (cnt == 4) {
          // At column 4 the clip height is 64 − 48 = 16 px.
          g.setClip(x, y, 16, 64 - ((cnt - 1) << 4));
          g.drawImage(parent.images[8],
                    x, y -
                    (cnt & 1) * 80 -
                    (offset & 1) * 160, Graphics.TOP | Graphics.LEFT);
        }
        else {
          int relpos = 64 - ((cnt - 1) << 4);
          g.setClip(x, y, 16, relpos);
          g.drawImage(parent.images[8],
                    x, y -
                    (cnt & 1) * 80 -
                    (offset & 1) * 160, Graphics.TOP | Graphics.LEFT);
          // Foam sits at the column's rising edge: relpos + y − 32.
          int foamY = relpos + (y - 32);
          g.setClip(x, foamY, 16, 48);
          g.drawImage(parent.images[2],
                    x, foamY -
                    (delta & 1) * 48, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
    // Base strip below the wave, drawn only for columns left of the wave's start.
    cnt = (waveX >> 17) << 1;
    for (x = -((waveX >> 12) & 31);
         x < screenWidth && cnt < 0; x += 32, cnt += 2) {
      g.setClip(x, y + 64, 32, 32);
      g.drawImage(parent.images[3],
                x, y + 64 -
                ((delta & 1) << 5), Graphics.TOP | Graphics.LEFT);
    }
    // One 32×32 lip tile at column 4, or at the first even column if that lies further right.
    cnt = (waveX >> 17) << 1;
    x = -((waveX >> 12) & 31);
    if (cnt <= 4) {
      if (cnt < 4) x += (4 - cnt) * 16;
      if (x < screenWidth) {
        g.setClip(x, y, 32, 32);
        g.drawImage(parent.images[1],
                  x, y - ((delta & 1) << 5), Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  /**
   * Gibt die Statusleiste aus. HP, Score und Sekunden sind hier.
   */
  private void quickHud(Graphics g) {
    int x = 0, i;
    // The clip shows only the top half of sprLife. A remaining life draws the top half; a lost
    // life is shifted up so its bottom half shows, and all three slots are always drawn.
    g.setClip(0, 1, screenWidth, sprLife.getHeight() >> 1);
    for (i = 0; i < lifes; i++) {
      g.drawImage(sprLife, x, 1, Graphics.TOP | Graphics.LEFT);
      x += sprLife.getWidth();
    }
    for (; i < 3; i++) {
      g.drawImage(sprLife, x, 1 -
                (sprLife.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
      x += sprLife.getWidth();
    }
    // Glyph indices in sprNumbers; slot 2 holds glyph 10, drawn between the minutes and the
    // seconds.
    char[] clockCharArray = { 0, 0, 10, 0, 0 };
    int clockTime;
    // Remaining time in seconds. For example, 25 300 ms played gives (90000 − 25300) / 1000 = 64,
    // which shows as 1:04.
    if (mode == MODE_ANIMATE && !gameover) {
      clockTime = (int) ((90000L - (System.currentTimeMillis() - levelStartTime)) / 1000L);
    } else {
      clockTime = (int) ((90000L - (clockStopTime - levelStartTime)) / 1000L);
    }
    int minutes = clockTime / 60;
    int seconds = clockTime % 60;
    clockCharArray[0] = (char)(minutes / 10);
    clockCharArray[1] = (char)(minutes % 10);
    clockCharArray[3] = (char)(seconds / 10);
    clockCharArray[4] = (char)(seconds % 10);

    x += 2;
    g.setClip(0, 4, screenWidth, sprTime.getHeight());
    g.drawImage(sprTime, x, 4, Graphics.TOP | Graphics.LEFT);
    x += sprTime.getWidth() + 1;

    // Ziffernstreifen: jede Ziffer ist 9 Pixel hoch
    g.setClip(0, 3, screenWidth, 9);
    // sprNumbers is a vertical strip, so digit d is shown by drawing the strip d × 9 px higher
    // inside the 9-px clip.
    g.drawImage(sprNumbers, x, 3 -
              clockCharArray[1] * 9, Graphics.TOP | Graphics.LEFT);
    x += 4;
    g.drawImage(sprNumbers, x, 3 -
              clockCharArray[2] * 9, Graphics.TOP | Graphics.LEFT);
    x += 6;
    g.drawImage(sprNumbers, x, 3 -
              clockCharArray[3] * 9, Graphics.TOP | Graphics.LEFT);
    x += sprNumbers.getWidth();
    g.drawImage(sprNumbers, x, 3 -
              clockCharArray[4] * 9, Graphics.TOP | Graphics.LEFT);

    // The score label goes left of a six-digit field that is right-aligned to the screen edge.
    x = screenWidth - 1;
    x -= sprScore.getWidth() + 1;
    int xx = x - 6 * sprNumbers.getWidth();
    g.setClip(0, 4, screenWidth, sprScore.getHeight());
    g.drawImage(sprScore, xx, 4, Graphics.TOP | Graphics.LEFT);
    x = screenWidth - 1;
    g.setClip(0, 3, screenWidth, 9);
    // Digits are written right to left from parent.newEntryValue. For example, 1250 shows as
    // 001250, and only the lowest six digits appear.
    int dg = parent.newEntryValue;
    for (i = 0; i < 6; i++) {
      x -= sprNumbers.getWidth();
      int dg_new = dg / 10;
      int dg_res = dg - dg_new * 10;
      g.drawImage(sprNumbers, x, 3 -
                dg_res * 9, Graphics.TOP | Graphics.LEFT);
      dg = dg_new;
    }
  }

  /**
   * Haupt-Malfunktion
   */
  public final void render(Graphics g, boolean fullUpdate) {
    // The sky band is screen height minus 96. While airborne it grows by the altitude, up to the
    // sky image height minus 6.
    int height = screenHeight - 2 * 48;
    if (surferY < 0) {
      height += -(surferY >> 12);
      if (height > parent.imageHeights[9] - (8 - 2)) {
        height = parent.imageHeights[9] - (8 - 2);
      }
    }
    // The wave top sits right below the sky band, so a climbing surfer pushes the wave down the
    // screen.
    waveY = height << 12;
    if (mode == MODE_SELECTSURFIE) {
      height = screenHeight >> 1;
      if (height > parent.imageHeights[9]) {
        height = parent.imageHeights[9];
      }
    }
    // The clip covers the sky band plus 6 px, so the tiled sky image stops there.
    g.setClip(0, 0, screenWidth, height + (8 - 2));

    for (int j = 0; j < screenWidth;
         j += parent.images[9].getWidth()) {
      g.drawImage(parent.images[9], j, 0, Graphics.TOP | Graphics.LEFT);
    }

    if (mode == MODE_SELECTSURFIE) {
      g.drawImage(imgShadow, screenWidth >> 1, height, Graphics.HCENTER | Graphics.BOTTOM);
    } else {
      int tmph = height;
      // Outside selection the shadow drops by the share of the lower area set by its height/96.
      tmph += (screenHeight - height) * imgShadow.getHeight() / 96;
      g.drawImage(imgShadow, screenWidth >> 1, tmph, Graphics.HCENTER | Graphics.BOTTOM);
    }

    g.drawImage(imgCloudNear, 10, 20, Graphics.TOP | Graphics.LEFT);
    g.drawImage(imgCloudFar, 80, 30, Graphics.TOP | Graphics.LEFT);

    // Draw order: back wave, surfer and board, then front wave, so the front layer covers the
    // rider.
    if (mode == MODE_ANIMATE) {
      drawInBackWave(g);

      if (!gameover) {
        // The surfer stays centred horizontally; waveX carries the scrolling.
        int x = (screenWidth - sprSurfer.getWidth()) >> 1;
        int y = (surferY + waveY) >> 12;
        y -= surferHeight;

        // The angle is rounded to the nearest eighth of a turn. For example, rot 6000 gives 8048
        // >> 12 = frame 1, and rot 32000 gives 8 & 7 = frame 0.
        int frame = (rot + 2048) >> 12;
        frame = frame & ((1 << 3) - 1);
        frame = frame * surferHeight;
        g.setClip(x, y, sprSurfer.getWidth(), surferHeight);
        g.drawImage(boardWaterImage, x, y - frame, Graphics.TOP | Graphics.LEFT);
        g.drawImage(sprSurfer, x, y - frame, Graphics.TOP | Graphics.LEFT);
        if (comboMessage != null) {
          g.setClip(0, 0, screenWidth, screenHeight);
          g.drawImage(comboMessage,
               screenWidth >> 1, screenHeight - 1, Graphics.HCENTER | Graphics.BOTTOM);
          // The combo message is removed once elapsedTime passes the 2-second mark set on landing.
          if (GameScreen2.elapsedTime > comboMessageEnd) {
            comboMessage = null;
          }
        }
      }

      drawInFrontWave(g);

      if (gameover) {
        // The wave starts to leave only after both surfer and board have fallen more than 96 px
        // plus a frame height.
        if ((surferY >> 12) - surferHeight > 96 &&
            (boardY >> 12) - surferHeight > 96) {
          // waveX is capped at 96 px and then moves left at twice the normal drift.
          if (waveX > 96 << 12) waveX = 96 << 12;
          waveX -= (32768L * parent.frameDelay) >> 7;
          if (waveX < (-screenWidth << 12)) {
            // A life is lost once the wave is a full screen width off to the left. With none left
            // the screen enters the game-over mode; otherwise the run resets.
            lifes--;
            if (lifes == 0) {
              mode = MODE_GAMEOVER;
              parent.subState = 0;
              parent.subMode = -1;
              return;
            } else {
              // The HUD is drawn here because the early return skips the HUD call at the end.
              quickHud(g);
              resetRun();
              return;
            }
          }
        } else {
          // The board is drawn shifted by its separation from the surfer, and the surfer is drawn
          // with the ninth frame (surferHeight << 3).
          int x = ((screenWidth - sprSurfer.getWidth()) >> 1) + ((boardX - surferX) >> 12);
          int y = (boardY + waveY) >> 12;
          y -= surferHeight;

          int frame = (rot + 2048) >> 12;
          frame = frame & ((1 << 3) - 1);
          frame = frame * surferHeight;
          g.setClip(x, y, sprSurfer.getWidth(), surferHeight);
          g.drawImage(boardWaterImage, x, y - frame, Graphics.TOP | Graphics.LEFT);
          x = (screenWidth - sprSurfer.getWidth()) >> 1;
          y = (surferY + waveY) >> 12;
          y -= surferHeight;
          g.setClip(x, y, sprSurfer.getWidth(), surferHeight);
          g.drawImage(sprSurfer, x, y - (surferHeight << 3), Graphics.TOP | Graphics.LEFT);
          // On the first wipeout frame, the board angle is rounded down to an eighth of a turn,
          // the board takes vel as both horizontal and vertical speed, and the surfer's vel drops
          // to 0.
          if (wipeoutAngle < 0) {
            wipeoutAngle = rot & 0x7000;
            speedX = boardSpeed = vel;
            vel = 0;
          }
          // In the air the board drifts on speedX, which shrinks by 16 × frameDelay per frame down
          // to −16384; on the water it moves along the table value a quarter turn past
          // wipeoutAngle, minus the drift.
          if (boardY < 0) {
            boardX += (speedX * parent.frameDelay) >> 8;
            speedX -= 16L * parent.frameDelay;
            if (speedX < -16384) speedX = -16384;
          } else {
            int cos = sinustable[((wipeoutAngle >> 9) + 16) & 0x3F];
            boardX += (((cos * boardSpeed) >> 12) * parent.frameDelay) >> 8;
            boardX -= (32768L * parent.frameDelay) >> 8;
          }
          // Both fall under gravity: 64 per frameDelay unit for the surfer and 56 for the board.
          surferY += (vel * parent.frameDelay) >> 8;
          vel += 64L * parent.frameDelay;
          surferX -= (32768L * parent.frameDelay) >> 8;
          boardY += (boardSpeed * parent.frameDelay) >> 8;
          boardSpeed += 56L * parent.frameDelay;
          waveX = surferX - ((screenWidth << 11));
        }
      }

      if (!gameover) {
        // Airborne while above the wave top (surferY < 0).
        if (surferY < 0) {
          if (!jumping) {
            jumping = true;
            jumprot = rot;
            leftTurn = rightTurn = 0;
            // On takeoff, speedX is vel scaled by the table value a quarter turn past the takeoff
            // angle, and the turn counters restart.
            speedX = (vel *
                  sinustable[((jumprot >> 9) + 16) & 0x3F]) >> 12;
            // The table value half a turn past rot is the negated sine. A magnitude below 2048,
            // half the 4096 peak, ends the run at takeoff.
            if (Math.abs(sinustable[((rot >> 9) + 32) & 0x3F]) < 2048) {
              clockStopTime = System.currentTimeMillis();
              gameover = true;
            }
          }
          // With w fixed and vel falling by 16 × frameDelay per frame, the vertical step changes
          // sign, which gives the arc.
          int w = sinustable[((jumprot >> 9) + 32) & 0x3F];
          surferX += (speedX * parent.frameDelay) >> 8;
          surferY += (((w * vel) >> 12) * parent.frameDelay >> 8);
          vel -= 16L * parent.frameDelay;
          speedX -= 10L * parent.frameDelay;
          if (speedX < -8192) speedX = -8192;
          boardX = surferX;
          boardY = surferY;
          waveX = surferX - ((screenWidth << 11));
        } else {
          if (jumping) {
            jumping = false;
            // The landing check does not take the absolute value, so only an angle whose value
            // here is at least 2048 lands.
            if (sinustable[((rot >> 9) + 32) & 0x3F] < 2048) {
              clockStopTime = System.currentTimeMillis();
              gameover = true;
            } else {

              if (vel < 0) {
                vel = -vel;
              }
              // Rotation becomes rounded half turns, capped at 5. For example, leftTurn 33000
              // gives (35048) >> 14 = 2, and rightTurn 10000 gives 0.
              rightTurn = (rightTurn + 2048) >> 14;
              leftTurn = (leftTurn + 2048) >> 14;
              if (leftTurn > 5) {
                leftTurn = 5;
              }
              if (rightTurn > 5) {
                rightTurn = 5;
              }
              // The combos entry at l × 6 + r equals 10 × (l + r + 1)². For example, l = 2 and r =
              // 0 gives index 12, which scores 90.
              int pos = leftTurn * 6 + rightTurn;
              int jumpscore = combos[pos];
              parent.newEntryValue += jumpscore;
              int k = 0;
              // k stops at the first threshold above the score, minus one. The message index works
              // out to min(l + r, 9); for example, 90 stops at 160 (k = 3), which gives message 2.
              for (;;) {
                if (k >= combotypes.length) break;
                if (combotypes[k] > jumpscore) {
                  break;
                }
                k++;
              }
              if (k != 0) {
                k--;
              }
              comboMessage = combomsgs[k];
              comboMessageEnd = GameScreen2.elapsedTime + 2000;
            }
          }
          // Riding: acceleration is the absolute sine of the angle plus a term for distance from
          // the wave's row 48.
          int w = sinustable[((rot >> 9) + 32) & 0x3F];
          if (w < 0) {
            w = -w;
          }
          // Beyond 12 px from row 48 the term becomes positive. For example, row 48 gives −12 ×
          // 4096 / 36 = −1365, and row 0 gives 4096.
          int size_of_sections = ((Math.abs((surferY >> 12) - 48) - 12) << 12) / 36;
          w += size_of_sections;
          // Acceleration also scales with speed, which update always leaves at 512 or more, and
          // vel is capped at 14.0.
          vel += (int) ((w * speed * parent.frameDelay) >> 19);
          if (vel > 57344) vel = 57344;
          int cos = sinustable[((rot >> 9) + 16) & 0x3F];
          w = sinustable[((rot >> 9) + 32) & 0x3F];
          // Climbing uses the full vertical step; going down the wave, the >> 9 halves it.
          surferX += (((cos * vel) >> 12) * parent.frameDelay) >> 8;
          if (w < 0) {
            surferY += (((w * vel) >> 12) * parent.frameDelay) >> 8;
          } else {
            surferY += (((w * vel) >> 12) * parent.frameDelay) >> 9;
          }
          // A constant drift of 128 × frameDelay per frame pulls the surfer toward the wave.
          surferX -= (32768L * parent.frameDelay) >> 8;
          boardX = surferX;
          boardY = surferY;
          waveX = surferX - ((screenWidth << 11));
        }
      }

      if (!gameover) {
        // Wipeout cases: more than 96 px behind, caught close to the wave top while x < 96, below
        // row 92, or a near-flat board in the top 10 rows.
        if ((surferX >> 12) < -96) {
          clockStopTime = System.currentTimeMillis();
          gameover = true;
        }
        if ((surferX >> 12) < 96 && (surferY >> 12) > 0 &&
            ((surferY >> 12) - surferHeight) < 10) {
          clockStopTime = System.currentTimeMillis();
          gameover = true;
        }
        if ((surferY >> 12) > 92) {
          clockStopTime = System.currentTimeMillis();
          gameover = true;
        }
        int w = Math.abs(sinustable[((rot >> 9) + 32) & 0x3F]);
        if (w < 2048 && (surferY >> 12) > 0 && (surferY >> 12) < 10) {
          clockStopTime = System.currentTimeMillis();
          gameover = true;
        }
      }
      quickHud(g);
      // Uses the live clock minus the shifted start, checked on every animate frame, including
      // during a wipeout.
      if ((System.currentTimeMillis() - levelStartTime) > 90000L) {
        parent.collectGarbage();
        // The current question text goes into the slot after the loaded strings so the result
        // dialog can show it.
        parent.textTable[parent.stringCount] =
          QuizData.questions[parent.questionIndex];
        int w = 160;
        if (w < screenHeight) w = screenHeight;
        // The result image is at least 160 px tall, or screen height if that is larger.
        imgResult = parent.createDialogImage(GameScreen2.textColors, 65536 +
						  parent.stringCount,
				    GameScreen2.screenWidth,
				    w,
				    3);
        mode = MODE_RESULTS;
        parent.menuQuestionEnabled = false;
        // How far the image reaches past the area under the banner; a negative value means it fits
        // and is centred.
        resultScrollMax = imgResult.getHeight() -
    		(screenHeight - sprResultBanner.getHeight());
        resultScroll = 0;
        return;
      }
    } else {
      if (mode == MODE_INGAMEMESSAGE) {
        drawInBackWave(g);
        // During the intro the surfer is drawn relative to the scrolling wave instead of centred.
        int x = ((surferX - waveX) >> 12) - (sprSurfer.getWidth() >> 1);
        int y = (surferY + waveY) >> 12;
        y -= surferHeight;

        int frame = (rot + 2048) >> 12;
        frame = frame & ((1 << 3) - 1);
        frame = frame * surferHeight;
        g.setClip(x, y, sprSurfer.getWidth(), surferHeight);
        g.drawImage(boardWaterImage, x, y - frame, Graphics.TOP | Graphics.LEFT);
        g.drawImage(sprSurfer, x, y - frame, Graphics.TOP | Graphics.LEFT);

        drawInFrontWave(g);
        g.setClip(0, 0, screenWidth, screenHeight);

        // The wave moves right at 256 × frameDelay per frame until it reaches the camera position,
        // then is held there.
        waveX += (32768L * parent.frameDelay) >> 7;
        if (waveX >= surferX - ((screenWidth << 11))) {
          waveX = surferX - (screenWidth << 11);
          // The GO dialog shows for 1000 ms from the first frame in position.
          if (goMessageEnd == -1) {
            goMessageEnd = System.currentTimeMillis() + 1000;
          }
          g.drawImage(dlgGo, screenWidth >> 1,
               (screenHeight + GameScreen2.lineHeight) >> 1, Graphics.HCENTER | Graphics.VCENTER);
          if (goMessageEnd < System.currentTimeMillis()) {
            goMessageEnd = -1;
            mode = MODE_ANIMATE;
            // Adds the paused span, so the clock resumes where it stopped.
            levelStartTime += System.currentTimeMillis() - clockStopTime;
          }
        }
        g.drawImage(dlgMessage, screenWidth >> 1,
             (screenHeight - GameScreen2.lineHeight) >> 1, Graphics.HCENTER | Graphics.VCENTER);
        quickHud(g);
      } else if (mode == MODE_GAMEOVER) {
        drawInBackWave(g);
        drawInFrontWave(g);
        g.setClip(0, 0, screenWidth, screenHeight);

        g.drawImage(sprGameover, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        // On the game-over screen the wave keeps scrolling left behind the message.
        waveX -= (32768L * parent.frameDelay) >> 7;
      } else if (mode == MODE_SELECTSURFIE) {
        // The arrow moves screenWidth/16 per 250 units of averageFrameTime, so one slot takes 1000
        // units.
        if (selectedSurfer < targetSurfer) {
          arrowOffset += (int) ((screenWidth >> 4) * parent.averageFrameTime / 250);
          if (arrowOffset >= (screenWidth >> 2)) {
            selectedSurfer = targetSurfer;
            arrowOffset = 0;
          }
        } else if (selectedSurfer > targetSurfer) {
          arrowOffset -= (int) ((screenWidth >> 4) * parent.averageFrameTime / 250);
          if (arrowOffset <= -(screenWidth >> 2)) {
            selectedSurfer = targetSurfer;
            arrowOffset = 0;
          }
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        int oceanHeight = 32;
        int j, k;
        // Sand rows fill upward from the bottom in 16-px steps to the sky band plus 32; k ends at
        // the top of the last row.
        for (j = height + oceanHeight, k = screenHeight; k > j; k -= 16) {
          for (int i = 0; i < screenWidth; i += 16) {
            g.drawImage(tilSand, i, k - 16, Graphics.TOP | Graphics.LEFT);
          }
        }
        // The ocean strip sits 32 px above the sand in 128-px tiles.
        for (int i = 0; i < screenWidth; i += 128) {
          g.drawImage(tilOcean, i, k - 32, Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(dlgMessage, screenWidth >> 1,
    		1, Graphics.HCENTER | Graphics.TOP);
        // A one-line window under the header; dlgGo is moved up two text lines per selected index
        // to show a different part in it.
        g.setClip(0, dlgMessage.getHeight(), screenWidth,
                  GameScreen2.lineHeight + 2);
        g.drawImage(dlgGo, screenWidth >> 1,
    		dlgMessage.getHeight() - selectedSurfer * GameScreen2.lineHeight * 2, Graphics.HCENTER | Graphics.TOP);
        k -= 6;
        g.setClip(0, k, screenWidth, 38);
        // Slot centres are at screenWidth/8 + i × screenWidth/4.
        int pos = (screenWidth >> 3);
        for (int i = 0; i < 4; i++) {
          if (i == selectedSurfer) {
            // The selected surfer switches between two 38-px frames every 512 ms.
            int blink = (int)((System.currentTimeMillis() >> 9) & 1);
            int bob = blink * 38;
            g.drawImage(sprSurfieSelect[i], pos, k - bob, Graphics.HCENTER | Graphics.TOP);
          } else {
            g.drawImage(sprSurfieSelect[i], pos, k, Graphics.HCENTER | Graphics.TOP);
          }
          pos += screenWidth >> 2;
        }
        k -= 24;
        // The arrow bobs by the table value >> 9, up to ±8 px, and cycles four 13-px frames every
        // 128 ms.
        int wobble =
          sinustable[(int)((System.currentTimeMillis() >> 4) & 0x3F)];
        k += wobble >> 9;
        g.setClip(0, k, screenWidth, 13);
        int fpos = (screenWidth >> 3) +
          selectedSurfer * (screenWidth >> 2) +
          arrowOffset;
        int fofs = (int)((System.currentTimeMillis() >> 7) & 3);
        fofs = 13 * fofs;
        g.drawImage(sprArrow, fpos, k - fofs, Graphics.HCENTER | Graphics.TOP);
      } else if (mode == MODE_RESULTS || mode == MODE_DESCRIPTION) {
        // Results screens show a fixed wave at waveX 0, with animation stopped by the mode check.
        waveX = 0;
        drawInBackWave(g);
        drawInFrontWave(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(sprResultBanner, screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
        int bannerHeight = sprResultBanner.getHeight();
        g.setClip(0, bannerHeight, screenWidth, screenHeight - bannerHeight);
        // Centred under the banner when it fits; otherwise drawn at the scroll position.
        if (resultScrollMax < 0) {
          g.drawImage(imgResult, screenWidth >> 1, ((screenHeight -
                    bannerHeight) >> 1) + bannerHeight, Graphics.HCENTER | Graphics.VCENTER);
        } else {
          g.drawImage(imgResult, screenWidth >> 1,
               bannerHeight - (resultScroll >> 16), Graphics.HCENTER | Graphics.TOP);
        }
      }
    }
  }

  /**
   * resultScroll uses 16 fractional bits; resultScrollMax is in pixels.
   */
  private int resultScrollMax = 0;
  private int resultScroll = 0;
  private static final int MODE_ANIMATE = 0;
  private static final int MODE_INGAMEMESSAGE = 1;
  private static final int MODE_GAMEOVER = 2;
  private static final int MODE_SELECTSURFIE = 3;
  /**
   * Results and description must stay the two highest values, because the wave drawers test mode
   * >= MODE_RESULTS.
   */
  private static final int MODE_RESULTS = 4;
  private static final int MODE_DESCRIPTION = 5;

  /**
   * HAUPTMALRAM
   */
  public final GameScreen update(Graphics g) {
    // Sets input state for render, which is called at the end. A new screen is returned only when
    // leaving game over.
    if (mode == MODE_ANIMATE) {
      if (!gameover) {
        // The rotation step grows with frameDelay, 8 per unit. Above 2048 it is capped and rot
        // snaps to a multiple of 2048 within one turn.
        speed = (int)(parent.frameDelay * 8);
        if (speed > 2048) {
          speed = 2048;
          rot = rot & 0x7800;
        }
        if (surferY < 0) {
          // Turning in the air is twice as fast.
          speed = speed << 1;
        }
        // Bits 6 raise rot and bits 9 lower it; in the air each also adds to its turn counter for
        // the combo score.
        if ((GameScreen2.keyMask & (6)) != 0) {
          rot += speed;
          if (jumping) {
            leftTurn += speed;
          }
        } else {
          if ((GameScreen2.keyMask & (9)) != 0) {
            rot -= speed;
            if (jumping) {
              rightTurn += speed;
            }
          } else {
            speed = 0;
          }
        }
        // The +512 floor keeps acceleration running on the wave even without a turn.
        speed += 512;
      }
    } else if (mode == MODE_INGAMEMESSAGE) {
    } else if (mode == MODE_GAMEOVER) {
      // Reacts only to a new press (set now but not last frame). A nonzero score at or above the
      // last entry of entryValues opens the code wheel; otherwise the records are loaded and the
      // menu follows.
      if ((GameScreen2.keyMask & ~GameScreen2.prevKeyMask & 0x10) != 0) {
        parent.subMode = 4;
        parent.subState = -1;
        int erg = parent.newEntryValue;
        if (erg >= parent.entryValues[parent.entryValues.length - 1] && erg != 0) {
          return new CodeWheelScreen(2);
        }
        parent.loadRecords(false);
        return new MenuScreen();
      }
    } else if (mode == MODE_SELECTSURFIE) {
      // The target moves only while the arrow is at rest, and stays within slots 0 to 3.
      if ((GameScreen2.keyMask & 2) != 0) {
        if (arrowOffset == 0) {
          if (selectedSurfer != 0) {
            targetSurfer--;
          }
        }
      } else if ((GameScreen2.keyMask & 1) != 0) {
        if (arrowOffset == 0) {
          if (selectedSurfer != 3) {
            targetSurfer++;
          }
        }
      } else if ((GameScreen2.keyMask & 0x10) != 0) {
        // Selection images are dropped and collected before the run sprites and combo messages are
        // loaded.
        sprSurfieSelect[0] = null;
        sprSurfieSelect[1] = null;
        sprSurfieSelect[2] = null;
        sprSurfieSelect[3] = null;
        tilOcean = null;
        tilSand = null;
        sprArrow = null;
        comboMessage  = null;
        parent.collectGarbage();
        try {
          dlgGo = parent.createDialogImage(GameScreen2.borderColors, 3,
    			   screenWidth, GameScreen2.lineHeight + 2 * 2, Graphics.HCENTER | Graphics.VCENTER);
          sprSurfer = Image.createImage(SURFER_PICS[selectedSurfer]);
          boardWaterImage = Image.createImage("/gfx/boardwater.png");
          sprLife = Image.createImage("/gfx/life.png");
          sprTime = Image.createImage(GameScreen2.languagePath + "/time.png");
          sprScore = Image.createImage(GameScreen2.languagePath + "/score.png");
          sprNumbers = Image.createImage("/gfx/numbers.png");
          sprGameover = Image.createImage(GameScreen2.languagePath + "/gameover.png");
          sprResultBanner = parent.createDialogImage(GameScreen2.borderColors, 4,
						  screenWidth, GameScreen2.lineHeight + 2 * 2, Graphics.HCENTER | Graphics.VCENTER);
          if ("MIDP2".compareTo("MIDP2") == 0) {
            combomsgs[0] = Image.createImage(GameScreen2.languagePath + "/amateur.png");
            combomsgs[1] = Image.createImage(GameScreen2.languagePath + "/tooeasy.png");
            combomsgs[2] = Image.createImage(GameScreen2.languagePath + "/gettingthere.png");
            combomsgs[3] = Image.createImage(GameScreen2.languagePath + "/nicegoing.png");
            combomsgs[4] = Image.createImage(GameScreen2.languagePath + "/nicecombo.png");
            combomsgs[5] = Image.createImage(GameScreen2.languagePath + "/trickycombo.png");
            combomsgs[6] = Image.createImage(GameScreen2.languagePath + "/awesomecombo.png");
            combomsgs[7] = Image.createImage(GameScreen2.languagePath + "/veterancombo.png");
            combomsgs[8] = Image.createImage(GameScreen2.languagePath + "/dudenoway.png");
            combomsgs[9] = Image.createImage(GameScreen2.languagePath + "/impossiblecombo.png");
          }
        } catch (IOException e) {
          throw new Error(e.getMessage());
        }
        // The surfer strip holds nine frames: eight angles plus the wipeout frame.
        surferHeight = sprSurfer.getHeight() / 9;
        startNewRun();
        mode = MODE_INGAMEMESSAGE;
        parent.subMode = 4;
        parent.subState = -1;
      }
    } else if (mode == MODE_RESULTS) {
      // After an answer, every bit in 0xA00C must be released before the next answer or scroll is
      // taken.
      if (keysReleased) {
        if ((GameScreen2.keyMask & 0xA000) != 0) {
          keysReleased = false;
          imgResult = null;
          parent.collectGarbage();
          // Dialog 6 when the pressed 0xA000 bits equal the flag for the current question, dialog
          // 5 otherwise.
          if ((GameScreen2.keyMask & 0xA000) ==
                                QuizData.flags[parent.questionIndex]) {
            imgResult = parent.createDialogImage(GameScreen2.textColors, 6,
						   GameScreen2.screenWidth, GameScreen2.screenHeight, Graphics.HCENTER | Graphics.VCENTER);
          } else {
            imgResult = parent.createDialogImage(GameScreen2.textColors, 5,
            GameScreen2.screenWidth, GameScreen2.screenHeight, Graphics.HCENTER | Graphics.VCENTER);
          }
          parent.subState = 0;
          parent.subMode = -1;
          mode = MODE_DESCRIPTION;
          parent.menuQuestionEnabled = true;
          resultScrollMax = imgResult.getHeight() -
    			  (screenHeight - sprResultBanner.getHeight());
        } else if ((GameScreen2.keyMask & 4)
                   != 0 && resultScroll >> 16 > 0) {
          // Scrolls by averageFrameTime << 10 in 16-bit fixed point. For example, 40 gives 40960,
          // which is 0.625 px, clamped to 0..resultScrollMax.
          resultScroll = (int)(resultScroll -
                                   (parent.averageFrameTime << 0xA));
          if (resultScroll >> 16 < 0) {
            resultScroll = 0;
          }
        } else if ((GameScreen2.keyMask & 8)
                   != 0 && resultScroll >> 16 < resultScrollMax) {
          resultScroll = (int)(resultScroll +
                                   (parent.averageFrameTime << 0xA));
          if (resultScroll >> 16 > resultScrollMax) {
            resultScroll = resultScrollMax << 16;
          }
        }
      } else if ((GameScreen2.keyMask & 0xA00C) == 0) {
        keysReleased = true;
      }
    } else if (mode == MODE_DESCRIPTION) {
      // A new press starts the next level with the next question.
      if ((GameScreen2.keyMask & ~GameScreen2.prevKeyMask & 0x10) != 0) {
        imgResult = null;
        parent.subMode = 4;
        parent.subState = -1;
        startNewRun();
      }
    }
    // Rendering also steps the physics, so each update advances the game by one frame.
    render(g, false);
    return this;
  }

  /**
   * Starts false, so keys still held when results appear must be released before they count.
   */
  private boolean keysReleased = false;
}
