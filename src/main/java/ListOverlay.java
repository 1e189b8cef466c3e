import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the title bar, scrollable item lists and scrollable text panels.
 */
public final class ListOverlay
{
	private static int mode = -1;
	public static Image icon = null;
	private static String[] titleLines = null;
	private static int[] colors = null;
	public static boolean active = false;
	public static int savedX, savedY, savedWidth, savedHeight, savedBgColor, savedAlign, savedColor;
	public static String lastText;

	private static int align = 0;
	private static boolean scrollable = false;
	private static int scrollOffset = 0;
	private static int textWidth = -1;
	private static Image arrows = null;
	private static boolean atEnd = false;
	private static int itemCount = 0;
	private static int selected = 0;
	private static long startTime;
	private static Image[] items = null;
	private static String[][] itemLines = null;
	private static String[] itemTexts = null;
	private static int[] itemColors = null;
	private static int maxImageHeight = 0, maxImageWidth = 0;
	private static String[][] lines = null;
	
	// Layout of the current overlay
	private static int wrapWidth = -1;
	private static int x = -1, y = -1, width = -1, height = -1;
	private static int bgColor = -1, color = -1;
	private static Font titleFont = null, dataFont = null;
	private static boolean wideIcon = false;

	/**
	* Initializes the fonts, the color table and the arrow image.
	* @param dynColors The color table used for drawing.
	*/
	public static void init(int[] dynColors)
	{
		// Must run before any show call, since wrapping and drawing read these fonts and colors.
		titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		dataFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		colors = dynColors;
		
		arrows = ResourceLoader.loadImage(0);
		RenderState.active = true;
	}

	/**
	* Called whenever the screen needs to be redrawn.
	* @param g The Graphics object to use.
	*/
	public static void paint(Graphics g)
	{
		// Mode 1 draws a list, 2 a header and 3 a panel. Mode 0 after reset and -1 before any show
		// call draw nothing.
		switch (ListOverlay.mode)
		{
			case 1:
			{
				paintList(g);
				break;
			}

			case 2:
			{
				paintHeader(g);
				break;
			}
				
			case 3:
			{
				paintPanel(g);
				break;
			}
		}
		// The draw routines check RenderState.active and it is cleared here after each paint, so
		// every state change sets it again to get drawn.
		RenderState.active = false;
	}
	
	/**
	* Creates a list for a variable amount of items.
	* @param itemQuantity The number of items that will be displayed.
	* @param icon The image to show in the title.
	* @param title The title text id of the list, -1 for no title, -2 for an icon-only title.
	* @param alignment 0 for left aligned items, 1 for centered items.
	* @param overrideX The X position of the list.
	* @param overrideY The Y position of the list.
	* @param overrideWidth The width of the list, -1 for the screen width.
	* @param overrideHeight The height of the list, -1 for the screen height.
	*/
	public static void showList(int itemQuantity, Image icon, int title, int alignment, int overrideX, int overrideY, int overrideWidth, int overrideHeight)
	{
		ListOverlay.itemCount = 0;
		ListOverlay.reset();
		ListOverlay.items = new Image[itemQuantity];
		ListOverlay.itemLines = new String[itemQuantity][];
		ListOverlay.itemTexts = new String[itemQuantity];
		ListOverlay.itemColors = new int[itemQuantity];
		ListOverlay.x = overrideX;
		ListOverlay.y = overrideY;
		ListOverlay.width = overrideWidth;
		if (ListOverlay.width == -1)
		{
			ListOverlay.width = GameMIDlet.screenWidth;
		}
		// The width is cut to the screen edge; at x 10 on a 176-pixel screen it is at most 166.
		ListOverlay.width = Math.min(ListOverlay.width, GameMIDlet.screenWidth - ListOverlay.x);
		ListOverlay.height = overrideHeight;
		if (ListOverlay.height == -1)
		{
			ListOverlay.height = GameMIDlet.screenHeight;
		}
		ListOverlay.mode = 1;
		ListOverlay.align = alignment;
		ListOverlay.setTitle(icon, title);
		ListOverlay.startTime = 0;
		RenderState.active = true;
	}

