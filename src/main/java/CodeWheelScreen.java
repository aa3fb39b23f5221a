/*
 * Lets the player spell a short code or name by turning a horizontal wheel of symbols and
 * confirming each one. loadMenuPath must run first because it stores the game object. layout then
 * builds the symbol strip and title images. After that, update is called every frame: it reads
 * keys and always calls render. A key press only moves targetIndex and stamps startTime; render
 * then animates toward targetIndex over 250 ms and commits currentIndex. Confirming writes the
 * padded result to game.newEntryName and hands control to a MenuScreen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CodeWheelScreen implements GameScreen
{
    /**
     * Zero means no wheel turn is running, and the up and down keys are only accepted while it is
     * zero.
     */
    private long startTime = 0;
	private GameScreen2 game;
    /**
     * Shared scratch variables that render and update reuse for positions, heights and loop
     * counters.
     */
    private int index, barHeight, scrollX;
	private int codeLength = 3;
	private String symbols;
	private Image wheelImage;
	private Image titleImage;
    private Image hintImage;
	/**
	 * Wheel position; index 0 deletes the last entry, 1 confirms, and higher indices are symbols
	 * to add.
	 */
	private int currentIndex = 2;
	private int targetIndex = 2;
	private int state = 0;
	private int[] colors;
    private int cellWidth = 0;
	private int visibleCount;
	/**
	 * Horizontal pixel shift of the wheel during a turn, ranging over -cellWidth to cellWidth.
	 */
	private int scrollOffset = 0;
	/**
	 * Wheel positions chosen so far; only the first enteredCount entries are valid.
	 */
	private int[] enteredValues = null;
	private int enteredCount = 0;
	/**
	 * Stays true while fire is held, so one press acts only once.
	 */
	private boolean keyLatched = false;
	
	
	/** Konstruktor */
	public CodeWheelScreen(int p_player)
	{
		enteredValues = new int[codeLength];
	}
	
	
	
	public final String loadMenuPath(GameScreen2 p_gameThread)
	{
		game = p_gameThread;
		// Must run before layout, which uses game and colors.
		colors = GameScreen2.textColors;
		return GameScreen2.languagePath + "/Input.bin";
	}

	/** Initialisiert den Screen */
	public final void layout()
	{
		game.subMode = 6;
		game.subState = 7;
		
		// Symbole des Rads setzen (je Zeichen plus Zeilenumbruch)
        game.strings[1] = 
			"\u009e\n"+"\u009d\n"+
			"A\n"+"B\n"+"C\n"+"D\n"+"E\n"+"F\n"+
			"G\n"+"H\n"+"I\n"+"J\n"+"K\n"+"L\n"+
			"M\n"+"N\n"+"O\n"+"P\n"+"Q\n"+"R\n"+
			"S\n"+"\u00df\n"+"T\n"+"U\n"+"V\n"+"W\n"+
			"X\n"+"Y\n"+"\u00dc\n"+"Z\n"+"\u00c5\n"+"\u00c4\n"+
			"\u00d6\n"
		;
        // Each entry is one character plus a newline, so the entry count is length>>1 and entry i
        // starts at offset i<<1. The 33 entries here give length 66.
        symbols = game.strings[1];
		// The strip stacks all symbols vertically, one lineHeight apart. Drawing it raised by
		// i*lineHeight inside a one-line clip shows symbol i.
		wheelImage = game.createDialogImage(colors, 1, 16, (symbols.length() >> 1) * GameScreen2.lineHeight + 4, Graphics.TOP | Graphics.HCENTER);
        // Rounded down to an even width, for example 17 becomes 16.
        cellWidth = wheelImage.getWidth() & ~1;
		// Two spare cells cover the partly visible cells at both edges while scrolling. For
		// example, 176/16 + 2 = 13.
		visibleCount = (GameScreen2.screenWidth / cellWidth) + 2;
		
		// Hardware-Keys laden und platzieren
		game.addSprite(0, (GameScreen2.screenWidth - game.images[0].getWidth()) >> 1, GameScreen2.screenHeight - 20, 2 << 13);
				
		titleImage = game.createDialogImage(colors, 3, GameScreen2.screenWidth, GameScreen2.lineHeight * 3, Graphics.TOP | Graphics.HCENTER);
		
        state = 0;
	}

	/** Zeichnet den Screen */
	public final void render(Graphics g, boolean p_started)
	{
		// Hintergrundbild malen
		g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
		
		// Bei bildmustern gehen wir Kachelweise vor...
		for (scrollX=0; scrollX < GameScreen2.screenWidth; scrollX += game.images[1].getWidth()) 
		{
			g.drawImage(game.images[1], scrollX, 0, Graphics.TOP | Graphics.LEFT);
		}
		
		// Wenn noch nicht das gesamte Rechteck bedeckt ist, muss hier noch einer draufgemalt werden
		if (GameScreen2.screenHeight > game.images[1].getHeight())
		{
			g.setColor(0);
			g.fillRect(0, game.images[1].getHeight(), 
									GameScreen2.screenWidth, 
									GameScreen2.screenHeight - game.images[1].getHeight());
		}
		
		// Phasenabhängig da was rein malen
		switch (state)
		{
			case 0:	// Rad zeichnen, Hintergrundstring zeichnen
				barHeight = 26;
				scrollX = GameScreen2.screenWidth;
				index = (GameScreen2.screenHeight - barHeight) >> 1;
				g.setClip((GameScreen2.screenWidth - scrollX) >> 1, index, scrollX, barHeight + 1);
					g.setColor(0x5295E1);
				g.fillRect(0, index, GameScreen2.screenWidth, barHeight + 1);

				
				// Header draufsetzen
				g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
                g.drawImage(titleImage, GameScreen2.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);


				// The total width of the entered symbols, enteredCount*cellWidth, used to centre
				// that row.
				for (scrollX=0,index=0; index < enteredCount; index++)
				{
					scrollX += cellWidth;
				}
				
				scrollX = (GameScreen2.screenWidth - scrollX) >> 1;
				int yAbs = ((GameScreen2.screenHeight - GameScreen2.lineHeight) >> 1) + 1;
				g.setClip(0, yAbs, GameScreen2.screenWidth, GameScreen2.lineHeight);
				for (index=0; index < enteredCount; index++)
				{
					barHeight = enteredValues[index];
					g.drawImage(wheelImage, scrollX, yAbs - barHeight * GameScreen2.lineHeight, Graphics.LEFT | Graphics.TOP);
					scrollX += cellWidth;
				}
				
				
				// Aktuelles Rad ermitteln
				if (currentIndex < targetIndex)
				{
					// Linear progress over 250 ms: with cellWidth 16, 125 ms elapsed gives 8.
					// Resetting startTime to 0 after one full cell re-enables key input.
					scrollOffset = (int)(cellWidth*(System.currentTimeMillis() - startTime) / 250);
					if (scrollOffset >= cellWidth)
					{
						currentIndex = targetIndex;
						scrollOffset = 0;
						startTime = 0;
					}
				}
				else if (currentIndex > targetIndex)
				{
					scrollOffset = (int)(-cellWidth*(System.currentTimeMillis() - startTime) / 250);
					if (scrollOffset <= -cellWidth)
					{
						currentIndex = targetIndex;
						scrollOffset = 0;
						startTime = 0;
					}
				}
				// Wraps around the ends of the wheel, so -1 becomes 32 and 33 becomes 0.
				if (currentIndex < 0)
				{
					currentIndex += symbols.length() >> 1;
					targetIndex = currentIndex;
				}
				if (currentIndex >= symbols.length() >> 1)
				{
					currentIndex -= symbols.length() >> 1;
					targetIndex = currentIndex;
				}
					
				
				// Zu zeichnende Symbole dann da platzieren
				scrollX = (GameScreen2.screenWidth >> 1) - (visibleCount >> 1) * cellWidth;
					
				// scrollOffset abziehen
				scrollX -= scrollOffset;
					
				// Only one wrap is needed here because visibleCount>>1 is assumed to be smaller
				// than the entry count.
				index = currentIndex - (visibleCount >> 1);
				if (index < 0)
				{
					index += symbols.length() >> 1;
				}
				yAbs = GameScreen2.screenHeight - GameScreen2.lineHeight - 17 - (GameScreen2.lineHeight >> 1);
				g.setClip(0, yAbs, GameScreen2.screenWidth, GameScreen2.lineHeight);
				// Von links nach rechts malen
				while (scrollX < GameScreen2.screenWidth + cellWidth)
				{
					if (index >= symbols.length() >> 1)
					{
						index -= symbols.length() >> 1;
					}
					g.drawImage(wheelImage, scrollX, yAbs - index * GameScreen2.lineHeight, Graphics.HCENTER | Graphics.TOP);
					index++;
					scrollX += cellWidth;
				}
				g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
				
                game.drawSprite(g, 0, 0, 0);
				
				break;
				
			case 2:	// Hintergrundstring malen
				g.drawImage(hintImage, GameScreen2.screenWidth >> 1, (GameScreen2.screenHeight >> 1) + 40,  Graphics.HCENTER | Graphics.VCENTER);
				
			default:
		}
	}

	/** Virtuelle Methode zum verarbeiten von Eingaben. */
	public final GameScreen update(Graphics g)
	{
		switch (state)
		{
			case 0:	// Eingaben mit Hardware-Buttons...
				// Bottom-Key
				if ((GameScreen2.keyMask & 2) != 0)
				{
					// A new turn starts only after the previous one has finished in render.
					if (startTime == 0)
					{
						startTime = System.currentTimeMillis();
						targetIndex--;
					}
				}
				
				// Top-Key
				else if ((GameScreen2.keyMask & 1) != 0)
				{
					if (startTime == 0)
					{
						startTime = System.currentTimeMillis();
						targetIndex++;
					}
				}
				
				// Fire-Key
				if ((GameScreen2.keyMask & 0x10) != 0)
				{
					if (!keyLatched)
					{
						// Eingabe übernehmen, oder...?
						if (currentIndex == 1)
						{
							// Speichern nicht möglich: Meldung anzeigen
							if (game.storeError)
							{
								game.showDialog(GameScreen2.textColors, 6, -1, -1, Graphics.HCENTER | Graphics.VCENTER, false);
								state = 1;
								render(g, false);
								return this;
							}
							
							// Wenn nicht alle Stellen belegt, Anfang mit Leerzeichen auffüllen
							StringBuffer nameBuilder = new StringBuffer();
							// Missing positions become leading spaces; with one of three entered,
							// the result is two spaces then that symbol.
							for (index=0; index < codeLength - enteredCount; index++)
							{
								nameBuilder.append(" ");
							}
							for (index=0; index < enteredCount; index++)
							{
								nameBuilder.append(symbols.substring(enteredValues[index]<<1, (enteredValues[index]<<1) + 1));
							}
							
							// Thread weiterschalten, wir sind fertig!
							game.newEntryName = nameBuilder.toString();
							// Reports the stored name to the game before switching back to the
							// menu.
							game.loadRecords(true);
							
							return new MenuScreen();
						}
						else if (currentIndex == 0)
						{
							// Backspace | delete latest entry
							if (enteredCount > 0)
							{
								enteredCount--;
							}
						}
						else if (enteredCount < codeLength)
						{
							// Add entry...
							enteredValues[enteredCount] = currentIndex;
							enteredCount++;
						}
						keyLatched = true;
					}
					// While fire is held, the value stored for sprite 1 is 4 lower in its upper
					// sixteen bits than when released.
					game.sprites[1] = (GameScreen2.screenHeight - 24) << 16;
				}
				else
				{
					keyLatched = false;
					game.sprites[1] = (GameScreen2.screenHeight - 20) << 16;
				}
				render(g, false);
				break;
			
			// Keeps the wheel visible behind the store error message until its button is pressed,
			// then returns to the menu.
			case 1:	// Meldung malen, auf Eingabe warten
				render(g, false);
				
				// Button wurde gedrückt?
				if (game.updateDialog(g, GameScreen2.screenWidth >> 1, GameScreen2.screenHeight >> 1) == 1)
				{
					game.closeDialog();
					
					// Kehre zum Menu zurück
					return new MenuScreen();
				}
				break;
			
			default:
		}
		
		return this;
	}
}
