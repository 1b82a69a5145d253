package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

// game field: target cells, cursors, enemies, falling movers, ghosts,
// flashing strips, crumbling tiles, actors, switching strips, conveyors,
// turrets and their shots

public final class Board {

    private MainCanvas host;

    // frame counter, advanced by update() and updateCursors()
    public static int frameCount;

    // decides which turrets fire
    public Random random = new Random(System.currentTimeMillis());

    // tile frames for the animated cell slots
    private static final byte[] blinkFrames = { 1, 24, 1, 25 };

    // animation frame indices of the two animated tile slots
    private int blinkIndexA;
    private int blinkIndexB;

    // number of target cells left; at 1 or less it is the index of the
    // cell the cursors point to
    public int targetsLeft;

    // cells, packed: (typeId << 16) | (col << 8) | row
    private int[] cellCodes = new int[30];

    // enemy images of the level, two per enemy kind
    private Image[] tileImages = new Image[4];

    private Enemy[] enemies;

    // enemy kind descriptors, 17 bytes each:
    // [0, 1]: image ids
    // [2]: second image flag
    // [3..]: read by Enemy
    private static final byte[] spriteData = { 0, 1, 1, 16, 24, 2, 0, 4, 0, 1,
            2, 1, 0, 0, 1, 16, 22, 0, 2, 1, 16, 24, 2, 0, 4, 0, 1, 2, 1, 0, 0,
            1, 16, 22, 3, 4, 1, 16, 14, 3, 0, 4, 0, 1, 2, 1, 0, 0, 1, 15, 12, 5,
            6, 1, 16, 8, 2, 0, 4, 0, 1, 2, 1, 0, 1, 1, 15, 7, 5, 7, 1, 16, 8, 2,
            0, 4, 0, 1, 2, 1, 0, 1, 1, 15, 7, 8, 9, 1, 16, 24, 2, 0, 4, 0, 1, 2,
            1, 0, 0, 0, 16, 24 };

    // movers, 4 shorts each:
    // [0]: state (0: waiting, 1: falling, 2..20: blinking out)
    // [1, 2]: x, y
    // [3]: lowest player y that makes the mover fall
    private short[] moverData;

    private int moverCount;

    // mover image
    private Image moverImage;

    private Region[] movers;

    // movers falling at the moment; a mover only starts while none is
    private int activeMoverCount;

    // ghosts, 7 shorts each:
    // [0]: state (1: idle, 2: appearing, 4: shown, 8: vanishing)
    // [1, 2]: tile x, y
    // [3, 4]: pixel x, y
    // [5]: frames until the next animation step
    // [6]: current tile (3..5)
    public short[] ghostData;

    private int ghostCount;

    public TileFlasher[] flashers;

    // crumbling tiles, 4 shorts each:
    // [0, 1]: tile column, row
    // [2]: tile frame countdown
    // [3]: delay until the next frame
    private short[] crumbleData;

    private int crumbleCount;

    // platformCount + liftCount actors
    public Actor[] actors;

    public int platformCount;
    public int liftCount;

    // actor image
    private Image actorImage;

    private Lane[] switches;

    // conveyors, 5 bytes each:
    // [0, 1]: tile x, y
    // [2]: length
    // [3]: direction
    // [4]: animation frame (0..2)
    private byte[] conveyorData;

    // number of conveyors
    private int conveyorCount;

    // turrets, 7 shorts each:
    // [0]: frame of the next shot
    // [1]: direction (0: left, 1: right, 2: up, else down)
    // [2, 3]: tile x, y
    // [4]: frames between shots
    // [5]: fires when not below the random value (0..31)
    // [6]: far end of the range that must be in view
    private short[] turretData;

    private int turretCount;

    // free shot slots
    private int pendingShots;

    private Region[] shots = new Region[4];

    // shot velocities: x at [i], y at [i + 4]
    private byte[] shotOffsets = new byte[8];

    // shot states: 0 free, 1 flying, 2 exploding
    private byte[] shotStates = new byte[4];

    private Region cursorLeft;
    private Region cursorRight;
    private Region cursorUp;
    private Region cursorDown;