	/**
	* Creates a scrollable header text box.
	* @param icon The image to show in the title.
	* @param title The title text id of the header, -1 for no title, -2 for an icon-only title.
	* @param alignment 0 for left aligned text, 1 for centered text.
	* @param overrideX The X position of the text box.
	* @param overrideY The Y position of the text box, at least below the title bar.
	* @param overrideWidth The width of the text box, -1 for the screen width.
	* @param overrideHeight The height of the text box, -1 for the screen height.
	*/
	public static void showHeader(Image icon, int title, int alignment, int overrideX, int overrideY, int overrideWidth, int overrideHeight)
	{
		ListOverlay.reset();
		ListOverlay.mode = 2;
		ListOverlay.setTitle(icon, title);
		
		int minHeight = 20;
		if (ListOverlay.wideIcon)
		{
			minHeight = Math.max(minHeight, ListOverlay.icon.getHeight());
		}
		// Keeps the box below the 20-pixel title bar, or below a taller centered icon.
		overrideY = Math.max(minHeight, overrideY);
		if (overrideWidth == -1)
		{
			overrideWidth = GameMIDlet.screenWidth;
		}
		if (overrideHeight == -1)
		{
			overrideHeight = GameMIDlet.screenHeight;
		}
		// The height ends 14 pixels above the screen bottom; with a 208-pixel screen and y 20 that
		// is at most 174.
		ListOverlay.setBounds(overrideX, overrideY, overrideWidth, Math.min(GameMIDlet.screenHeight - overrideY - 2 - 12, overrideHeight), 255, alignment);
		RenderState.active = true;
	}
	
	/**
	* Creates a scrollable dialog text box.
	* @param overrideX The X position of the text box.
	* @param overrideY The Y position of the text box.
	* @param overrideWidth The width of the text box.
	* @param overrideHeight The height of the text box.
	* @param overrideBgColor 0 for no background and border, any other value draws them.
	* @param overrideAlignment 0 for left aligned text, 1 for centered text.
	* @param overrideColor The text color, -1 for the default text color.
	*/
	public static void showPanel(int overrideX, int overrideY, int overrideWidth, int overrideHeight, int overrideBgColor, int overrideAlignment, int overrideColor)
	{
		ListOverlay.reset();
		ListOverlay.mode = 3;
		ListOverlay.setBounds(overrideX, overrideY, overrideWidth, overrideHeight, overrideBgColor, overrideAlignment);
		ListOverlay.color = overrideColor;
		RenderState.active = true;
		// In state mode 1 the raw arguments, before width clamping, are copied to the saved fields
		// and active is set; reset clears active only in that mode.
		if (RenderState.stateMode == 1)
		{
			ListOverlay.savedX = overrideX;
			ListOverlay.savedY = overrideY;
			ListOverlay.savedWidth = overrideWidth;
			ListOverlay.savedHeight = overrideHeight;
			ListOverlay.savedBgColor = overrideBgColor;
			ListOverlay.savedAlign = overrideAlignment;
			ListOverlay.savedColor = overrideColor;
			ListOverlay.active = true;
		}
	}
	
	/**
	* Clears stored layout data, resets the control.
	*/
	public static void clear()
	{
		ListOverlay.reset();
		RenderState.active = true;
	}
	
	/**
	* @param index The numerical index (ID) of the item.
	* @param image The image to display on the left side of this item.
	* @param text The text to display in the middle of this item.
	* @param color 2 to draw the item in the secondary text color.
	*/
	public static void setItem(int index, Image image, String text, int color)
	{
		// Ignored unless a list is shown.
		if (ListOverlay.mode == 1)
		{
			if (image != null)
			{
				ListOverlay.maxImageHeight = Math.max(ListOverlay.maxImageHeight, image.getHeight());
				ListOverlay.maxImageWidth = Math.max(ListOverlay.maxImageWidth, image.getWidth());
			}
			// The count grows by one per new index, not to index + 1, so items have to be set in
			// order from 0. The index must be below the quantity given to showList.
			if (index + 1 > itemCount)
			{
				ListOverlay.itemCount++;
			}
			ListOverlay.items[index] = image;
			ListOverlay.itemTexts[index] = text;
			// Every item set so far is wrapped again against the widest image seen so far, which
			// paintList shifts all item texts by.
			for (int i = 0; i < ListOverlay.itemCount; i++)
			{
				ListOverlay.itemLines[i] = wrapLine(ListOverlay.itemTexts[i], ListOverlay.width - 8 - 2 - ListOverlay.maxImageWidth, ListOverlay.dataFont);
			}
			ListOverlay.itemColors[index] = color;
		}
	}
	
	/**
	* Sets the text of an overlay.
	* @param text The next block of text.
	*/
	public static void setBody(String text)
	{
		// The page line limit is (height - 26) / font height; a height of 120 with a 13-pixel font
		// gives 7 lines per page. This reads height and wrapWidth, so call it after showHeader or
		// showPanel.
		ListOverlay.lines = wrapParagraphs(text, (ListOverlay.height - 16 - 10) / ListOverlay.dataFont.getHeight(), ListOverlay.wrapWidth, ListOverlay.dataFont);
		int longestPage = 0;
		for (int i = 0; i < ListOverlay.lines.length; i++)
		{
			if (ListOverlay.lines[i].length > longestPage)
			{
				longestPage = ListOverlay.lines[i].length;
			}
		}
		
		ListOverlay.textWidth = longestPage;

		// Each page is one scroll step and scrollOffset is a page index. A single page counts as
		// already at the end.
		if (ListOverlay.lines.length > 1)
		{
			ListOverlay.scrollable = true;
			ListOverlay.scrollOffset = 0;
		}
		else
		{
			ListOverlay.atEnd = true;
		}
		RenderState.active = true;
		if (RenderState.stateMode == 1)
		{
			// In state mode 1 the unwrapped text is kept as well.
			ListOverlay.lastText = text;
		}
	}
	
