/*
 * Runs the whole program as a state machine. run() loops on sceneId through loading, splash, a
 * timed image, the main menu, the timed shooting round and high-score name entry, and each scene
 * body picks its successor through setScene. paint() draws whatever paintState selects, but only
 * while needsRedraw is set. During the round, runScript interprets per-sprite bytecode packed into
 * decodeBuffer and decodeOffsets, and that bytecode changes score, timeLeft, scriptFlags and bonus
 * fields that the game loop and painter then read. resetDecoder must run before loadScripts, and
 * both must run before any script executes.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so all scenes, the painter and the script interpreter share one set of
 * state.
 */
public final class GameScreen {

	/**
	 * Handed to GameMenu.openMenu as the main menu's entry list; GameMenu interprets the values.
	 */
	public static final byte[] mainMenu = new byte[] { 0, 3, 16, 0, 17, 2,
			4 };

	public static final byte[] highScoreMenu = new byte[] { 2 };

	public static byte[] optionsMenu = new byte[] { 0, 7, 5, 11 };

	public static final byte[] helpMenu = new byte[] { 1, 1 };

	public static final byte[] aboutMenu = new byte[] { 1, 15 };

	/**
	 * Not final because showPauseMenu rewrites entries 2 and 3 each time the pause menu opens.
	 */
	public static byte[] pauseMenu = new byte[] { 0, 12, 7, 5, 4 };

	/**
	 * run() spins in scene 0 until this passes 68, while drawBackground raises it during painting;
	 * volatile makes those writes visible to the spinning loop.
	 */
	private static volatile int logoReveal = 0;

	private static GameCanvas canvas;

	/**
	 * Pixel offsets added to vertical draw positions. swayIndex counts down to index 0, whose
	 * offset is 0, so starting at index 15 (offset 19) or 13 (offset -15) gives a shake that
	 * swings and dies away.
	 */
	private static int[] swayTable = { 0, -1, 1, -1, 2, -2, 3, -3, 4, -5, 7,
			-9, 12, -15, 19, 19 };

	/**
	 * Outer loop flag for run(); it is cleared on a resource error or by key 22 during the round.
	 */
	public static boolean running;

	/**
	 * Inner loop flag for the current scene; clearing it makes run() move on to the next scene.
	 */
	public static boolean looping;

	/**
	 * paint() draws nothing while this is false; setScene sets it from its redraw argument.
	 */
	public static boolean needsRedraw;

	/**
	 * setScene clears this, so the next round paint fetches a DirectGraphics for the Graphics it
	 * receives.
	 */
	public static boolean dgInitDone;

	public static boolean paused;

	/**
	 * Bit set shared with scripts (opcodes 236-239). The game loop reads bit 8 (0x100) as the
	 * penalty trigger and bits 13-17 (0x3e000) as a group.
	 */
	public static int scriptFlags;

	public static int sceneId;
	public static int paintState;

	/**
	 * Sets the target for logoReveal in drawBackground: target = loadProgress * 70 / 164.
	 * logoReveal only passes 68 once loadProgress reaches 162, because 161 * 70 / 164 = 68 and 162
	 * * 70 / 164 = 69.
	 */
	public static int loadProgress;

	/**
	 * Scroll position with 8 fractional bits, clamped by updatePlayer to -108544..47104, which is
	 * -424..184 after >> 8.
	 */
	public static int viewOffset;

	/**
	 * Crosshair position in screen pixels. X is clamped to 0..176, while Y wraps between 0 and
	 * 192.
	 */
	public static int playerX;
	public static int playerY;

	public static int swayIndex;

	/**
	 * Set to 50 when a penalty is applied and counted down each frame. While it is above 30, paint
	 * shows "-50" beside the score.
	 */
	public static int hitCooldown;

	/**
	 * Set to 12 when the flag group completes. paint shows "+250" steadily while it is above 7,
	 * then only on odd values.
	 */
	public static int flashTimer;

	/**
	 * Frames that must pass before another shot is accepted. updatePlayer decrements it before
	 * testing it.
	 */
	public static int fireCooldown;

	public static int ammo;
	/**
	 * Remaining round time; drawTimer shows it as minutes and seconds. The round loop ends only
	 * when it equals exactly -1.
	 */
	public static int timeLeft;
	public static int score;

	public static Image menuImage;
	public static Image logoImage;

	public static Image winImage;
	public static Image bgImage;
	public static Image splashImage;
	public static int splashY;
	public static int splashTargetY;
	/**
	 * Set by script opcode 253. drawTimer decrements bonusTimer on each game paint and shows
	 * bonusPoints while it runs.
	 */
	public static int bonusPoints;
	public static int bonusTimer;

	public static DirectGraphics directGraphics;

	/**
	 * Scratch fields shared by drawTimer, drawNumber and measureNumber; each call overwrites them.
	 */
	private static int digitX;

	private static int glyphIndex;

	private static boolean negativeFlag;

	public static int velX;
	public static int velY;
	public static boolean moveLeft;
	public static boolean moveRight;
	public static boolean moveUp;
	public static boolean moveDown;

