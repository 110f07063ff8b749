/*
 * Models each game object and keeps them all in one doubly linked list ordered by ascending depth.
 * drawAll paints from firstSprite, so larger depths end up on top, while handleShot walks back
 * from lastSprite. Positions are fixed point with 8 fraction bits, and each update derives the
 * screen position from worldX, layer and GameScreen.viewOffset. spriteTable holds spawn rows:
 * spawnFromTable and spawnAt build sprites from them, and deactivate reloads them for sprites that
 * respawn. Each frame, updateAll advances and prunes the list, picks the nearest aim target, and
 * turns it into scrollX and scrollY through shared static fields.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public final class Sprite {

    public int screenX; //top left pixel
    public int screenY; //top of image
    public int worldX; //internal pixel*256
    public int worldY; //internal pixel*256
    /**
     * depth orders the list and also sets both layer and the horizontal limits beyond which a
     * moving sprite is deactivated.
     */
    public int depth;
    public int layer;
    public int velX;
    public int velY;
    public int targetVelX;
    public int targetVelY;
    public short offsetX;
    public short offsetY;
    public short hitLeft;
    public short hitRight;
    public short hitTop;
    public short hitBottom;
    public short attackLeft;
    public short attackRight;
    public short attackTop;
    public short attackBottom;
    /**
     * Behaviour bits used across the class. 1 mirrors the image and negates velocities set through
     * the setters. 8 makes the hit box shootable, and 0x10 marks a sprite already hit. 0x20 draws
     * a number and skips the depth shift. 0x40 makes the attack box shootable, 0x80 freezes
     * movement, and 0x100 copies the parent's position. 0x200 respawns from the table on
     * deactivate. 0x400 marks an aim target that feeds the hit chain. 0x800 hides the sprite but
     * lets it block shots.
     */
    protected short flags;
    public byte hitState;
    public byte animPhase;
    public short frameOffsetX;
    public short frameOffsetY;
    public short width;
    public short height;
    public byte imageIndex;
    public int spriteType;
    public boolean active;
    public boolean enabled;
    public boolean dead;
    public boolean onScreen;
    public boolean blinking;
    public boolean waiting;
    public byte frame;
    public byte animId;
    public byte animTimer;
    public byte animCounter;
    public byte prevAnimId;
    public byte prevTimer;
    public byte prevAnimCounter;
    public byte drawFrame;
    public byte hitAnimId;
    public byte attackAnimId;
    /**
     * These links are kept by addToList, updateAll and clearList; firstSprite has the smallest
     * depth.
     */
    public Sprite prevSprite;
    public Sprite nextSprite;
    public Sprite parent;
    private int typeIndex;
    /**
     * Result of the aim search: updateAll resets it and update fills it with the closest
     * qualifying sprite, its squared distance and its offsets from the player.
     */
    public static Sprite nearestSprite;
    public static int nearestDistSq;
    public static int nearestDy;
    public static int nearestDx;
    public static int spriteCount;
    public static Sprite firstSprite;
    public static Sprite lastSprite;

    public static int scrollX;
    public static int scrollY;

    private static int aimDx;
    private static int aimDy;
    private static int drawHeight;
    private static int drawX;
    private static int drawY;
    private static int drawYOffset;
    /**
     * hitChain counts consecutive target hits, and lastHitTime holds the time of the latest one in
     * milliseconds.
     */
    private static short hitChain;
    private static long lastHitTime;

    /**
     * Flags in column 5 combine the bits listed above; for example, 1545 is 0x400 + 0x200 + 8 + 1,
     * a mirrored, respawning, shootable target. A type of -1 becomes type 0, and an animId of -1
     * means no script runs.
     */
    private static final int[][] spriteTable = new int[][] {
      //spriteType, animId, worldX, worldY, depth, flags
        { 361, -1, 0, 0, 163840, 128 },
        { 362, -1, 0, 61, 180224, 128 },
        { 363, -1, 0, 74, 180224, 128 },
        { 364, -1, 267, 84, 200704, 128 },
        { 365, -1, 0, 84, 200704, 128 },
        { 366, -1, 0, 70, 200704, 128 },
        { 367, -1, 494, 44, 200704, 128 },
        { 368, -1, 313, 20, 200704, 128 },
        { 369, -1, 320, 45, 200704, 128 },
        { 370, -1, 383, 45, 200704, 128 },
        { 371, -1, 446, 45, 200704, 128 },
        { 372, -1, 0, 100, 229376, 128 },
        { 373, -1, 0, 69, 229376, 128 },
        { 374, -1, 0, 0, 229376, 128 },
        { 375, -1, 48, 0, 229376, 128 },
        { 376, -1, 100, 45, 229376, 128 },
        { 377, -1, 175, 41, 229376, 128 },
        { 378, -1, 334, 23, 229376, 128 },
        { 379, -1, 413, 79, 229376, 128 },
        { 380, -1, 256, 100, 229376, 128 },
        { 381, -1, 640, 100, 229376, 128 },
        { 382, -1, 413, 125, 229376, 128 },
        { 383, -1, 550, 101, 229376, 128 },
        { 384, -1, 612, 0, 229376, 128 },
        { 385, -1, 868, 0, 229376, 128 },
        { 386, -1, 640, 94, 229376, 128 },
        { 387, -1, 773, 77, 229376, 128 },
        { 388, -1, 693, 74, 229376, 128 },
        { 389, -1, 0, 163, 262144, 128 },
        { 390, -1, 114, 146, 262144, 128 },
        { 391, -1, 160, 177, 262144, 128 },
        { 392, -1, 279, 142, 262144, 128 },
        { 393, -1, 951, 164, 262144, 128 },
        { 394, -1, 952, 135, 262144, 128 },
        { 395, 64, 962, 139, 262144, 8 + 128 },
        { -1, 3, -40, 60, 0x3ffff, 1544 },
        { -1, 7, -40, 40, 229377, 1544 },
        { -1, 11, -40, 20, 200705, 1544 },
        { -1, 77, -40, 20, 180225, 1544 },
        { -1, 3, 1063, 60, 0x3ffff, 1545 },
        { -1, 7, 936, 40, 229377, 1545 },
        { -1, 11, 824, 20, 200705, 1545 },
        { -1, 77, 724, 20, 180225, 1545 },
        { -1, 13, 405, 155, 262272, 8 },
        { -1, 15, 35, 57, 229376, 200 },
        { -1, 21, 396, 80, 229376, 200 },
        { -1, 26, 279, 40, 229376, 136 },
        { -1, 28, 320, 60, 229376, 136 },
        { -1, 30, 271, 65, 229376, 136 },
        { -1, 32, 337, 94, 229376, 136 },
        { -1, 34, 616, 87, 229376, 72 },
        { -1, 37, 56, 50, 229376, 200 },
        { -1, 39, 97, 131, 229376, 128 },
        { -1, 40, 141, 95, 229378, 136 },
        { -1, 42, 343, 63, 229376, 136 },
        { -1, 45, 522, 152, 229376, 136 },
        { -1, 47, 451, 148, 229376, 72 },
        { -1, 50, 128, 55, 229376, 136 },
        { -1, 56, 472, 80, 200704, 8 + 128 },
        { -1, 57, 309, 52, 229376, 136 },
        { -1, 58, 422, 107, 200704, 1032 },
        { -1, 60, 744, 75, 229376, 8 + 128 },
        { -1, 62, 691, 136, 229376, 8 + 128 },
        { -1, 66, 804, 20, 200704, 1544 },
        { -1, 80, 368, 108, 229376, 1545 },
        { -1, 80, 218, 97, 229376, 1544 },
        { -1, 84, 148, -40, 229378, 0 }
    };

    /**
     * typeIndex records the table row for later reloads. Unless flag 0x20 is set, x is first
     * reduced by depth >> 9 pixels; for example, x 35 at depth 229376 loses 448 and is stored as
     * -413 * 256. Flag 0x800 is checked after resetState, so it overrides the enabled value set
     * there.
     */
    public Sprite(int spriteType, int animId, int worldX, int worldY, int depth, int flags, int typeIndex) {
        this.typeIndex = typeIndex;
        if ((flags & 0x20) == 0) {
            this.worldX = (worldX - (depth >> 9)) << 8;
        } else {
            this.worldX = worldX << 8;
        }
        this.worldY = worldY << 8;
        this.depth = depth;
        setSpriteType(spriteType);
        this.animId = (byte)(animId & 0xff);
        this.flags = (short)(flags & 0xffff);
        this.resetState();
        if ((flags & 0x800) != 0) {
            this.enabled = false;
        }
    }

    private void resetState() {
        // layer grows with depth: 229376 gives (229376 - 45056) / 848 = 217, and 262144 gives 256.
        // update multiplies the view offset by it.
        this.layer = (this.depth - 45056) / 848;
        this.offsetX = 0;
        this.offsetY = 0;
        this.dead = false;
        this.frame = 0;
        this.animTimer = 0;
        this.animCounter = 0;
        this.enabled = true;
        this.active = true;
        this.drawFrame = 0;
        this.blinking = false;
        this.hitState = 0;
        this.animPhase = 0;
        this.targetVelY = 0;
        this.targetVelX = 0;
        this.velX = 0;
        this.velY = 0;
    }

    /**
     * Restores the row's position, type, script and flags and clears all motion, so a respawned
     * sprite starts over. Unlike the constructor, it always applies the depth shift.
     */
    private void reloadFromTable() {
        this.worldX = (spriteTable[this.typeIndex][2] - (spriteTable[this.typeIndex][4] >> 9)) << 8;
        this.worldY = spriteTable[this.typeIndex][3] << 8;
        this.depth = spriteTable[this.typeIndex][4];
        setSpriteType(spriteTable[this.typeIndex][0]);
        this.animId = (byte)(spriteTable[this.typeIndex][1] & 0xff);
        this.flags = (short)(spriteTable[this.typeIndex][5] & 0xffff);
        this.resetState();
    }

    /**
     * Empties the shared list ends, counter, scroll values and hit chain; clearList does the
     * unlinking.
     */
    public static void resetStatics() {
        hitChain = 0;
        lastHitTime = 0;
        spriteCount = 0;
        firstSprite = null;
        lastSprite = null;
        scrollX = 0;
        scrollY = 0;
    }

    /**
     * With flag 1 set the sign flips, so the same argument moves a mirrored sprite the other way.
     */
    public void setTargetVelX(int targetVelX) {
        if ((this.flags & 1) == 1) {
            this.targetVelX = -targetVelX;
		} else {
			this.targetVelX = targetVelX;
		}
    }

    public void setVelX(int vel) {
        if ((this.flags & 1) == 1) {
            this.velX = -vel;
		} else {
			this.velX = vel;
		}
    }

    /**
     * Each type owns five consecutive entries in MediaManager.spriteTable: image index, frame
     * offset x, frame offset y, width and height. For example, type 361 reads entries 1805 to
     * 1809.
     */
    public void setSpriteType(int type) {
        if (type == -1) {
            type = 0;
        }
        this.spriteType = type;
        int idx = type * 5;
        this.imageIndex = (byte)(MediaManager.spriteTable[idx++] & 0xff);
		this.frameOffsetX = MediaManager.spriteTable[idx++];
		this.frameOffsetY = MediaManager.spriteTable[idx++];
		this.width = MediaManager.spriteTable[idx++];
		this.height = MediaManager.spriteTable[idx];
    }

    /**
     * Unless flag 0x80 is set, eases the velocity and moves the sprite (or follows the parent
     * under 0x100), then deactivates it once it leaves the playfield. After that it runs the
     * script, converts to screen coordinates and offers aim targets to the nearest-target search.
     */
    public void update() {
        if ((this.flags & 0x80) == 0) {
            if ((this.flags & 0x100) == 0) {
                // X speed steps toward its target by 128 units (half a pixel) per frame and Y
                // speed by 256, clamped so neither overshoots. For example, velX going from 0 to a
                // target of 300 takes the values 128, 256, 300.
                if (this.velX > this.targetVelX) {
                    this.velX -= 128;
                    if (this.velX < this.targetVelX) {
                        this.velX = this.targetVelX;
                    }
                } else if (this.velX < this.targetVelX) {
                    this.velX += 128;
                    if (this.velX > this.targetVelX) {
                        this.velX = this.targetVelX;
                    }
                }
                if (this.velY > this.targetVelY) {
                    this.velY -= 256;
                    if (this.velY < this.targetVelY) {
                        this.velY = this.targetVelY;
                    }
                } else if (this.velY < this.targetVelY) {
                    this.velY += 256;
                    if (this.velY > this.targetVelY) {
                        this.velY = this.targetVelY;
                    }
                }
                this.worldX += this.velX;
                this.worldY += this.velY;
            } else {
                // Under flag 0x100, parent must be non-null. Position and depth are copied
                // directly, not eased.
                this.worldX = this.parent.worldX;
                this.worldY = this.parent.worldY;
                this.depth = this.parent.depth;
            }
            // Vertical exit happens when the sprite is wholly below 192 pixels (49152) while
            // falling, or wholly above 0 while rising. Horizontal exit happens past half the depth
            // plus 12800 (50 pixels) in the direction of travel, for example 448 + 50 = 498 pixels
            // at depth 229376.
            if ((((this.worldY - (this.height << 8)) > 49152) && (this.velY > 0)) 
			  || (((this.worldY + (this.height << 8)) < 0) && (this.velY < 0))) {
                this.deactivate();
			} else if ((this.velX < 0) && (((this.worldX) + 12800) < (-(this.depth >> 1)))) {
                this.deactivate();
			} else if ((this.velX > 0) && (((this.worldX) - 12800) > (this.depth >> 1))) {
                this.deactivate();
			}
        }
        // An animId of -1 means no script runs this frame.
        if (this.animId != -1) {
            GameScreen.runScript(this);
		}
        // When hit state is 1 and script flag 0x40 is set, the sprite jumps to script 85 from
        // its start.
        if ((this.hitState == 1) && ((GameScreen.scriptFlags & 0x40) != 0)) {
            this.animTimer = 0;
            this.animId = 85;
            this.hitState = 0;
        }
        // Screen x subtracts a scroll term scaled by layer, so deeper layers slide faster with
        // viewOffset; 88 centres on a 176 pixel screen.
        this.screenX = ((this.worldX >> 8) - ((this.layer * GameScreen.viewOffset) >> 16)) + 88 - this.offsetX;
        this.screenY = (this.worldY >> 8) - this.offsetY;
        // Off-screen means wholly outside the 176 by 192 pixel view, measured with width and
        // height.
        if ((this.screenX > 176) || ((this.screenY - this.height) > 192) || ((this.screenX + this.width) < 0) || ((this.screenY + this.height) < 0)) {
            this.onScreen = false;
        } else {
            this.onScreen = true;
            // Only enabled sprites with flag 0x400 compete as aim targets.
            if (((this.flags & 0x400) != 0) && this.enabled) {
                aimDx = this.screenX + this.offsetX + ((this.hitLeft + this.hitRight) >> 1) - GameScreen.playerX;
                // The target counts only when the player's horizontal velocity is zero or points
                // toward it. An aimDx of exactly 0 always fails.
                if (!((GameScreen.velX <= 0) && (aimDx < 0) || (GameScreen.velX >= 0) && (aimDx > 0))) {
                    return;
				}
                aimDy = this.screenY + this.offsetY + ((this.hitBottom + this.hitTop) >> 1) - GameScreen.playerY;
                // The same rule applies vertically, and only after both pass is the squared
                // distance compared with the best so far.
                if (((GameScreen.velY > 0) || (aimDy >= 0)) && ((GameScreen.velY < 0) || (aimDy <= 0))) {
                    return;
				}
                if (((aimDx * aimDx) + (aimDy * aimDy)) < nearestDistSq) {
                    nearestSprite = this;
                    nearestDistSq = (aimDx * aimDx) + (aimDy * aimDy);
                    nearestDx = aimDx;
                    nearestDy = aimDy;
                }
            }
        }
    }

    /**
     * Without flag 0x200, the sprite is only marked dead and a later updateAll unlinks it. With
     * the flag, it is reset to its table row and stays in the list.
     */
    public void deactivate() {
        if ((this.flags & 0x200) == 0) {
            this.dead = true;
            return;
        }
        this.reloadFromTable();
    }

    public void draw(Graphics graphics, DirectGraphics directGraphics) {
        // Nothing is drawn when the sprite is inactive, disabled or off-screen. A blinking sprite
        // is skipped on even frames, so it shows every other frame.
        if ((!this.active) || ((this.blinking) && ((GameCanvas.totalFrames & 1) == 0)) || (!this.enabled) || (!this.onScreen)) {
            return;
		}
        if ((this.flags & 0x20) != 0) {
            GameScreen.drawNumber(graphics, this.drawFrame, 410, this.screenX, this.screenY, true);
            return;
        }
        // The clip is trimmed to rows 0 to 191; for example, screenY -10 with height 30 keeps rows
        // 0 to 19. The image is placed at the screen position minus the frame offsets, so the clip
        // exposes the width by height region of the image that starts at those offsets.
        drawHeight = height;
        drawX = this.screenX - this.frameOffsetX;
        drawYOffset = this.screenY - this.frameOffsetY;
        drawY = this.screenY;
        if (drawY < 0) {
            drawHeight -= -this.screenY;
            drawY = 0;
        }
        if (drawY > 192 - drawHeight) {
            drawHeight = 192 - drawY;
        }
        graphics.setClip(this.screenX, drawY, this.width, drawHeight);
        if ((this.flags & 1) == 0) {
            graphics.drawImage(MediaManager.sprites[this.imageIndex], drawX, drawYOffset, Graphics.TOP | Graphics.LEFT);
        } else {
            // The mirrored path draws through DirectGraphics with FLIP_HORIZONTAL after
            // intersecting the same clip again.
            graphics.clipRect(this.screenX, drawY, this.width, drawHeight);
            directGraphics.drawImage(MediaManager.sprites[this.imageIndex], drawX, drawYOffset, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        }
        // hit box overlay, switched off
        if ((0 & ((this.flags & 8) != 0 ? 1 : 0)) != 0) {
            graphics.setClip(0, 0, 176, 208);
            if ((GameScreen.playerX >= this.screenX + this.offsetX + this.hitLeft) 
			  && (GameScreen.playerX <= this.screenX + this.offsetX + this.hitRight)
			  && (GameScreen.playerY >= this.screenY + this.offsetY + this.hitTop)
			  && (GameScreen.playerY <= this.screenY + this.offsetY + this.hitBottom)) {
                graphics.setColor(0x00ff00);
            } else {
                graphics.setColor(0xff0000);
            }
            graphics.drawRect(this.screenX + this.offsetX + this.hitLeft, this.screenY + this.offsetY + this.hitTop,
                    -this.hitLeft + this.hitRight, -this.hitTop + this.hitBottom);
            if ((GameScreen.playerX >= this.screenX + this.offsetX + this.attackLeft)
			  && (GameScreen.playerX <= this.screenX + this.offsetX + this.attackRight)
			  && (GameScreen.playerY >= this.screenY + this.offsetY + this.attackTop)
			  && (GameScreen.playerY <= this.screenY + this.offsetY + this.attackBottom)) {
                graphics.setColor(0xff00ff);
            } else {
                graphics.setColor(0x0000ff);
            }
            graphics.drawRect(this.screenX + this.offsetX + this.attackLeft, this.screenY + this.offsetY + this.attackTop,
                    -this.attackLeft + this.attackRight, -this.attackTop + this.attackBottom);
            graphics.setColor(0x000000);
        }
    }

    /**
     * Returns true once a sprite reacts to the shot, and false when a blocking sprite or nothing
     * is hit. lastSprite must not be null. If a box contains the point but has no script to start
     * (-1), the shot continues to the sprites before it in the list.
     */
    public static boolean handleShot(int shotX, int shotY) {
        // Walks from the back of the list, so the frontmost sprite under the shot is tested first.
        Sprite cur = lastSprite;
        do {
            // Flag 0x800 sprites block shots to anything behind them; flag 0x10 marks a sprite
            // already hit, which is skipped.
            if (((cur.flags & 0x800) != 0) 
			  || (((cur.flags & 8) != 0) && ((cur.flags & 0x10) == 0) && cur.onScreen)) {
                if ((shotX >= cur.screenX + cur.offsetX + cur.hitLeft)
				  && (shotX <= cur.screenX + cur.offsetX + cur.hitRight)
				  && (shotY >= cur.screenY + cur.offsetY + cur.hitTop)
				  && (shotY <= cur.screenY + cur.offsetY + cur.hitBottom)) {
                    if ((cur.flags & 0x800) != 0) {
                        return false;
					}
                    // The running script's id, timer and counter are saved in the prev fields
                    // before the hit script starts at timer 0.
                    if (cur.hitAnimId != -1) {
                        cur.prevAnimId = cur.animId;
                        cur.prevTimer = cur.animTimer;
                        cur.prevAnimCounter = cur.animCounter;
                        cur.animId = cur.hitAnimId;
                        cur.animTimer = 0;
                        cur.flags |= 0x10;
                        // The first target hit sets the chain to 1, and each further hit within
                        // 2000 ms of the last adds 1. From the third hit on, timeLeft gains
                        // hitChain - 1, so a third hit adds 2 and a fourth adds 3. A later hit
                        // only resets the chain to 0, and hitting a non-target also resets it.
                        if ((cur.flags & 0x400) != 0) {
                            if (hitChain == 0) {
                                hitChain++;
                                lastHitTime = System.currentTimeMillis();
                            } else if ((lastHitTime + 2000L) > System.currentTimeMillis()) {
                                lastHitTime = System.currentTimeMillis();
                                hitChain++;
                                if (hitChain > 2) {
                                    GameScreen.timeLeft = GameScreen.timeLeft + hitChain - 1;
                                    GameScreen.bonusTimer = 12;
                                    GameScreen.bonusPoints = hitChain - 1;
                                }
                            } else {
                                hitChain = 0;
                            }
                        } else {
                            hitChain = 0;
                        }
                        return true;
                    }
                } else if (((cur.flags & 0x800) != 0) || ((cur.flags & 0x40) != 0)) {
                    if ((shotX >= cur.screenX + cur.offsetX + cur.attackLeft)
					  && (shotX <= cur.screenX + cur.offsetX + cur.attackRight)
					  && (shotY >= cur.screenY + cur.offsetY + cur.attackTop)
					  && (shotY <= cur.screenY + cur.offsetY + cur.attackBottom)) {
                        if ((cur.flags & 0x800) != 0) {
                            return false;
						}
                        if (cur.attackAnimId != -1) {
                            cur.prevAnimId = cur.animId;
                            cur.prevTimer = cur.animTimer;
                            cur.prevAnimCounter = cur.animCounter;
                            cur.animId = cur.attackAnimId;
                            cur.animTimer = 0;
                            cur.flags |= 0x10;
                            return true;
                        }
                    }
                }
            }
        } while ((cur = cur.prevSprite) != null);
        // A shot that hits nothing breaks the hit chain.
        hitChain = 0;
        return false;
    }

    /**
     * Takes type, script and flags from the row but position and depth from the caller; the depth
     * shift still applies to x.
     */
    public static Sprite spawnAt(int typeIndex, short worldX, short worldY, int depth) {
        return Sprite.addToList(new Sprite(spriteTable[typeIndex][0], spriteTable[typeIndex][1],
                worldX, worldY, depth, spriteTable[typeIndex][5], typeIndex));
    }

    public static Sprite spawnFromTable(int typeIndex) {
        return Sprite.addToList(new Sprite(spriteTable[typeIndex][0], spriteTable[typeIndex][1],
                spriteTable[typeIndex][2], spriteTable[typeIndex][3], spriteTable[typeIndex][4],
                spriteTable[typeIndex][5], typeIndex));
    }

    /**
     * Inserts after every sprite of equal or smaller depth, so among equal depths the newest is
     * drawn last and shot first. Flag 0x20 sprites always go to the very end. When the search
     * stops at the head, the sprite becomes the new firstSprite.
     */
    public static Sprite addToList(Sprite sprite) {
        if (Sprite.firstSprite == null) {
            Sprite.lastSprite = sprite;
            Sprite.firstSprite = sprite;
        } else {
            Sprite cursor;
            Sprite last = cursor = Sprite.firstSprite;
            if ((sprite.flags & 0x20) == 0) {
                while ((cursor != null) && (cursor.depth <= sprite.depth)) {
                    last = cursor;
                    cursor = cursor.nextSprite;
                }
            } else {
                while (cursor != null) {
                    last = cursor;
                    cursor = cursor.nextSprite;
                }
            }
            if (cursor != Sprite.firstSprite) {
                last.nextSprite = sprite;
                if (cursor != null) {
                    cursor.prevSprite = sprite;
                } else {
                    Sprite.lastSprite = sprite;
                }
            } else {
                cursor.prevSprite = sprite;
                Sprite.firstSprite = sprite;
            }
            sprite.nextSprite = cursor;
            // A new head keeps its existing prevSprite, which is null for a freshly built sprite.
            if (Sprite.firstSprite != sprite) {
                sprite.prevSprite = last;
			}
        }
        Sprite.spriteCount++;
        return sprite;
    }

    /**
     * Walks from the head, breaking each sprite's links, so firstSprite ends null. lastSprite and
     * spriteCount are reset only by resetStatics.
     */
    public static void clearList() {
        for (Sprite sprite = Sprite.firstSprite; sprite != null; sprite = Sprite.firstSprite) {
            Sprite.firstSprite = sprite.nextSprite;
            sprite.prevSprite = null;
            sprite.nextSprite = null;
        }
        nearestSprite = null;
    }

    /**
     * Shifts the origin for the whole pass and restores it afterward, so sprite coordinates stay
     * relative to the view.
     */
    public static void drawAll(Graphics graphics, DirectGraphics directGraphics, int translateX, int translateY) {
        graphics.translate(translateX, translateY);
        for (Sprite sprite = Sprite.firstSprite; sprite != null; sprite = sprite.nextSprite) {
            sprite.draw(graphics, directGraphics);
		}
        graphics.translate(-translateX, -translateY);
    }

    /**
     * Runs once per frame, before scrollX and scrollY are read. It resets the aim search, updates
     * each live sprite, then turns the nearest target into a small scroll.
     */
    public static void updateAll() {
        Sprite cur;
        nearestSprite = null;
        nearestDistSq = Integer.MAX_VALUE;
        Sprite.scrollX = 0;
        Sprite.scrollY = 0;
        cur = Sprite.firstSprite;
        Sprite prev = null;
        // Assumes at least one sprite in the list. Dead sprites are unlinked both ways, so the
        // shot walk from lastSprite no longer meets them.
        do {
            if (cur.dead) {
                if (prev == null) {
                    Sprite.firstSprite = cur.nextSprite;
                } else {
                    prev.nextSprite = cur.nextSprite;
				}
                if (cur.nextSprite != null) {
                    cur.nextSprite.prevSprite = prev;
                } else {
                    Sprite.lastSprite = prev;
                }
                Sprite.spriteCount--; 
                cur = cur.nextSprite;
            } else {
                cur.update();
                prev = cur;
                cur = cur.nextSprite;
            }
        } while (cur != null);
        // When a target lies within 64 pixels, scroll nudges the view toward it unless the player
        // steers away from it.
        if ((nearestSprite != null) 
		  && (nearestDx > -64) && (nearestDx < 64)
		  && (nearestDy > -64) && (nearestDy < 64)) {
            // Scroll is the gap to 64 shifted right by 5, capped at the offset itself. nearestDx
            // 20 gives (64 - 20) >> 5 = 1, while nearestDx -1 gives -63 >> 5 = -2, which is capped
            // to -1.
            if ((nearestDx > 0) && (!GameScreen.moveLeft)) {
                Sprite.scrollX = 64 - nearestDx;
            } else if ((nearestDx < 0) && (!GameScreen.moveRight)) {
                Sprite.scrollX = -64 - nearestDx;
            }
            if ((nearestDy > 0) && (!GameScreen.moveUp)) {
                Sprite.scrollY = 64 - nearestDy;
            } else if ((nearestDy < 0) && (!GameScreen.moveDown)) {
                Sprite.scrollY = -64 - nearestDy;
            }
            Sprite.scrollX = Sprite.scrollX >> 5;
            Sprite.scrollY = Sprite.scrollY >> 5;
            if ((nearestDx > 0) && (Sprite.scrollX > nearestDx) || (nearestDx < 0) && (Sprite.scrollX < nearestDx)) {
                Sprite.scrollX = nearestDx;
			}
            if ((nearestDy > 0) && (Sprite.scrollY > nearestDy) || (nearestDy < 0) && (Sprite.scrollY < nearestDy)) {
                Sprite.scrollY = nearestDy;
			}
        }
    }

}