	/**
	* Scrolls the text inside the overlay.
	* @param distance The value to add to the scroll offset.
	*/
	public static void scroll(int distance)
	{
		if (ListOverlay.scrollable)
		{
			ListOverlay.scrollOffset += distance;
			ListOverlay.scrollOffset = Math.max(0, ListOverlay.scrollOffset);
			// Clamped to 0..pages-1; with 3 pages, offset 1 plus 5 gives 2 and sets atEnd.
			ListOverlay.scrollOffset = Math.min(ListOverlay.lines.length - 1, ListOverlay.scrollOffset);
			ListOverlay.atEnd = (ListOverlay.scrollOffset == ListOverlay.lines.length - 1);
		}
		RenderState.active = true;
		// The list selection is taken from RenderState here even when the text cannot scroll.
		ListOverlay.selected = RenderState.selectedIndex;
	}

	/**
	* @return Whether the text is at the end of an overlay.
	*/
	public static boolean isAtEnd()
	{
		return ListOverlay.atEnd;
	}
	
	/**
	* Updates the local icon and title cache.
	* @param icon The image to show in the title.
	* @param title The title text id. Enter -1 for no title, -2 for a centered icon without text.
	*/
	private static void setTitle(Image icon, int title)
	{
		ListOverlay.icon = icon;
		ListOverlay.wideIcon = false;
		// -2 gives one empty title line and a centered icon. The icon must then be non-null, since
		// the bar height reads it. -1 keeps the titleLines cleared by reset.
		if (title == -2)
		{
			ListOverlay.titleLines = new String[] { "" };
			ListOverlay.wideIcon = true;
		}
		else if (title != -1)
		{
			// Leaves room for the icon at the left; a 176-pixel screen gives 148 pixels.
			int titleMaxWidth = GameMIDlet.screenWidth - 18 - 10;
			ListOverlay.titleLines = wrapLine(ResourceLoader.getString(title), titleMaxWidth, ListOverlay.titleFont);
		}
		RenderState.active = true;
	}

	private static void setBounds(int x, int y, int width, int height, int bgColor, int align)
	{
		ListOverlay.x = x;
		ListOverlay.y = y;
		ListOverlay.width = width;
		ListOverlay.height = height;
		ListOverlay.bgColor = bgColor;
		ListOverlay.align = align;
		ListOverlay.width = Math.min(ListOverlay.width, GameMIDlet.screenWidth - ListOverlay.x);
		// Leaves 5 pixels of margin on each side; a 176-pixel-wide box wraps at 166.
		ListOverlay.wrapWidth = ListOverlay.width - 10;
	}
	
	/**
	* Hides the overlay.
	*/
	private static void reset()
	{
		// Mode 0 makes paint draw nothing until the next show call.
		ListOverlay.mode = 0;
		ListOverlay.icon = null;
		ListOverlay.titleLines = null;
		ListOverlay.atEnd = false;
		ListOverlay.scrollOffset = 0;
		ListOverlay.itemCount = 0;
		ListOverlay.selected = 0;
		ListOverlay.items = null;
		ListOverlay.itemLines = null;
		ListOverlay.itemTexts = null;
		ListOverlay.itemColors = null;
		ListOverlay.maxImageHeight = 0;
		ListOverlay.maxImageWidth = 0;
		ListOverlay.lines = null;
		ListOverlay.wrapWidth = -1;
		ListOverlay.x = -1;
		ListOverlay.y = -1;
		ListOverlay.width = -1;
		ListOverlay.height = -1;
		ListOverlay.bgColor = -1;
		ListOverlay.color = -1;
		ListOverlay.scrollable = false;
		if (RenderState.stateMode == 1)
		{
			ListOverlay.active = false;
		}
	}
	