	/**
	 * Runs one scene body per outer pass until running is cleared. The scenes advance 0, 2, 1, 3,
	 * 4, then 5 or 3, and 5 returns to 3. Each body ends by calling setScene with its successor
	 * before breaking.
	 */
	public static void run() {
		canvas = MoorhuhnX.canvas;
		running = true;
		setScene(0, 0, false);
		while (true) {
			if (!running) {
				break;
			}
			switch (sceneId) {
			case 0:
			    {
			        Thread thread;
			        try {
					// Loaded first so the loading screen can draw it. A failure is only printed,
					// and drawBackground skips drawing while bgImage is null.
					bgImage = Image.createImage("/x.png");
				} catch (Exception e) {
					System.out.println(e);
				}
				needsRedraw = true;
				loadProgress = 0;
				(thread = new Thread(canvas)).setPriority(Thread.MAX_PRIORITY);
				thread.start();
				GameMenu.init();
				// Must come before loadScripts, which writes into the arrays allocated here.
				resetDecoder();
				loadProgress++;
				loadScripts("moorhen.scr");
				loadProgress++;
				MediaManager.init();
				// Busy-waits until drawBackground has raised logoReveal past 68, which requires
				// loadProgress of at least 162.
				while (logoReveal <= 68) {
				}
				setScene(2, 2, false);
				canvas.running = false;
				while (thread.isAlive()) {
				}
				break;
			    }
			case 1:
			    {
			        // Shows winImage for two seconds. The -1 keeps sceneId, and paintState was
			        // already set to 1 by the splash scene. Afterwards the image is dropped and
			        // memory collected before the menu.
			        long end = System.currentTimeMillis() + 2000;
				setScene(-1, 1, true);
				while (canvas.currentTime < end) {
					canvas.tick();
					canvas.repaintNow();
				}
				setScene(3, 3, false);
				winImage = null;
				System.gc();
				break;
			    }
			case 2:
			    {
			        // Splash Screen
			        long end = System.currentTimeMillis() + 3000;
				// The splash starts fully above the screen and drops 16 px per frame toward y 28.
				// An overshoot snaps it to 28 and starts a shake at index 15. For height 40 the
				// sequence is -40, -24, -8, 8, 24, 40, which clamps to 28 and shakes. Height 36
				// lands exactly on 28, so no shake happens.
				splashY = -splashImage.getHeight();
				splashTargetY = 28;
				needsRedraw = true;
				while (canvas.currentTime < end) {
					if (splashY < splashTargetY) {
						splashY += 16;
					}
					if (splashY > splashTargetY) {
						swayIndex = swayTable.length - 1;
						splashY = splashTargetY;
					}
					if (swayIndex > 0) {
						swayIndex--;
					}
					canvas.tick();
					canvas.repaintNow();
				}
				setScene(1, 1, false);
				// Both images are only needed by the loading and splash paints, so they are
				// released here.
				bgImage = null;
				splashImage = null;

				break;
			    }
			case 3:
			    {
			        // Start Menu
			        try {
					// Loaded once and kept across later menu visits. On failure the error is shown
					// and running is cleared; the break leaves only the switch, and the outer loop
					// then stops.
					if (menuImage == null) {
						byte[] b;
						menuImage = Image.createImage(
								b = GameMenu.readResource("menu.png"), 0,
								b.length);
					}
					if (logoImage == null) {
						byte[] b;
						logoImage = Image.createImage(
								b = GameMenu.readResource("logo.png"), 0,
								b.length);
					}
				} catch (Exception e) {
					MediaManager.showError();
					running = false;
					break;
				}
				GameMenu.resetMenu();
				GameMenu.openMenu(mainMenu, 120, 4, true, null, 0);
				looping = true;
				needsRedraw = true;
				MediaManager.stopAll();
				MediaManager.playSound(0);
				// Spins until looping is cleared. Ticks, keys, menu updates and repaints happen
				// only while GameCanvas.visible is set.
				while (looping) {
					if (GameCanvas.visible) {
						canvas.tick();
						GameCanvas.pollKeys();
						GameMenu.update();
						canvas.repaintNow();
					}
				}
				setScene(4, 4, false);
				break;
			    
			    }
			case 4:
			    {
			        // Game Loop
			        Sprite.resetStatics();
		        Sprite.spawnFromTable(0);
		        Sprite.spawnAt(0, (short) 80, (short) 0, 163840);
		        Sprite.spawnAt(0, (short) 160, (short) 0, 163840);
		        Sprite.spawnAt(0, (short) 240, (short) 0, 163840);
		        Sprite.spawnAt(0, (short) 320, (short) 0, 163840);
		        Sprite.spawnAt(0, (short) 400, (short) 0, 163840);
		        Sprite.spawnAt(0, (short) 480, (short) 0, 163840);
		        Sprite.spawnAt(0, (short) 560, (short) 0, 163840);
		        Sprite.spawnFromTable(1);
		        Sprite.spawnFromTable(2);
		        Sprite.spawnFromTable(3);
		        Sprite.spawnFromTable(4);
		        Sprite.spawnFromTable(5);
		        Sprite.spawnFromTable(6);
		        Sprite.spawnFromTable(7);
		        Sprite.spawnFromTable(8);
		        Sprite.spawnFromTable(9);
		        Sprite.spawnFromTable(10);
		        Sprite.spawnFromTable(11);
		        Sprite.spawnFromTable(12);
		        Sprite.spawnFromTable(13);
		        Sprite.spawnFromTable(14);
		        Sprite.spawnFromTable(15);
		        Sprite.spawnFromTable(16);
		        Sprite.spawnFromTable(17);
		        Sprite.spawnFromTable(18);
		        Sprite.spawnFromTable(19);
		        Sprite.spawnFromTable(20);
		        Sprite.spawnFromTable(21);
		        Sprite.spawnFromTable(22);
		        Sprite.spawnFromTable(23);
		        Sprite.spawnFromTable(28);
		        Sprite.spawnFromTable(29);
		        Sprite.spawnFromTable(30);
		        Sprite.spawnFromTable(31);

		        for (int i = 0; i < 4; i++) {
		            Sprite.spawnFromTable(35);
		            Sprite.spawnFromTable(36);
		            Sprite.spawnFromTable(37);
		            Sprite.spawnFromTable(38);
		        }
		        for (int i = 0; i < 4; i++) {
		            Sprite.spawnFromTable(39);
		            Sprite.spawnFromTable(40);
		            Sprite.spawnFromTable(41);
		            Sprite.spawnFromTable(42);
		        }
		        Sprite.spawnFromTable(43);
		        Sprite.spawnFromTable(44);
		        Sprite.spawnFromTable(45);
		        Sprite.spawnFromTable(47);
		        Sprite.spawnFromTable(48);
		        Sprite.spawnFromTable(46);
		        Sprite.spawnFromTable(49);
		        Sprite.spawnFromTable(50);
		        Sprite.spawnFromTable(52);
		        Sprite.spawnFromTable(53);
		        Sprite.spawnFromTable(54);
		        Sprite.spawnFromTable(55);
		        Sprite.spawnFromTable(56);
		        Sprite.spawnFromTable(57);
		        Sprite.spawnFromTable(58);
		        Sprite.spawnFromTable(59);
		        Sprite.spawnFromTable(60);
		        Sprite.spawnFromTable(63);
		        Sprite.spawnFromTable(64);
		        Sprite.spawnFromTable(65);
		        Sprite.spawnFromTable(66);
		        spawnBlockers();
		        // Resets the round. fireCooldown 3 means the first accepted shot comes on the
		        // third update (3 to 2, 2 to 1, 1 to 0). viewOffset starts at its left limit, and
		        // the crosshair starts at 88, 96.
		        paused = false;
		        bonusTimer = 0;
		        bonusPoints = 0;
		        scriptFlags = 0;
		        fireCooldown = 3;
		        ammo = 8;
		        swayIndex = 0;
		        hitCooldown = 0;
		        flashTimer = 0;
		        score = 0;

		        timeLeft = 90;
		        velY = velX = 0;
		        viewOffset = -108544;
		        playerX = 88;
		        playerY = 96;
		        looping = true;
		        // sceneId is already 4; this call resets needsRedraw and dgInitDone for the round.
		        setScene(4, 4, false);
		        MediaManager.stopMusic();
		        MediaManager.playSound(9);
		        while (looping) {
		            if (timeLeft == -1) {
		                looping = false;
		                continue;
		            }
		            // While hidden, the loop only sleeps in 100 ms steps; an interrupted sleep
		            // just retries.
		            if (!GameCanvas.visible) {
		                try {
		                    Thread.sleep(100);
		                } catch (Exception e1) {
		                    continue;
		                }
		            } else {
		                GameCanvas.pollKeys();
		                if (!paused) {
		                    canvas.tick();
		                    MediaManager.updateSounds();

		                    Sprite.updateAll();
		                    updatePlayer();
		                    // 0x3e000 equals 253952, so the test needs all five of bits 13-17. On
		                    // success the group is cleared but bit 15 (0x8000) is set again, so
		                    // the four other bits must be raised anew before the next +250.
		                    if ((scriptFlags & 0x3e000) == 253952) {
		                        scriptFlags = scriptFlags & ~0x3e000;
		                        scriptFlags |= 0x8000;
		                        flashTimer = 12;
		                        score = score + 250;
		                    }
		                    if (swayIndex > 0) {
		                        swayIndex--;
		                    }
		                    // A penalty needs hitCooldown at 0, bit 0x100 set by a script, and a
		                    // settled shake. It plays sound 4, shakes from index 13, costs 50
		                    // points (floored at 0) and blocks further penalties for 50 frames.
		                    // Bit 0x100 is cleared when the cooldown returns to 0.
		                    if (hitCooldown == 0) {
		                        if ((scriptFlags & 0x100) != 0
		                                && swayIndex == 0) {
		                            MediaManager.playSound(4);
		                            swayIndex = swayTable.length - 3;
		                            hitCooldown = 50;
		                            score = score - 50;
		                            if (score < 0) {
		                                score = 0;
		                            }
		                        }
		                        // flashTimer only counts down while no penalty is active and no
		                        // time bonus is on screen.
		                        if (flashTimer > 0
		                                && bonusTimer == 0) {
		                            flashTimer--;
		                        }
		                    } else {
		                        hitCooldown--;
		                        if (hitCooldown == 0) {
		                            scriptFlags = scriptFlags & ~0x100;
		                        }
		                    }
		                } else {
		                    GameMenu.update();
		                }
		                // Requested on every visible frame, including paused ones, so the pause
		                // menu is painted too.
		                needsRedraw = true;
		                canvas.repaintNow();
		            }
		        }
		        Sprite.clearList();
		        MediaManager.stopAll();
		        // Only a score strictly above the lowest of the 8 entries qualifies. The loop
		        // shifts lower entries down until it meets a higher score, and ties place the new
		        // score above older equal ones. With scores 500,400,300,200,100,80,60,40 and score
		        // 250, the loop stops at index 2 and stores 250 at index 3.
		        if (score > GameMenu.scores[7]) {
		            scoreIndex = 7;
		            while (scoreIndex >= 0
		                    && score >= GameMenu.scores[scoreIndex]) {
		                if (scoreIndex != 0) {
		                    GameMenu.scores[scoreIndex] = GameMenu.scores[scoreIndex - 1];
		                    GameMenu.playerNames[scoreIndex] = GameMenu.playerNames[scoreIndex - 1];
		                }
		                scoreIndex--;
		            }
		            scoreIndex++;
		            GameMenu.scores[scoreIndex] = (short) score;
		            // Placeholder name, which scene 5 overwrites as the player types.
		            GameMenu.playerNames[scoreIndex] = " ";
		            setScene(5, 5, false);
		        } else {
		            setScene(3, 3, false);
		        }
				break;
			    
			    }
			case 5:
			    {
			        // Hi Score Label
			        charIndex = -1;
		        charTimer = -1;
		        inputIndex = -1;
		        currentChar = ' ';
		        lastKey = -1;
		        inputBuffer = new StringBuffer("");
		        caseMode = 0;
		        cursorX = 0;
		        cursorY = 0;
		        GameMenu.resetMenu();
		        GameMenu.openMenu(highScoreMenu, 55, 6, true,
		                GameMenu.strings[16], 16);
		        // Scrolls so the new entry's row is visible. Starting from offset 0 with 5 visible
		        // rows and scoreIndex 6, the offset grows by 2.
		        if (scoreIndex >= GameMenu.visibleRows) {
		            GameMenu.scrollOffset += scoreIndex
		                    - GameMenu.visibleRows + 1;
		            GameMenu.selectedIndex = GameMenu.scrollOffset;
		        }
		        looping = true;
		        needsRedraw = true;
		        // Name keys are ignored for the first ten frames of this scene.
		        cursorDelay = 10;
		        while (looping) {
		            if (GameCanvas.visible) {
		                canvas.tick();
		                GameCanvas.pollKeys();
		                if (cursorDelay != 0) {
		                    cursorDelay--;
		                } else {
		                    updateNameInput();
		                }
		                canvas.repaintNow();
		            }
		        }
		        // The edited table is saved before returning to the main menu.
		        GameMenu.saveRecords();
		        setScene(3, 3, false);
				break;
			    
			    }
			}
		}
		// Painting stops once the main loop ends, then media memory is released.
		needsRedraw = false;
		MediaManager.releaseMemory();
	}