    public Board(MainCanvas canvas) throws IOException {
        host = canvas;
        canvas.imagePack = 6;
        Image shotImage = canvas.loadImage(0, 1, 0);
        for (int i = 0; i < 4; i++) {
            // turret shot
            shots[i] = new Region(shotImage, 6, 6);
        }
        Image cursorSprites = canvas.loadImage(2, 3, 0);
        // cursors
        cursorLeft = new Region(cursorSprites, 12, 12);
        cursorRight = new Region(cursorSprites, 12, 12);
        cursorUp = new Region(cursorSprites, 12, 12);
        cursorDown = new Region(cursorSprites, 12, 12);
        moverImage = canvas.loadImage(4, 5, 0);
        actorImage = canvas.loadImage(6, 7, 0);
    }

    // frees the data of the current level
    public final void releaseResources() {
        enemies = null;
        moverData = null;
        movers = null;
        ghostData = null;
        flashers = null;
        crumbleData = null;
        actors = null;
        switches = null;
        conveyorData = null;
        turretData = null;
        for (int i = 0; i < tileImages.length; i++)
            tileImages[i] = null;
    }

    // reads a level from the stream
    public final void load(DataInputStream stream) throws IOException {
        Camera backdrop = MainCanvas.camera;
        TileLayer painter = Level.tileSet;
        short[] tileBuffer = Level.tileFlags;
        backdrop.addLayer(cursorLeft);
        backdrop.addLayer(cursorRight);
        backdrop.addLayer(cursorUp);
        backdrop.addLayer(cursorDown);
        hideCursors();

        // start cell
        int x = stream.read();
        int y = stream.read();
        // The start cell keeps type 0 in the top bits and is never painted. It is only a cursor
        // target once targetsLeft drops to 0.
        cellCodes[0] = (x << 8) | y;
        // the level is finished back at the start cell
        MainCanvas.player.finishX = (x << 4) + 16;
        MainCanvas.player.finishY = (y << 4) + 16 - 24;
        // number of target cells, cells 2 and up
        int i = (targetsLeft = stream.read()) - 1;
        int j = 2;
        // animation frames for the animated cells
        blinkIndexA = 1;
        blinkIndexB = 3;
        for (; i != 0; j++, i--) {
            cellCodes[j] = 0 | (stream.read() << 8) | stream.read();
            paintCell(j, true);
        }
        // exit cell
        cellCodes[1] = 0x10000 | (stream.read() << 8) | stream.read();
        // number of item cells
        i = stream.read();
        for (; i != 0; j++, i--) {
            // item type is stored 2 higher
            cellCodes[j] = stream.read() << 8 | stream.read() | ((stream
                    .read() + 2) << 16);
            paintCell(j, true);
        }
        // enemy kinds of the level
        byte[] floorIndices = new byte[2];
        stream.readFully(floorIndices);
        host.imagePack = 2;
        for (i = 0; i < 2; i++) {
            if (floorIndices[i] == -1)
                continue;
            int df = floorIndices[i] * 17;
            byte w = spriteData[df + 0];
            byte h = spriteData[df + 1];
            // Each kind slot owns two image entries, 2*i and 2*i+1. The second stays null unless
            // the descriptor flag asks for it.
            tileImages[i << 1] = host.loadImage(w, h, 0);
            if (spriteData[df + 2] != 0)
                tileImages[(i << 1) + 1] = host.loadImage(w, h, 1);
        }
        // enemies
        this.enemies = new Enemy[stream.read()];
        for (i = 0; i < this.enemies.length; i++) {
            int kind = stream.read();
            // kind selects the slot in floorIndices, not the descriptor itself. The Enemy data
            // starts 3 bytes into the 17-byte record.
            int e = floorIndices[kind] * 17 + 3;
            int image = kind << 1;
            this.enemies[i] = new Enemy(spriteData, e,
                    tileImages[image], tileImages[image + 1],
                    stream);
        }
        // The order of the addLayer calls in load fixes the layer order: cursors, shots, tile set,
        // movers, background.
        for (i = 0; i < 4; i++) {
            backdrop.addLayer(shots[i]);
        }
        backdrop.addLayer(Level.tileSet);
        // movers: x, y, trigger y limit
        if ((moverCount = stream.read()) != 0) {
            this.moverData = new short[moverCount * 4];
            this.movers = new Region[moverCount];
            for (i = 0; i < moverCount; i++) {
                // Slot 0 (the state) is left for reset to set to waiting.
                this.moverData[i * 4 + 1] = stream.readShort();
                this.moverData[i * 4 + 1 + 1] = stream.readShort();
                this.moverData[i * 4 + 1 + 1 + 1] = stream.readShort();
                backdrop.addLayer(this.movers[i] = new Region(moverImage));
            }
        }
        // ghosts
        if ((ghostCount = stream.read()) != 0) {
            this.ghostData = new short[ghostCount * 7];
            for (i = 0; i < ghostCount; i++) {
                int base = i * 7;
                // idle
                this.ghostData[base] = 1;
                int x1 = this.ghostData[base + 1] = (short) stream.read(); // x
                int y1 = this.ghostData[base + 2] = (short) stream.read(); // y
                this.ghostData[base + 6] = 3;
                // Tile 3 is the idle ghost frame; appearing and vanishing step it between 3 and 5.
                painter.setCell(x1, y1, 3);
                // ghost x, y (in pixels)
                this.ghostData[base + 3] = (short) ((x1 << 4) + 8);
                this.ghostData[base + 4] = (short) ((y1 << 4) + 16);
                // Each 16-pixel tile covers 2x2 flag cells of 8 pixels, so tile coordinates are
                // doubled to index Level.tileFlags.
                x1 <<= 1;
                y1 <<= 1;
                // mark the four flag cells of the tile
                int cell = x1 + y1 * Level.rowStride;
                // The flag value 0x400 | ghost index lets the flags name the ghost. The index must
                // fit below bit 10.
                tileBuffer[cell + Level.rowStride + 1] = tileBuffer[cell
                        + Level.rowStride] = tileBuffer[cell + 1] = tileBuffer[cell] = (short) (i | 0x400);
            }
        }
        this.flashers = new TileFlasher[stream.read()];
        if (flashers.length != 0) {
            TileFlasher.map = host.level;
            for (i = 0; i < flashers.length; i++) {
                flashers[i] = new TileFlasher((short) i, stream);
            }
        }
        // crumbling tile positions
        if ((crumbleCount = stream.read()) != 0) {
            this.crumbleData = new short[crumbleCount * 4];
            for (i = 0; i < crumbleCount; i++) {
                int p = i * 4;
                // Only column and row are read. The countdown and delay fields are set by reset.
                for (int k = p + 0; k <= p + 1; k++) {
                    this.crumbleData[k] = (short) stream.read();
                }
            }
        }
        // actors
        this.platformCount = stream.read();
        this.liftCount = stream.read();
        // Actors are read in one run: platformCount of them, then liftCount.
        this.actors = new Actor[this.platformCount + this.liftCount];
        for (i = 0; i < this.actors.length; i++) {
            this.actors[i] = new Actor(actorImage, stream);
        }
        this.switches = new Lane[stream.read()];
        if (switches.length != 0) {
            Lane.level = host.level;
            for (i = 0; i < switches.length; i++) {
                switches[i] = new Lane(stream);
            }
        }
        // turrets
        if ((turretCount = stream.read()) != 0) {
            this.turretData = new short[turretCount * 7];
            for (i = 0; i < turretCount; i++) {
                int t = i * 7;
                // Slot 0 (the next shot frame) is not read; reset sets it to 0.
                for (int k = t + 1; k < t + 7; k++)
                    turretData[k] = (short) stream.read();
                // Turret tiles run from 16 to 19, one per direction.
                painter.setCell(this.turretData[t + 2], this.turretData[t + 3],
                        16 + this.turretData[t + 1]);
            }
        }
        // conveyors
        if ((this.conveyorCount = stream.read()) != 0) {
            this.conveyorData = new byte[conveyorCount * 5];
            {
                for (i = 0; i < conveyorCount; i++) {
                    int conveyor = i * 5;
                    // x, y, length, direction
                    for (int k = conveyor; k < conveyor + 4; k++) {
                        conveyorData[k] = (byte) stream.read();
                    }
                    int base = i * 5;
                    conveyorData[base + 4] = 0;
                    // mark the flag cells covered by the conveyor
                    int cell = (conveyorData[base + 0] << 1)
                            + (conveyorData[base + 1] << 1) * Level.rowStride;
                    // The flag carries the direction in bits 2 and up, on top of 0x20.
                    int tile = 0x20 | (conveyorData[base + 3] << 2);
                    int count = conveyorData[base + 2] << 1;
                    while (count-- != 0) {
                        tileBuffer[cell++] = (short) tile;
                    }
                }
            }
        }
        backdrop.addLayer(host.level.background);
    }