	private static void paintList(Graphics g)
	{
		paintTitle(g);
		if (RenderState.active)
		{
			// Rows are at least one text line tall and 2 pixels taller than the tallest image.
			int itemHeight = Math.max(ListOverlay.dataFont.getHeight(), ListOverlay.maxImageHeight + 2);
			g.setFont(ListOverlay.dataFont);
			int imageX = ListOverlay.x + 5;
			int textX = ListOverlay.x + 10 + ListOverlay.maxImageWidth;
			if (ListOverlay.align == 1)
			{
				textX =  ListOverlay.x + (ListOverlay.width >> 1);
			}
			
			// Shift down so that the menu doesn't overlap the title bar.
			ListOverlay.y = Math.max(ListOverlay.y, 20);
			if (ListOverlay.wideIcon)
			{
				ListOverlay.y = Math.max(ListOverlay.y, ListOverlay.icon.getHeight());
			}
			int dataY = ListOverlay.y + 8 + 5;
			// The height is cut to end 14 pixels above the screen bottom. y and height stay
			// changed after this paint.
			ListOverlay.height = Math.min(GameMIDlet.screenHeight - (ListOverlay.y + 14), ListOverlay.height);
			int bottomY = ListOverlay.y + ListOverlay.height - (8 + 5);
			
			int visibleSpan = bottomY - dataY;
			int visibleItemCount = (bottomY - dataY) / itemHeight;
			
			// Keep the selected item near the center of the list.
			int rowsAboveSelected = (visibleItemCount - 1) >> 1;
			
			int imageYOffset = (itemHeight - ListOverlay.maxImageHeight) >> 1;
			int textYOffset = (itemHeight - ListOverlay.dataFont.getHeight()) >> 1;
			int selectedValue = itemHeight;
			int listTotalHeight = 0;
			int itemNumber = 0;
			
			// Determine the total size of the list in (Y, unscrolled)
			for (itemNumber = 0; itemNumber < ListOverlay.itemCount; itemNumber++)
			{
				String[] subItemLines = ListOverlay.itemLines[itemNumber];

				// Where the selected item starts
				if (itemNumber == ListOverlay.selected)
				{
					selectedValue = listTotalHeight;
				}
				listTotalHeight += itemHeight + ListOverlay.dataFont.getHeight() * (subItemLines.length - 1);
			}
			int scrollValue = selectedValue - rowsAboveSelected * itemHeight;
			
			// If anything is clipped out of the view, an arrow needs to be displayed in that direction
			boolean clippedUpwards = false;
			boolean clippedDownwards = false;
			
			// The upper bound is applied first, so a list shorter than the view gets 0 and starts
			// at the top.
			scrollValue = Math.min(listTotalHeight - visibleItemCount * itemHeight, scrollValue);
			scrollValue = Math.max(0, scrollValue);
			
			int rowY = dataY - scrollValue;
			for (itemNumber = 0; itemNumber < ListOverlay.itemCount; itemNumber++)
			{
				String[] subItemLines = ListOverlay.itemLines[itemNumber];

				// Highlight a color surrounding the box.
				if (itemNumber == ListOverlay.selected)
				{
					g.setColor(ListOverlay.colors[7]);
					if (GameMIDlet.getInstance().displayMode == 1)
					{
						g.setColor(0x000000);
						g.fillRect(5, rowY, GameMIDlet.screenWidth - (5 << 1), itemHeight + ListOverlay.dataFont.getHeight() * (subItemLines.length - 1));
					}
					else
					{
						g.fillRect(5, rowY, GameMIDlet.screenWidth - 10, itemHeight + ListOverlay.dataFont.getHeight() * (subItemLines.length - 1));
					}
				}
				if (ListOverlay.itemColors[itemNumber] == 2)
				{
					g.setColor(ListOverlay.colors[6]);
				}
				else
				{
					g.setColor(ListOverlay.colors[3]);
					if (GameMIDlet.getInstance().displayMode == 1)
					{
						g.setColor(0x000000);
					}
					if (itemNumber == ListOverlay.selected)
					{
						g.setColor(ListOverlay.colors[8]);
						if (GameMIDlet.getInstance().displayMode == 1)
						{
							g.setColor(0xFFFFFF);
						}
					}
				}
				
				// Decide how to align the text.
				int colAlign = Graphics.HCENTER | Graphics.TOP;
				if (ListOverlay.align == 0)
				{
					colAlign = Graphics.TOP | Graphics.LEFT;
				}
				for (int l = 0; l < subItemLines.length; l++)
				{
					// Don't display text outside of the scrolling region.
					if (rowY >= dataY && rowY + itemHeight <= dataY + visibleSpan)
					{
						if (ListOverlay.items[itemNumber] != null && l == 0)
						{
							// Align an image. We don't have to worry about multiple sublines.
							int textOffsetX = 0;
							if (ListOverlay.align == 1)
							{
								int maxLineLength = 0;
								for (int p = 0; p < subItemLines.length; p++)
								{
									maxLineLength = Math.max(maxLineLength, dataFont.stringWidth(subItemLines[p]));
								}
								textOffsetX = textX - (ListOverlay.maxImageWidth + 5 + (maxLineLength >> 1));
							}
							// Image on the left, text on the right
							g.drawImage(ListOverlay.items[itemNumber], imageX + textOffsetX, rowY + imageYOffset, Graphics.TOP | Graphics.LEFT);
						}
						g.drawString(subItemLines[l], textX, rowY + textYOffset, colAlign);
					}
					else if (itemNumber < ListOverlay.selected)
					{
						clippedUpwards = true;
					}
					else
					{
						clippedDownwards = true;
					}
					if (l < subItemLines.length - 1)
					{
						rowY += ListOverlay.dataFont.getHeight();
					}
				}
				rowY += itemHeight;
			}
			
			if (clippedUpwards)
			{
				ListOverlay.drawDownArrow(g, ListOverlay.x + ListOverlay.width / 2 - 4, ListOverlay.y + 5, true);
			}
			if (clippedDownwards)
			{
				ListOverlay.drawUpArrow(g, ListOverlay.x + ListOverlay.width / 2 - 4, ListOverlay.y + ListOverlay.height - 8 - 5, false);
			}
		}
	}
	