	/**
	 * Called with the screen's Graphics. It draws only while needsRedraw is set and picks the
	 * picture from paintState, which setScene keeps in step with the scene.
	 */
	public static void paint(Graphics graphics) {
		if (needsRedraw) {
			switch (paintState) {
			case 0:
			    {
			        // Loading
			        GameCanvas.clipToScreen(graphics);
		        // Graphics.setColor(int) uses only the low 24 bits, so the 0xFF alpha byte has no
		        // effect.
		        graphics.setColor(0xFFFFFFFF);
		        graphics.fillRect(0, 0, 176, 208);
		        drawBackground(graphics);
		        GameCanvas.clipToScreen(graphics);
				break;
			    
			    }
			case 1:
			    {
			        graphics.setColor(0xffffffff);
		        graphics.fillRect(0, 0, 176, 208);
		        // Subtraction binds tighter than >>, so each coordinate is (screen size - image
		        // size) / 2. A 100 px wide image lands at x 38.
		        graphics.drawImage(
		                winImage,
		                176 - winImage.getWidth() >> 1,
		                208 - winImage.getHeight() >> 1,
		                Graphics.TOP | Graphics.LEFT);
				break;
			    
			    }
			case 2:
			    {
			        // logo
			        GameCanvas.clipToScreen(graphics);
		        graphics.setColor(0xffffffff);
		        graphics.fillRect(0, 0, 176, 208);
		        graphics.drawImage(
		                splashImage,
		                176 - splashImage.getWidth() >> 1,
		                splashY + swayTable[swayIndex],
		                Graphics.TOP | Graphics.LEFT);
		        graphics.setColor(0xff000000);

		        drawBackground(graphics);
				break;
			    
			    }
			case 3:
			    {
			        // Menu
			        graphics.drawImage(menuImage, 0, 0, Graphics.TOP
		                | Graphics.LEFT);
		        // The logo is drawn only for menu type 0.
		        if (GameMenu.menuType == 0) {
		            graphics.drawImage(logoImage,
		                    (176 - logoImage.getWidth() >> 1) + 1,
		                    55, Graphics.TOP | Graphics.LEFT);
		        }
		        GameMenu.paint(graphics);
				break;
			    
			    }
			case 4:
			    {
			        if (!dgInitDone) {
					directGraphics = DirectUtils.getDirectGraphics(graphics);
				}
				GameCanvas.clipToScreen(graphics);
				graphics.setColor(0xff000000);
				graphics.fillRect(0, 0, 176, 208);
				// Sprites are drawn 8 px down, plus the current shake offset.
				Sprite.drawAll(graphics,directGraphics,0,8+swayTable[swayIndex]);
				GameCanvas.clipToScreen(graphics);
				drawTimer(graphics,timeLeft);
				// drawNumber draws right to left from x 173 and returns the leftmost x used, so
				// "-50" can sit 10 px left of the score.
				int scoreLeft = drawNumber(graphics,score,397,173,3,true);
				if (hitCooldown > 30) {
					drawNumber(graphics,-50,397,scoreLeft-10, 3,true);
				} else {
					// "+250" shows only after the penalty display, i.e. once hitCooldown is 30 or
					// less. It is steady for flashTimer 12 down to 8, then blinks on 7, 5, 3 and
					// 1, and stays hidden while a time bonus is displayed.
					if((flashTimer > 7 || (flashTimer & 1) == 1)&& bonusTimer == 0){
						drawNumber(graphics,250,397,173, 26,true);
					}
				}
				
				// One icon per remaining shot, laid out leftward from the bottom-right corner with
				// a 3 px margin.
				int ammoX = 176 - MediaManager.getSpriteWidth(409) - 3;
				int ammoY = 208 - MediaManager.getSpriteHeight(409) - 3;
				for(int i = 0;i<ammo ;i++){
					MediaManager.drawSprite(graphics, 409, ammoX, ammoY);
					ammoX-= MediaManager.getSpriteWidth(409);
				}
				if (!paused) {
					// The crosshair sprite is offset by 15 px to centre it on playerX and playerY.
					// It gets the same +8 as the sprites, but the shake is subtracted, so it moves
					// against the scene.
					MediaManager.drawSprite(graphics, 396, playerX - 15, playerY - 15 + 8 - swayTable[swayIndex]);
				}
				GameCanvas.clipToScreen(graphics);
				if (paused) {
					GameMenu.paint(graphics);
				}
				break;
			    
			    }
			case 5:
			    {
			        // Enter High Score Name
			        graphics.drawImage(menuImage, 0, 0, Graphics.TOP
					| Graphics.LEFT);
		        GameMenu.paint(graphics);
		        // Shows the current case mode in the top-left corner. strings[18] appears
		        // bottom-left once at least one character has been entered.
		        GameMenu.drawOutlinedString(graphics,
		                caseMode == 0 ? "ABC" : "abc", 0xFF945908,
		                0xFFF7EBDE, 4, 4, GameMenu.fontMedium);
		        GameMenu.drawStringRight(graphics, GameMenu.strings[19],
		                0xFF945908, 0xFFF7EBDE, 172, 208 - GameMenu.fontMedium.getHeight(), GameMenu.fontMedium);
		        if (inputIndex >= 0) {
		            GameMenu.drawOutlinedString(graphics,
		                    GameMenu.strings[18], 0xFF945908, 0xFFF7EBDE, 4, 208
		                            - GameMenu.fontMedium.getHeight(), GameMenu.fontMedium);
		        }
		        // The cursor blinks on even frames. It shows only after the entry delay, once a
		        // row position exists, and while no multi-tap character is pending.
		        if (cursorDelay == 0 && cursorY != 0 && charTimer <= 0
		                && (GameCanvas.totalFrames & 1) == 0) {
		            graphics.setColor(0xFF945908);
		            graphics.fillRect(cursorX, cursorY, 3,
		                    GameMenu.fontLarge.getHeight());
		            graphics.setColor(0xFFF7EBDE);
		            graphics.drawLine(cursorX + 1, cursorY, cursorX + 1,
		                    cursorY + (GameMenu.fontLarge.getHeight() - 2));
		        }
				break;
			    
			    }
			}
		}
	}