    // restores the initial state of the level
    public final void reset() {
        // With frameCount at 0 and every turret's next shot at 0, each turret is due on the first
        // frame after a reset.
        frameCount = 0;
        int i = this.enemies.length;
        for (; i != 0; i--) {
            enemies[i - 1].reset();
        }
        activeMoverCount = 0;
        for (i = this.moverCount; i != 0; i--) {
            int m = (i - 1) * 4;
            movers[i - 1].setPosition(moverData[m + 1],
                    moverData[m + 2]);
            movers[i - 1].visible = true;
            // State 0 means waiting. The mover is moved back to its stored position and shown
            // again.
            moverData[m] = 0;
        }
        for (i = this.crumbleCount; i != 0; i--) {
            int s = (i - 1) * 4;
            // Countdown 3 gives tile 15 now; crumble then steps through tiles 14 and 13 and
            // clears the tile at 0.
            crumbleData[s + 2] = 3;
            crumbleData[s + 3] = 2;
            Level.tileSet
                    .setCell(crumbleData[s],
                            crumbleData[s + 1],
                            12 + crumbleData[s + 2]);
            short[] buf = Level.tileFlags;
            int tile = (crumbleData[s] << 1)
                    + (crumbleData[s + 1] << 1) * Level.rowStride;
            // Only the top two flag cells of a crumbling tile get 0x100 | index. crumble clears
            // the same two.
            buf[tile + 1] = buf[tile] = (short) ((i - 1) | 0x100);
        }
        // all shot slots free
        this.pendingShots = 4;
        for (i = 4; i != 0; i--) {
            shots[i - 1].visible = false;
            shotStates[i - 1] = 0;
        }
        for (i = this.turretCount; i != 0; i--) {
            int turret = 7 * (i - 1);
            turretData[turret] = 0;
        }
    }