	/**
	* Renders the title bar followed by the scrollable text.
	*/
	private static void paintHeader(Graphics g)
	{
		paintTitle(g);
		if (RenderState.active)
		{
			paintBody(g, false);
		}
	}
	
	private static void paintPanel(Graphics g)
	{
		if (RenderState.active)
		{
			g.setClip(ListOverlay.x, ListOverlay.y, ListOverlay.width + 1, ListOverlay.height + 1);
			
			// Draw the background
			if (ListOverlay.bgColor != 0)
			{
				g.setColor(ListOverlay.colors[5]);
				g.fillRect(ListOverlay.x, ListOverlay.y, ListOverlay.width, ListOverlay.height);
				
				// Draw the border
				g.setColor(ListOverlay.colors[9]);
				g.drawLine(ListOverlay.x, ListOverlay.y, ListOverlay.x + ListOverlay.width, ListOverlay.y);
				g.drawLine(ListOverlay.x + ListOverlay.width, ListOverlay.y, ListOverlay.x + ListOverlay.width, ListOverlay.y + ListOverlay.height);
				g.drawLine(ListOverlay.x, ListOverlay.y + ListOverlay.height, ListOverlay.x + ListOverlay.width, ListOverlay.y + ListOverlay.height);
				g.drawLine(ListOverlay.x, ListOverlay.y, ListOverlay.x, ListOverlay.y + ListOverlay.height);
			}
			paintBody(g, true);
		}
	}
	
