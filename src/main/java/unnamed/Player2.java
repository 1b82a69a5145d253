/*
 * Moves and animates the player sprite each frame through a small state machine whose state field
 * holds 0 for standing or a single bit per mode: 1 run, 2 hop, 4 fall, 8 fire crouch, 16 jump
 * wind-up, 32 jump arc, 64 climb, 128 dying. update reads MainCanvas.keysDown and tests each move
 * against Level.tileFlags and the board's actors through isPassable, canFall, isLedgeBelow and
 * findContact. It then places the sprite and lets collectTiles apply damage, hints and cell
 * effects for the tiles it overlaps. update returns 0 to keep playing, 1 when lives run out, 2 at
 * the finish point and 3 for a new hint. load must run before respawn, which uses the start
 * position load reads.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Player2
{
    private MainCanvas game;
    private Board board;
    /**
     * Tiles per row of Level.tileFlags, copied in load; every row-to-index multiply below uses it.
     */
    private int mapWidth;
    /**
     * Group tests use masks: 0x70 covers wind-up, arc and climb, and 0x26 covers hop, fall and
     * arc.
     */
    public int state;
    /**
     * 0 faces left and 1 faces right; respawn stores 2 first so that a start direction of 0 or 1
     * always reloads the image.
     */
    public int direction;
    public Region player;
    private Image imgLeft;
    private Image imgRight;
    private Image imgJump;
    public Region projectile;
    private Region deathSprite;
    public int score;
    public int lives;
    public int ammo;
    public int health;
    /**
     * Idle countdown set to 60 by resetAnimation; when it runs out, the idle animation starts.
     */
    private int waitTimer;
    /**
     * Pixels added to x each frame, set by a conveyor tile in canFall and cleared by any jump or
     * new ground.
     */
    private int conveyorOffset;
    /**
     * Frames of post-hit blinking; takeDamage does nothing while it is nonzero.
     */
    private int invulnTimer;
    private int projectileDx;
    private int projectileAge;
    /**
     * Index in board.actors of the lift the player stands on, or -1 for none.
     */
    private int contactIndex;
    /**
     * frameOffsetX/Y and frameWidth/Height give the solid box inside the sprite frame, used by the
     * finish test and collectTiles.
     */
    private int frameOffsetX;
    private int frameOffsetY;
    private int frameWidth;
    private int frameHeight;
    private int frameTimer;
    private byte[] runFramesRight;
    private byte[] runFramesLeft;
    private byte[] hopFramesRight;
    private byte[] hopFramesLeft;
    private byte[] jumpFrames;
    private byte[] idleFrames;
    private byte[] crouchFramesLeft;
    private byte[] crouchFramesRight;
    /**
     * Script currently stepped by scriptIndex: hopOffsets in state 2, jumpOffsets in state 32 and
     * climbPattern in state 64.
     */
    private byte[] currentFrames;
    /**
     * Also used as a plain countdown: 3 jump wind-up steps in state 16, and 8 in die for the death
     * animation.
     */
    private int scriptIndex;
    private byte[] hopOffsets;
    private byte[] jumpOffsets;
    private byte[] climbPattern;
    private int startX;
    private int startY;
    private int startDirection;
    public int finishX;
    public int finishY;
    
    public Player2(final MainCanvas game) throws IOException {
        // Run tables have six frames; resetAnimation shows entry 5 of the current one as the
        // standing pose.
        this.runFramesRight = new byte[] { 0, 1, 2, 3, 4, 5 };
        this.runFramesLeft = new byte[] { 12, 11, 10, 9, 8, 7 };
        this.hopFramesRight = new byte[] { 6, 7, 8, 9 };
        this.hopFramesLeft = new byte[] { 6, 5, 4, 3 };
        this.jumpFrames = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 0 };
        this.idleFrames = new byte[] { 8, 9, 10, 11, 12, 13, 12, 11, 10, 9, 8, 8 };
        this.crouchFramesRight = new byte[] { 10, 11, 12 };
        this.crouchFramesLeft = new byte[] { 2, 1, 0 };
        // Pairs of (y delta, frame number) read by state 2. The 37 entries end on a delta with no
        // frame, so after that step the hop turns into state 4.
        this.hopOffsets = new byte[] { -5, 0, -6, 0, -4, 0, -3, 0, -2, 0, -2, 0, -2, 0, -2, 1, -1, 1, 0, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 4, 3, 6, 3, 5 };
        // One y delta per frame in state 32. The arc rises 8 at first, tops out at 0 in the middle
        // and sinks up to 8.
        this.jumpOffsets = new byte[] { -8, -8, -7, -5, -5, -4, -4, -3, -2, -1, -1, -1, 0, 1, 1, 1, 2, 3, 4, 4, 5, 5, 7, 8, 8 };
        // triples of (y delta, frame height, delay)
        this.climbPattern = new byte[] { -1, 19, 4, -2, 18, 4, 0, 16, 4, -5, 18, 4, -7, 24, 4, 0 };
        this.game = game;
        this.board = game.board;
        game.imagePack = 1;
        this.imgLeft = game.loadImage(0, 1, 1);
        this.imgRight = game.loadImage(0, 1, 0);
        this.imgJump = game.loadImage(2, 3, 0);
        // The player is cut from 16x24 frames; the 24 is the height used for every feet and lift
        // calculation.
        this.player = new Region(this.imgRight, 16, 24);
        this.projectile = new Region(game.loadImage(4, 5, 0));
        // 28x22 frames; die places the sprite 6 pixels left of the player to centre it over the
        // 16-wide frame.
        this.deathSprite = new Region(game.loadImage(6, 7, 0), 28, 22);
    }
    
    /**
     * New-game values. Health starts at 0, so the first respawn fills it to 3 and marks HUD bit
     * 0x2.
     */
    public final void resetStats() {
        this.score = 0;
        this.lives = 3;
        this.ammo = 0;
        this.health = 0;
    }
    
    /**
     * Reads start x and y as shorts and the start direction as one byte, then registers all three
     * sprites with the camera.
     */
    public final void load(final DataInputStream dataInputStream) throws IOException {
        this.mapWidth = Level.rowStride;
        this.startX = dataInputStream.readShort();
        this.startY = dataInputStream.readShort();
        this.startDirection = dataInputStream.read();
        this.ammo = 0;
        MainCanvas.camera.addLayer(this.player);
        MainCanvas.camera.addLayer(this.projectile);
        MainCanvas.camera.addLayer(this.deathSprite);
    }
    
    /**
     * Puts the player back at the level start, standing, with no lift, no conveyor and no
     * blinking. Health is refilled only when it has reached 0. It also re-centres the view and
     * resets the board.
     */
    public final void respawn() {
        this.direction = 2;
        this.setDirection(this.startDirection);
        this.player.setPosition(this.startX, this.startY);
        this.resetAnimation();
        this.player.visible = true;
        this.projectile.visible = false;
        this.deathSprite.visible = false;
        this.conveyorOffset = 0;
        this.invulnTimer = 0;
        this.contactIndex = -1;
        if (this.health == 0) {
            this.health = 3;
            this.game.hudDirty |= 0x2;
        }
        this.game.centerView();
        this.board.reset();
    }
    
    /**
     * Advances the player one frame. nextX and y collect the move, checked against baseX and baseY
     * from the start of the frame, and are written to the sprite only at the end.
     */
    public final int update() throws IOException {
        final int x = this.player.x;
        final int baseX = x;
        int y = this.player.y;
        final int baseY = y;
        final int keysPressed = MainCanvas.keysDown;
        boolean falling = true;
        // While riding a lift, y first follows that actor's top minus the 24-pixel height, so the
        // player moves with it.
        if (this.contactIndex >= 0) {
            y = this.board.actors[this.contactIndex].y - 24;
        }
        int nextX = x + this.conveyorOffset;
        if (this.state == 0) {
            // After 60 idle frames (set in resetAnimation) the sprite switches to the jump image
            // and cycles idleFrames.
            if (this.waitTimer != 0 && --this.waitTimer == 0) {
                this.player.setImage(this.imgJump);
                final Region sprite = this.player;
                this.frameOffsetX = 0;
                this.frameOffsetY = 1;
                this.frameWidth = 16;
                this.frameHeight = 23;
                sprite.setSource(0, 1, 16, 23);
                this.player.setFrames(this.idleFrames);
                this.frameTimer = 2;
            }
            if (this.waitTimer == 0) {
                // The player stays put only when no movement bits (0xE) are held, the ground 4
                // pixels down holds and firing is impossible or not asked for. Otherwise
                // setDirection with 0x10 forces the 13x24 running source back in place of the idle
                // image.
                if ((keysPressed & 0xE) == 0x0 && !this.canFall(y + 4, nextX, y) && ((keysPressed & 0x10) == 0x0 || this.projectile.visible || this.ammo == 0)) {
                    falling = false;
                    if (this.frameTimer-- == 0) {
                        this.frameTimer = 2;
                        this.player.advanceFrame();
                    }
                }
                else {
                    this.setDirection(this.direction | 0x10);
                }
            }
        }
        // Jump keys work only from standing or running. Bit 0x2 wins when both are held and starts
        // the hop at once, while 0x1 starts three wind-up steps of 4 frames each before the arc.
        if ((keysPressed & 0x3) != 0x0 && this.state <= 1) {
            this.conveyorOffset = 0;
            if ((keysPressed & 0x2) != 0x0) {
                this.contactIndex = -1;
                this.state = 2;
                this.startHop();
            }
            else {
                this.state = 16;
                this.player.setImage(this.imgJump);
                final Region sprite = this.player;
                this.frameOffsetY = 0;
                this.frameOffsetX = 1;
                this.frameHeight = 24;
                this.frameWidth = 14;
                sprite.setSource(1, 0, 14, 24);
                this.player.setFrames(this.jumpFrames);
                this.scriptIndex = 3;
                this.frameTimer = 3;
            }
        }
        // Bit 0x4 (left) takes priority over 0x8 (right). Starting from standing switches to the
        // run frames and state 1.
        if ((keysPressed & 0xC) != 0x0 && this.state <= 4) {
            // Horizontal step: 4 pixels on the ground or in a hop, 2 in state 4.
            int n = (this.state <= 1) ? 4 : ((this.state == 2) ? 4 : 2);
            if (this.state == 0) {
                this.player.setFrames((this.direction == 0) ? this.runFramesLeft : this.runFramesRight);
                this.state = 1;
                this.frameTimer = 1;
            }
            if ((keysPressed & 0x4) != 0x0) {
                // setDirection returns true only on a turn, so frame tables are swapped only then.
                // In state 4 the hop table is held on its last frame.
                if (this.isPassable(nextX -= n, baseX, y)) {
                    if (this.setDirection(0)) {
                        if (this.state == 1) {
                            this.player.setFrames(this.runFramesLeft);
                            this.frameTimer = 1;
                        }
                        else {
                            this.player.setFrames(this.hopFramesLeft);
                            if (this.state == 4) {
                                // Frame 3 is the last entry of both 4-frame hop tables.
                                this.player.frame = 3;
                            }
                        }
                    }
                }
                else {
                    // A blocked step puts x back to baseX, which also drops this frame's conveyor
                    // offset.
                    nextX = baseX;
                }
            }
            else {
                if (this.isPassable(nextX += n, baseX, y)) {
                    if (this.setDirection(1)) {
                        if (this.state == 1) {
                            this.player.setFrames(this.runFramesRight);
                            this.frameTimer = 1;
                        }
                        else {
                            this.player.setFrames(this.hopFramesRight);
                            if (this.state == 4) {
                                this.player.frame = 3;
                            }
                        }
                    }
                }
                else {
                    nextX = baseX;
                }
            }
        }
        else if (this.state == 128) {
            if (this.frameTimer-- == 0) {
                if (--this.scriptIndex != 0) {
                    this.frameTimer = 1;
                    this.deathSprite.advanceFrame();
                }
                else {
                    if (this.lives == 0) {
                        this.deathSprite.visible = false;
                        return 1;
                    }
                    this.respawn();
                }
            }
            return 0;
        }
        // Returns 2 when the contact point lies on the player's row and within the frame's
        // horizontal span, only when board.targetsLeft is 0.
        if (this.board.targetsLeft == 0 && this.finishY == y && this.finishX >= nextX + this.frameOffsetX && this.finishX <= nextX + this.frameOffsetX + this.frameWidth) {
            return 2;
        }
        // Running advances a frame every second frame while a horizontal key moves the player.
        // Standing still or being blocked returns to the standing pose.
        if (this.state == 1) {
            if ((keysPressed & 0xC) != 0x0 && x != nextX) {
                if (this.frameTimer-- == 0) {
                    this.frameTimer = 1;
                    this.player.advanceFrame();
                }
            }
            else {
                this.resetAnimation();
            }
        }
        else if (this.state == 2) {
            falling = false;
            // Hop offsets and frame numbers alternate, so scriptIndex advances twice per step.
            // Landing on ground snaps y down to a multiple of 8.
            if ((y += this.currentFrames[this.scriptIndex++]) > baseY && !this.canFall(y, nextX, baseY)) {
                // Rounds down to a tile boundary: y 37 becomes 32.
                y = (y >> 3 << 3);
                this.resetAnimation();
            }
            else if (this.scriptIndex != this.currentFrames.length) {
                this.player.frame = this.currentFrames[this.scriptIndex++];
            }
            else {
                // Script finished without landing; state 4 then falls 4 pixels per frame from the
                // next frame on.
                this.state = 4;
            }
        }
        else if ((this.state & 0x70) != 0x0) {
            // These modes move y themselves, so the generic fall below is skipped.
            falling = false;
            if (this.state == 16) {
                if (this.frameTimer-- == 0) {
                    this.frameTimer = 3;
                    this.player.advanceFrame();
                    // After three advances, the arc begins with its first delta applied in the
                    // same frame.
                    if (--this.scriptIndex == 0) {
                        this.currentFrames = this.jumpOffsets;
                        y += this.currentFrames[0];
                        this.scriptIndex = 1;
                        this.state = 32;
                        this.contactIndex = -1;
                    }
                }
            }
            else if (this.state == 32) {
                // Past the last delta, the arc sinks 4 pixels per frame. When canFall finds
                // support, that step is undone and the player stands.
                if (this.scriptIndex == this.currentFrames.length) {
                    y += 4;
                    if (!this.canFall(y, nextX, baseY)) {
                        y = baseY;
                        this.setDirection(this.direction | 0x10);
                        this.resetAnimation();
                    }
                }
                else if ((y += this.currentFrames[this.scriptIndex++]) <= baseY && this.isLedgeBelow(y + 8, nextX, baseY + 8)) {
                    this.currentFrames = this.climbPattern;
                    this.scriptIndex = 0;
                    this.state = 64;
                    // Rounds up to a tile boundary and then lifts 1 pixel: y 45 becomes 48, then
                    // 47.
                    if ((y & 0x7) != 0x0) {
                        y = ((y >> 3) + 1 << 3);
                    }
                    --y;
                    this.frameTimer = 3;
                }
            }
            else if (--this.frameTimer == 0) {
                y += this.currentFrames[this.scriptIndex++];
                if (this.scriptIndex == this.currentFrames.length) {
                    this.setDirection(this.direction | 0x10);
                    this.resetAnimation();
                }
                else {
                    this.player.advanceFrame();
                    this.frameHeight = this.currentFrames[this.scriptIndex++];
                    this.player.setSource(1, 0, 14, this.frameHeight);
                    this.frameTimer = this.currentFrames[this.scriptIndex++];
                }
            }
        }
        else if (this.state == 8 && this.frameTimer-- == 0) {
            if (this.player.frame == this.player.frameCount - 1) {
                this.fireProjectile(nextX, y);
                this.resetAnimation();
            }
            else {
                this.frameTimer = 2;
                this.player.advanceFrame();
            }
        }
        // From standing, firing goes through the state 8 crouch; in other allowed states the shot
        // fires at once. It is refused during wind-up, arc or climb, while a shot is in flight, or
        // with no ammo.
        if (MainCanvas.isKeyPressed(16) && !this.projectile.visible && this.ammo != 0 && (this.state & 0x70) == 0x0) {
            if (this.state == 0) {
                this.state = 8;
                this.player.setFrames((this.direction == 0) ? this.crouchFramesLeft : this.crouchFramesRight);
                this.frameTimer = 2;
            }
            else {
                this.fireProjectile(nextX, y);
            }
        }
        // Unsupported 4 pixels down: the first frame only enters state 4 on the last hop frame,
        // and later frames drop 4 pixels.
        if (falling) {
            if (this.canFall(y + 4, nextX, y)) {
                if (this.state != 4) {
                    this.startHop();
                    this.state = 4;
                    this.player.frame = 3;
                }
                else {
                    y += 4;
                }
            }
            else if (this.state == 4) {
                // Landing rounds up to the next multiple of 8: y 41 becomes 48.
                if ((y & 0x7) != 0x0) {
                    y = ((y >> 3) + 1 << 3);
                }
                this.resetAnimation();
            }
        }
        // Hop, fall and arc can land on a lift; findContact returns its top, or 0 when no lift is
        // met.
        if ((this.state & 0x26) != 0x0) {
            final int contact = this.findContact(y, nextX, baseY);
            if (contact != 0) {
                y = contact;
            }
        }
        if (this.invulnTimer != 0) {
            // Shows the sprite on odd counts only; the final count of 1 leaves it visible.
            this.player.visible = ((this.invulnTimer-- & 0x1) != 0x0);
        }
        this.player.setPosition(nextX, y);
        // The tile scan's result becomes update's return value: 3 for a new hint, otherwise 0.
        return this.collectTiles(nextX, y);
    }
    
    /**
     * Moves a visible shot 6 pixels per frame. It is hidden once off camera, after 37 frames (6 x
     * 37 = 222 reaches 220), or when level.findTileWithFlag reports a tile for mask 18816.
     */
    public final void updateProjectile() {
        if (!this.projectile.visible) {
            return;
        }
        this.projectile.translate(this.projectileDx, 0);
        if (!MainCanvas.camera.isVisible(this.projectile)) {
            this.projectile.visible = false;
        }
        else if ((this.projectileAge += 6) >= 220 || this.game.level.findTileWithFlag(this.projectile, 18816) != 0) {
            this.deactivateProjectile();
        }
    }
    
    public final void deactivateProjectile() {
        this.projectile.visible = false;
    }
    
    private void fireProjectile(final int x, final int y) {
        // The shot starts 14 pixels below the sprite top, at its left edge when facing left or 12
        // pixels in when facing right.
        this.projectile.setPosition(x + ((this.direction == 0) ? 0 : 12), y + 14);
        this.projectile.visible = true;
        this.projectileDx = ((this.direction == 0) ? -6 : 6);
        this.projectileAge = 0;
        --this.ammo;
        // Marks HUD bit 8 so the ammo count is redrawn.
        this.game.hudDirty |= 8;
    }
    
    /**
     * Back to standing: state 0, a fresh 60-frame idle countdown and frame 5 of the facing run
     * table.
     */
    private void resetAnimation() {
        this.state = 0;
        this.waitTimer = 60;
        this.player.setFrames((this.direction == 0) ? this.runFramesLeft : this.runFramesRight);
        this.player.frame = 5;
    }
    
    /**
     * Points the script at hopOffsets from its start. update also uses it when a fall begins,
     * holding frame 3.
     */
    private void startHop() {
        this.currentFrames = this.hopOffsets;
        this.scriptIndex = 0;
        this.player.setFrames((this.direction == 0) ? this.hopFramesLeft : this.hopFramesRight);
    }
    
    /**
     * Only the low two bits are stored, so passing direction | 0x10 always counts as a change and
     * reapplies the image and the 13x24 source. The source starts 1 pixel in when facing left and
     * 2 when facing right. Returns true only when something changed.
     */
    private boolean setDirection(final int direction) {
        if (this.direction != direction) {
            if ((this.direction = (direction & 0x3)) == 0) {
                this.player.setImage(this.imgLeft);
                this.frameOffsetX = 1;
            }
            else {
                this.player.setImage(this.imgRight);
                this.frameOffsetX = 2;
            }
            final Region sprite = this.player;
            final int frameOffsetX = this.frameOffsetX;
            this.frameOffsetY = 0;
            this.frameWidth = 13;
            this.frameHeight = 24;
            sprite.setSource(frameOffsetX, 0, 13, 24);
            return true;
        }
        return false;
    }
    
    /**
     * Health is capped at 3; each gain marks HUD bit 0x2.
     */
    public final void heal() {
        if (this.health != 3) {
            ++this.health;
            this.game.hudDirty |= 0x2;
        }
    }
    
    /**
     * Only acts outside the 90-frame blink. Health reaching 0 starts the death. With option bit
     * 0x2 set it vibrates 100 ms, or 300 ms on death, and any exception from vibrate is ignored.
     */
    public final void takeDamage() {
        if (this.invulnTimer == 0) {
            this.invulnTimer = 90;
            this.game.hudDirty |= 0x12;
            if (--this.health == 0) {
                this.die();
            }
            if ((this.game.optionFlags & 0x2) != 0x0) {
                try {
                    this.game.midlet.iDisplay.vibrate((this.health != 0) ? 100 : 300);
                }
                catch (final Exception ex) {}
            }
        }
    }
    
    /**
     * Hides the player and starts the death animation, counted in update's state 128. It takes a
     * life, marks HUD bit 0x1 and plays track 4.
     */
    private void die() {
        this.player.visible = false;
        this.deathSprite.setPosition(this.player.x - 6, this.player.y + 1);
        this.deathSprite.visible = true;
        this.deathSprite.frame = 0;
        this.frameTimer = 1;
        this.scriptIndex = 8;
        this.state = 128;
        --this.lives;
        this.game.hudDirty |= 0x1;
        this.game.playTrack(4);
    }
    
    /**
     * Moving right tests the right edge 15 pixels in. If that edge stays in its 8-pixel column,
     * nothing new is met. Otherwise 3 rows are tested when y is tile-aligned and 4 when it is not,
     * looking for the 0x4000 bit. Example: a right step from 24 to 28 checks edges 39 and 43,
     * which are columns 4 and 5, so column 5 is tested.
     */
    private boolean isPassable(int x, int oldX, final int y) {
        if (x > oldX) {
            x += 15;
            oldX += 15;
        }
        final int column;
        if ((column = x >> 3) == oldX >> 3) {
            return true;
        }
        final short[] tileFlags = Level.tileFlags;
        int index = column + (y >> 3) * this.mapWidth;
        int rows = ((y & 0x7) == 0x0) ? 3 : 4;
        while (rows-- != 0) {
            if (index >= 0 && (tileFlags[index] & 0x4000) != 0x0) {
                return false;
            }
            index += this.mapWidth;
        }
        return true;
    }
    
    /**
     * True when nothing holds the player at row y. A supporting actor that still overlaps returns
     * false; tiles with 0x61A0 flags or an actor whose top is 24 below oldY also block. Conveyor
     * tiles (0x20) set conveyorOffset to their low nibble minus 2.
     */
    private boolean canFall(final int y, final int x, final int oldY) {
        final int footX = x + 4;
        final Actor[] actors = this.board.actors;
        if (this.contactIndex >= 0) {
            final int actorX;
            if ((actorX = actors[this.contactIndex].x) < footX + 8 && actorX + 16 > footX) {
                return false;
            }
            this.contactIndex = -1;
        }
        int row;
        // Comparing the tile rows of y - 1 and oldY - 1: staying in the same row means no new
        // ground was reached, so falling goes on.
        if ((row = y - 1 >> 3) == oldY - 1 >> 3) {
            return true;
        }
        this.conveyorOffset = 0;
        // Tests the tile row just under the 24-pixel sprite, across the 8-pixel foot: 1 column
        // when footX is aligned, otherwise 2.
        int index = (footX >> 3) + (row + 3) * this.mapWidth;
        int count = ((footX & 0x7) == 0x0) ? 1 : 2;
        final short[] tileFlags = Level.tileFlags;
        while (count-- != 0) {
            final short flag = tileFlags[index++];
            if ((flag & 0x61A0) != 0x0) {
                if ((flag & 0x100) != 0x0) {
                    // Crumbling tiles pass their low nibble to board.crumble and still support
                    // this frame.
                    this.board.crumble(flag & 0xF);
                }
                else if ((flag & 0x20) != 0x0) {
                    this.conveyorOffset = (flag & 0xF) - 2;
                }
                return false;
            }
        }
        // The first platformCount actors support the player only when their top equals the old
        // feet line exactly and they overlap the foot horizontally.
        int i = this.board.platformCount;
        final int feetY = oldY + 24;
        while (i-- != 0) {
            final Actor actor;
            if (feetY == (actor = actors[i]).y) {
                final int actorX;
                if (footX < (actorX = actor.x) + 16 && footX + 8 >= actorX) {
                    return false;
                }
                continue;
            }
        }
        return true;
    }
    
    /**
     * True only when y has entered a new tile row and every foot tile in the row below carries a
     * 0x2020 bit. Negative y is rejected before any index is built.
     */
    private boolean isLedgeBelow(final int y, final int x, final int oldY) {
        if (y < 0) {
            return false;
        }
        final int row;
        if ((row = y >> 3) == oldY >> 3) {
            return false;
        }
        final int footX = x + 4;
        int index = (footX >> 3) + (row + 1) * this.mapWidth;
        int count = ((footX & 0x7) == 0x0) ? 1 : 2;
        final short[] tileFlags = Level.tileFlags;
        while (count-- != 0) {
            if ((tileFlags[index++] & 0x2020) == 0x0) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Lands on a lift whose top (actor y minus 24) y has reached, when oldY was at most 2 pixels
     * below that top. It records contactIndex, ends an arc by reapplying the facing source, and
     * returns the top.
     */
    private int findContact(int y, int x, final int oldY) {
        int i = this.board.liftCount;
        int first = this.board.platformCount;
        final Actor[] actors = this.board.actors;
        x += 4;
        while (i-- != 0) {
            final Actor actor;
            final int actorX;
            // Searches the liftCount actors stored after the platformCount ones; the player is 8
            // wide starting 4 pixels into the frame, actors 16 wide.
            if ((actorX = (actor = actors[i + first]).x) < x + 8 && actorX + 16 > x) {
                final int top;
                if (y >= (top = actor.y - 24) && oldY - 2 <= top) {
                    this.contactIndex = i + first;
                    if (this.state == 32) {
                        this.setDirection(this.direction | 0x10);
                    }
                    this.resetAnimation();
                    return top;
                }
                continue;
            }
        }
        return 0;
    }
    
    /**
     * Scans every tile under the solid box. Example: x 20 with offset 2 and width 13 covers pixels
     * 22 to 34, which are columns 2 to 4, so 3 columns.
     */
    private int collectTiles(int x, int y) {
        final int column = (x + this.frameOffsetX) >> 3;
        int columns = ((x + this.frameOffsetX + this.frameWidth - 1) >> 3) - column + 1;
        final int row = (y + this.frameOffsetY) >> 3;
        int rows = ((y + this.frameOffsetY + this.frameHeight - 1) >> 3) - row + 1;
        final short[] tileFlags = Level.tileFlags;
        final int skip = this.mapWidth - columns;
        int index;
        if ((index = column + row * this.mapWidth) < 0) {
            return 0;
        }
        while (rows-- != 0) {
            int count = columns;
            while (count-- != 0) {
                final short flag;
                if (((flag = tileFlags[index++]) & 0x1E40) != 0x0) {
                    if ((flag & 0x1000) != 0x0) {
                        // Cell-effect tiles pass their low 5 bits to the board and cause no
                        // damage.
                        this.board.applyCellEffect(flag & 0x1F);
                    }
                    else if ((flag & 0x40) != 0x0) {
                        // Hint tiles act only with option bit 0x1 set; the low 5 bits pick the
                        // text page.
                        if ((this.game.optionFlags & 0x1) != 0x0) {
                            this.game.textPage = (flag & 0x1F);
                            // hintsShown is a bitmask of hints already shown, keyed by the whole
                            // flag value as shift count.
                            if ((this.game.hintsShown & 1 << flag) == 0x0) {
                                this.game.hintsShown |= 1 << flag;
                                // A first-time hint stops the scan at once and returns 3.
                                return 3;
                            }
                            // A hint already seen only marks HUD bit 0x20.
                            this.game.hudDirty |= 0x20;
                        }
                    }
                    else if (this.state != 128) {
                        if ((flag & 0x400) != 0x0) {
                            // ghostData holds 7 values per entry, indexed by the low 5 bits; only
                            // a first value of 1 spares the player.
                            if (this.board.ghostData[7 * (flag & 0x1F)] != 1) {
                                this.takeDamage();
                            }
                        }
                        else if ((flag & 0x200) != 0x0) {
                            // These cells were stamped by the TileFlasher constructor as index |
                            // 0x200, so the hit depends on that flasher's current state.
                            if (this.board.flashers[flag & 0x1F].state != 0) {
                                this.takeDamage();
                            }
                        }
                        else {
                            this.takeDamage();
                        }
                    }
                }
            }
            // Stops the scan once the next row would start past the end of the flag array.
            if ((index += skip) > tileFlags.length) {
                return 0;
            }
        }
        return 0;
    }
}