    public final void updateActors() {
        for (int i = actors.length; i != 0; i--)
            actors[i - 1].update();
        // The animated slots step every second frame, so one full four-entry cycle takes 8 frames.
        if ((frameCount & 1) == 0) {
            if (++blinkIndexA == blinkFrames.length)
                blinkIndexA = 0;
            if (++blinkIndexB == blinkFrames.length)
                blinkIndexB = 0;
            Level.tileSet.setByte(-1, blinkFrames[blinkIndexA]);
            Level.tileSet.setByte(-2, blinkFrames[blinkIndexB]);
        }
    }

    // returns whether the player was hit
    public final boolean update() {
        boolean hit = false;
        Level level = host.level;
        TileLayer painter = Level.tileSet;
        int minX = level.minX;
        int maxX = level.maxX;
        int minY = level.minY;
        int maxY = level.maxY;
        Region player = MainCanvas.player.player;
        Region projectile = MainCanvas.player.projectile;
        if (targetsLeft <= 1) {
            Camera backdrop = MainCanvas.camera;
            // cursors blink cycle
            boolean blink = ((frameCount >> 2) & 1) != 0;
            int targetX;
            int targetY;
            // cell the cursors point to
            int v = cellCodes[targetsLeft];
            targetY = v & 0xff;
            targetX = (v & 0xff00) >> 8;
            // A cursor shows only when the target lies outside the visible tile range on that
            // axis. Only the left and up cursors are used here; their frame picks the arrow side.
            if (targetX >= minX && targetX <= maxX)
                // target column in view
                cursorLeft.visible = false;
            else {
                cursorLeft.visible = blink;
                if (blink) {
                    // A 12-pixel cursor is centred on the other axis and kept 2 pixels inside the
                    // view edge.
                    cursorLeft.y = backdrop.viewY + ((backdrop.viewHeight - 12) >> 1);
                    if (targetX < minX) {
                        cursorLeft.frame = 1;
                        cursorLeft.x = backdrop.viewX + 2;
                    } else {
                        cursorLeft.frame = 0;
                        cursorLeft.x = backdrop.viewX + backdrop.viewWidth - 12 - 2;
                    }
                }
            }
            if (targetY >= minY && targetY <= maxY)
                cursorUp.visible = false;
            else {
                cursorUp.visible = blink;
                if (blink) {
                    cursorUp.x = backdrop.viewX + ((backdrop.viewWidth - 12) >> 1);
                    if (targetY < minY) {
                        cursorUp.frame = 2;
                        cursorUp.y = backdrop.viewY + 2;
                    } else {
                        cursorUp.frame = 3;
                        cursorUp.y = backdrop.viewY + backdrop.viewHeight - 12 - 2;
                    }
                }
            }
        }
        // update ghosts
        for (int q = ghostCount; q != 0; q--) {
            int ghost = (q - 1) * 7;
            // idle and shown ghosts watch the player
            if ((ghostData[ghost] & 5) != 0) {
                int near = 0;
                int x1 = player.x;
                int y1;
                // Near means the player's left edge is up to 16 pixels left of the ghost centre,
                // and the player's y + 24 lies within 32 pixels above the ghost's bottom.
                if (x1 < ghostData[ghost + 3] && x1 + 16 >= ghostData[ghost + 3]
                        && (y1 = player.y + 24) <= ghostData[ghost + 4]
                        && y1 >= ghostData[ghost + 4] - 32)
                    near = 1;
                if (ghostData[ghost] == 1) {
                    if (near != 0) {
                        // start appearing
                        ghostData[ghost] = 2;
                        ghostData[ghost + 5] = 0;
                    }
                } else {
                    if (near == 0)
                        // start vanishing
                        ghostData[ghost] = 8;
                }
            }
            // The animation steps once every 3 frames: two waiting frames after each step.
            if (ghostData[ghost + 5] != 0) {
                ghostData[ghost + 5] -= 1;
                continue;
            }
            // Idle and shown ghosts keep their tile, so only states 2 and 8 fall through.
            if ((ghostData[ghost] & 5) != 0)
                continue;
            ghostData[ghost + 5] = 2;
            if (ghostData[ghost] == 2) {
                // Appearing runs tiles 4 and 5, then the ghost is shown. Vanishing runs back to
                // tile 3, then the ghost is idle.
                if (++ghostData[ghost + 6] == 5) {
                    ghostData[ghost] = 4;
                }
            } else {
                if (--ghostData[ghost + 6] == 3)
                    ghostData[ghost] = 1;
            }
            painter.setCell(ghostData[ghost + 1], ghostData[ghost + 2],
                    ghostData[ghost + 6]);
        }
        // enemies
        for (int enemyCount = this.enemies.length; enemyCount != 0; enemyCount--) {
            Enemy enemy = this.enemies[enemyCount - 1];
            enemy.tick();
            // While cooldown is running, the enemy neither hurts the player nor can be hit.
            if (enemy.cooldown == 0) {
                if (enemy.collidesWith(player))
                    hit = true;
                if (projectile.visible && enemy.collidesWith(projectile)) {
                    // 90 frames until it comes back
                    enemy.cooldown = 90;
                    MainCanvas.player.deactivateProjectile();
                    MainCanvas.player.score += 10;
                    host.hudDirty |= 0x10;
                }
            }
        }
        // movers
        for (int moverCount = this.moverCount; moverCount != 0; moverCount--) {
            int moverIndex = moverCount - 1;
            Region mover = this.movers[moverIndex];
            int s = moverIndex * 4;
            // States 0 and 1 can hurt the player. From 2 on, the mover only blinks out.
            if (this.moverData[s] <= 1) {
                if (this.moverData[s] == 0) {
                    // waiting: falls when the player comes close
                    if (this.activeMoverCount < 1) {
                        int playerY;
                        // The player must be at or below the mover's top and not below the stored
                        // limit in slot 3.
                        if ((playerY = player.y) >= mover.y
                                && playerY <= this.moverData[s + 3]) {
                            int playerX;
                            if ((playerX = player.x) < mover.x) {
                                // Horizontal window: from 24 pixels left of the mover's x to 16
                                // pixels right of it.
                                if (playerX + 16 + 8 >= mover.x) {
                                    this.moverData[s] = 1;
                                    this.activeMoverCount++;
                                }
                            } else {
                                if (playerX - 8 <= mover.x + 8) {
                                    this.moverData[s] = 1;
                                    this.activeMoverCount++;
                                }
                            }
                        }
                    }
                } else {
                    // falling
                    mover.y += 8;
                    // stops on a blocking tile below
                    if ((Level.tileFlags[(mover.x >> 3)
                            + ((mover.y + 16 - 1) >> 3) * Level.rowStride] & 0x69a0) != 0) {
                        // Going from 1 to 2 starts the blink-out. The falling count is freed so
                        // another mover may start.
                        this.moverData[s]++;
                        this.activeMoverCount--;
                    }
                }
                if (mover.collidesWith(player))
                    hit = true;
            } else {
                // blinking out every second frame
                if (this.moverData[s] != 20
                        && (frameCount & 1) != 0) {
                    mover.visible = !mover.visible;
                    if (++this.moverData[s] == 20)
                        mover.visible = false;
                }
            }
        }
        for (int i = flashers.length; i != 0; i--) {
            flashers[i - 1].animate();
        }
        for (int i = this.switches.length; i != 0; i--) {
            this.switches[i - 1].update();
        }
        // animate conveyors
        for (int conveyorIndex = this.conveyorCount; conveyorIndex != 0; conveyorIndex--) {
            int base = (conveyorIndex - 1) * 5;
            int v;
            // Direction 0 counts frames up, any other direction counts down. Either way the frame
            // stays in 0..2.
            int n = conveyorData[base + 4];
            if (conveyorData[base + 3] == 0) {
                if (++n == 3)
                    n = 0;
            } else {
                n = n != 0 ? n - 1 : 2;
            }
            conveyorData[base + 4] = (byte) n;
            // three tiles per frame: start, middle, end
            int tile = 29 + 3 * n;
            painter.setCell(
                    conveyorData[base + 0],
                    conveyorData[base + 1],
                    tile);
            // The end tile goes to x + length - 1. A conveyor of length 1 has its first tile
            // overwritten by the end tile.
            v = conveyorData[base + 2] - 1;
            painter.setCell(
                    conveyorData[base + 0] + v,
                    conveyorData[base + 1],
                    tile + 2);
            for (int i = 1; i < v; i++) {
                painter.setCell(conveyorData[base + 0] + i,
                        conveyorData[base + 1],
                        tile + 1);
            }
        }
        // turrets fire while a shot slot is free
        if (this.pendingShots != 0) {
            // At most one shot is fired per frame, because of the break after a shot.
            for (int t, firedQuery = -1, firedIndex = this.turretCount; firedIndex != 0; firedIndex--) {
                t = 7 * (firedIndex - 1);
                if (this.turretData[t] <= frameCount) {
                    // The timer restarts even when the random draw or the view test skips the
                    // shot, so a skipped turret waits a full interval.
                    this.turretData[t] = (short) (frameCount + this.turretData[t
                            + 4]);
                    // one random value per frame
                    if (firedQuery == -1)
                        firedQuery = Math.abs(random.nextInt()) & 31;
                    if (this.turretData[t + 5] < firedQuery)
                        continue;
                    int turretX = this.turretData[t + 2];
                    int turretY = this.turretData[t + 3];
                    int end = this.turretData[t + 6];
                    int vx;
                    int vy;
                    int pox;
                    int poy;
                    // the turret and its range must be in view
                    switch (this.turretData[t + 1]) {
                    // left
                    case 0: {
                        // The turret's row must be in view, and the whole span from the turret to
                        // its far end must lie inside the view's columns.
                        if (turretY < minY || turretY > maxY
                                || minX > turretX || maxX < end)
                            continue;
                        // The offsets place the 6-pixel shot against the turret side it fires
                        // from, relative to the tile's top left corner.
                        pox = -2;
                        poy = 5;
                        vx = -4;
                        vy = 0;
                        break;
                    }
                    // right
                    case 1: {
                        if (turretY < minY || turretY > maxY || maxX < turretX
                                || minX > end)
                            continue;
                        pox = 12;
                        poy = 5;
                        vx = 4;
                        vy = 0;
                        break;
                    }
                    // up
                    case 2: {
                        if (turretX < minX || turretX > maxX
                                || minY > turretY || maxY < end)
                            continue;
                        pox = 5;
                        poy = -2;
                        vx = 0;
                        vy = -4;
                        break;
                    }
                    // down
                    default: {
                        if (turretX < minX || turretX > maxX
                                || maxY < turretY || minY > end)
                            continue;
                        pox = 5;
                        poy = 12;
                        vx = 0;
                        vy = 4;
                    }
                    }
                    int af = 4;
                    // highest free slot, else slot 0
                    do
                        af -= 1;
                    while (shotStates[af] != 0 && af != 0);
                    shotStates[af] = 1;
                    (shots[af]).visible = true;
                    shots[af].setPosition(
                            (this.turretData[t + 2] << 4) + pox,
                            (this.turretData[t + 3] << 4) + poy);
                    shots[af].frame = 0;
                    shotOffsets[af] = (byte) vx;
                    shotOffsets[af + 4] = (byte) vy;
                    pendingShots--;
                    break;
                }
            }
        }
        // update shots
        for (int s = 4; s != 0;) {
            if (shotStates[--s] != 0) {
                if (shotStates[s] == 1) {
                    // flying
                    shots[s].translate(shotOffsets[s], shotOffsets[s + 4]);
                    // A hit on the player is checked before walls. Either one turns the shot into
                    // an explosion in place.
                    if (shots[s].collidesWith(player)) {
                        shotStates[s] = 2;
                        hit = true;
                    } else {
                        // stopped by blocking tiles
                        if (host.level.findTileWithFlag(shots[s], 0x4980) != 0) {
                            shotStates[s] = 2;
                        }
                    }
                } else {
                    // explosion animates every second frame
                    if ((frameCount & 1) != 0) {
                        // The explosion ends when the frame wraps back to 0. Only then is the slot
                        // counted free again.
                        shots[s].advanceFrame();
                        if (shots[s].frame == 0) {
                            // slot is free again
                            shots[s].visible = false;
                            shotStates[s] = 0;
                            pendingShots++;
                        }
                    }
                }
            }
        }
        // frameCount also advances in updateCursors. The two are meant as alternative per-frame
        // paths.
        frameCount += 1;
        return hit;
    }