	private static void paintTitle(Graphics g)
	{
		if (GameMIDlet.getInstance().displayMode == 2 || GameMIDlet.getInstance().displayMode == 1)
		{
			if (RenderState.active)
			{
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
				
				// Draw the icon in the center of the screen, above the text.
				if (GameMIDlet.getInstance().displayMode == 2)
				{
					ListOverlay.color = 0x000000;
					int startY = ((GameMIDlet.screenHeight - 14) >> 1) - (ListOverlay.dataFont.getHeight() * (lines == null ? 0 : lines.length) >> 1);
					g.drawImage(ListOverlay.icon, GameMIDlet.screenWidth >> 1, startY, Graphics.HCENTER | Graphics.VCENTER);
					startY += ListOverlay.icon.getHeight() >> 1;
				
					ListOverlay.y = startY;
				}
			}
		}
		else
		{
			g.setColor(ListOverlay.colors[1]);
			if (ListOverlay.wideIcon)
			{
				g.fillRect(0, 0, GameMIDlet.screenWidth, Math.max(20, ListOverlay.icon.getHeight()));
			}
			else
			{
				g.fillRect(0, 0, GameMIDlet.screenWidth, 20);
			}
			
			int textYOffset = (20 - titleFont.getHeight()) >> 1;
			int xOffset = textYOffset;
			int titleOffset = 0;
			// Only display an icon if one exists.
			if (ListOverlay.icon != null)
			{
				if (ListOverlay.wideIcon)
				{
					g.drawImage(ListOverlay.icon, GameMIDlet.screenWidth / 2 - ListOverlay.icon.getWidth() / 2, 1, Graphics.LEFT | Graphics.TOP);
				}
				else
				{
					g.drawImage(ListOverlay.icon, 1, 1, Graphics.LEFT | Graphics.TOP);
				}
				xOffset = 20;
			}
			if (ListOverlay.titleLines != null)
			{
				g.setColor(ListOverlay.colors[0]);
				g.setFont(ListOverlay.titleFont);
				if (ListOverlay.titleLines.length > 1)
				{
					// Cycle through the title lines, scrolling each one up after it was shown.
					if (ListOverlay.startTime == 0)
					{
						ListOverlay.startTime = System.currentTimeMillis();
					}
					// Each title line gets 1500 ms: 1000 ms still, then 500 ms sliding up into the
					// next one. An extra 500 ms at the end slides the first line back in. With 3
					// lines the cycle is 5000 ms, and offset 4700 gives index 3, which becomes -1
					// below.
					int subTitleOffset = ((int)(System.currentTimeMillis() - ListOverlay.startTime)) % (1500 * ListOverlay.titleLines.length + 500);
					
					int titlesIndex = subTitleOffset / 1500;
					int titleFade = subTitleOffset % 1500;
					if (titlesIndex < ListOverlay.titleLines.length)
					{
						titleFade -= 1000;
					}
					else
					{
						// Past the last line there is no current line, so only titleLines[0]
						// slides in from below.
						titlesIndex = -1;
					}
					
					int titleHeight = 20;
					int clipX = g.getClipX();
					int clipY = g.getClipY();
					int clipWidth = g.getClipWidth();
					int clipHeight = g.getClipHeight();
					// The clip is saved and restored so the sliding lines stay inside the title
					// bar.
					g.setClip(xOffset, titleOffset, GameMIDlet.screenWidth - 21, titleHeight);
					
					String line = null;
					if (titlesIndex >= 0)
					{
						line = ListOverlay.titleLines[titlesIndex];
					}
					if (titleFade < 0)
					{
						if (line != null)
						{
							g.drawString(line, xOffset, titleOffset + textYOffset, Graphics.TOP | Graphics.LEFT);
						}
					}
					else
					{
						String nextLine = null;
						if (titlesIndex + 1 < ListOverlay.titleLines.length)
						{
							nextLine = ListOverlay.titleLines[titlesIndex + 1];
						}
						// The slide moves a full 20-pixel bar over 500 ms; at fade 250 both lines
						// are shifted up by 10 pixels.
						int z = titleHeight * titleFade / 500;
						if (line != null)
						{
							g.drawString(line, xOffset, titleOffset + textYOffset - z, Graphics.TOP | Graphics.LEFT);
						}
						if (nextLine != null)
						{
							g.drawString(nextLine, xOffset, titleOffset + textYOffset + titleHeight - z, Graphics.TOP | Graphics.LEFT);
						}
						
						// Keeps the redraw flag set while a line is sliding, since paint clears it
						// after every frame.
						RenderState.active = true;
					}
					g.setClip(clipX, clipY, clipWidth, clipHeight);
				}
				else
				{
					g.drawString(ListOverlay.titleLines[0], xOffset, titleOffset + textYOffset, Graphics.TOP | Graphics.LEFT);
				}
			}
			
			int titleSpan = 0;
			if (RenderState.active)
			{
				// Draw a vertical gradient in bands of 4 pixels.
				
				if (ListOverlay.wideIcon)
				{
					titleSpan = Math.max(20, ListOverlay.icon.getHeight());
				}
				else
				{
					titleSpan = 20;
				}
				int startColor = colors[4];
				int endColor = colors[5];
				int bands = (GameMIDlet.screenHeight - titleSpan) / 4;
				
				// Split up the incremental changes between colors over the remaining space of the canvas.
				int colorModifier = (((endColor >> 16 & 0xFF) - (startColor >> 16 & 0xFF)) / bands << 16) + (((endColor >> 8 & 0xFF) - (startColor >> 8 & 0xFF)) / bands << 8) + ((endColor & 0xFF) - (startColor & 0xFF)) / bands;
				// Fills bands of 4 pixels below the title; a 208-pixel screen with a 20-pixel bar
				// gives 47 bands, and each channel step is its difference divided by that count.
				for (int i = titleSpan; i < GameMIDlet.screenHeight; i += 4)
				{
					g.setColor(startColor);
					g.fillRect(0, i, GameMIDlet.screenWidth, 4);
					startColor += colorModifier;
				}
			}
		}
	}
	
