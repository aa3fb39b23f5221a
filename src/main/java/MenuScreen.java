/*
 * Main menu screen. It tiles a background and draws a title, an option list with two arrow
 * sprites, and a footer; up and down keys step the selection with a short scroll animation. update
 * dispatches on state: 0 handles menu input, 1 and 2 wait on an engine dialog, and 3 shows a score
 * list built from engine dialog images. loadMenuPath must run first because it stores the engine,
 * and layout must run before render because it creates the arrow sprites.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements GameScreen {

    private GameScreen2 engine;
    /**
     * currentIndex is the option shown as selected; targetIndex is where a running scroll is
     * heading, and the two differ only while animating.
     */
    private int currentIndex = 0;
    private int targetIndex = 0;
    private int scrollOffset = 0;
    /**
     * 0 is menu input, 1 or 2 means a dialog is open, and 3 means the score list is shown.
     */
    private int state = 0;
    private Image[] 			images = null;
    private int					leftArrow;
    private int					rightArrow;

    /**
     * Zero means no scroll animation is running; handleInput starts a new step only then.
     */
    private long				animStartTime	= 0;
    
    public final String loadMenuPath(GameScreen2 parent_engine) {
        this.engine = parent_engine;
        this.engine.playTrack(0);
        if("MIDP2".compareTo("MIDP1") == 0){
            return GameScreen2.languagePath + "/menyn1.bin";
        }
        return GameScreen2.languagePath + "/menyn.bin";
    }

    public final void layout() {

            this.engine.subMode = -1;
            
            // Both arrows start at y 90, inset by one arrow width plus a pixel; render overwrites
            // their positions every frame.
            leftArrow = this.engine.addSprite(0, engine.images[0].getWidth() + 1, 90, 0x4000);
            rightArrow = this.engine.addSprite(4, GameScreen2.screenWidth - engine.images[0].getWidth() - 1, 90, 0x4000);
    }

    /**
     * Scratch fields shared by several methods: result holds loop counters and dialog results, and
     * centerX also serves as the background tiling counter in update.
     */
    private int result;
    private int listHeight;
    private int centerX;
    private int drawY;

    public final void render(Graphics canvasGraphics, boolean forcePaint) {

            canvasGraphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);               // Set clipping area to fullscreen

            // Handle scroll animation
            if (currentIndex < targetIndex) {
                    long currentTime = System.currentTimeMillis();
                    // The offset grows 14 pixels, one option row, per 100 ms. After 50 ms it is 7;
                    // once it reaches 14, the index snaps to the target and the offset resets.
                    scrollOffset = (int) (14 * (currentTime - animStartTime) / 100);
                    if (scrollOffset >= 14) {
                            currentIndex = targetIndex;
                            scrollOffset = 0;
                            animStartTime = 0;
                    }
            } else if (currentIndex > targetIndex) {
                    long currentTime = System.currentTimeMillis();
                    scrollOffset = (int) (-14 * (currentTime - animStartTime) / 100);
                    if (scrollOffset <= -14) {
                            currentIndex = targetIndex;
                            scrollOffset = 0;
                            animStartTime = 0;
                    }
            }

            // Height of the whole menu
            int totalImageHeight = engine.imageHeights[2]   // Title
                            + engine.imageHeights[3];       // Option list

            // Add space for the footer image if we're on MIDP2
            if ("MIDP2".compareTo("MIDP2") == 0) {
                    totalImageHeight += engine.images[5].getHeight();       // Footer image
            }

            // Arrows sit at the edges of a centered 128-pixel band. On a 176-pixel screen the
            // margin is (176 - 128) >> 1 = 24, so the left arrow is at x 25 and the right one at
            // 176 - arrowWidth - 25.
            int leftArrowX = 1 + ((GameScreen2.screenWidth - 128) >> 1);
            int rightArrowX = GameScreen2.screenWidth - engine.images[0].getWidth() - 1 - ((GameScreen2.screenWidth - 128) >> 1);

            // Menu taller than the screen: scroll the option list inside a clipped area
            if (totalImageHeight > GameScreen2.screenHeight) {

                    // Arrows stay fixed halfway down the area below the title, less 7 pixels (half
                    // a row), and the list moves beneath them instead.
                    drawY = engine.imageHeights[2] + ((GameScreen2.screenHeight - engine.imageHeights[2]) >> 1) - 7;

                    // Sprite positions are 16.16 fixed point
                    engine.sprites[0 + leftArrow * 15] = leftArrowX << 16;
                    engine.sprites[1 + leftArrow * 15] = drawY << 16;

                    engine.sprites[0 + rightArrow * 15] = rightArrowX << 16;
                    engine.sprites[1 + rightArrow * 15] = drawY << 16;

                    canvasGraphics.drawImage(engine.images[2], GameScreen2.screenWidth >> 1, (0), Graphics.HCENTER | Graphics.TOP); // Draw title logo

                    if ("MIDP2".compareTo("MIDP2") == 0) {
                            // Clip to the band between title and footer so the scrolled list
                            // cannot draw over either.
                            canvasGraphics.setClip(
                                            0,
                                            engine.imageHeights[2],
                                            GameScreen2.screenWidth,
                                            GameScreen2.screenHeight - (engine.imageHeights[2] + engine.images[5].getHeight()));
                    } else {
                            canvasGraphics.setClip(
                                            0,
                                            engine.imageHeights[2],
                                            GameScreen2.screenWidth,
                                            GameScreen2.screenHeight - engine.imageHeights[2]);
                    }

                    // Shifting the list up by currentIndex * 14 plus the animation offset puts the
                    // selected row under the arrows.
                    canvasGraphics.drawImage(engine.images[3], GameScreen2.screenWidth >> 1, drawY - (currentIndex * 14) - scrollOffset, Graphics.HCENTER
                                    | Graphics.TOP); // Draw action options

            } else {
                    // Everything fits, spread the free space evenly

                    int spacing = (GameScreen2.screenHeight - totalImageHeight) / 3;

                    canvasGraphics.drawImage(engine.images[2], GameScreen2.screenWidth >> 1, (spacing), Graphics.HCENTER
                                    | Graphics.TOP); // Draw title logo

                    int offset = engine.imageHeights[2] + (spacing << 1);
                    canvasGraphics.drawImage(engine.images[3], GameScreen2.screenWidth >> 1, offset, Graphics.HCENTER
                                    | Graphics.TOP); // Draw action options

                    // Here the list is fixed and the arrows move to the selected row, shifted by
                    // the scroll animation.
                    drawY = offset + (currentIndex * 14) + scrollOffset;

                    // Set the action option arrow positions
                    engine.sprites[0 + leftArrow * 15] = leftArrowX << 16;
                    engine.sprites[1 + leftArrow * 15] = drawY << 16;

                    engine.sprites[0 + rightArrow * 15] = rightArrowX << 16;
                    engine.sprites[1 + rightArrow * 15] = drawY << 16;

            }

            // Draw footer image (MIDP2 only)
            if ("MIDP2".compareTo("MIDP2") == 0) {
                    canvasGraphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
                    canvasGraphics.drawImage(engine.images[5], GameScreen2.screenWidth >> 1, (GameScreen2.screenHeight) - 1, Graphics.HCENTER
                                    | Graphics.BOTTOM);
            }

            // Reset clip to full screen
            canvasGraphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            engine.drawSprite(canvasGraphics, leftArrow, 0, 0);
            engine.drawSprite(canvasGraphics, rightArrow, 0, 0);
    }

    private final GameScreen handleInput(Graphics canvasGraphics) {
        // Bits 4 and 8 come from UP/KEY_NUM2 and DOWN/KEY_NUM8. The target stays within options 0
        // to 4 and moves one row per finished animation.
        if ((GameScreen2.keyMask & 4) != 0) {
            if (targetIndex > 0 && animStartTime == 0) {
                targetIndex--;
                animStartTime = System.currentTimeMillis();
            }
        } else if ((GameScreen2.keyMask & 8) != 0) {
            if (targetIndex < 4 && animStartTime == 0) {
                targetIndex++;
                animStartTime = System.currentTimeMillis();
            }
        }
        render(canvasGraphics, false);
        GameScreen next = this;
        // Act only on a newly pressed fire key
        if ((GameScreen2.keyMask & ~GameScreen2.prevKeyMask & 0x10) != 0) {
            // The action uses currentIndex, so a fire press during a scroll acts on the option the
            // scroll is leaving.
            switch (this.currentIndex) {
            case 0:
                // Play
                this.engine.newEntryValue = 0;
                next = new SurfingScene();
                break;
            case 1:
                // Scores
                engine.menuQuestionEnabled = false;
                engine.subState = 0;
                engine.subMode = -1;

                // Slot 0 is the header image. The loop fills slots 1 to recordSlots in pairs,
                // which fits the array when recordSlots is even; 6 slots fill indices 1 to 6.
                images = new Image[1 + engine.recordSlots];

                images[0] = engine.createDialogImage(GameScreen2.textColors, 1, GameScreen2.screenWidth, GameScreen2.lineHeight * 2 + 2, Graphics.HCENTER | Graphics.VCENTER);

                // Spacing is tightened only while the score images are built, and is restored to 1
                // after the loop.
                engine.letterSpacing = -9;          
                result = 0;

                while (result < engine.recordSlots) {

                        // Each pair is a right-aligned left column and a left-aligned right
                        // column, each half the screen wide, built from consecutive string ids
                        // offset by 65536 + stringCount.
                        images[1 + result] = engine.createDialogImage(GameScreen2.textColors, result  + 65536 + engine.stringCount, (
                                        GameScreen2.screenWidth >> 1), GameScreen2.lineHeight + 2, Graphics.RIGHT | Graphics.VCENTER);
                        images[2 + result] = engine.createDialogImage(GameScreen2.textColors, result + 65537 + engine.stringCount, (
                                        GameScreen2.screenWidth >> 1), GameScreen2.lineHeight + 2, Graphics.LEFT | Graphics.VCENTER);

                        result += 2;
                }

                engine.letterSpacing = 1;
                                this.state = 3;

                break;
            case 2:
                // Info
                engine.showDialog(GameScreen2.textColors, 3, -1, -1, Graphics.HCENTER | Graphics.VCENTER, false);
                state = 1;
                break;
            case 3:
                // Help
                engine.showDialog(GameScreen2.textColors, 4, -1, -1, Graphics.HCENTER | Graphics.VCENTER, false);
                state = 1;
                break;

            case 4:
                engine.app.EndApp();
                break;
            }
        }
        return next;
    }

    public GameScreen processResult(Graphics canvasGraphics) {

            result = engine.updateDialog(canvasGraphics, GameScreen2.screenWidth >> 1, GameScreen2.screenHeight >> 1);

            // Result 1 or 2 closes the dialog and returns to menu input; result 1 in state 2 also
            // exits the app. Any other result keeps the dialog open.
            if (result == 1) {
                    engine.closeDialog();
                    if (state == 2) {
                            engine.app.EndApp();
                    }
                    state = 0;
            }
            else if (result == 2) {
                    engine.closeDialog();
                    state = 0;
            }

            return this;
    }

    public GameScreen drawScoreList(Graphics canvasGraphics) {

            // The list is centered between the header and a bottom line. On a 208-pixel screen
            // with a 30-pixel header and three 20-pixel rows, bottomLineY is 157 and startY is
            // (157 - 60) >> 1 = 48, then 48 + 4 + 30 = 82.
            int bottomLineY = GameScreen2.screenHeight - ((images[0].getHeight() + 17) + 4);

            int startY;

            listHeight = images[1].getHeight() * (engine.recordSlots >> 1);

            startY = (bottomLineY - listHeight) >> 1;

            startY += 4 + images[0].getHeight();

            centerX = GameScreen2.screenWidth >> 1;

            canvasGraphics.drawImage(images[0], centerX, 4 + ( images[0].getHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER);

            drawY = startY;

            result = 0;

            while (result < engine.recordSlots) {

                    canvasGraphics.drawImage(images[1 + result], centerX  - 4, drawY, Graphics.RIGHT | Graphics.TOP);
                    canvasGraphics.drawImage(images[2 + result], centerX  + 4, drawY, Graphics.LEFT | Graphics.TOP);

                    drawY += images[1 + result].getHeight();

                    result += 2;
            }

            // Any newly pressed key closes the list
            if ((GameScreen2.keyMask & ~GameScreen2.prevKeyMask) != 0) {
                    // Restores the engine flags that were cleared when the list opened, and drops
                    // the images so their memory can be reclaimed.
                    engine.menuQuestionEnabled = true;
                    engine.subMode = -1;
                    engine.subState = -1;
                    state = 0;
                    images = null;
                    System.gc();
            }

            return this;
    }

    public final GameScreen update(Graphics canvasGraphics) {
            GameScreen next = this;

            canvasGraphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            // The background image images[1] is tiled left to right across the full width each
            // frame before the current state draws.
            for (centerX = 0; centerX < GameScreen2.screenWidth; centerX += engine.images[1].getWidth()) {
                    canvasGraphics.drawImage(engine.images[1], centerX, 0, Graphics.TOP | Graphics.LEFT);
            }

            // Only handleInput can return another screen: choosing Play hands back a new
            // SurfingScene, while the other branches return this.
            switch (state) {
            case 0:
                    next = handleInput(canvasGraphics);
                    break;
            case 1:
            case 2:
                    next = processResult(canvasGraphics);
                    break;
                    
            case 3:
                    next = drawScoreList(canvasGraphics);
                    break;
            
            }
            return next;
    }
}