	private static void drawBackground(Graphics graphics) {
		// With loadProgress 100 the target is 7000 / 164 = 42, and logoReveal climbs toward it by
		// 2 per paint.
		int newRev = (loadProgress * 70) / 164;
		if (logoReveal < newRev) {
			logoReveal += 2;
		}
		if (bgImage != null) {
			// y starts at the bottom revealed row, 82 px below the image top. Each pass draws
			// arcTable row 70 (index 280) there and moves one row up per step, so logoReveal + 6
			// rows are drawn.
			int y = (208 - bgImage.getHeight() >> 1) + 82 + swayTable[swayIndex];
			int x = 176 - bgImage.getWidth() >> 1;
			int tableIndex = 70 * 4;
			graphics.drawImage(bgImage, x,
					(208 - bgImage.getHeight() >> 1) + swayTable[swayIndex],
					Graphics.TOP | Graphics.LEFT);
			// reveal the arc line by line from the bottom, fading in the topmost rows
			for (int i = logoReveal; i >= -5; i--) {
				// Rows for i from 0 to logoReveal are black. The five extra rows above fade from
				// 0x333333 at i = -1 to 0xFFFFFF at i = -5.
				if (i >= 0) {
					graphics.setColor(0xFF000000);
				} else {
					graphics.setColor(0xFF000000 | ((-i) * 0x333333));
				}
				try {
					// Each row holds two segments as start and end x relative to the image, and -1
					// marks a missing segment. When tableIndex drops below 0, the array access
					// throws and the empty catch skips that row.
					if (arcTable[tableIndex] != -1) {
						graphics.drawLine(arcTable[tableIndex] + x, y, arcTable[tableIndex + 1]
								+ x, y);
					}
					if (arcTable[tableIndex + 2] != -1) {
						graphics.drawLine(arcTable[tableIndex + 2] + x, y,
								arcTable[tableIndex + 3] + x, y);
					}
				} catch (Exception e) {
				}
				
				y -= 1;
				tableIndex -= 4;
			}
		}
	}

	/**
	 * Draws the minutes glyph, a separator, then two seconds digits, each glyph being 397 plus a
	 * digit. For time 75, the minutes glyph is 398 and the seconds glyphs are 398 and 402 ("15").
	 * Only minutes 0 or 1 are distinguished.
	 */
	private static void drawTimer(Graphics graphics, int time) {
		if (time < 0) {
			time = 0;
		}
		if (time < 60) {
			glyphIndex = 397;
		} else {
			glyphIndex = 398;
		}
		digitX = 3;
		MediaManager.drawSprite(graphics, glyphIndex, digitX, 3);
		digitX += MediaManager.getSpriteWidth(glyphIndex) + 1;
		MediaManager.drawSprite(graphics, 407, 19, 11);
		digitX += MediaManager.getSpriteWidth(407) + 1;
		glyphIndex = ((time % 60) / 10) + 397;
		MediaManager.drawSprite(graphics, glyphIndex, digitX, 3);
		digitX += MediaManager.getSpriteWidth(glyphIndex) + 1;
		glyphIndex = ((time % 60) % 10) + 397;
		MediaManager.drawSprite(graphics, glyphIndex, digitX, 3);
		// Counts down on each paint. The bonus is shown while bonusTimer is above 3, then on even
		// values only. The tens digit is drawn only when nonzero, so a bonus of 5 shows a single
		// digit.
		if (bonusTimer > 0) {
			bonusTimer--;
			if (bonusTimer > 3 || (bonusTimer & 1) == 0) {
				digitX = 60;
				MediaManager.drawSprite(graphics, 422, digitX, 9);
				digitX += MediaManager.getSpriteWidth(422) + 1;
				if (bonusPoints / 10 != 0) {
					glyphIndex = (bonusPoints / 10) + 397;
					MediaManager.drawSprite(graphics, glyphIndex, digitX, 3);
					digitX += MediaManager.getSpriteWidth(glyphIndex) + 1;
				}
				glyphIndex = (bonusPoints % 10) + 397;
				MediaManager.drawSprite(graphics, glyphIndex, digitX, 3);
			}
		}
	}

	/**
	 * Right-aligns value so that it ends just left of x. Digits are drawn least significant first,
	 * moving left by glyph width + 1; the do-while ensures 0 still draws "0". A minus glyph
	 * (baseFrame + 11) goes leftmost, vertically centred against the last digit drawn. When paint
	 * is false, x is returned unchanged.
	 */
	public static int drawNumber(Graphics graphics, int value, int baseFrame,
			int x, int y, boolean paint) {
		if (paint) {
			if (value < 0) {
				negativeFlag = true;
				value = -value;
			} else {
				negativeFlag = false;
			}
			do {
				glyphIndex = baseFrame + (value % 10);
				x -= MediaManager.getSpriteWidth(glyphIndex) + 1;
				MediaManager.drawSprite(graphics, glyphIndex, x, y);
				value /= 10;
			} while (value != 0);
			if (negativeFlag) {
				x -= MediaManager.getSpriteWidth(baseFrame + 11) + 1;
				MediaManager.drawSprite(graphics, baseFrame + 11, x,
						(y + ((MediaManager.getSpriteHeight(glyphIndex) >> 1) - (MediaManager
								.getSpriteHeight(baseFrame + 11) >> 1))));
			}
		}
		return x;
	}

	/**
	 * Sums the same widths drawNumber would step through, sign included. With 6 px glyphs, 250
	 * measures 3 * (6 + 1) = 21.
	 */
	public static int measureNumber(int value, int baseFrame) {
		int totalWidth = 0;

		if (value < 0) {
			totalWidth += MediaManager.getSpriteWidth(baseFrame + 11) + 1;
			value = -value;
		}
		do {
			glyphIndex = baseFrame + (value % 10);
			totalWidth += MediaManager.getSpriteWidth(glyphIndex) + 1;
			value /= 10;
		} while (value != 0);

		return totalWidth;
	}

