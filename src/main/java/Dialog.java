/*
 * Lays out text into wrapped lines and draws it, or an image or decoration, in one of several
 * styles within a 176 by 208 pixel area. wrapText (or setTextById, which cuts the string from a
 * shared text table) fills chars, lineStarts and lineWidths and sets height, and must run before
 * any text style is painted. paint dispatches on the low four bits of mode, and most styles place
 * a box, pick paintColor, then call paint again in TEXT_CENTERED mode and restore mode. Each paint
 * call recomputes the shared static palette from the midlet's flags, and restores the caller's
 * clip on exit so nested calls compose.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Dialog
{
/**
 * Shared by every instance; paint overwrites these on each call, so the values here only last
 * until the first paint.
 */
static int selectedColor = 0xFF6644, emphasisColor = 0xFF3300, blackIconColor = 0x553300, blueIconColor = 0xDD3300, barColor = 0xDD2200;
ThiefMIDlet midlet;

int mode;

/**
 * All style values fit in four bits, which is why paint and getDrawnHeight switch on mode & 0xF.
 */
final static int TEXT_CENTERED = 0;
final static int IMAGE = 1;
final static int BOX_WITH_ICON = 2;
final static int SCROLLING_BOX_WITH_ICON = 15;
final static int BOX_WITHOUT_ICON = 3;
final static int SCROLLING_BOX_WITHOUT_ICON = 10;
final static int RED_FADE_WITH_ICON = 4;
final static int BLUE_ICON = 5;
final static int BLACK_ICON = 6;
final static int VERTICAL_LINES = 7;
final static int PROGRESS_BAR = 8;
final static int AUTHOR_CREDITS = 9;
final static int MESSAGE_BLUE = 11;
final static int MESSAGE_RED = 12;
final static int TEXT_CENTERED_BUT_PRINTED_LEFT = 13;
final static int MESSAGE_WHITE = 14;

/**
 * Index of the last wrapped line, so the line count is lastLine + 1; -1 means no line yet.
 */
int lastLine;
/**
 * Shifts the first line right by 16 pixels, both in the width used for wrapping and when drawing.
 */
boolean indentFirstLine;
int width, height;
boolean hasIcon;
/**
 * Text colour used by TEXT_CENTERED; styles that do not set it draw with whatever an earlier call
 * left here.
 */
int paintColor;
Image icon;
char[] chars;
/**
 * lineStarts[k] is the index of the character just before line k, so line k covers lineStarts[k] +
 * 1 to lineStarts[k + 1] inclusive; lineWidths[k] is that line's pixel width.
 */
int[] lineStarts, lineWidths;
/**
 * Scroll progress where 256 steps cover the full text height; values below 4 also unfold the plain
 * box.
 */
int scrollPosition;
int fadeCounter;

/**
 * -1 means no overlay; any other value adds 18 pixels to the height and is drawn under the box
 * text.
 */
int overlayIndex = -1;

public Dialog(ThiefMIDlet m)
{
	midlet = m;
}