	/**
	* Renders the text of the popup.
	* @param g The Graphics object to use.
	* @param scrollArrows Whether to draw the end marker when the last page is shown.
	*/
	private static void paintBody(Graphics g, boolean scrollArrows)
	{
		int x1 = x;
		int x2 = x + width;
		int xCenter = x + width / 2;
		int y1 = y;
		int y2 = y + height;
		int subY = y1 + 5;
		int textHeight = ListOverlay.dataFont.getHeight();
		int textX = x1 + 5;
		int textYb = y2 - textHeight;
		
		// Only override the color if the color wasn't specified.
		if (ListOverlay.color == -1)
		{
			g.setColor(ListOverlay.colors[3]);
		}
		else
		{
			g.setColor(ListOverlay.color);
		}

		g.setFont(ListOverlay.dataFont);
		
		// Have more text been scrolled up?
		if (ListOverlay.scrollable && ListOverlay.scrollOffset > 0)
		{
			// The first arrow cell at the top means earlier pages exist.
			drawDownArrow(g, xCenter - 4, y1 + 2, false);
		}
		
		int i = 0;
		subY += 8;
		textYb -= 8;
		
		g.setClip(x1, y1, x2 - x1, y2 - y1);
		
		// Display the current page using the chosen alignment.
		while (i < lines[ListOverlay.scrollOffset].length)
		{
			if (ListOverlay.align == 1)
			{
				g.drawString(lines[scrollOffset][i], xCenter, subY, Graphics.HCENTER | Graphics.TOP);
			}
			else
			{
				g.drawString(lines[scrollOffset][i], textX, subY, Graphics.TOP | Graphics.LEFT);
			}
			i++;
			subY += textHeight;
		}
		
		// Either condition adds one arrow to the bottom center.
		if (ListOverlay.atEnd)
		{
			// The end marker is drawn only for panels; headers show nothing on the last page.
			if (scrollArrows)
			{
				drawUpArrow(g, xCenter - 4, y2 - 8 - 1, true);
			}
		}
		else if (ListOverlay.scrollable)
		{
			drawUpArrow(g, xCenter - 4, y2 - 8 - 1, false);
		}
		
		// Leaves the clip on the whole screen for later drawing.
		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
	}

	/**
	* Draws the first 8x8 cell of the arrow image.
	* @param g The Graphics object to use.
	* @param x The x position of the arrow.
	* @param y The y position of the arrow.
	* @param clip Whether to reset the clip to the whole screen afterwards.
	*/
	public static void drawDownArrow(Graphics g, int x, int y, boolean clip)
	{
		// When clip is false the clip stays on this 8x8 cell, so the caller has to reset it before
		// drawing more.
		g.setClip(x, y, 8, 8);
		g.drawImage(arrows, x, y, Graphics.LEFT | Graphics.TOP);
		if (clip)
		{
			g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		}
	}

	/**
	* Draws the second or the third 8x8 cell of the arrow image.
	* @param g The Graphics object to use.
	* @param x The x position of the arrow.
	* @param y The y position of the arrow.
	* @param upmost True for the third cell, false for the second one.
	*/
	public static void drawUpArrow(Graphics g, int x, int y, boolean upmost)
	{
		if (upmost)
		{
			int renderY = y;
			renderY -= 16;
			g.setClip(x, y, 8, 8);
			// The arrow image holds 8x8 cells stacked vertically; shifting it up 16 pixels under
			// an 8x8 clip at y shows the third cell.
			g.drawImage(arrows, x, renderY, Graphics.LEFT | Graphics.TOP);
		}
		else
		{
			g.setClip(x, y, 8, 8);
			// Shifting up 8 pixels shows the second cell.
			g.drawImage(arrows, x, y - 8, Graphics.LEFT | Graphics.TOP);
		}
		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
	}
	
	/**
	* Disassembles the text into individual substrings that when put together again, fill the specified width.
	* @param str The string to disassemble into substrings.
	* @param stringWidth The number of pixels that the substrings should fill.
	* @param f The font used to measure the text.
	* @return The substrings of the first paragraph.
	*/
	public static String[] wrapLine(String str, int stringWidth, Font f)
	{
		// Only the first page is returned, so any text after a \p is dropped.
		return wrapParagraphs(str, -1, stringWidth, f)[0];
	}
	