	/**
	 * Processes one frame of round input. Held keys add 2 per frame to a velocity capped at ±8,
	 * and an axis with no key held decays by 2 toward 0. Because every step is 2, velocity always
	 * returns to exactly 0. leftKeys and rightKeys drive velY; upKeys and downKeys drive velX.
	 */
	private static void updatePlayer() {
		moveRight = false;
		moveLeft = false;
		moveUp = false;
		moveDown = false;

		if (fireCooldown > 0) {
			fireCooldown--;
		}
		if (GameCanvas.anyHeld(GameCanvas.leftKeys)) {
			if (velY > -8) {
				velY -= 2;
			}
			moveUp = true;
		}
		if (GameCanvas.anyHeld(GameCanvas.rightKeys)) {
			if (velY < +8) {
				velY += 2;
			}
			moveDown = true;
		}
		if (GameCanvas.anyHeld(GameCanvas.upKeys)) {
			if (velX > -8) {
				velX -= 2;
			}
			moveLeft = true;
		}
		if (GameCanvas.anyHeld(GameCanvas.downKeys)) {
			if (velX < +8) {
				velX += 2;
			}
			moveRight = true;
		}
		// A shot needs ammo and a zero cooldown and then sets a 4-frame cooldown. With no ammo,
		// the same press plays sound 2 instead, and that is also limited to once per 4 frames.
		if (GameCanvas.anyPressed(GameCanvas.fireKeys)) {
			System.out.println(Integer.toHexString(scriptFlags & 0x3e000));
			if (ammo > 0 && fireCooldown == 0) {
				MediaManager.playSound(1);
				Sprite.handleShot(playerX, playerY);
				ammo--;
				fireCooldown = 4;
			} else {
				if (ammo == 0 && fireCooldown == 0) {
					fireCooldown = 4;
					MediaManager.playSound(2);
				}
			}

		}
		if (GameCanvas.isHeld(12)) {
			showPauseMenu();
		}
		// Reloads to 8 shots; the reload sound plays only when the magazine was not already full.
		if (GameCanvas.anyPressed(GameCanvas.menuKeys)) {
			if (ammo != 8) {
				MediaManager.playSound(3);
				ammo = 8;
			}

		}
		if (GameCanvas.isHeld(22)) {
			looping = false;
			running = false;
		}
		if (!moveLeft && !moveRight) {
			if (velX > 0) {
				velX -= 2;
			}
			if (velX < 0) {
				velX += 2;
			}
		}
		if (!moveUp && !moveDown) {
			if (velY > 0) {
				velY -= 2;
			}
			if (velY < 0) {
				velY += 2;
			}
		}
		playerX += velX;
		playerY += velY;
		if (velX != 0 || velY != 0) {
			// At full speed on either axis, the sprite layer's scroll is added as well.
			if (Math.abs(velX) >= 8 || Math.abs(velY) >= 8) {
				playerX += Sprite.scrollX;
				playerY += Sprite.scrollY;
			}
		}

		if (playerX > 176) {
			playerX = 176;
			velX = 0;
		}
		if (playerX < 0) {
			playerX = 0;
			velX = 0;
		}
		if (playerY > 192) {
			playerY = 0;
		}
		if (playerY < 0) {
			playerY = 192;
		}
		// Near an edge while moving toward it, the view scrolls by the distance inside the 15 px
		// margin, shifted by 7. At playerX 5 moving left, viewOffset drops by 10 << 7 = 1280. At
		// playerX 170 moving right, it rises by 9 << 7 = 1152.
		if (playerX < 15 && moveLeft) {
			viewOffset -= (15 - playerX) << 7;
			if (viewOffset < -108544) {
				viewOffset = -108544;
				return;
			}
		} else if (playerX > 161 && moveRight) {
			viewOffset += (15 - (176 - playerX)) << 7;
			if (viewOffset > 47104) {
				viewOffset = 47104;
			}
		}
	}

	/**
	 * Called from updatePlayer while key 12 is held. Setting paused makes the round loop feed
	 * frames to GameMenu.update and makes paint draw the menu over the round.
	 */
	public static void showPauseMenu() {
		paused = true;
		// Menu entries 2 and 3 select their label from the current music and effects settings.
		pauseMenu[2] = (byte) (7 + GameMenu.musicOff);
		pauseMenu[3] = (byte) (5 + GameMenu.effectsOff);
		GameMenu.openMenu(pauseMenu, 120, 4, true, null, 0);
	}

	/**
	 * A -1 argument leaves that field as it is. needsRedraw always takes the redraw argument, and
	 * dgInitDone is always cleared.
	 */
	private static void setScene(int sceneId, int paintState, boolean redraw) {
		if (paintState != -1) {
			GameScreen.paintState = paintState;
		}
		if (sceneId != -1) {
			GameScreen.sceneId = sceneId;
		}
		needsRedraw = redraw;
		dgInitDone = false;
	}

	private static int charIndex;
	private static int lastKey;
	private static int inputIndex;
	private static char currentChar;
	private static StringBuffer inputBuffer;

	private static int caseMode;
	private static int cursorDelay;

	/**
	 * Each key group has two rows, uppercase at group * 2 and lowercase at group * 2 + 1, so index
	 * (group << 1) + caseMode picks the row.
	 */
	public static final char charTable[][] = {
			{ '.', ',', '\'', '?', '!', '\"', '1', '-', '(', ')', '@', '/',
					':', '_' },
			{ '.', ',', '\'', '?', '!', '\"', '1', '-', '(', ')', '@', '/',
					':', '_' },
			{ 'A', 'B', 'C', '2', 'Ä', 'Æ', 'Å', 'À', 'Á', 'Â', 'Ã', 'Ç' },
			{ 'a', 'b', 'c', '2', 'ä', 'æ', 'å', 'à', 'á', 'â', 'ã', 'ç' },
			{ 'D', 'E', 'F', '3', 'È', 'É', 'Ê', 'Ë', 'Ð' },
			{ 'd', 'e', 'f', '3', 'è', 'é', 'ê', 'ë', 'ð' },
			{ 'G', 'H', 'I', '4', 'Ì', 'Í', 'Î', 'Ï' },
			{ 'g', 'h', 'i', '4', 'ì', 'í', 'î', 'ï' },
			{ 'J', 'K', 'L', '5' }, { 'j', 'k', 'l', '5' },
			{ 'M', 'N', 'O', '6', 'Ö', 'Ø', 'Ò', 'Ó', 'Ô', 'Õ', 'Ñ' },
			{ 'm', 'n', 'o', '6', 'ö', 'ø', 'ò', 'ó', 'ô', 'õ', 'ñ' },
			{ 'P', 'Q', 'R', 'S', '7', 'ß' },
			{ 'p', 'q', 'r', 's', '7', 'ß' },
			{ 'T', 'U', 'V', '8', 'Ù', 'Ú', 'Û', 'Ü' },
			{ 't', 'u', 'v', '8', 'ù', 'ú', 'û', 'ü' },
			{ 'W', 'X', 'Y', 'Z', '9', 'Ý', 'Þ' },
			{ 'w', 'x', 'y', 'z', '9', 'ý', 'þ' }, { 'x', '0' }, { 'x', '0' } };

	private static int charTimer;

	private static int cursorX;
	private static int cursorY;