public void wrapText(String text, int align, int mode, int width)
{
	// The total width sizes lineStarts as three times the number of full-width lines plus 3; for
	// example 300 pixels in a width of 100 gives 12 entries.
	chars = midlet.substituteKeys(text.toCharArray());
	int pixelWidth = 0;
	for (int d = 0; d < chars.length; d++)
	{
		pixelWidth += ThiefMIDlet.font.charWidth(chars[d]);
	}
	
	lastLine = -1;
	int spaceWidth = ThiefMIDlet.font.charWidth(' ');
	boolean hasPrecedingSpace = false;
	lineStarts = new int[(pixelWidth * 3) / width + 3];
	lineStarts[0] = -1;
	lineWidths = new int[lineStarts.length - 1];
	if (indentFirstLine)
	{
		lineWidths[0] = 16;
	}
	int currWordWidth = 0;
	for (int p = 0; p < chars.length; p++)
	{
		if (chars[p] != ' ')
		{
			currWordWidth += ThiefMIDlet.font.charWidth(chars[p]);
		}
		// a word ends at a space, at the last character or after any wide (CJK) character
		if (p == chars.length - 1 || chars[p] == ' ' || chars[p] > 256)
		{
				// A new line starts for the first word or when the word plus one space would
				// exceed width; the space is counted even when none precedes the word.
				if (lastLine == -1 || lineWidths[lastLine] + currWordWidth + spaceWidth > width)
				{
					if (lastLine != -1)
					{
						// punctuation that must not start a line is pulled back onto the previous one
						char[] startLineCharBlacklist = new char[] {'。', '，', '”', '！', '？', '：', '、', '；'};
						boolean moved = true;
						while (moved)
						{
							moved = false;
							for (int i = 0; i < startLineCharBlacklist.length; i++)
							{
								// Checks the first character of the line being closed; if it is
								// listed, the break moves one character earlier so the preceding
								// character joins that line, and the loop repeats in case that
								// character is listed too.
								if (chars[lineStarts[lastLine + 1] + 1] == startLineCharBlacklist[i])
								{
									lineWidths[lastLine] -= ThiefMIDlet.font.charWidth(chars[lineStarts[lastLine + 1]]);
									lineWidths[lastLine + 1] += ThiefMIDlet.font.charWidth(chars[lineStarts[lastLine + 1]]);
									lineStarts[lastLine + 1]--;
									moved = true;
									i = startLineCharBlacklist.length;
								}
							}
						}
					}
					lastLine++;
				}
				else
				{
					// The separating space is only added to a line's width when the word stays on
					// that line; a wrapped word starts without it.
					if (hasPrecedingSpace)
					{ 
						lineWidths[lastLine] += spaceWidth;
					}
				}
				lineWidths[lastLine] += currWordWidth;
				// Records the word-ending character (the space itself, or a wide character) as the
				// end of the current line.
				lineStarts[lastLine + 1] = p;
				currWordWidth = 0;

				hasPrecedingSpace = (chars[p] == ' ');
		}
	}

	this.mode = mode;
	this.width = width;
	// One font height per line plus one pixel; the overlay adds 18 pixels below the text.
	height = ((ThiefMIDlet.font.getHeight()) * (lastLine + 1)) + 1;
	if (overlayIndex != -1)
	{
		height += 18;
	}
}
public void setTextById(int textId, int align, int mode, int width)
{
	// The text for textId runs up to the next entry's offset, so textOffsets has one more entry
	// than there are ids.
	wrapText(new String(ThiefMIDlet.text, ThiefMIDlet.textOffsets[textId], ThiefMIDlet.textOffsets[textId + 1] - ThiefMIDlet.textOffsets[textId]), align, mode, width);
	
}
public void setImage(Image i)
{
	mode = IMAGE;
	icon = i;
	width = i.getWidth();
	height = i.getHeight();
}
public int getDrawnHeight()
{
	int ret = height;
	switch (mode & 0xF)
	{
		case BLACK_ICON:
		case BLUE_ICON:
			// Icon styles draw their text at y + 2, so they need 4 extra pixels.
			ret += 4;
	}
	return ret;
}
public int getTextWidth()
{
	// Counts non-space characters only, then adds 16 pixels.
	int wid = 0;
	for (int i = 0; i < chars.length; i++)
	{
		if (chars[i] != ' ')
		{
			wid += ThiefMIDlet.font.charWidth(chars[i]);
		}
	}
wid += 16;
	return wid;
}

public void setOverlayIndex(int oi)
{
	overlayIndex = oi;
}