	/**
	* Disassembles the text into pages of lines that fit the specified width.
	* A \p sequence starts a new page, a \n sequence starts a new line.
	* @param str The string to disassemble into substrings.
	* @param lineLimit The maximum number of lines on one page, or -1 for no limit.
	* @param stringWidth The number of pixels that the substrings should fill.
	* @param f The font used to measure the text.
	* @return The pages, each holding its lines.
	*/
	public static String[][] wrapParagraphs(String str, int lineLimit, int stringWidth, Font f)
	{
		// Get the total number of characters in the full string.
		int sLength = str.length();
		
		// A null str throws from str.length() above. An empty str yields one page holding one
		// empty line, so wrapLine can index [0] for empty text too.
		Vector paragraphs = new Vector();
		Vector lines = null;
		// The initial character position of the substring about to be created.
		int stringBegin = 0;
		
		// The number of lines in the current page.
		int l = 0;
		int strWidth = 0;
		String line = null;
		int newlinePos = 0;
		int cmdPos = 0;
		
		do
		{
			// Whether the current page ends after this substring.
			boolean pageEnds = false;
			// Whether a line break should occur.
			boolean newLine = false;
			boolean flush = false;
			
			if (lines == null)
			{
				if (lineLimit != -1)
				{
					lines = new Vector(lineLimit);
				}
				else
				{
					lines = new Vector();
				}
				l = 0;
			}
			
			// Find the next commands after the current position.
			if (newlinePos <= stringBegin)
			{
				// The markers are the two characters backslash and n (or p), not a newline
				// character. Positions are searched again only once stringBegin has passed them.
				newlinePos = str.indexOf("\\n", stringBegin);
				if (newlinePos == -1)
				{
					newlinePos = sLength;
				}
			}
			if (cmdPos <= stringBegin)
			{
				cmdPos = str.indexOf("\\p", stringBegin);
				if (cmdPos == -1)
				{
					cmdPos = sLength;
				}
			}

			int drawTo;
			int nextBegin;
			if (cmdPos < newlinePos)
			{
				drawTo = cmdPos;
				nextBegin = cmdPos + "\\p".length();
				pageEnds = true;
				newLine = true;
			}
			else if (newlinePos < cmdPos)
			{
				drawTo = newlinePos;
				nextBegin = newlinePos + "\\n".length();
				newLine = true;
			}
			else
			{
				// The two positions are equal only when both are sLength, so this is the last
				// segment with no marker left.
				drawTo = sLength;
				nextBegin = sLength;
			}

			int spcPos = str.indexOf(' ', stringBegin);
			if (spcPos == -1)
			{
				spcPos = sLength;
			}
			spcPos = Math.min(spcPos, drawTo);
			int lineWidth = strWidth + f.substringWidth(str, stringBegin, spcPos - stringBegin);

			// The last space that still fits into the width.
			int breakFrom = -1;
			// Extends the line one word at a time while it stays strictly narrower than
			// stringWidth; breakFrom keeps the last end that fitted.
			while (lineWidth < stringWidth && spcPos != -1)
			{
				breakFrom = spcPos;
				// The whole segment up to the marker fits.
				if (breakFrom == drawTo)
				{
					break;
				}
				
				spcPos = str.indexOf(' ', spcPos + 1);
				if (spcPos > drawTo || spcPos == -1)
				{
					spcPos = drawTo;
				}
				lineWidth = strWidth + f.substringWidth(str, stringBegin, spcPos - stringBegin);
			}
			if (breakFrom == -1)
			{
				// Not even the first word fits, so the word has to be split.
				flush = true;
			}
			else if (breakFrom < drawTo)
			{
				drawTo = breakFrom;
				// The space at the break is dropped.
				nextBegin = breakFrom + 1;
				newLine = true;
				// A wrap before a \p cancels the page break; the cached cmdPos brings it back when
				// its segment is reached.
				pageEnds = false;
			}
			
			int subWidth = strWidth + f.substringWidth(str, stringBegin, drawTo - stringBegin);
			line = str.substring(stringBegin, drawTo);

			if (flush)
			{
				// Take as many characters as fit into the width.
				nextBegin = stringBegin;
				while (true)
				{
					nextBegin++;
					String part = str.substring(stringBegin, nextBegin);
					// As above, a part exactly stringWidth wide does not fit.
					if (f.stringWidth(part) < stringWidth)
					{
						line = part;
						if (nextBegin < sLength)
						{
							continue;
						}
					}
					else
					{
						nextBegin--;
					}
					newLine = true;
					break;
				}
			}
			
			strWidth = subWidth;

			if (newLine)
			{
				// Create a new line and reset the width marker.
				lines.addElement(line);
				line = null;
				l++;
				strWidth = 0;
				// With a line limit, a full page is closed even without a \p.
				if (lineLimit != -1 && l >= lineLimit)
				{
					pageEnds = true;
				}
			}
			
			// Close the current page.
			if (pageEnds)
			{
				paragraphs.addElement(lines);
				lines = null;
			}
			
			stringBegin = nextBegin;
		}
		while (stringBegin < sLength);
		
		// If the line had not been added to the vector, but could be.
		if (lines != null)
		{
			// A last segment that fit without a break is still held in line and is added here.
			if (line != null)
			{
				lines.addElement(line);
			}
			paragraphs.addElement(lines);
		}
		
		// Return the substrings.
		String[][] pages = new String[paragraphs.size()][];
		for (int i = 0; i < paragraphs.size(); i++)
		{
			Vector paragraph = (Vector) paragraphs.elementAt(i);
			int lineCount = paragraph.size();
			pages[i] = new String[lineCount];
			for (int j = 0; j < lineCount; j++)
			{
				pages[i][j] = (String) paragraph.elementAt(j);
			}
		}
		return pages;
	}
}