	/**
	 * Multi-tap name entry, once per frame. A pending character is rewritten at inputIndex every
	 * frame until charTimer runs out. At that point it is committed and the case mode becomes
	 * lowercase. For example, pressing key 2 twice within 10 frames gives "B". Waiting and then
	 * pressing key 2 again gives "Ba".
	 */
	private static void updateNameInput() {
		if (charTimer > 0) {
			charTimer--;
			if (charTimer == 0) {
				currentChar = '\0';
				caseMode = 1;
			}
		}
		handleNameKey(1, 0); // .
		handleNameKey(2, 1); // ABC2ÄÆÅ
		handleNameKey(3, 2); // DEF3ÈÉÊ
		handleNameKey(4, 3); // GHI4ÌÍÎ
		handleNameKey(5, 4); // JKL5
		handleNameKey(6, 5); // MNO6ÒÓÔÕ
		handleNameKey(7, 6); // PQRS7
		handleNameKey(8, 7); // TUV8ÙÚÛÜ
		handleNameKey(9, 8); // WXYZ9ÝÞ
		handleNameKey(0, 9);
		// Keys 20 or 12 delete: they remove the character at inputIndex, step back one position,
		// and forget the last key so the next press starts a new character.
		if ((GameCanvas.isPressed(20) || GameCanvas.isPressed(12))
				&& inputIndex != -1) {
			if (currentChar == '\0') {
				if (inputIndex < inputBuffer.length()) {
					inputBuffer.deleteCharAt(inputIndex);
				}
				inputIndex--;
				lastKey = -1;
			} else {
				currentChar = '\0';
				lastKey = -1;
				if (inputIndex < inputBuffer.length()) {
					inputBuffer.deleteCharAt(inputIndex);
				}
				inputIndex--;
			}
		}
		// The cursor follows the text at x 24, but only the first 9 characters' width is used once
		// inputIndex reaches 9.
		if (inputIndex < 9) {
			cursorX = 24 + GameMenu.fontLarge.stringWidth(inputBuffer.toString());
		} else {
			cursorX = 24 + GameMenu.fontLarge.stringWidth(inputBuffer.toString()
					.substring(0, 9));
		}
		cursorY = GameMenu.topY
				+ ((scoreIndex - GameMenu.scrollOffset) * (GameMenu.fontLarge
						.getHeight() + 1));
		if (GameCanvas.isPressed(11)) {
			caseMode = 1 - caseMode;
		}
		// Keys 19, 14 or 13 end name entry.
		if (GameCanvas.isPressed(19) || GameCanvas.isPressed(14)
				|| GameCanvas.isPressed(13)) {
			looping = false;
		}
		if (inputIndex != -1) {
			if (currentChar != '\0') {
				if (inputBuffer.length() > inputIndex) {
					inputBuffer.deleteCharAt(inputIndex);
					inputBuffer.insert(inputIndex, currentChar);
				} else {
					inputBuffer.append(currentChar);
				}
			}
		}
		// Copied on every frame so the high-score table paint shows the name as it is typed.
		GameMenu.playerNames[scoreIndex] = inputBuffer.toString();

	}

	/**
	 * A repeat press of the same key while charTimer runs cycles through that group's row,
	 * wrapping to 0. Any other press starts a new character, advancing inputIndex up to 9. That
	 * allows at most 10 characters; further presses overwrite the tenth.
	 */
	private static void handleNameKey(int keyId, int group) {
		if (GameCanvas.isPressed(keyId)) {
			if (lastKey == keyId && charTimer != 0) {
				// same key pressed again: cycle through the group's characters
				charIndex++;
				if (charIndex == charTable[(group << 1) + caseMode].length) {
					charIndex = 0;
				}
				currentChar = charTable[(group << 1) + caseMode][charIndex];
				charTimer = 10;

			} else {
				if (inputIndex < 9) {
					inputIndex++;
				}

				charTimer = 10;
				lastKey = keyId;
				currentChar = charTable[(group << 1) + caseMode][0];
				charIndex = 0;
			}
		}
	}

	/**
	 * Interpreter registers kept in statics. runScript must finish for one sprite before it is
	 * entered for another.
	 */
	private static short readPos;
	private static short opcode;

	private static short lastValue;

	private static short highByte;
	private static short lowByte;

	/**
	 * Eight values per blocker: the hit box, then the attack box.
	 */
	private static short[] frontBlockers = { 0, 182, 393, 191, 69, 175, 158, 181,
			99, 171, 117, 174, 118, 162, 154, 174, 117, 148, 136, 161, 137,
			155, 144, 161, 287, 160, 308, 181, 314, 156, 339, 181, 360, 156,
			393, 181, 437, 162, 465, 181, 471, 164, 485, 181, 437, 182, 486,
			191 };

	/**
	 * Same eight-value layout as frontBlockers; its 96 values give 12 blockers, against 6 from
	 * frontBlockers.
	 */
	private static short[] middleBlockers = { 0, 0, 14, 57, 0, 91, 155, 124, 0,
			125, 895, 191, 15, 26, 27, 57, 16, 83, 136, 90, 58, 0, 175, 34,
			113, 35, 121, 82, 156, 100, 492, 124, 225, 65, 380, 99, 249, 49,
			279, 64, 313, 51, 393, 64, 336, 38, 347, 50, 348, 31, 386, 50, 381,
			65, 393, 83, 429, 86, 458, 99, 596, 113, 641, 124, 642, 100, 774,
			124, 630, 0, 784, 42, 681, 43, 741, 60, 707, 61, 719, 70, 700, 70,
			717, 99, 775, 93, 802, 124, 803, 88, 895, 124, 0, 0, 0, 0 };
	/**
	 * Holds 71 rows of four values. drawBackground reads it from row 70 upward, one row per scan
	 * line.
	 */
	private static short[] arcTable = { 24, 68, 97, 141, 25, 69, 96,
			140, 26, 70, 95, 139, 27, 71, 94, 138, 28, 72, 93, 137,
			30, 73, 92, 135, 31, 74, 91, 134, 32, 75, 90, 133, 33,
			76, 89, 132, 35, 77, 88, 130, 36, 78, 87, 129, 37,
			79, 86, 128, 38, 80, 85, 127, 39, 81, 84, 126, 41,
			124, -1, -1, 42, 123, -1, -1, 43, 122, -1, -1, 44, 121, -1,
			-1, 45, 120, -1, -1, 46, 119, -1, -1, 48, 118, -1, -1, 49,
			116, -1, -1, 50, 115, -1, -1, 51, 113, -1, -1, 53, 112, -1,
			-1, 54, 111, -1, -1, 55, 110, -1, -1, 56, 108, -1, -1, 58,
			107, -1, -1, 58, 107, -1, -1, 56, 109, -1, -1, 55, 110, -1,
			-1, 54, 111, -1, -1, 52, 112, -1, -1, 51, 114, -1, -1, 50,
			115, -1, -1, 49, 116, -1, -1, 47, 118, -1, -1, 46, 119, -1,
			-1, 45, 120, -1, -1, 43, 122, -1, -1, 42, 123, -1, -1, 41,
			124, -1, -1, 39, 126, -1, -1, 38, 127, -1, -1, 37, 81,
			84, 128, 35, 80, 85, 129, 34, 79, 86, 131, 33, 78,
			87, 132, 32, 77, 88, 133, 30, 76, 89, 135, 29, 75,
			90, 136, 28, 74, 91, 137, 26, 73, 92, 138, 25, 72,
			93, 140, 24, 71, 94, 141, 23, 70, 95, 142, 21, 69,
			96, 144, 20, 68, 97, 145, 19, 67, 98, 146, 18, 66,
			99, 147, 16, 65, 100, 149, 15, 64, 101, 150, 14, 63,
			102, 151, 12, 62, 103, 153, 11, 61, 104, 154, 10, 60,
			105, 155, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1 };

	/**
	 * Adds the signed bonus to score, floored at 0, and keeps it in drawFrame. It then spawns a
	 * sprite one depth above this one that carries the number. That sprite sits 20 px above the
	 * centre of the attack box when the attack animation is running, otherwise the hit box. Its x
	 * is shifted by half the width measureNumber reports for glyph base 410. worldX and worldY
	 * carry 8 fractional bits, so >> 8 brings them to the boxes' pixel units.
	 */
	private static void addScore(Sprite sprite, byte bonus) {
		int x;
		int y;
		sprite.drawFrame = bonus;
		score += bonus;
		if (score < 0) {
			score = 0;
		}
		if (sprite.animId == sprite.attackAnimId) {
			x = (sprite.attackRight + sprite.attackLeft >> 1)+(measureNumber(sprite.drawFrame, 410)>>1);
			y = (sprite.attackBottom + sprite.attackTop >> 1)-20;
		} else {
			x = (sprite.hitRight + sprite.hitLeft >> 1)+(measureNumber(sprite.drawFrame, 410)>>1);
			y = (sprite.hitBottom + sprite.hitTop >> 1) - 20;
		}
		x += sprite.worldX >> 8;
		y += sprite.worldY >> 8;
		Sprite.addToList(
		        new Sprite(0, 0, x, y, sprite.depth + 1,
		                32, -1)).drawFrame = sprite.drawFrame;
	}

	private static boolean continueFlag;
	private static byte blockIndex;
	private static short baseOffset;