public void paint(Graphics g, int x, int y)
{
// Any set unlock bit takes the blue palette; otherwise flag bit 0x20 picks the green one, else the
// default orange.
if((ThiefMIDlet.unlockFlags)!=0)
{
selectedColor = 0xDDDDFF;
emphasisColor = 0xDDEEEE;
blackIconColor = 0x224466;
blueIconColor = 0x3377CC;
barColor = 0x55AAFF;
}
else
{
if((ThiefMIDlet.flags&0x20)!=0)
{
selectedColor = 0x44DD44;
emphasisColor = 0x44EE33;
blackIconColor = 0x004411;
blueIconColor = 0x117733;
barColor = 0x22AA44;
}
else
{
selectedColor = 0xFF6644;
emphasisColor = 0xFF3300;
blackIconColor = 0x553300;
blueIconColor = 0xDD3300;
barColor = 0xDD2200;
}
}
	// The caller's clip is saved so the restore at the end also undoes clips set by nested paint
	// calls.
	int clipX = g.getClipX();
	int clipY = g.getClipY();
	int clipWidth = g.getClipWidth();
	int clipHeight = g.getClipHeight();

	switch (mode & 0xF)
	{
		case IMAGE:
		{
			g.clipRect(x, y, width, getDrawnHeight());
			g.drawImage(icon, x, y, Graphics.TOP | Graphics.LEFT);
			break;
		}
		case TEXT_CENTERED:
		{
			g.clipRect(x, y, width, getDrawnHeight());
			g.setFont(ThiefMIDlet.font);
			g.setColor(paintColor);
			
			int lineHeight = ThiefMIDlet.font.getHeight();
			for (int line = 0; line <= lastLine; line++)
			{
				int lineXOffset = 0;
				if (indentFirstLine)
				{
					lineXOffset = x + (line == 0 ? 16 : 0);
				}
				else
				{
					lineXOffset = width - lineWidths[line];
					lineXOffset = lineXOffset >> 1;
					lineXOffset += x;
				}
				// Only lines that touch the current clip vertically are drawn.
				if (y > clipY - lineHeight - 1 && y < clipY + clipHeight + 1)
				{
				// A line beginning with a space, with more than one character, is drawn from the
				// second character with one fewer character.
				if (chars[lineStarts[line] + 1] == ' ' && lineStarts[line + 1] - lineStarts[line] - 1 > 0)
				{
					g.drawChars(chars, lineStarts[line] + 2, (lineStarts[line + 1] - lineStarts[line]) - 1, lineXOffset, y + 1, Graphics.TOP | Graphics.LEFT);
				}else
				{				g.drawChars(chars, lineStarts[line] + 1, lineStarts[line + 1] - lineStarts[line], lineXOffset, y + 1, Graphics.TOP | Graphics.LEFT);
				}
				}
				y += lineHeight;
			}
			break;
		}
		case SCROLLING_BOX_WITHOUT_ICON:
		case BOX_WITHOUT_ICON:
		{
			// The visible part is capped at 176 pixels and the box is centred on the 176 by 208
			// area.
			int visibleHeight = height > 176 ? 176 : height;
			int visibleHeightLive = visibleHeight;
			// the box unfolds during the first scroll steps
			if (scrollPosition < 4)
			{
				// During scroll steps 0 to 3 the box is drawn at a quarter of its height per step,
				// e.g. 160 pixels at step 2 gives 80.
				visibleHeightLive *= scrollPosition;
				visibleHeightLive = visibleHeightLive >> 2;
			}
			// height * scrollPosition / 256 is how far the text has advanced.
			int progOffset = height * scrollPosition;
			progOffset = progOffset >> 8;
			int boxX = 176 - width;
			boxX = boxX >> 1;
			int boxY = 208 - visibleHeight;
			boxY = boxY >> 1;
			g.setColor(0x550088);
			g.fillRect(boxX - 4, boxY - 2, width + 8, visibleHeightLive + 4);
			g.setColor(0xAA88CC);
			g.drawRect(boxX - 6, boxY - 4, width + 11, visibleHeightLive + 7);
			g.setColor(0x000000);
			g.drawRect(boxX - 5, boxY - 3, width + 9, visibleHeightLive + 5);
			g.clipRect(boxX, boxY, width, visibleHeightLive);
			// The text only moves once the advance passes half the visible height, and stops when
			// its end reaches the box bottom; with height 300, visible 176 and step 128 the
			// advance 150 becomes 62.
			if (progOffset > (visibleHeight >> 1))
			{
			progOffset = progOffset - (visibleHeight >> 1);
			if (progOffset > height - visibleHeight)
			{
				progOffset = height - visibleHeight;
			}
			boxY -= progOffset; 

			}
			// Only the non-scrolling variant draws text here; SCROLLING_BOX_WITHOUT_ICON draws the
			// frame and overlay only.
			if ((mode & 0xF) == BOX_WITHOUT_ICON)
			{
				mode = TEXT_CENTERED;
				paintColor = 0xDDEEEE;
				paint(g, boxX, boxY);
				mode = BOX_WITHOUT_ICON;
			}
			// The overlay waits until the box has fully unfolded, and sits centred 16 pixels above
			// the box bottom.
			if (overlayIndex != -1 && visibleHeightLive == visibleHeight)
			{
				ThiefMIDlet.game.drawOverlay(g, overlayIndex, boxX + (width >> 1), boxY + visibleHeightLive - 16, true);
			}
			break;
		}
		case RED_FADE_WITH_ICON:
		{
			mode = TEXT_CENTERED;
			paintColor = emphasisColor;
			paint(g, x, y);
			mode = RED_FADE_WITH_ICON;
			break;
		}
		case MESSAGE_BLUE:
		{
			mode = TEXT_CENTERED;
			paintColor = 0xAA77FF;
			paint(g, x, y);
			mode = MESSAGE_BLUE;
			break;
		}
		case MESSAGE_WHITE:
		{
			mode = TEXT_CENTERED;
			paintColor = 0xFFFFFF;
			paint(g, x, y);
			mode = MESSAGE_WHITE;
			break;
		}
		case MESSAGE_RED:
		{
			mode = TEXT_CENTERED;
			paintColor = emphasisColor;
			paint(g, x, y);
			mode = MESSAGE_RED;
			break;
		}
		case BOX_WITH_ICON:
		case SCROLLING_BOX_WITH_ICON:
		{
			int visibleHeight = height > 199 ? 199 : height;
			int progOffset = height * scrollPosition;
			progOffset = progOffset >> 8;
			int boxX = 176 - width;
			boxX = boxX >> 1;
			int boxY = y;
			if ((mode & 0xF) == BOX_WITH_ICON)
			{
				// The non-scrolling box is placed against the bottom of the area; the scrolling
				// one is drawn at the given y.
				boxY = 208 - visibleHeight - 5 + 2;
			}
			// Four one-pixel rings drawn from the outside in: black, grey, then two white.
			for (int b = 0; b < 4; b++)
			{
				g.setColor(b == 0 ? 0x000000 : b == 1 ? 0xBDBDBD : 0xFFFFFF);
				g.drawLine(boxX + 2, boxY + b - 4, boxX + width - 2, boxY + b - 4); // top
				g.drawLine(boxX + 2, boxY + visibleHeight + 3 - b, boxX + width - 2, boxY + visibleHeight + 3 - b); // bottom
				g.drawLine(boxX + b - 4, boxY + 2, boxX + b - 4, boxY + visibleHeight - 2); // left
				g.drawLine(boxX + width + 3 - b, boxY + 2, boxX + width + 3 - b, boxY + visibleHeight - 2); // right
			}
			g.drawImage(Thief.scrollImages[0], boxX - 4, boxY - 4, Graphics.TOP | Graphics.LEFT);
			g.drawImage(Thief.scrollImages[1], boxX + width - 2, boxY - 4, Graphics.TOP | Graphics.LEFT);
			g.drawImage(Thief.scrollImages[2], boxX - 4, boxY + visibleHeight - 2, Graphics.TOP | Graphics.LEFT);
			g.drawImage(Thief.scrollImages[3], boxX + width - 2, boxY + visibleHeight - 2, Graphics.TOP | Graphics.LEFT);
			g.clipRect(boxX, boxY, width, visibleHeight);
			g.setColor(0xFFFFFF);
			// Fills the full text height, but the clip above limits it to the visible part.
			g.fillRect(boxX, boxY, width, height);

			if (progOffset > (visibleHeight >> 1))
			{
			progOffset = progOffset - (visibleHeight >> 1);
			if (progOffset > height - visibleHeight)
			{
				progOffset = height - visibleHeight;
			}
			boxY -= progOffset; 

			}


			// The text is drawn in the current paintColor, which this style does not set.
			int oldMode = mode;
			mode = TEXT_CENTERED;
			paint(g, boxX, boxY);
			mode = oldMode;
			break;
		}
		case BLUE_ICON:
		case BLACK_ICON:
		{
			int textMaxWidth = 0;
			for (int p = 0; p < lineWidths.length; p++)
			{
				if (lineWidths[p] > textMaxWidth)
				{
					textMaxWidth = lineWidths[p];
				}
			}
			int offset = 0;
			if (hasIcon)
			{
				paintColor = selectedColor;
				int iconAnim;
				// frameCount & 7 runs 0 to 7, giving offsets -1, -1, 0, 0, 1, 0, 0, -1, so the
				// icon moves sideways by one pixel.
				offset = iconAnim = ThiefMIDlet.frameCount & 7;
				if (iconAnim > 4)
				{
					offset = 8 - iconAnim;
				}
				offset -= 2;
				offset = offset >> 1;
			}
			else
			{
				paintColor = (mode & 0xF) == BLACK_ICON ? blackIconColor : blueIconColor;
			}
			g.setColor(paintColor);
			if (hasIcon && icon != null)
			{
				
				// Places the 10 by 10 icon 10 pixels left of the widest text line centred in the
				// dialog, moved by the animation offset.
				int ix = x + ((width + 2) >> 1) + (-(textMaxWidth + 8) >> 1) - offset - 10;
				g.setClip(ix, y + 6, 10, 10);
				g.drawImage(icon, ix, y + 6, Graphics.TOP | Graphics.LEFT);
				// Resets the clip to the whole 176 by 208 area before drawing the text.
				g.setClip(0, 0, 176, 208);
			}
			int oldMode = mode;
			mode = TEXT_CENTERED;
			paint(g, x + 2, y + 2);
			mode = oldMode;
			break;
		}
		case VERTICAL_LINES:
		{
			// The strip image is drawn through a 9-pixel-wide clip, so shifting x by -9 * k shows
			// the k-th 9-pixel piece.
			icon = midlet.images[4];
			g.setClip(x, y, 9, height);
			g.drawImage(icon, x, y, Graphics.TOP | Graphics.LEFT);
			g.drawImage(icon, x - 9, y + 9, Graphics.TOP | Graphics.LEFT);
			int offset = 18;
			// Whole tiles of the middle piece fill from 18 pixels down; a partial tile covers the
			// rest, e.g. height 50 gives one tile at 18 and a 5-pixel piece at 27.
			for (int j = 0; j < (height - 36) / 9; j++)
			{
				g.drawImage(icon, x - 18, y + offset, Graphics.TOP | Graphics.LEFT);
				offset += 9;
			}
			if (offset < height - 18)
			{
				g.setClip(x, y + offset, 9, (height - 18) - offset);
				g.drawImage(icon, x - 18, y + offset, Graphics.TOP | Graphics.LEFT);
				g.setClip(x, y, 9, height);
			}
			// Pieces four and three close the bottom 18 pixels.
			g.drawImage(icon, x - 36, (y + height) - 9, Graphics.TOP | Graphics.LEFT);
			g.drawImage(icon, x - 27, (y + height) - 18, Graphics.TOP | Graphics.LEFT);
			break;
		}
		case PROGRESS_BAR:
		{
			g.setColor(barColor);
			// A 4-pixel-wide bar, 3 pixels in from x, as tall as height.
			g.fillRect(x + 3, y, 4, height);
			break;
		}
		case AUTHOR_CREDITS:
		{
			// Same centring and scrolling as the plain box, without a frame, unfolding or overlay,
			// in the current paintColor.
			int visibleHeight = height > 176 ? 176 : height;
			int progOffset = height * scrollPosition;
			progOffset = progOffset >> 8;
			int boxX = 176 - width;
			boxX = boxX >> 1;
			int boxY = 208 - visibleHeight;
			boxY = boxY >> 1;
			if (progOffset > (visibleHeight >> 1))
			{
				progOffset = progOffset - (visibleHeight >> 1);
				if (progOffset > height - visibleHeight)
				{
					progOffset = height - visibleHeight;
				}
				boxY -= progOffset;
			}

			mode = TEXT_CENTERED;
			paint(g, boxX, boxY);
			mode = AUTHOR_CREDITS;
			break;
		}
		case TEXT_CENTERED_BUT_PRINTED_LEFT:
		{
			// Draws exactly like TEXT_CENTERED with the paintColor left from earlier; left
			// placement only comes from indentFirstLine.
			mode = TEXT_CENTERED;
			paint(g, x, y);
			mode = TEXT_CENTERED_BUT_PRINTED_LEFT;
			break;
		}

	}
	g.setClip(clipX, clipY, clipWidth, clipHeight);
}
}