    /**
     * When visibility is 0 the cursors blink with the same 8-frame cycle as in update. Any other
     * value keeps them shown and resets their arrow frames.
     */
    public final void updateCursors(int visibility) {
        Camera backdrop = MainCanvas.camera;
        // view position (top left corner x, y)
        int viewX = backdrop.viewX;
        int viewY = backdrop.viewY;
        int centerX;
        frameCount += 1;
        if (visibility == 0 && ((frameCount >> 2) & 1) == 0) {
            hideCursors();
            return;
        }
        if (visibility != 0) {
            // left: 1, right: 0, up: 2, down: 3
            cursorUp.frame = 2;
            cursorDown.frame = 3;
            cursorRight.frame = 0;
            cursorLeft.frame = 1;
        }
        // each cursor shows while the view can scroll that way
        cursorLeft.visible = viewX != 0;
        cursorLeft.setPosition(viewX + 2, viewY + ((backdrop.viewHeight - 12) >> 1));
        cursorRight.visible = viewX < host.maxScrollX;
        cursorRight.setPosition(viewX + backdrop.viewWidth - 12 - 2,
                cursorLeft.y);
        cursorUp.visible = viewY != 0;
        cursorUp.setPosition(centerX = viewX + ((backdrop.viewWidth - 12) >> 1),
                viewY + 2);
        cursorDown.visible = viewY < host.maxScrollY;
        cursorDown.setPosition(centerX, viewY + backdrop.viewHeight - 12 - 2);
    }