	// Runs the sprite's script until an instruction ends this step
	public static void runScript(Sprite sprite) {
		// Any exception ends the step without saving the script position.
		try {
			continueFlag = true;
			baseOffset = 0;
			sprite.active = true;
			// A position is a block number plus a byte offset. sprite.frame is added to every
			// block number, so all jumps and calls are relative to the sprite's frame.
			blockIndex = (byte) (sprite.animId + sprite.frame);
			readPos = (short) (sprite.animTimer & 0xff);
			baseOffset = decodeOffsets[blockIndex];
			do {
				opcode = decodeBuffer[baseOffset + readPos++];
				opcode &= 0xff;
				// 0-127 set the sprite type and end the step. 128-159 set hitState from the low 5
				// bits, and 160-175 set animPhase from the low 4 bits. 176-188 have no case and
				// reach default.
				if ((opcode & 0x80) == 0) {
					sprite.setSpriteType(opcode & 0x7f);
					continueFlag = false;
				} else if (opcode >= 128 && opcode <= 159) {
					sprite.hitState = (byte) (opcode & 0x1f);
				} else if (opcode >= 160 && opcode <= 175) {
					sprite.animPhase = (byte) (opcode & 0xf);
				} else {
					switch (opcode) {
					case 189: // SOUND
						MediaManager.playSound(decodeBuffer[baseOffset
								+ readPos++]);
						break;
					case 190: // NEXTFRAME
						sprite.drawFrame += decodeBuffer[baseOffset + readPos++];
						break;
					case 191: // SETFRAME
						sprite.drawFrame = decodeBuffer[baseOffset + readPos++];
						break;
					// The signed offset counts from the operand byte itself: an operand of 3 at
					// position 10 continues at 13, and a negative operand jumps back.
					case 192:
						readPos += decodeBuffer[baseOffset + readPos];
						break;
					case 193:
						sprite.animCounter = decodeBuffer[baseOffset
								+ readPos++];
						break;
					case 194:
						sprite.animCounter = (byte) (lastValue & 0XFF);
						break;
					// Loop counter: it jumps while nonzero and decrements, otherwise it skips the
					// operand. After opcode 193 sets 3, the body before the jump runs 4 times in
					// all.
					case 195:
						if (sprite.animCounter == 0) {
							readPos++;
						} else {
							sprite.animCounter--;
							readPos += decodeBuffer[baseOffset + readPos];
						}
						break;
					case 196:
						sprite.flags &= ~2;
						break;
					case 197:
						sprite.flags |= 2;
						break;
					// These wait opcodes rewind onto themselves and end the step, so the same test
					// reruns next step until the condition changes.
					case 198:
						if ((sprite.flags & 2) != 0) {
							readPos--;
							continueFlag = false;
						}
						break;
					case 199:
						if ((sprite.flags & 2) == 0) {
							readPos--;
							continueFlag = false;
						}
						break;
					case 200:
						if ((sprite.flags & 2) == 0) {
							readPos++;
						} else {
							readPos += decodeBuffer[baseOffset + readPos];
						}
						break;
					case 201:
						if ((sprite.flags & 2) != 0) {
							readPos++;
						} else {
							readPos += decodeBuffer[baseOffset + readPos];
						}
						break;
					case 202:
						blockIndex = (byte) (decodeBuffer[baseOffset + readPos] + sprite.frame);
						readPos = 0;
						baseOffset = decodeOffsets[blockIndex];
						break;
					case 203:
						blockIndex = (byte) (decodeBuffer[baseOffset
								+ readPos++] + sprite.frame);
						readPos = decodeBuffer[baseOffset + readPos];
						baseOffset = decodeOffsets[blockIndex];
						break;
					// Only one return position is saved per sprite, so a call nested inside a call
					// loses the outer return.
					case 204: // call, saving the return position
						sprite.prevAnimId = (byte) (blockIndex - sprite.frame);
						blockIndex = (byte) (decodeBuffer[baseOffset + readPos++] + sprite.frame);
						sprite.prevTimer = (byte) (readPos & 0xff);
						readPos = 0;
						sprite.prevAnimCounter = sprite.animCounter;
						baseOffset = decodeOffsets[blockIndex];
						break;
					case 205: // return from call
						blockIndex = (byte) (sprite.prevAnimId + sprite.frame);
						readPos = sprite.prevTimer;
						sprite.animCounter = sprite.prevAnimCounter;
						baseOffset = decodeOffsets[blockIndex];
						break;
					// Ends the step; the position saved is the byte after this opcode.
					case 206:
						continueFlag = false;
						break;
					case 207:
						lastValue = readShort();
						break;
					case 208:
						// Both bounds are big-endian shorts read by readShort, and the result
						// replaces lastValue.
						int rndMin = readShort();
						int rndMax = readShort();
						lastValue = (short) (GameMenu.randomInt(rndMin, rndMax) & 0XFFFF);
						break;
					case 209:
						sprite.setTargetVelX(lastValue);
						break;
					case 210:
						sprite.targetVelY = lastValue;
						break;
					case 211:
						sprite.setVelX(lastValue);
						break;
					case 212:
						sprite.velY = lastValue;
						break;
					case 213:
						sprite.setTargetVelX(readShort());
						break;
					case 214:
						sprite.targetVelY = readShort();
						break;
					case 215:
						sprite.setVelX(readShort());
						break;
					case 216:
						sprite.velY = readShort();
						break;
					case 217:
						sprite.setVelX(0);
						sprite.setTargetVelX(0);
						sprite.velY = 0;
						sprite.targetVelY = 0;
						break;
					case 218:
						addScore(sprite,
								decodeBuffer[baseOffset + readPos++]);
						break;
					case 219:
						sprite.hitState = decodeBuffer[baseOffset + readPos++];
						break;
					case 220:
						sprite.animPhase = decodeBuffer[baseOffset + readPos++];
						break;
					case 221:
						addScore(sprite, sprite.drawFrame);
						break;
					case 222:
						sprite.offsetX = decodeBuffer[baseOffset + readPos++];
						break;
					case 223:
						sprite.offsetY = decodeBuffer[baseOffset + readPos++];
						break;
					case 224:
						sprite.hitLeft = decodeBuffer[baseOffset + readPos++];
						sprite.hitRight = decodeBuffer[baseOffset + readPos++];
						sprite.hitTop = decodeBuffer[baseOffset + readPos++];
						sprite.hitBottom = decodeBuffer[baseOffset + readPos++];
						break;
					case 225:
						sprite.attackLeft = decodeBuffer[baseOffset + readPos++];
						sprite.attackRight = decodeBuffer[baseOffset
								+ readPos++];
						sprite.attackTop = decodeBuffer[baseOffset + readPos++];
						sprite.attackBottom = decodeBuffer[baseOffset
								+ readPos++];
						break;
					case 226:
						sprite.enabled = false;
						break;
					case 227:
						sprite.enabled = true;
						break;
					case 228:
						sprite.hitAnimId = decodeBuffer[baseOffset + readPos++];
						break;
					case 229:
						sprite.attackAnimId = decodeBuffer[baseOffset
								+ readPos++];
						break;
					case 230:
						sprite.blinking = true;
						break;
					case 231:
						sprite.setSpriteType(decodeBuffer[baseOffset
								+ readPos++] & 0xff);
						continueFlag = false;
						break;
					case 232:
						sprite.flags ^= 1;
						break;
					case 233:
						sprite.velX = -sprite.velX;
						sprite.targetVelX = -sprite.targetVelX;
						sprite.flags ^= 1;
						break;
					case 234: // Script END!
						sprite.deactivate();
						return;
					case 235:
						sprite.flags &= ~0x10;
						break;
					case 236:
						// Opcodes 236-239 set, clear and test bits of scriptFlags by index, which is
						// how scripts raise the 0x100 hit flag and the 0x3e000 group handled by
						// the game loop.
						scriptFlags |= 1 << (decodeBuffer[baseOffset + readPos++] & 0xff);
						break;
					case 237:
						scriptFlags &= ~(1 << (decodeBuffer[baseOffset + readPos++] & 0xff));
						break;
					case 238:
						if ((scriptFlags & 1 << (decodeBuffer[baseOffset + readPos++] & 0xff)) == 0) {
							readPos++;
						} else {
							readPos += decodeBuffer[baseOffset + readPos];
						}
						break;
					case 239:
						if ((scriptFlags & 1 << (decodeBuffer[baseOffset + readPos++] & 0xff)) != 0) {
							readPos++;
						} else {
							readPos += decodeBuffer[baseOffset + readPos];
						}
						break;
					case 240:
						// Spawns type 44 at the crosshair's world x. At the round's start, -108544
						// >> 8 = -424, so x = -424 + 88 + 512 - 88 = 88.
						Sprite.addToList(new Sprite(0, 44, (viewOffset >> 8)
								+ playerX + 512 - 88, playerY, 262144, 0, -1));
						break;
					case 241:
						sprite.setSpriteType(256 + (decodeBuffer[baseOffset
								+ readPos++] & 0xff));
						continueFlag = false;
						break;
					case 242:
						if (sprite.waiting) {
							readPos--;
							continueFlag = false;
						}
						break;
					case 243:
						sprite.worldX = lastValue << 8;
						break;
					case 244:
						sprite.worldY = lastValue << 8;
						break;
					case 245:
						// The bit is set when the random value does not exceed the operand byte,
						// so a larger operand never sets it less often.
						if (GameMenu.randomInt(0, 255) <= (decodeBuffer[baseOffset
								+ readPos++] & 0xff)) {
							sprite.flags |= 2;
						} else {
							sprite.flags &= ~2;
						}
						break;
					case 246:
						sprite.flags &= ~1;
						// Clears bit 0, then ORs in the whole operand byte.
						sprite.flags |= decodeBuffer[baseOffset + readPos++];
						break;
					case 247:
						{
							Sprite child;
							(child = Sprite.addToList(new Sprite(0,
									decodeBuffer[baseOffset + readPos++], 0, 0,
									sprite.depth, 264, -1))).worldX = sprite.worldX;
							child.worldY = sprite.worldY;
							child.parent = sprite;
							sprite.parent = child;
							break;
						}
					case 248:
						sprite.flags &= ~0x100;
						sprite.parent.parent = null;
						sprite.parent = null;
						break;
					case 249:
						// Restarts the linked sprite at the operand block, position 0. Without a
						// link, the operand is just skipped.
						if (sprite.parent != null) {
							sprite.parent.flags &= ~0x100;
							sprite.parent.animTimer = 0;
							sprite.parent.animId = decodeBuffer[baseOffset
									+ readPos++];
							sprite.parent.parent = null;
							sprite.parent = null;
						} else {
							readPos++;
						}
						break;
					case 250:
						{
							Sprite child;
							(child = Sprite.addToList(new Sprite(0,
									decodeBuffer[baseOffset + readPos++], 0, 0,
									sprite.depth, 8, -1))).worldX = sprite.worldX;
							child.worldY = sprite.worldY;
							break;
						}
					case 251:
						sprite.worldX += lastValue << 8;
						break;
					case 252:
						sprite.worldY += lastValue << 8;
						break;
					case 253:
						// Adds the operand to timeLeft and starts the 12-paint bonus display in
						// drawTimer.
						bonusTimer = 12;
						bonusPoints = decodeBuffer[baseOffset + readPos++];
						timeLeft += bonusPoints;
						break;
					case 254:
						sprite.animPhase--;
						break;
					case 255:
						if (sprite.animPhase == 0) {
							readPos++;
						} else {
							readPos += decodeBuffer[baseOffset + readPos];
						}
						break;
					default:
						System.out.println("Script: it's all gone wrong! " + opcode + " " + readPos
								+ " " + blockIndex);
						break;
					}
				}
			} while (continueFlag);

			// The frame is subtracted so animId stays frame-relative. Only the low byte of readPos
			// is kept; 200 is stored as (byte) -56 and restored as 200 by the & 0xff at the top.
			sprite.animId = (byte) (blockIndex - sprite.frame);
			sprite.animTimer = (byte) (readPos & 0xff);
		} catch (Exception e) {
		}
	}

