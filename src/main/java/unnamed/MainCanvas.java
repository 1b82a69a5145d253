/*
 * Runs the whole game on one 176x220 canvas. A thread started by the constructor loops at about 25
 * frames a second: each frame, run advances the logic of the current screen and draw paints it.
 * The field screen selects the state, and screenDrawn tells draw whether a full repaint is due.
 * appState separates the menus (2) from play (3), gets bit 0x8000 while the canvas is hidden, and
 * ends the loop at 0. After the loop, progress, options and high scores are saved to a record
 * store that initGame reads back. Key events set bits in static keysDown, which isKeyPressed
 * reports once per press; shared helpers draw menus, blinking prompts, paged text, name entry and
 * HUD counters, build PNG images from packed resources and play MIDI tracks.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends GameCanvas implements Runnable {
	public HardyDave midlet;
	public boolean canVibrate;
	private Graphics screenGraphics;
	private long splashStart;
	/**
	 * Screen group and lifecycle: 2 on the menus, 3 inside a level, 0 to end the run loop.
	 * hideNotify ORs in 0x8000 and showNotify clears it; while that bit is set, run neither
	 * updates nor draws.
	 */
	private int appState;
	/**
	 * Bits 1 and 2 hold the on/off values of option rows 0 and 3, and bit 4 mirrors the background
	 * overlay of row 2. The byte is saved with the high scores and defaults to 7, all bits set.
	 */
	public byte optionFlags;
	private byte currentLevel;
	/**
	 * Highest level index reached, 0 to 15. It decides whether level select appears on the main
	 * menu and how many levels that list offers.
	 */
	private byte maxLevel;
	/**
	 * Off-screen image holding what lies behind the current screen, so regions can be restored
	 * before redrawing. It is 176x220 on the menus and only the 176x16 top bar during play.
	 */
	private Image backBuffer;
	private Graphics backGraphics;
	public static Camera camera;
	public static Player2 player;
	public Level level;
	public Board board;
	public int textPage;
	public int hintsShown;
	private int pageIndex;
	/**
	 * For each page, the text offset where the following page starts; 0 means the text ended on
	 * that page. Twelve entries limit a text to twelve pages.
	 */
	private short[] pageOffsets = new short[12];
	private char[][] highScoreNames = new char[5][5];
	private int[] highScores = new int[5];
	private int newScoreRank;
	private int scrollX;
	private int scrollY;
	public int maxScrollX;
	public int maxScrollY;
	/**
	 * Horizontal gap kept between the view's left edge and the player: 102 normally, and
	 * cameraOffsetXFlipped (58) when the player's direction is nonzero. cameraOffsetY does the
	 * same vertically.
	 */
	private int cameraOffsetX;
	private int cameraOffsetXFlipped;
	private int cameraOffsetY;
	/**
	 * Current screen. 0 play, 1 free look, 2 first sound prompt, 3 to 5 splash wipes, 6 main menu,
	 * 7 level select, 8 options, 9 high scores, 10 to 13 paged texts, 14 level load, 15 level
	 * start, 16 pause, 17 and 18 after player.update returns 1 or 2, 19 name entry.
	 */
	private int screen;
	/**
	 * False asks draw to paint the screen fully on its next call; draw sets it back, and later
	 * calls only update what changed. run ignores a screen's logic until that first paint has
	 * happened.
	 */
	private boolean screenDrawn;
	public TextRenderer font = new TextRenderer();
	public TextRenderer scoreFont = new TextRenderer();
	public TextRenderer hudFont = new TextRenderer();
	private int fontHeight;
	/**
	 * Bits of HUD parts draw must repaint during play: 1 lives, 2 health icons, 4 targets, 8 ammo,
	 * 0x10 score. 0x20 shows the hint star and lets the 0x8000 soft key open the hint page. Level
	 * load sets 31 so all five counters repaint.
	 */
	public int hudDirty;
	private static String recordStoreName = new String("/p");
	public static TextBuffer[] texts;
	private TextBuffer starText = new TextBuffer("*");
	private TextBuffer scratchText = new TextBuffer(30);
	private int blinkY;
	private int blinkTimer;
	/**
	 * Bit 1 chooses how the blinking prompt is erased: set fills the row with the plain colour,
	 * clear copies the row back from backBuffer. Bit 2 records that the text is currently on
	 * screen.
	 */
	private int blinkFlags;
	private TextBuffer blinkText;
	/**
	 * Keys held now, one bit each: 1 down, 2 up, 4 left, 8 right, 0x10 fire, 0x1000 key 0, 0x2000
	 * star key, 0x4000 and 0x8000 the two soft keys. Keys 1 and 3 set up plus left or up plus
	 * right.
	 */
	public static int keysDown;
	/**
	 * Held key bits that isKeyPressed has already reported. A bit clears only when its key is
	 * released or a screen resets both key fields.
	 */
	public static int keysHandled;
	private int[] crcTable;
	private int pngPos;
	/**
	 * Buffer of the PNG that loadImage is assembling, with pngPos as its write position; writeInt
	 * advances pngPos.
	 */
	private byte[] pngData;
	// PNG signature followed by an IHDR chunk template (8 bit, indexed colour)
	private static final byte[] PNG_HEADER = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82,
			0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0 };
	// Empty IEND chunk
	private static final byte[] PNG_FOOTER = new byte[] { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
	/**
	 * Selects the resource readImageData opens; its name is the decimal text of this number.
	 */
	public int imagePack;
	private int imageWidth;
	private int imageHeight;
	private int transparentIndex;
	/**
	 * Header values of the image readImageData read last. paletteOffset is where the palette
	 * begins in the returned array, and a transparentIndex of -1 means no transparent colour.
	 */
	private int paletteSize;
	private int paletteOffset;
	private int menuX;
	private int menuY;
	private int cursorTimer;
	/**
	 * One bit per menu row, or per character cell during name entry, that needs repainting.
	 * setMenuItem, cursor moves and blink ticks set bits; drawMenu or updateNameEntry clears them
	 * as it paints.
	 */
	private int dirtyItems;
	private int itemSpacing;
	private TextBuffer[] menuItems;
	private int itemCount;
	/**
	 * Selected row relative to scrollTop; selectedRow + scrollTop gives the item index.
	 */
	private int selectedRow;
	private int visibleCount;
	private int scrollTop;
	private int menuWidth;
	/**
	 * Menu drawing options. 1 is the blink phase of the selected row, whose text shows only while
	 * it is set. 2 erases rows with the plain colour instead of backBuffer. 4 centres each item
	 * within menuWidth, and 8 right-aligns items at menuX.
	 */
	private int menuFlags;
	private static final char[] LETTERS = new char[] {
		'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
		'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', ' '
	};
	private int entryLength;
	/**
	 * Characters the name entry cycles through; entryChars holds one index into it per position.
	 */
	private char[] entryAlphabet;
	private byte cursorVisible;
	private int entryCursor;
	private int repeatDirection;
	private int repeatDelay;
	private byte[] entryChars;
	/**
	 * Index of the playing MIDI player, or -1 when none is playing.
	 */
	private int currentTrack = -1;
	/**
	 * Volume from 0 to 100. Before initGame it only records the sound prompt's answer: 1 for item
	 * 0, 0 for item 1. initGame then replaces a nonzero value with the saved volume.
	 */
	public int volume;
	private Player[] players = new Player[5];
	/**
	 * 0 before initSound runs, 1 once all five players are realized, 2 if creating them failed, 4
	 * if starting a track failed. Tracks play only while it is exactly 1.
	 */
	private int soundState;

	/**
	 * Builds the CRC table, reads all texts, decodes the three fonts from image pack 0, and starts
	 * the game thread on screen 2 with appState 2. The thread starts last, after every field run
	 * reads has been set.
	 */
	public MainCanvas(HardyDave midlet) throws IOException {
		super(false);
		setFullScreenMode(true);
		// CRC-32 lookup table for the generated PNG chunks
		this.crcTable = new int[256];
		// Reflected CRC-32 table for polynomial 0xEDB88320, as PNG chunks require; each entry
		// shifts its byte through eight rounds.
		for (int i = 0; i < 256; i++) {
			int c = i;
			int j = 8;
			while (--j >= 0) {
				if ((c & 1) != 0)
					c = (int) (0xEDB88320L ^ c >>> 1);
				else
					c >>>= 1;
			}
			this.crcTable[i] = c;
		}
		this.menuItems = new TextBuffer[15];
		for (int i = 0; i < 15; i++)
			this.menuItems[i] = new TextBuffer(20);
		this.midlet = midlet;
		this.cameraOffsetXFlipped = 58;
		this.cameraOffsetX = 102;
		this.cameraOffsetY = 112;
		// The text resource begins with a short count followed by that many TextBuffer records.
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/Txt"));
		texts = new TextBuffer[in.readShort()];
		for (int i = 0; i < texts.length; i++)
			texts[i] = new TextBuffer(in, true);
		in.close();
		this.imagePack = 0;
		// Arguments are the pixel entry and the palette entry in the pack: the score and HUD fonts
		// share pixels 0 with palettes 1 and 2, and the main font uses pixels 3 with palette 4.
		Image image = this.loadImage(0, 1, 0);
		this.scoreFont.setImage(1, image);
		Image image1 = this.loadImage(0, 2, 0);
		this.hudFont.setImage(1, image1);
		Image image2 = this.loadImage(3, 4, 0);
		this.font.setImage(0, image2);
		this.fontHeight = this.font.getLineHeight();
		this.createBackBuffer(176, 220);
		this.appState = 2;
		this.screen = 2;
		this.screenDrawn = false;
		(new Thread(this)).start();
	}

	/**
	 * Called when the canvas leaves the display: music stops, and the hidden bit pauses the loop's
	 * updating and drawing without ending it.
	 */
	public final void hideNotify() {
		this.stopTrack();
		this.appState |= 0x8000;
	}

	public final void showNotify() {
		// Clearing the hidden bit first lets the state be compared as a plain value. On the menus
		// the title track restarts. In play (screens 0 and 1), the pause menu (screen 16) comes up
		// instead of resuming play directly; other screens of a level stay as they were.
		if ((this.appState &= ~0x8000) == 2) {
			this.playTrack(0);
			return;
		}
		if (this.appState == 3 && this.screen < 2) {
			this.screen = 16;
			this.screenDrawn = false;
		}
	}

	/**
	 * Paints the current screen. On the first call for a screen (screenDrawn false) it draws
	 * everything and sets up menus or blinks; later calls update only what changed.
	 */
	private void draw() {
		boolean drawn;
		if (!(drawn = this.screenDrawn))
			this.screenDrawn = true;
		this.resetClip();
		switch (this.screen) {
			case 0:
			case 1:
				if (!drawn)
					drawRegion(this.backBuffer, this.screenGraphics, 0, 0, 176, 16, 0, 0); // Draw top bar
				camera.draw(this.screenGraphics, 0, 16);

				// Update HUD status
				if ((this.hudDirty & 1) != 0) {
					this.hudDirty &= ~1;
					this.drawHudItem(0);
				}
				if ((this.hudDirty & 4) != 0) {
					this.hudDirty &= ~4;
					this.drawHudItem(1);
				}
				if ((this.hudDirty & 8) != 0) {
					this.hudDirty &= ~8;
					this.drawHudItem(2);
				}
				if ((this.hudDirty & 0x10) != 0) {
					this.hudDirty &= ~0x10;
					this.drawHudItem(3);
				}
				if ((this.hudDirty & 2) != 0) {
					this.hudDirty &= ~2;
					int remaining = player.health;
					int x = 12; // icons advance by 8, starting at 12
					while (remaining-- != 0) {
						this.drawRegion(Level.tileSet.tileImage, this.screenGraphics,
							196, // source X in image
							20, // source Y
							9, // width
							8, // height
							x, // destination X
							3 // destination Y
						);
						x += 8;
					}
					// Icons are 9 wide at a step of 8. Below full health, the strip from the last
					// icon to x 37 is restored to erase lost icons. With health 2, icons sit at 12
					// and 20, x ends at 28, the increment makes it 29, and columns 29 to 36 are
					// restored. With health 0 nothing is drawn and columns 12 to 36 are restored.
					int health;
					if ((health = player.health) != 3) {
						if (health != 0)
							x++;
						drawRegion(this.backBuffer, this.screenGraphics,
							x, // source X
							3, // source Y
							37 - x, // width
							8, // height
							x, // destination X
							3 // destination Y
						);
					}
				}
				if ((this.hudDirty & 0x20) != 0) {
					this.hudDirty &= ~0x20;
					// The star is drawn at the bottom left when Board.frameCount bit 4 is set. Input on
					// 0x20 later opens the hint page.
					if ((Board.frameCount & 4) != 0) {
						this.font.drawText(this.screenGraphics,
							4,
							220 - (this.fontHeight + 4),
							this.starText // "*"
						);
						return;
					}
				}
				break;
			case 2:
				if (!drawn) {
					this.clearScreen(true);
					this.font.drawWrapped(this.screenGraphics, -4, this.fontHeight, 168, 220, texts[24], 0);
					this.initMenu(2, 2, 2);
					this.setMenuItem(0, texts[19]);
					this.setMenuItem(1, texts[20]);
					this.centerMenu(0, 0, 176, 220);
				}
				this.drawMenu();
				return;
			case 3:
			case 4:
			case 5:
				// Wipe the prepared splash image onto the screen
				if (this.scrollY >= 0) {
					drawRegion(this.backBuffer, this.screenGraphics,
						0,
						this.scrollY,
						176,
						Math.abs(this.scrollX),
						0,
						this.scrollY
					);
					if ((this.scrollY += this.scrollX) >= 0 && this.scrollY < 220)
						break;
					this.scrollY = -1;
					drawRegion(this.backBuffer, this.screenGraphics, 0, 0, 176, 220, 0, 0);
					return;
				}
				break;
			case 6:
				if (!drawn) {
					this.screenGraphics.drawImage(this.backBuffer, 0, 0, 20);
					// Level select (texts[1]) is left out until a level beyond the first has been
					// reached, so the list has five items instead of six; run shifts the choice
					// back to match.
					int count = this.maxLevel != 0 ? 6 : 5;
					this.initMenu(count, count, 8);
					int item = 0;
					for (int i = 0; i <= 5; i++) {
						if (i != 1 || this.maxLevel != 0)
							this.setMenuItem(item++, texts[i]);
					}
					// Menu flag 8 makes drawMenu right-align the items at x 170.
					this.menuX = 170;
					// The shift applies to the whole sum, so the block is centred on the full
					// 220-pixel height. Six items with fontHeight 10 and spacing 1 are 65 high,
					// giving (220 - 65) >> 1 = 77.
					this.menuY = 54 + (166 - (this.itemCount * (this.fontHeight + this.itemSpacing) - this.itemSpacing) >> 1);
					this.measureMenu();
				}
				this.drawMenu();
				return;

			case 7:
				if (!drawn) {
					this.screenGraphics.drawImage(this.backBuffer, 0, 0, 20);
					int height;
					// The heading takes two text lines. Only as many list rows as fit below it are
					// visible, and selectMenuItem scrolls through the rest.
					this.font.drawWrapped(this.screenGraphics, -4, 54, 168, height = (this.fontHeight << 1) + 1, texts[10], 0);
					TextBuffer label = texts[11];
					byte levels;
					// Item i selects currentLevel i + 1. Once all 15 levels are done, the cap of
					// 14 keeps the list to the levels after the first, which the main menu starts
					// directly.
					if ((levels = this.maxLevel) == 15)
						levels = 14;
					this.initMenu(levels + 1, (220 - (54 + height + 8)) / (this.fontHeight + 1), 0);
					this.menuX = 176 - this.font.stringWidth(label) >> 1;
					this.menuY = 54 + height + 4;
					for (int i = 0; i < levels; i++) {
						// The label's last two characters are replaced by the number shown, i + 2,
						// so the item that selects currentLevel 3 reads 04.
						label.setLength(label.length - 2);
						label.appendNumber(i + 2, 2);
						this.setMenuItem(i, label);
					}
					this.setMenuItem(levels, texts[18]);
				}
				this.drawMenu();
				return;

			case 8:
				if (!drawn) {
					int top;
					// From the menus, the options sit over the background image below y 54. Inside
					// a level, the area under the top bar is cleared and rows are erased with the
					// plain colour (menu flags 6 instead of 4).
					if (this.appState == 2) {
						drawRegion(this.backBuffer, this.screenGraphics,
							0, 0, 176, 220, // source/dest rect
							0, 0 // offset
						);
						top = 54;
					} else {
						this.clearScreen(false);
						top = 16;
					}
					int count = 3;
					if (this.canVibrate)
						count++;
					int rowHeight;
					// Labels and values alternate, so 2 * count rows are centred in the space
					// below top.
					int y = top + (220 - top - (rowHeight = this.fontHeight + 1) * (count << 1) >> 1);
					this.initMenu(count, count, this.appState == 2 ? 4 : 6);
					this.menuWidth = 176;
					this.menuX = 0;
					// Setting itemSpacing to a full row after initMenu places each value row
					// between label rows; step moves the labels by that same distance.
					this.itemSpacing = rowHeight;
					this.menuY = y + rowHeight - 1;
					int step = rowHeight + this.fontHeight;
					this.font.drawCentered(this.screenGraphics, y, texts[6]);
					this.updateOption(0, 0);
					y += step;
					this.font.drawCentered(this.screenGraphics, y, texts[7]);
					this.updateOption(1, 0);
					y += step;
					this.font.drawCentered(this.screenGraphics, y, texts[8]);
					this.updateOption(2, 0);
					y += step;
					if (this.canVibrate) {
						this.font.drawCentered(this.screenGraphics, y, texts[9]);
						this.updateOption(3, 0);
						return;
					}
					break;
				}
				// Left and right change the selected option by -1 or +1; on/off rows toggle on any
				// nonzero delta.
				if (isKeyPressed(4)) {
					this.updateOption(this.selectedRow, -1);
				} else if (isKeyPressed(8)) {
					this.updateOption(this.selectedRow, 1);
				}
				this.drawMenu();
				return;

			case 9:
				if (!drawn) {
					this.screenGraphics.drawImage(this.backBuffer, 0, 0, 20);
					// Each row is thirteen character cells wide: rank digit, space, five name
					// letters, space and a five-digit score.
					int x = 176 - (this.font.charWidth + this.font.charSpacing) * 13 >> 1;
					int y = 220 - (this.fontHeight + 1) * 5 >> 1;
					for (int i = 0; i < 5; i++) {
						this.scratchText.setNumber(i + 1);
						this.scratchText.appendChar(' ');
						this.scratchText.appendChars(this.highScoreNames[i], 2, 0, 5);
						this.scratchText.appendChar(' ');
						this.scratchText.appendNumber(this.highScores[i], 5);
						this.font.drawText(this.screenGraphics, x, y, this.scratchText);
						y += this.fontHeight + 1;
					}
					this.startBlink(220 - (this.fontHeight + 8), texts[13], 0);
				}
				this.updateBlink();
				return;
			case 10:
			case 11:
			case 12:
			case 13:
				if (!drawn) {
					if (this.screen != 11)
						this.textPage = this.screen == 10 ? 9 : this.screen == 12 ? 8 : 10;
					this.pageIndex = -1;
					this.showTextPage(true);
					// Clearing the key fields means a key still held from the previous screen
					// counts only after it is pressed again.
					keysHandled = 0;
					keysDown = 0;
					return;
				}
				if (this.pageOffsets[this.pageIndex] == 0)
					this.updateBlink();
				// Mask 6 takes up or left to go back a page; mask 9 takes down or right to go
				// forward.
				if (this.pageIndex != 0 && isKeyPressed(6)) {
					this.showTextPage(false);
					return;
				}
				if (this.pageOffsets[this.pageIndex] != 0 && isKeyPressed(9)) {
					this.showTextPage(true);
					return;
				}
				break;
			case 14:
				{
					int y = 220 - (this.fontHeight + 8);
					this.clearScreen(true);
					this.font.drawCentered(this.screenGraphics, y, texts[12]);
					// Level name
					TextBuffer label;
					(label = texts[11]).setLength(label.length - 2);
					label.appendNumber(this.currentLevel + 1, 2);
					this.font.drawCentered(this.screenGraphics, 220 - this.fontHeight >> 1, label);
					// Screen 14 has no !drawn guard and repaints on each draw. It shows only once
					// because run loads the level on the following frame and moves to screen 15.
					this.startBlink(y, texts[13], 1);
					return;
				}

			case 15:
				if (!drawn) {
					// Screen 15 keeps the level screen and only erases the prompt row, so the
					// blink set up by screen 14 continues there.
					this.screenGraphics.setColor(4478327);
					this.screenGraphics.fillRect(0, this.blinkY, 176, this.fontHeight);
				}
				this.updateBlink();
				return;

			case 16:
				if (!drawn) {
					this.clearScreen(false);
					this.initMenu(3, 3, 2);
					this.setMenuItem(0, texts[23]);
					this.setMenuItem(1, texts[2]);
					this.setMenuItem(2, texts[5]);
					this.centerMenu(0, 16, 176, 204);
				}
				this.drawMenu();
				return;

			case 17:
				if (!drawn) {
					this.clearScreen(false);
					this.font.drawCentered(this.screenGraphics, (204 - this.fontHeight >> 1) + 16, texts[14]);
					this.startBlink(220 - (this.fontHeight + 8), texts[13], 1);
				}
				this.updateBlink();
				return;
			case 18:
				if (!drawn) {
					this.clearScreen(false);
					Image sprites = Level.tileSet.tileImage;
					int rowHeight = this.fontHeight + 1;
					int y = (204 - rowHeight * 4 >> 1) + 16;
					int items;
					// The bonus is 50 points per ammo item plus 25 per health unit, counting three
					// units for each spare life. Ammo 4, lives 2 and health 2 give 200 + (3 + 2) *
					// 25 = 325. It is added inside the !drawn branch, so only the full repaint
					// adds it.
					this.scratchText.setPaddedNumber(items = player.ammo, 2);
					this.scratchText.appendString(" * 50 = ");
					int itemBonus;
					this.scratchText.appendNumber(itemBonus = items * 50, 5);
					// Centres the line together with the 13-pixel icon drawn to its left.
					int x = (176 - this.font.stringWidth(this.scratchText) - 13 >> 1) + 13;
					this.font.drawText(this.screenGraphics, x, y, this.scratchText);
					drawRegion(sprites, this.screenGraphics, 18, 35, 11, 10, x - 13, y + (this.fontHeight - 10 >> 1));
					this.resetClip();
					// The next two lines are right-aligned to the end of the first, so the numbers
					// line up.
					int right = x + this.font.stringWidth(this.scratchText);
					int health;
					this.scratchText.setPaddedNumber(health = (player.lives - 1) * 3 + player.health, 2);
					this.scratchText.appendString(" * 25 = ");
					int healthBonus;
					this.scratchText.appendNumber(healthBonus = health * 25, 5);
					int y2;
					this.font.drawText(this.screenGraphics, right - this.font.stringWidth(this.scratchText), y2 = y + rowHeight, this.scratchText);
					drawRegion(sprites, this.screenGraphics, 196, 20, 9, 8, right - this.font.stringWidth(this.scratchText) - 12, y2 + (this.fontHeight - 8 >> 1));
					this.resetClip();
					this.scratchText.setText(texts[15]);
					int total;
					this.scratchText.appendNumber(total = itemBonus + healthBonus, 5);
					this.font.drawText(this.screenGraphics, right - this.font.stringWidth(this.scratchText), y2 + rowHeight, this.scratchText);
					player.score += total;
					this.drawHudItem(3);
					this.startBlink(220 - (rowHeight + 8), texts[13], 1);
					return;
				}
				this.updateBlink();
				return;

			case 19:
				if (!drawn) {
					this.clearScreen(false);
					int y;
					this.font.drawCentered(this.screenGraphics, y = 118 - this.fontHeight, texts[17]);
					// Name entry reuses menu fields: menuX and menuY place the five cells,
					// itemSpacing 0 packs them, and previous letters stay because initNameEntry is
					// called without clearing.
					this.entryLength = 5;
					this.itemSpacing = 0;
					this.entryAlphabet = LETTERS;
					this.initNameEntry(false);
					this.menuX = 176 - this.font.charWidth * 5 >> 1;
					this.menuY = y + this.fontHeight + 1;
					this.startBlink(220 - (this.fontHeight + 8), texts[13], 1);
				}
				this.updateNameEntry();
				this.updateBlink();
				break;

			default:
				break;
		}
	}

	/**
	 * Game loop on its own thread. Each frame runs the current screen's logic, then draw and
	 * flushGraphics, then sleeps the rest of 40 ms, or 2 ms when the frame overran. When appState
	 * reaches 0 or an IOException ends the loop, the progress record is written and the MIDlet is
	 * destroyed.
	 */
	public final void run() {
		this.screenGraphics = getGraphics();
		try {
			while (this.appState != 0) {
				long frameStart = System.currentTimeMillis();
				// A screen's logic waits until draw has painted it once, so the setup done in draw
				// (menus, blinks, page offsets) exists before input is read.
				if ((this.appState & 0x8000) == 0 && this.screenDrawn) {
					switch (this.screen) {
					case 0:
					case 1:
						if (this.screen == 0) {
							this.board.updateActors();
							int result;
							if ((result = player.update()) != 0) {
								if (result == 2)
									this.playTrack(1);
								// Result 1 leads to screen 17. Result 2 starts track 1 and leads
								// to screen 18. Result 3 opens the text page screen 11.
								this.screen = result == 3 ? 11 : 17 + (result - 1);
								this.screenDrawn = false;
								break;
							}
							int targetX;
							// The view eases toward the player at 8 pixels per frame. With scrollX
							// 100 and a clamped target of 105, it steps to 108 and is then held at
							// 105.
							if ((targetX = player.player.x - (player.direction != 0 ? this.cameraOffsetXFlipped : this.cameraOffsetX)) < 0)
								targetX = 0;
							else if (targetX > this.maxScrollX)
								targetX = this.maxScrollX;
							if (this.scrollX != targetX) {
								if (this.scrollX < targetX) {
									if ((this.scrollX += 8) > targetX)
										this.scrollX = targetX;
								} else if ((this.scrollX -= 8) < targetX)
									this.scrollX = targetX;
							}
							// Holding 0 looks down
							if ((keysDown & 0x1000) == 0) {
								int targetY;
								if ((targetY = player.player.y - this.cameraOffsetY) < 0)
									targetY = 0;
								else if (targetY > this.maxScrollY)
									targetY = this.maxScrollY;
								if (this.scrollY != targetY) {
									if (this.scrollY < targetY) {
										if ((this.scrollY += 8) > targetY)
											this.scrollY = targetY;
									} else if ((this.scrollY -= 8) < targetY)
										this.scrollY = targetY;
								}
							} else if ((this.scrollY += 4) > this.maxScrollY)
								this.scrollY = this.maxScrollY;
							// The star key enters free look, screen 1, where the direction keys
							// scroll the view by 4 pixels per frame.
							if (isKeyPressed(8192)) {
								this.board.updateCursors(1);
								this.screen = 1;
								break;
							}
						} else {
							// Free look
							if ((keysDown & 4) != 0) {
								if ((this.scrollX -= 4) < 0)
									this.scrollX = 0;
							} else if ((keysDown & 8) != 0 && (this.scrollX += 4) > this.maxScrollX)
								this.scrollX = this.maxScrollX;
							if ((keysDown & 2) != 0) {
								if ((this.scrollY -= 4) < 0)
									this.scrollY = 0;
							} else if ((keysDown & 1) != 0 && (this.scrollY += 4) > this.maxScrollY)
								this.scrollY = this.maxScrollY;
							// Fire or the star key (0x2010) leaves free look and snaps the view
							// back to the player through centerView.
							if (!isKeyPressed(8208)) {
								camera.setView(this.scrollX, this.scrollY, 176, 204);
								this.board.updateCursors(0);
								break;
							}
							this.screen = 0;
							keysHandled = 0;
							keysDown = 0;
							this.board.hideCursors();
							this.centerView();
						}

						// Visible tile range for a 176x204 view of 16-pixel tiles; scrollX 40
						// gives columns 2 to 13.
						this.level.minX = this.scrollX >> 4;
						this.level.maxX = this.scrollX + 176 - 1 >> 4;
						this.level.minY = this.scrollY >> 4;
						this.level.maxY = this.scrollY + 204 - 1 >> 4;
						camera.setView(this.scrollX, this.scrollY, 176, 204);
						player.updateProjectile();
						// A true result from board.update costs the player health.
						if (this.board.update())
							player.takeDamage();
						if ((this.hudDirty & 0x20) != 0 && isKeyPressed(32768)) {
							this.screen = 11;
							this.screenDrawn = false;
						}
						// Either soft key (0xC000) opens the pause menu. When the check above has
						// already consumed a 0x8000 press, isKeyPressed no longer reports it here,
						// so the hint page takes priority.
						if (isKeyPressed(49152)) {
							this.screen = 16;
							this.screenDrawn = false;
						}
						break;
					case 2:
						{
							int selected;
							if ((selected = this.updateMenu()) != -1) {
								// Item 0 leaves volume at 1 as a flag for initGame, and
								// setScreen(2) starts the splash sequence.
								this.volume = selected != 0 ? 0 : 1;
								this.setScreen(2);
							}
							break;
						}
					case 3:
					case 4:
					case 5:
						// During the splash, scrollY is at least 0 while the wipe runs, -1 just
						// after it ends, and -2 during the two-second hold. Screen 3 then moves to
						// 4 and screen 4 to 5. Screen 5 instead loads the game data and opens the
						// main menu as soon as its wipe ends.
						if (this.scrollY >= 0)
							break;
						if (this.scrollY == -1) {
							if (this.screen == 5) {
								this.initGame();
								this.setScreen(0);
							}
							this.splashStart = System.currentTimeMillis();
							this.scrollY = -2;
							break;
						}
						if (System.currentTimeMillis() - this.splashStart >= 2000L)
							this.setScreen(this.screen == 3 ? 3 : 4);
						break;
					case 6:
						{
							int selected;
							if ((selected = this.updateMenu()) != -1) {
								if (selected == 0) {
									this.currentLevel = 0;
									this.setScreen(1);
									break;
								}
								// Without level select, each shown index is one below its place in
								// the full list, so it is raised; 5 then means quit, and 1 to 4
								// open screens 7 to 10.
								if (this.maxLevel == 0) // level select hidden
									selected++;
								if (selected == 5) { // quit
									this.appState = 0;
									this.stopTrack();
									break;
								}
								this.screen = 7 + (selected - 1);
								this.screenDrawn = false;
							}
							break;
						}
					case 7:
						{
							int selected;
							if ((selected = this.updateMenu()) != -1) {
								if (selected == this.itemCount - 1) { // go back
									this.screen = 6;
									this.screenDrawn = false;
									break;
								}
								this.currentLevel = (byte) (selected + 1);
								this.setScreen(1);
							}
							break;
						}
					case 8:
						if (this.updateMenu() != -1) {
							// Options return to where they came from: the main menu when appState
							// is 2, the pause menu inside a level.
							this.screen = this.appState == 2 ? 6 : 16;
							this.screenDrawn = false;
						}
						break;
					case 9:
					case 10:
						if (isKeyPressed(16)) {
							this.screen = 6;
							this.screenDrawn = false;
						}
						break;
					case 11:
						if (isKeyPressed(16)) {
							this.screen = 0;
							keysHandled = 0;
							keysDown = 0;
						}
						break;
					case 12:
						if (isKeyPressed(16)) {
							if (this.insertHighScore()) {
								this.screen = 19;
								this.screenDrawn = false;
								break;
							}
							this.setScreen(0);
						}
						break;
					case 13:
						if (isKeyPressed(16)) {
							this.screen = 14;
							this.screenDrawn = false;
						}
						break;
					case 14:
						{
							// Loads currentLevel: the old level's resources are released and
							// collected before the new Camera and data are created. Resource "l" +
							// level / 3 holds three levels. After skipping 1 + (level % 3) * 2
							// bytes, a short gives how far to skip to the level data, so level 4
							// reads the short at bytes 3 and 4 of l1.
							this.level.reset(true);
							this.board.releaseResources();
							camera = null;
							System.gc();
							camera = new Camera(10);
							DataInputStream in;
							(in = new DataInputStream(getClass().getResourceAsStream("l" + this.currentLevel / 3)))
									.skip(1 + this.currentLevel % 3 * 2);
							in.skip(in.readShort());
							this.level.load(in);
							player.load(in);
							this.board.load(in);
							in.close();
							System.gc();
							this.level.background.setViewport(176, 204, 1317164);
							// Scroll limits in pixels: a level 20 tiles wide allows 320 - 176 =
							// 144, and a level narrower than the view gets 0.
							if ((this.maxScrollX = this.level.width * 16 - 176) < 0)
								this.maxScrollX = 0;
							if ((this.maxScrollY = this.level.height * 16 - 204) < 0)
								this.maxScrollY = 0;
							this.scrollY = 0;
							this.scrollX = 0;
							this.textPage = -1;
							this.hudDirty = 31;
							this.screen = 15;
							this.screenDrawn = false;
							break;
						}
					case 15:
						if (isKeyPressed(16)) {
							player.respawn();
							this.playTrack(2);
							this.screen = 0;
							this.screenDrawn = false;
						}
						break;
					case 16:
						{
							int selected;
							if ((selected = this.updateMenu()) != -1) {
								switch (selected) {
								case 0:
									this.screen = 0;
									keysHandled = 0;
									keysDown = 0;
									// Resuming play marks the background cache invalid, so the
									// view is repainted over what the pause menu drew.
									this.level.background.cacheValid = false;
									break;

								case 1:
									this.screen = 8;
									this.screenDrawn = false;
									break;

								case 2:
									this.setScreen(0);
									break;

								default:
									break;
								}
							}
							break;
						}
					case 17:
						if (isKeyPressed(16)) {
							if (this.insertHighScore()) {
								this.screen = 19;
								this.screenDrawn = false;
								break;
							}
							this.setScreen(0);
						}
						break;
					case 18:
						if (isKeyPressed(16)) {
							// After the fifteenth level, if maxLevel was not already 15, screen
							// 12's text shows first and the high-score check follows it. Otherwise
							// the check runs directly. Either way maxLevel becomes 15.
							if (++this.currentLevel == 15) {
								if (this.currentLevel != this.maxLevel) {
									this.screen = 12;
									this.screenDrawn = false;
								} else if (this.insertHighScore()) {
									this.screen = 19;
									this.screenDrawn = false;
								} else {
									this.setScreen(0);
								}
								this.maxLevel = this.currentLevel;
								break;
							}
							if (this.currentLevel > this.maxLevel)
								this.maxLevel = this.currentLevel;
							// screenDrawn needs no reset here, because screen 14 repaints on every
							// draw.
							this.screen = 14;
						}
						break;
					case 19:
						if (isKeyPressed(16)) {
							this.copyNameEntry(this.highScoreNames[this.newScoreRank]);
							this.setScreen(0);
						}
						break;

					default:
						break;
					}
				}
				if ((this.appState & 0x8000) == 0) {
					this.draw();
					this.flushGraphics();
				}
				long delay;
				if ((delay = 40L - (System.currentTimeMillis() - frameStart)) < 0L)
					delay = 2L;
				try {
					Thread.sleep(delay);
				} catch (InterruptedException interruptedexception) {
				}
			}
		} catch (IOException ioexception) {
		}
		// Record 1 layout, read back by initGame: maxLevel, optionFlags and volume as single
		// bytes, then for each of the five ranks five chars and an int score.
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(recordStoreName, true);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream out2 = new DataOutputStream(out);
			out2.write(this.maxLevel);
			out2.write(this.optionFlags);
			out2.write(this.volume);
			for (int i = 0; i < 5; i++) {
				for (int j = 0; j < 5; j++)
					out2.writeChar(this.highScoreNames[i][j]);
				out2.writeInt(this.highScores[i]);
			}
			byte[] data = out.toByteArray();
			// The first save adds the record; later saves overwrite record 1.
			if (store.getNumRecords() != 0)
				store.setRecord(1, data, 0, data.length);
			else
				store.addRecord(data, 0, data.length);
		} catch (Exception exception) {
		} finally {
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (Exception exception1) {
			}
		}
		this.midlet.destroyApp(false);
	}

	/**
	 * Creates Board, Player2 and Level, then restores the saved record, falling back to defaults
	 * on any failure, including a missing record. Sound is set up only when the earlier prompt
	 * left volume nonzero; otherwise it stays off until the options change the volume.
	 */
	private void initGame() throws IOException {
		this.canVibrate = this.midlet.iDisplay.vibrate(0);
		this.board = new Board(this);
		player = new Player2(this);
		this.level = new Level(this);
		RecordStore store = null;
		int savedVolume;
		try {
			store = RecordStore.openRecordStore(recordStoreName, true);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			this.maxLevel = (byte) in.read();
			this.optionFlags = (byte) in.read();
			savedVolume = in.read();
			for (int i = 0; i < 5; i++) {
				for (int j = 0; j < 5; j++)
					this.highScoreNames[i][j] = in.readChar();
				this.highScores[i] = in.readInt();
			}
			in.close();
		} catch (Exception exception) {
			// No saved data: use defaults
			this.maxLevel = 0;
			this.optionFlags = 7;
			savedVolume = 50;
			for (int i = 0; i < 5; i++) {
				// Default table: 2500, 2000, 1500, 1000, 500, with every name AAAAA.
				this.highScores[i] = 2500 - i * 500;
				for (int j = 0; j < 5; j++)
					this.highScoreNames[i][j] = 'A';
			}
		} finally {
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (Exception exception2) {
			}
		}
		if (this.volume != 0) {
			this.initSound();
			this.volume = savedVolume;
			this.applyVolume();
		}
		this.level.background.hasOverlay = (this.optionFlags & 4) != 0;
	}

	/**
	 * Places the view directly at the target run eases toward, skipping the 8-pixel steps, and
	 * clamps each axis to 0 through its maxScroll value.
	 */
	public final void centerView() {
		if ((this.scrollX = player.player.x - (player.direction != 0 ? this.cameraOffsetXFlipped : this.cameraOffsetX)) < 0)
			this.scrollX = 0;
		else if (this.scrollX > this.maxScrollX)
			this.scrollX = this.maxScrollX;
		if ((this.scrollY = player.player.y - this.cameraOffsetY) < 0) {
			this.scrollY = 0;
			return;
		}
		if (this.scrollY > this.maxScrollY)
			this.scrollY = this.maxScrollY;
	}

	/**
	 * Both fields are cleared first so the old image can be reclaimed before the new one is
	 * allocated.
	 */
	private void createBackBuffer(int width, int height) {
		this.backGraphics = null;
		this.backBuffer = null;
		this.backBuffer = Image.createImage(width, height);
		this.backGraphics = this.backBuffer.getGraphics();
	}

	/**
	 * Applies delta (-1, 0 or +1) to option row option and sets that row's value text; delta 0
	 * only refreshes the text. Row 1 is the volume in steps of 10 within 0 to 100; the other rows
	 * toggle a flag.
	 */
	private void updateOption(int option, int delta) {
		TextBuffer value = null;
		if (option == 0) {
			if (delta != 0) {
				if ((this.optionFlags & 1) != 0)
					this.optionFlags &= ~1;
				else
					this.optionFlags |= 1;
			}
			value = texts[(this.optionFlags & 1) != 0 ? 19 : 20];
		}
		if (option == 1) {
			if ((this.volume += delta * 10) < 0)
				this.volume = 0;
			else if (this.volume > 100)
				this.volume = 100;
			if (delta != 0) {
				// If sound was never started, the first volume change tries initSound. Bits 2 and
				// 4 mark earlier failures, which are not retried.
				if ((this.soundState & 1) == 0) {
					if ((this.soundState & 6) == 0) {
						this.initSound();
						this.applyVolume();
					}
				} else {
					this.applyVolume();
				}
				// Changing the volume on the menus while no track is playing starts track 0.
				if (this.appState == 2 && this.currentTrack < 0)
					this.playTrack(0);
			}
			this.scratchText.setNumber(this.volume);
			value = this.scratchText;
		}
		if (option == 2) {
			if (delta != 0) {
				this.level.background.hasOverlay = !this.level.background.hasOverlay;
				if ((this.optionFlags & 4) != 0)
					this.optionFlags &= ~4;
				else
					this.optionFlags |= 4;
			}
			value = texts[this.level.background.hasOverlay ? 21 : 22];
		}
		if (option == 3) {
			if (delta != 0) {
				if ((this.optionFlags & 2) != 0)
					this.optionFlags &= ~2;
				else
					this.optionFlags |= 2;
			}
			value = texts[(this.optionFlags & 2) != 0 ? 19 : 20];
		}
		this.setMenuItem(option, value);
	}

	/**
	 * Switches to a screen that needs resources prepared first: 0 returns to the main menu, 1
	 * starts a game at currentLevel, and 2 to 4 start a splash wipe.
	 */
	private void setScreen(int id) throws IOException {
		this.screenDrawn = false;
		switch (id) {
			case 0:
				// Coming from a level, its resources are freed and the back buffer is rebuilt full
				// size with the menu background. On the first arrival from the splash, appState is
				// already 2 and the buffer already holds that same image.
				if (this.appState != 2) {
					this.appState = 2;
					this.level.reset(false);
					this.board.releaseResources();
					System.gc();
					this.createBackBuffer(176, 220);
					drawRegion(Image.createImage("/19"), this.backGraphics, 0, 0, 176, 220, 0, 0);
					System.gc();
				}
				this.playTrack(0);
				this.screen = 6;
				return;

			case 1:
				this.stopTrack();
				this.appState = 3;
				// In play, the back buffer holds only the 16-pixel top bar, read from image pack
				// 6.
				this.createBackBuffer(176, 16);
				this.imagePack = 6;
				drawRegion(this.loadImage(8, 9, 0), this.backGraphics, 0, 0, 176, 16, 0, 0);
				this.hintsShown = 0;
				player.resetStats();
				// Level index 0 shows the intro text (screen 13) before loading; other levels go
				// straight to the loading screen.
				this.screen = this.currentLevel == 0 ? 13 : 14;
				return;

			case 2:
			case 3:
			case 4:
				{
					this.backGraphics.setColor(id != 3 ? 0 : 16777215);
					this.backGraphics.fillRect(0, 0, 176, 220);
					Image image = Image.createImage(id == 2 ? "/9" : id == 3 ? "/11" : "/19");
					int width;
					int height;
					drawRegion(image, this.backGraphics,
						0,
						0,
						width = image.getWidth(),
						height = image.getHeight(),
						176 - width >> 1,
						220 - height >> 1
					);
					this.backGraphics.setClip(0, 0, 176, 220);
					// ids 2, 3 and 4 map to screens 3, 4 and 5. Odd screens wipe downward from the
					// top in 10-row strips; screen 4 wipes upward from row 210.
					if (((this.screen = id - 2 + 3) & 1) != 0) {
						this.scrollX = 10;
						this.scrollY = 0;
					} else {
						this.scrollX = -10;
						this.scrollY = 210;
					}
					// Set so run handles the splash screen at once; draw's wipe code does not look
					// at this flag.
					this.screenDrawn = true;
					break;
				}

			default:
				break;
		}
	}

	/**
	 * Finds the rank for player.score by scanning up from the bottom for the first higher score,
	 * so equal scores rank below the new one. With 2500, 2000, 1500, 1000, 500 and a score of
	 * 1200, the scan stops at 1500: the rank is 3, 1000 and its name move to rank 4, and 500 drops
	 * off. Returns false only when rank 4 is already higher.
	 */
	private boolean insertHighScore() {
		int score = player.score;
		this.newScoreRank = 0;
		int i = 5;
		do {
			if (this.highScores[--i] > score) {
				if (i == 4)
					return false;
				this.newScoreRank = i + 1;
				break;
			}
		} while (i != 0);
		int j = 4;
		while (this.newScoreRank != j) {
			this.highScores[j] = this.highScores[j - 1];
			System.arraycopy(this.highScoreNames[j - 1], 0, this.highScoreNames[j], 0, 5);
			j--;
		}
		// The name at this rank still holds the shifted-down copy until copyNameEntry overwrites
		// it on screen 19.
		this.highScores[this.newScoreRank] = score;
		return true;
	}

	/**
	 * Draws the next or previous page of texts[textPage + 27]. drawWrapped starts at the end
	 * offset of the page before, or 0 for the first, and returns where the following page would
	 * begin, or 0 when the text is done. That value decides between the more label texts[26] and
	 * the blinking prompt.
	 */
	private void showTextPage(boolean forward) {
		int margin = this.fontHeight + this.font.lineSpacing;
		int top;
		int x;
		if (this.appState == 2) {
			top = 0;
			x = -4;
		} else {
			// Inside a level, the hint page (screen 11) keeps the top bar visible.
			top = this.screen == 11 ? 16 : 0;
			x = 4;
		}
		this.clearScreen(top == 0);
		this.pageIndex += forward ? 1 : -1;
		this.pageOffsets[this.pageIndex] = (short) this.font.drawWrapped(this.screenGraphics, x, top + margin, 168,
				220 - top - (margin << 1), texts[this.textPage + 27],
				this.pageIndex == 0 ? 0 : this.pageOffsets[this.pageIndex - 1]);
		if (this.pageIndex != 0)
			this.font.drawCentered(this.screenGraphics, top, texts[25]);
		if (this.pageOffsets[this.pageIndex] != 0) {
			this.font.drawCentered(this.screenGraphics, 220 - margin, texts[26]);
			return;
		}
		this.startBlink(220 - margin, texts[13], 1);
	}

	/**
	 * Fills with the plain background colour from y 0, or from y 16 to keep the top bar.
	 */
	private void clearScreen(boolean full) {
		resetClip();
		this.screenGraphics.setColor(4478327);
		int top;
		this.screenGraphics.fillRect(0, top = full ? 0 : 16, 176, 220 - top);
	}

	private void startBlink(int y, TextBuffer text, int flags) {
		this.blinkY = y;
		// A timer of 1 makes the first updateBlink call draw the text immediately.
		this.blinkTimer = 1;
		this.blinkText = null;
		this.blinkText = text;
		this.blinkFlags = flags;
	}

	/**
	 * Every 4 frames, alternately draws blinkText centred at blinkY and erases that row.
	 */
	private void updateBlink() {
		if (--this.blinkTimer == 0) {
			this.blinkTimer = 4;
			if ((this.blinkFlags & 2) != 0) {
				this.blinkFlags &= ~2;
				if ((this.blinkFlags & 1) == 0) {
					// Restore the background image part
					drawRegion(this.backBuffer, this.screenGraphics, 0, this.blinkY, 176, this.fontHeight, 0, this.blinkY);
					resetClip();
					return;
				}
				this.screenGraphics.setColor(4478327);
				this.screenGraphics.fillRect(0, this.blinkY, 176, this.fontHeight);
				return;
			}
			this.blinkFlags |= 2;
			this.font.drawCentered(this.screenGraphics, this.blinkY, this.blinkText);
		}
	}

	/**
	 * Restores the item's part of the top bar from backBuffer, then writes its number: lives at x
	 * 2, targets at 60, ammo at 99, and the score at 133 in scoreFont with five digits.
	 */
	private void drawHudItem(int item) {
		TextRenderer renderer = this.hudFont;
		int x;
		switch (item) {
		case 0:
			x = 2;
			drawRegion(this.backBuffer, this.screenGraphics, 2, 1, 9, 12, 2, 1);
			this.scratchText.setNumber(player.lives);
			break;
		case 1:
			x = 60;
			drawRegion(this.backBuffer, this.screenGraphics, 60, 1, 17, 12, 60, 1);
			// The counter shows one less than board.targetsLeft and never goes below 0.
			this.scratchText.setPaddedNumber(this.board.targetsLeft > 1 ? this.board.targetsLeft - 1 : 0, 2);
			break;

		case 2:
			x = 99;
			drawRegion(this.backBuffer, this.screenGraphics, 99, 1, 17, 12, 99, 1);
			this.scratchText.setPaddedNumber(player.ammo, 2);
			break;

		default:
			x = 133;
			drawRegion(this.backBuffer, this.screenGraphics, 133, 1, 41, 12, 133, 1);
			this.scratchText.setPaddedNumber(player.score, 5);
			renderer = this.scoreFont;
			break;
		}
		renderer.drawText(this.screenGraphics, x, 1, this.scratchText);
		resetClip();
	}

	/**
	 * Copies a width x height region at srcX, srcY of image to dstX, dstY by clipping g to the
	 * destination and drawing the whole image offset by the difference; anchor 20 is TOP | LEFT.
	 * The clip stays set, so callers drawing to the screen call resetClip afterwards.
	 */
	public final void drawRegion(Image image, Graphics g, int srcX, int srcY, int width, int height, int dstX, int dstY) {
		g.setClip(dstX, dstY, width, height);
		g.drawImage(image, dstX - srcX, dstY - srcY, 20);
	}

	public final void resetClip() {
		this.screenGraphics.setClip(0, 0, 176, 220);
	}

	/**
	 * The soft keys (-6, -7), the star key (42) and keys 0, 1 and 3 (48, 49, 51) are mapped by raw
	 * code. Everything else goes through getGameAction: UP to 2, LEFT to 4, RIGHT to 8, DOWN to 1,
	 * FIRE to 0x10.
	 */
	public final void keyPressed(int keyCode) {
		switch (keyCode) {
			case -7:
				keysDown |= 0x4000;
				return;
			case -6:
				keysDown |= 0x8000;
				return;
			case 42:
				keysDown |= 0x2000;
				return;
			case 48:
				keysDown |= 0x1000;
				return;
			case 49:
				keysDown |= 6;
				return;
			case 51:
				keysDown |= 0xa;
				return;
			default:
				{
					int gameAction;
					if ((gameAction = getGameAction(keyCode)) != 0) {
						switch (gameAction) {
							case 1:
								keysDown |= 2;
								return;
							case 2:
								keysDown |= 4;
								return;
							case 5:
								keysDown |= 8;
								return;
							case 6:
								keysDown |= 1;
								return;
							case 8:
								keysDown |= 0x10;
								return;
							default:
								break;
						}
					}
					return;
				}
		}
	}

	public final void keyReleased(int keyCode) {
		// Uses the same bit for each key as keyPressed; an unmapped key gives mask 0 and changes
		// nothing.
		int mask = 0;
		switch (keyCode) {
			case -7:
				mask = 16384;
				break;
			case -6:
				mask = 32768;
				break;
			case 42:
				mask = 8192;
				break;
			case 48:
				mask = 4096;
				break;
			case 49:
				mask = 6;
				break;
			case 51:
				mask = 10;
				break;
			default:
				{
					int gameAction;
					if ((gameAction = getGameAction(keyCode)) != 0) {
						switch (gameAction) {
							case 1:
								mask = 2;
								break;
							case 2:
								mask = 4;
								break;
							case 5:
								mask = 8;
								break;
							case 6:
								mask = 1;
								break;
							case 8:
								mask = 16;
								break;
							default:
								break;
						}
					}
					break;
				}
		}
		// Releasing a key also clears its handled bit, so the next press is reported again. The
		// lock is isKeyPressed's, so that neither loses the other's update of the key fields.
		synchronized (MainCanvas.class) {
			keysDown &= ~mask;
			keysHandled &= ~mask;
		}
	}

	/**
	 * Edge detection: returns true once for a held key in mask that has not been reported yet,
	 * then marks every held bit in mask as handled. With mask 0x2010 and both keys held, one call
	 * consumes both.
	 */
	public static final synchronized boolean isKeyPressed(int mask) {
		if ((keysDown & mask) != 0 && (keysHandled & mask) == 0) {
			keysHandled |= keysDown & mask;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reads one image from the pack resource named by imagePack. The resource starts with a table
	 * of big-endian int offsets: entry index gives the pixel start and the entry after it the
	 * pixel end, while entry next gives the palette start and the one after it the palette end.
	 * For index 0, the first int says the table holds that many plus one ints.
	 */
	private byte[] readImageData(int index, int next) throws IOException {
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream(String.valueOf(this.imagePack)));
		int dataStart;
		if (index == 0)
			dataStart = (in.readInt() + 1) * 4;
		else {
			in.skip(index * 4);
			dataStart = in.readInt();
		}
		int dataEnd = in.readInt();
		int skipCount;
		int paletteStart;
		// When next is index + 1, the palette starts where the pixels end; when it is index + 2,
		// its start is the very next table entry. So loadImage(3, 4, 0) uses entries 3 to 5, and
		// loadImage(0, 2, 0) entries 0 to 3.
		if ((skipCount = next - (index + 2)) < 0)
			paletteStart = dataEnd;
		else {
			if (skipCount != 0)
				in.skip(next * 4);
			paletteStart = in.readInt();
		}
		int paletteLength = in.readInt() - paletteStart;
		int pixelLength = dataEnd - dataStart;
		// Bytes between the end of the pixels and the start of the palette, skipped before the
		// palette is read.
		int gap = paletteStart - (dataStart + pixelLength);
		// The first 5 bytes at dataStart are the header read below, two shorts and a byte, not
		// pixels.
		pixelLength -= 5;
		// With next at index + 1 or index + 2, exactly (next + 2) * 4 table bytes have been read
		// by now, so this skip lands on dataStart.
		in.skip(dataStart - (next + 2) * 4);
		this.imageWidth = in.readShort();
		this.imageHeight = in.readShort();
		// A stored 0xFF reads as -1, meaning no transparent colour.
		this.transparentIndex = (byte) in.read();
		this.paletteSize = paletteLength / 3;
		this.paletteOffset = pixelLength;
		byte[] data = new byte[pixelLength + paletteLength];
		int total = 0;
		int read;
		// read may return fewer bytes than asked, so each loop repeats until its part is complete
		// or the stream ends.
		do {
			read = in.read(data, total, pixelLength - total);
			total += read;
		} while (read != -1 && total < pixelLength);
		in.skip(gap);
		int paletteRead = 0;
		int read1;
		do {
			read1 = in.read(data, pixelLength + paletteRead, paletteLength - paletteRead);
			paletteRead += read1;
		} while (read1 != -1 && paletteRead < paletteLength);
		in.close();
		return data;
	}

	// Builds an indexed-colour PNG in memory and decodes it
	public final Image loadImage(int index, int next, int transform) throws IOException {
		// Assembles the signature, IHDR, PLTE, an optional tRNS, one IDAT holding an uncompressed
		// zlib stream, and IEND, then lets Image.createImage decode the result. transform 1
		// mirrors each row.
		byte[] data = this.readImageData(index, next);
		if (transform > 3) {
			int width = this.imageWidth;
			this.imageWidth = this.imageHeight;
			this.imageHeight = width;
		}
		// The 80 bytes cover everything except palette and pixels: 33 for the signature and IHDR
		// with its CRC, 12 each for the PLTE frame and IEND, and 23 for IDAT's length, type, zlib
		// and block headers, Adler-32 and CRC. A tRNS chunk adds 12 bytes of frame plus
		// transparentIndex + 1 entries.
		int size = this.paletteSize * 3 + (this.imageWidth + 1) * this.imageHeight + 80;
		if (this.transparentIndex > -1)
			size += 13 + this.transparentIndex;
		this.pngData = new byte[size];
		for (int i = 0; i < PNG_HEADER.length; i++)
			this.pngData[i] = PNG_HEADER[i];

		// Only the low byte of each size field is written, so widths and heights must stay below
		// 256.
		this.pngData[19] = (byte) this.imageWidth;
		this.pngData[23] = (byte) this.imageHeight;
		this.pngPos = 29;
		// IHDR's CRC covers its type and 13 data bytes, starting at offset 12.
		this.writeInt(this.crc32(this.pngData, 12, 17));
		this.writeInt((long) (this.paletteSize * 3));
		int paletteChunk = this.pngPos;
		this.writeInt(1347179589L); // "PLTE"
		for (int i = 0; i < this.paletteSize * 3; i++)
			this.pngData[this.pngPos++] = data[i + this.paletteOffset];

		this.writeInt(this.crc32(this.pngData, paletteChunk, this.pngPos - paletteChunk));
		if (this.transparentIndex > -1) {
			// The alpha table is 255 for each index below transparentIndex and 0 at it, so only
			// that palette entry is transparent; indexes past the table stay opaque under PNG
			// rules.
			this.writeInt((long) (this.transparentIndex + 1));
			int transparencyChunk = this.pngPos;
			this.writeInt(1951551059L); // "tRNS"
			for (int i = 0; i < this.transparentIndex; i++)
				this.pngData[this.pngPos++] = -1;

			this.pngData[this.pngPos++] = 0;
			this.writeInt(this.crc32(this.pngData, transparencyChunk, this.pngPos - transparencyChunk));
		}
		// One filter-type byte, 0 meaning none, precedes each row.
		int rawLength = (this.imageWidth + 1) * this.imageHeight;
		this.writeInt((long) (rawLength + 11));
		int dataChunk = this.pngPos;
		this.writeInt(1229209940L); // "IDAT"

		// zlib header and a single stored deflate block
		this.pngData[this.pngPos++] = 120;
		// 120 and -38 (0x78 0xDA) form a zlib header that passes its check. Block header 1 marks a
		// final stored block, followed by LEN little-endian and then NLEN, so rawLength must not
		// exceed 65535.
		this.pngData[this.pngPos++] = -38;
		this.pngData[this.pngPos++] = 1;
		this.pngData[this.pngPos++] = (byte) (rawLength & 0xff);
		this.pngData[this.pngPos++] = (byte) (rawLength >>> 8 & 0xff);
		// pngPos - 2 is the matching LEN byte, so these two writes produce NLEN's low and high
		// bytes as one's complements.
		this.pngData[this.pngPos] = (byte) ~this.pngData[this.pngPos - 2];
		this.pngPos++;
		this.pngData[this.pngPos] = (byte) ~this.pngData[this.pngPos - 2];
		this.pngPos++;
		int rawStart = this.pngPos;
		switch (transform) {
		case 0:
			{
				int src = 0;
				for (int row = 0; row < this.imageHeight; row++) {
					this.pngData[this.pngPos++] = 0;
					for (int col = 0; col < this.imageWidth; col++)
						this.pngData[this.pngPos++] = data[src++];
				}
				break;
			}

		case 1:
			// Mirrored horizontally
			for (int row = 0; row < this.imageHeight; row++) {
				int src = (row + 1) * this.imageWidth - 1;
				this.pngData[this.pngPos++] = 0;
				for (int col = 0; col < this.imageWidth; col++)
					this.pngData[this.pngPos++] = data[src--];
			}
			break;

		default:
			break;
		}
		// Adler-32 checksum of the raw data
		int sum1 = 1;
		int sum2 = 0;
		// Running sums are kept modulo 65521, starting at 1 and 0; sum2 forms the high half of the
		// stored value.
		for (int i = 0; i < rawLength; i++) {
			int next1;
			int next2 = (next1 = sum1 + (this.pngData[rawStart + i] & 0xff)) + sum2;
			sum1 = next1 % 65521;
			sum2 = next2 % 65521;
		}
		this.writeInt((long) (sum2 << 16 | sum1));
		this.writeInt(this.crc32(this.pngData, dataChunk, this.pngPos - dataChunk));
		for (int i = 0; i < PNG_FOOTER.length; i++)
			this.pngData[this.pngPos++] = PNG_FOOTER[i];

		Image image = Image.createImage(this.pngData, 0, this.pngPos);
		this.pngData = null;
		return image;
	}

	/**
	 * Writes the low 32 bits of value big-endian, as PNG lengths, types and checksums require.
	 */
	private void writeInt(long value) {
		this.pngData[this.pngPos++] = (byte) (int) (0xffL & value >>> 24);
		this.pngData[this.pngPos++] = (byte) (int) (0xffL & value >>> 16);
		this.pngData[this.pngPos++] = (byte) (int) (0xffL & value >>> 8);
		this.pngData[this.pngPos++] = (byte) (int) (0xffL & value);
	}

	/**
	 * Returns the PNG CRC-32 as an unsigned value in a long, so writeInt receives all 32 bits.
	 */
	private long crc32(byte[] bytes, int offset, int length) {
		int crc = -1;
		while (--length >= 0)
			crc = this.crcTable[(crc ^ bytes[offset++]) & 0xff] ^ crc >>> 8;
		return ~crc & 0xffffffffL;
	}

	/**
	 * Prepares count empty items, of which at most visible show at once, with the selection on
	 * item 0. Callers then fill items with setMenuItem and set menuX and menuY. The 15 item
	 * buffers cap count at 15.
	 */
	private void initMenu(int count, int visible, int flags) {
		this.itemCount = count;
		this.visibleCount = count > visible ? visible : count;
		this.selectedRow = -1;
		this.dirtyItems = 0;
		this.scrollTop = 0;
		this.itemSpacing = 1;
		this.menuFlags = flags;
		for (int i = 0; i < count; i++)
			this.menuItems[i].setLength(0);
		this.selectMenuItem(0);
	}

	private void setMenuItem(int index, TextBuffer text) {
		this.menuItems[index].setText(text);
		this.dirtyItems |= 1 << index;
	}

	/**
	 * Moves the selection to index, scrolling only as far as needed: with 5 visible rows and
	 * scrollTop 0, selecting item 6 sets scrollTop to 2, and moving above the window sets
	 * scrollTop to the index. The old row is marked dirty only when the blink has hidden its text.
	 * The new row starts in the shown phase with a full 4-frame count.
	 */
	private void selectMenuItem(int index) {
		int top = this.scrollTop;
		int current;
		if (this.selectedRow != -1) {
			if ((current = this.selectedRow + this.scrollTop) == index)
				return;
			if ((this.menuFlags & 1) == 0)
				this.dirtyItems |= 1 << current;
		} else {
			current = 0;
		}
		if (index > current) {
			if (index - (this.visibleCount - 1) > this.scrollTop)
				top = index - (this.visibleCount - 1);
		} else if (index < this.scrollTop) {
			top = index;
		}
		if (top != this.scrollTop) {
			this.scrollTop = top;
			for (int i = this.scrollTop; i < this.scrollTop + this.visibleCount; i++)
				this.dirtyItems |= 1 << i;
		}
		this.selectedRow = index - this.scrollTop;
		this.menuFlags |= 1;
		this.cursorTimer = 4;
	}

	/**
	 * menuWidth becomes the width of the widest item, which drawMenu erases and aligns against.
	 */
	private void measureMenu() {
		int remaining = this.itemCount;
		int i = 0;
		this.menuWidth = 0;
		while (remaining-- != 0) {
			int width;
			if ((width = this.font.stringWidth(this.menuItems[i++])) > this.menuWidth)
				this.menuWidth = width;
		}
	}

	/**
	 * Centres the visible rows and the widest item in the given rectangle.
	 */
	private void centerMenu(int x, int y, int width, int height) {
		this.menuY = y + (height - (this.visibleCount * (this.fontHeight + this.itemSpacing) - this.itemSpacing) >> 1);
		this.measureMenu();
		this.menuX = x + (width - this.menuWidth >> 1);
	}

	// Returns the chosen item, or -1 while nothing has been chosen
	private int updateMenu() {
		int current;
		int index = current = this.selectedRow + this.scrollTop;
		if (isKeyPressed(1)) {
			index++;
			if (index == this.itemCount)
				index = 0;
		} else if (isKeyPressed(2)) {
			if (index-- == 0)
				index = this.itemCount - 1;
		}
		if (index != current) {
			this.selectMenuItem(index);
		} else {
			if (--this.cursorTimer == 0) {
				this.cursorTimer = 4;
				this.dirtyItems |= 1 << index;
				if ((this.menuFlags & 1) != 0)
					this.menuFlags &= ~1;
				else
					this.menuFlags |= 1;
			}
			if (isKeyPressed(16))
				return this.selectedRow + this.scrollTop;
		}
		return -1;
	}

	/**
	 * Repaints only visible rows whose dirty bit is set. Each row's area is restored, from
	 * backBuffer or with the plain colour per flag 2. Its text is then drawn unless it is the
	 * selected row in its hidden phase. With flag 8, the area starts menuWidth to the left of
	 * menuX.
	 */
	private void drawMenu() {
		int remaining = this.visibleCount;
		int index = this.scrollTop;
		while (remaining-- != 0) {
			if ((this.dirtyItems & 1 << index) != 0) {
				this.dirtyItems &= ~(1 << index);
				int y = this.menuY + (this.fontHeight + this.itemSpacing) * (index - this.scrollTop);
				int left = (this.menuFlags & 8) == 0 ? this.menuX : this.menuX - this.menuWidth;
				if ((this.menuFlags & 2) == 0) {
					drawRegion(this.backBuffer, this.screenGraphics, left, y, this.menuWidth, this.fontHeight, left, y);
				} else {
					this.screenGraphics.setColor(4478327);
					this.screenGraphics.fillRect(left, y, this.menuWidth, this.fontHeight);
				}
				if (index != this.selectedRow + this.scrollTop || (this.menuFlags & 1) != 0) {
					int x;
					if ((this.menuFlags & 0xc) != 0) {
						int width = this.font.stringWidth(this.menuItems[index]);
						if ((this.menuFlags & 4) != 0)
							x = this.menuX + (this.menuWidth - width >> 1);
						else
							x = this.menuX - width;
					} else {
						x = this.menuX;
					}
					this.font.drawText(this.screenGraphics, x, y, this.menuItems[index]);
				}
			}
			index++;
		}
		resetClip();
	}

	/**
	 * Resets the cursor and key repeat, reallocates entryChars only if entryLength changed, and
	 * marks every cell dirty; clear false keeps the previous letters.
	 */
	private void initNameEntry(boolean clear) {
		this.cursorTimer = 4;
		this.cursorVisible = 1;
		this.repeatDelay = 0;
		this.repeatDirection = 0;
		this.entryCursor = 0;
		if (this.entryChars == null || this.entryLength != this.entryChars.length) {
			this.entryChars = null;
			this.entryChars = new byte[this.entryLength];
		}
		for (int i = 0; i < this.entryChars.length; i++) {
			if (clear)
				this.entryChars[i] = 0;
			this.dirtyItems |= 1 << i;
		}
	}

	/**
	 * Blinks the cursor cell every 4 frames and moves the cursor with left and right. Up cycles
	 * the letter forward and down backward: the first step happens at once, the next after 10
	 * frames, then one every 2 frames while held.
	 */
	private void updateNameEntry() {
		if (--this.cursorTimer == 0) {
			this.cursorTimer = 4;
			this.cursorVisible = (byte) (this.cursorVisible != 0 ? 0 : 1);
			this.dirtyItems |= 1 << this.entryCursor;
		}
		// Resolve user input for letter selection
		if (isKeyPressed(4)) {
			this.moveEntryCursor(this.entryCursor - 1);
		} else if (isKeyPressed(8)) {
			this.moveEntryCursor(this.entryCursor + 1);
		} else if ((keysDown & 2) != 0) {
			if (this.repeatDirection != 2) {
				this.repeatDirection = 2;
				this.repeatDelay = 10;
				this.cycleEntryChar(true);
			} else if (--this.repeatDelay == 0) {
				this.repeatDelay = 2;
				this.cycleEntryChar(true);
			}
		} else if ((keysDown & 1) != 0) {
			if (this.repeatDirection != 1) {
				this.repeatDirection = 1;
				this.repeatDelay = 10;
				this.cycleEntryChar(false);
			} else if (--this.repeatDelay == 0) {
				this.repeatDelay = 2;
				this.cycleEntryChar(false);
			}
		} else {
			this.repeatDirection = 0;
		}
		if (this.dirtyItems == 0)
			return;
		int i = this.entryLength;
		int charWidth = this.font.charWidth;
		while (i-- != 0) {
			if ((this.dirtyItems & 1 << i) != 0) {
				this.dirtyItems &= ~(1 << i);
				this.screenGraphics.setColor(4478327);
				int x;
				this.screenGraphics.fillRect(x = this.menuX + i * (charWidth + this.itemSpacing), this.menuY, charWidth, this.fontHeight);
				// The cursor cell stays blank during its hidden phase.
				if (i == this.entryCursor && this.cursorVisible == 0)
					continue;
				this.font.drawChars(this.screenGraphics, x, this.menuY, this.entryAlphabet, this.entryChars[i], 1);
			}
		}
		resetClip();
	}

	/**
	 * Writes the chosen letters into the given name array, which must hold entryLength chars.
	 */
	private void copyNameEntry(char[] name) {
		int i = this.entryLength;
		while (i-- != 0)
			name[i] = this.entryAlphabet[this.entryChars[i]];
	}

	/**
	 * Steps the letter at the cursor through entryAlphabet with wraparound, and shows the cursor
	 * cell so the new letter appears at once.
	 */
	private void cycleEntryChar(boolean forward) {
		byte current = this.entryChars[this.entryCursor];
		byte next;
		if (forward) {
			if ((next = (byte) (current + 1)) == this.entryAlphabet.length)
				next = 0;
		} else {
			next = (byte) (current - 1);
			if (current == 0)
				next = (byte) (this.entryAlphabet.length - 1);
		}
		this.cursorVisible = 1;
		this.entryChars[this.entryCursor] = next;
		this.dirtyItems |= 1 << this.entryCursor;
	}

	/**
	 * Wraps the position at both ends and marks the old and new cells dirty, so the cursor blink
	 * moves with it.
	 */
	private void moveEntryCursor(int position) {
		if (position >= this.entryLength)
			position = 0;
		else if (position < 0)
			position = this.entryLength - 1;
		this.dirtyItems |= 1 << this.entryCursor | 1 << position;
		this.entryCursor = position;
	}

	/**
	 * Creates and realizes players 4 down to 0 from the resources i.mid; any failure marks sound
	 * as unavailable (2). Player 0 is set to loop forever.
	 */
	private void initSound() {
		int i = 5;
		try {
			while (i-- != 0) {
				(this.players[i] = Manager.createPlayer(getClass().getResourceAsStream(i + ".mid"), "audio/midi"))
						.realize();
			}
			this.soundState = 1;
			this.players[0].setLoopCount(-1);
		} catch (Exception exception) {
			this.soundState = 2;
		}
	}

	/**
	 * Sets every player's VolumeControl to volume; it does nothing until initSound has succeeded.
	 */
	private void applyVolume() {
		if ((this.soundState & 1) == 0)
			return;
		int i = 5;
		while (i-- != 0)
			((VolumeControl) this.players[i].getControl("VolumeControl")).setLevel(this.volume);
	}

	/**
	 * Does nothing unless sound works and volume is nonzero. A different track that is playing is
	 * deallocated first; a start failure sets soundState to 4, which stops all later playback.
	 */
	public final void playTrack(int track) {
		if (this.soundState == 1 && this.volume != 0) {
			if (track != this.currentTrack)
				stopTrack();
			try {
				this.currentTrack = track;
				this.players[track].start();
			} catch (MediaException mediaexception) {
				this.soundState = 4;
			}
		}
	}

	/**
	 * Deallocates the playing player and clears currentTrack, so the next playTrack starts fresh.
	 */
	private void stopTrack() {
		if (this.currentTrack != -1) {
			this.players[this.currentTrack].deallocate();
			this.currentTrack = -1;
		}
	}
}