    public final void crumble(int p) {
        // Each call counts down the delay. Every third call steps the countdown one tile.
        if (crumbleData[p * 4 + 3]-- == 0) {
            crumbleData[p * 4 + 3] = 2;
            TileLayer painter = Level.tileSet;
            short col = crumbleData[p * 4 + 0];
            short row = crumbleData[p * 4 + 1];
            short blinkState = --crumbleData[p * 4 + 2];
            // At countdown 0 the tile is cleared to 0 instead of 12.
            painter.setCell(col, row,
                    (blinkState != 0) ? (12 + blinkState)
                            : 0);
            {
                // last frame: clear the flag cells
                if (blinkState == 0) {
                    short[] tileBuffer = Level.tileFlags;
                    int cell = (col << 1) + (row << 1) * Level.rowStride;
                    tileBuffer[cell + 1] = tileBuffer[cell] = 0;
                }
            }
        }
    }

    public final void hideCursors() {
        cursorDown.visible = cursorUp.visible = cursorRight.visible = cursorLeft.visible = false;
    }

    /**
     * cellIndex must be a painted cell. Most types clear it and play track 3 after their effect.
     */
    public final void applyCellEffect(int cellIndex) {
        Player2 gameState = MainCanvas.player;
        switch (cellCodes[cellIndex] >> 16) {
            case 0:
                // target cell
                gameState.score += 15;
                // last target left: show the exit
                if (--targetsLeft == 1)
                    paintCell(1, true);
                host.hudDirty |= 0x14;
                break;
            case 1:
                // exit cell
                targetsLeft = 0;
                gameState.score += 15;
                host.hudDirty |= 0x10;
                break;
            case 2:
                // restore health
                if (gameState.health == 3)
                    return;
                gameState.heal();
                break;
            case 3:
                // increase # of lives
                if (gameState.lives < 9) {
                    gameState.lives++;
                    host.hudDirty |= 1;
                }
                break;
            case 4:
                // increase ammo
                if (gameState.ammo < 99) {
                    if ((gameState.ammo += 5) > 99)
                        gameState.ammo = 99;
                    host.hudDirty |= 8;
                }
                break;
            default:
                break;
        }
        paintCell(cellIndex, false);
        host.playTrack(3);
    }

    private void paintCell(int id, boolean active) {
        // an inactive cell is cleared
        int cellCode = cellCodes[id];
        int col = (cellCode & 0xFF00) >> 8;
        int row = cellCode & 0xFF;
        int cellType = cellCode >> 16;
        int color = 0;
        if (active) {
            switch (cellType) {
                case 0:
                    // one of the two animated tile slots
                    color = (col & 1) != 0 ? -1 : -2;
                    break;
                case 1:
                    color = 2;
                    break;
                default:
                    color = cellType - 2 + 26;
                    break;
            }
        }
        Level.tileSet.setCell(col, row, color);
        short[] tileBuffer = Level.tileFlags;
        // The flag 0x1000 | id lets a touch find the cell index. Clearing writes 0 to all four
        // flag cells.
        int flag = active ? (0x1000 | id) : 0;
        // flag the four cells of the tile
        int cell = (col << 1) + (row << 1) * Level.rowStride;
        tileBuffer[cell + Level.rowStride + 1] = tileBuffer[cell
                + Level.rowStride] = tileBuffer[cell + 1] = tileBuffer[cell] = (short) flag;
    }
}