	/**
	 * Big-endian: bytes 0x01, 0x2C give 300. It advances readPos by 2.
	 */
	private static short readShort() {
		highByte = decodeBuffer[baseOffset + readPos++];
		lowByte = decodeBuffer[baseOffset + readPos++];
		return (short) ((highByte & 0xff) << 8 | lowByte & 0xff);
	}

	private static void spawnBlockers() {
		int i;
		Sprite blocker;
		// Each entry becomes a disabled, invisible zone that blocks shots; 262143 and 229375
		// are their depths.
		for (i = 0; i < frontBlockers.length; i = i + 8) {
			Sprite.addToList(
			        blocker = new Sprite(-1, -1, 0, 0, 262143,
			                2176, 0)).enabled = false;
			blocker.hitLeft = frontBlockers[i];
			blocker.hitTop = frontBlockers[i + 1];
			blocker.hitRight = frontBlockers[i + 2];
			blocker.hitBottom = frontBlockers[i + 3];
			blocker.attackLeft = frontBlockers[i + 4];
			blocker.attackTop = frontBlockers[i + 5];
			blocker.attackRight = frontBlockers[i + 6];
			blocker.attackBottom = frontBlockers[i + 7];
		}
		for (i = 0; i < middleBlockers.length; i = i + 8) {
			Sprite.addToList(
			        blocker = new Sprite(-1, -1, 0, 0,
			                229375,
			                2176, 0)).enabled = false;
			blocker.hitLeft = middleBlockers[i];
			blocker.hitTop = middleBlockers[i + 1];
			blocker.hitRight = middleBlockers[i + 2];
			blocker.hitBottom = middleBlockers[i + 3];
			blocker.attackLeft = middleBlockers[i + 4];
			blocker.attackTop = middleBlockers[i + 5];
			blocker.attackRight = middleBlockers[i + 6];
			blocker.attackBottom = middleBlockers[i + 7];
		}
	}

	/**
	 * All loaded blocks are packed back to back here, and decodeOffsets[n] is where block n
	 * starts. writeIndex and writePos are the append cursors.
	 */
	private static byte[] decodeBuffer;
	private static short[] decodeOffsets;
	private static byte writeIndex;
	private static short writePos;

	/**
	 * Drops the old arrays before allocating, so both are not held at once. It then allows 4096
	 * script bytes and 255 blocks and restarts appending at block 0.
	 */
	public static void resetDecoder() {
		decodeBuffer = null;
		decodeOffsets = null;
		System.gc();
		decodeBuffer = new byte[4096];
		decodeOffsets = new short[255];
		writePos = 0;
		writeIndex = 0;
	}

	/**
	 * The file is one block-count byte, then each block as a length byte followed by that many
	 * bytes. Counts and lengths are signed bytes, so each is 0..127. The return value is the block
	 * number of this file's first block. After a reset, loading 40 blocks returns 0, and a
	 * following 10-block file returns 40.
	 */
	public static byte loadScripts(String path) {
		byte[] data = GameMenu.readResource(path);
		short readIdx = 1;
		byte blocks = data[0];
		for (int i = 0; i < blocks; i++) {
			byte len = data[readIdx++];
			decodeOffsets[writeIndex] = writePos;
			for (int j = 0; j < len; j++) {
				decodeBuffer[writePos++] = data[readIdx++];
			}
			writeIndex++;
		}
		System.gc();
		return (byte)(writeIndex-blocks);
	}
	/**
	 * Row of the new high score. It is set when the round ends and read by name entry to place the
	 * cursor and store the name.
	 */
	private static int scoreIndex;
}
