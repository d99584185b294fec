/*
 * Draws menu and text screens from static state: a selectable list, a titled dialog whose body is
 * paged text, or a panel of paged text. A show method first clears every field through resetAll,
 * then picks the mode and sets the geometry. setItem or setText fills in the content, scroll pages
 * through text and copies the list selection from SettingsStore, and render is called each frame
 * to dispatch on the mode. initialize must run first, because the draw routines use the fonts,
 * colour table and arrow strip it loads. Frames coordinate through SettingsStore.changed and
 * redrawBackground, while GameMIDlet supplies the screen size and menuState; menuState switches
 * the header to a white full-screen style.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer {
    private static final int LIST = 1;
    private static final int IMAGE_DIALOG = 2;
    private static final int PANEL = 3;
    
    /**
     * The mode is 0 after resetAll and -1 before any show call; render draws nothing for either
     * value.
     */
    private static int mode = -1;
    
    /**
     * Header image; setHeader stores it, and drawHeader draws it at the left, centred at the top,
     * or in the middle of the screen, depending on hasTitleImage and menuState.
     */
    public static Image image = null;
    private static String[] titleLines = null;
    private static int[] colors = null;
    
    /**
     * needsRedraw and the saved fields record the last panel shown and the last text set while
     * SettingsStore.level is 1; resetAll clears needsRedraw only at that level.
     */
    public static boolean needsRedraw = false;
    public static int savedX;
    public static int savedY;
    public static int savedWidth;
    public static int savedHeight;
    public static int savedStyle;
    public static int savedLayout;
    public static int savedColor;
    public static String lastText;
    
    /**
     * 1 centres text on the middle of the area. In lists, 0 gives anchor 20 (TOP|LEFT) and any
     * other value gives anchor 17 (TOP|HCENTER).
     */
    private static int layoutMode = 0;
    
    private static boolean scrollable = false;
    /**
     * scrollOffset is the index of the text page on screen; maxLineLength is the largest number of
     * lines on any page.
     */
    private static int scrollOffset = 0;
    private static int maxLineLength = -1;
    
    private static Image arrowImage = null;
    
    /**
     * True once the last page is on screen, or straight away when the text fits on one page.
     */
    private static boolean pageEnd = false;
    
    private static int itemCount = 0;
    private static int selectedIndex = 0;
    /**
     * 0 means the title animation has not started; drawHeader stamps the clock on its first frame
     * with a multi-line title.
     */
    private static long startTime;
    
    private static Image[] itemImages = null;
    private static String[][] itemLines = null;
    private static int[] itemStyles = null;
    /**
     * Largest height and width over all item images set so far; they size the list rows and the
     * image column.
     */
    private static int maxImageHeight = 0;
    private static int maxImageWidth = 0;
    
    /**
     * Pages of wrapped lines from setText, indexed as [page][line].
     */
    private static String[][] textLines = null;
    
    /**
     * Geometry and style fields use -1 for unset; a color of -1 makes drawText use colors[3].
     * textWidth is the wrap width for setText, and only setLayout gives it a real value.
     */
    private static int textWidth = -1;
    private static int left = -1;
    private static int top = -1;
    private static int width = -1;
    private static int height = -1;
    private static int style = -1;
    private static int color = -1;
    
    private static Font boldFont = null;
    private static Font normalFont = null;
    
    /**
     * True only after a header with text id -2, which centres the image and lets its height push
     * the body down.
     */
    private static boolean hasTitleImage = false;
    
    /**
     * Must run before any render. The colour slots read by this class are 0 title, 3 body text, 5
     * panel fill, 6 style-2 items, 7 selection bar, 8 selected text and 9 panel border.
     */
    public static void initialize(int[] colorTable) {
        boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
        normalFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        colors = colorTable;
        arrowImage = ResourceLoader.loadImage(3, "r");
        SettingsStore.redrawBackground = true;
    }
    
    /**
     * After each frame SettingsStore.changed is cleared. List and text bodies are drawn only on
     * frames where it has been set again, for example by drawHeader while a title line is moving.
     */
    public static void render(Graphics g) {
        // Modes 0 and -1 match no case, so nothing is drawn, but changed is still cleared.
        switch (mode) {
            case LIST:
                renderList(g);
                break;
            case IMAGE_DIALOG:
                renderImageDialog(g);
                break;
            case PANEL:
                renderPanel(g);
                break;
        }
        SettingsStore.changed = false;
    }
    
    public static void showList(int itemCount, Image titleImage, int titleTextId, int layout, int x, int y, int w, int h) {
        // The parameter itemCount shadows the field: it only sizes the arrays below, while the
        // field restarts at 0 and grows in setItem.
        Renderer.itemCount = 0;
        resetAll();
        // Indices passed to setItem must stay below the count given here.
        itemImages = new Image[itemCount];
        itemLines = new String[itemCount][];
        itemStyles = new int[itemCount];
        left = x;
        top = y;
        width = w;
        // -1 takes the full screen, and the width is then cut to what remains right of x; e.g.
        // screenWidth 240, x 20 and w -1 give 220.
        if (width == -1) {
            width = GameMIDlet.screenWidth;
        }
        width = Math.min(width, GameMIDlet.screenWidth - left);
        height = h;
        if (height == -1) {
            height = GameMIDlet.screenHeight;
        }
        // Unlike the other show methods, this one does not call setLayout, so style and textWidth
        // stay at -1.
        mode = LIST;
        layoutMode = layout;
        setHeader(titleImage, titleTextId);
        // Restarts the title animation clock; neither resetAll nor any other show method does
        // this.
        startTime = 0L;
        SettingsStore.redrawBackground = true;
    }
    
    public static void showImageDialog(Image image, int titleId, int layout, int x, int minHeight, int width, int height) {
        resetAll();
        mode = IMAGE_DIALOG;
        // setHeader stores the image parameter in the field of the same name, which the next line
        // reads.
        setHeader(image, titleId);
        // The header height becomes the top of the text area: at least 30, at least a centred
        // title image's height, and at least minHeight. E.g. a 40 px image with minHeight 0 gives
        // 40, and on a 320 px screen a height of -1 is then cut to 320 - 40 - 20 = 260.
        int headerHeight = 30;
        if (hasTitleImage) {
            headerHeight = Math.max(headerHeight, Renderer.image.getHeight());
        }
        headerHeight = Math.max(headerHeight, minHeight);
        if (height == -1) {
            height = GameMIDlet.screenHeight;
        }
        if (width == -1) {
            width = GameMIDlet.screenWidth;
        }
        // Style 255 is stored, but only renderPanel reads style.
        setLayout(
            x, 
            headerHeight, 
            width, 
            Math.min(GameMIDlet.screenHeight - headerHeight - 20, height), 
            255,
            layout
        );
        SettingsStore.redrawBackground = true;
    }
    
    /**
     * color is the text colour. At level 1 the arguments are also copied into the public saved
     * fields and needsRedraw is raised.
     */
    public static void showPanel(int x, int y, int width, int height, int style, int layout, int color) {
        // At level 1, resetAll clears needsRedraw before it is raised again below, so after such a
        // call the saved copy holds the latest panel.
        resetAll();
        mode = PANEL;
        setLayout(
                x,
                y,
                width,
                height, 
                style, 
                layout
        );
        // Set after resetAll, which resets it to -1.
        Renderer.color = color;
        SettingsStore.redrawBackground = true;
        if (SettingsStore.level == 1) {
            savedX = x;
            savedY = y;
            savedWidth = width;
            savedHeight = height;
            savedStyle = style;
            savedLayout = layout;
            savedColor = color;
            needsRedraw = true;
        }
    }
    
    /**
     * Leaves mode 0, so later frames draw nothing until another show call.
     */
    public static void reset() {
        resetAll();
        SettingsStore.redrawBackground = true;
    }
    
    public static void setItem(int index, Image image, String text, int style) {
        // Calls made outside list mode are ignored.
        if (mode == LIST) {
            if (image != null) {
                maxImageHeight = Math.max(maxImageHeight, image.getHeight());
                maxImageWidth = Math.max(maxImageWidth, image.getWidth());
            }
            // itemCount grows by one for each index past the current count, not to index + 1.
            // Items must therefore be set from 0 upward without gaps, because renderList reads
            // only the first itemCount items.
            if (index + 1 > itemCount) {
                itemCount++;
            }
            itemImages[index] = image;
            // The wrap width is the list width less two 8 px margins and the widest image so far,
            // e.g. 240 - 16 - 20 = 204; an item set before a wider image keeps its earlier wrap.
            itemLines[index] = wrapText(
                text, 
                width - 8 * 2 - maxImageWidth, 
                normalFont
            );
            itemStyles[index] = style;
        }
    }
    
    public static void setText(String text) {
        // 24 px is kept for the two 12 px arrows, plus two margins; e.g. a height of 260 leaves
        // 220 px, which with a 16 px font allows 13 lines per page.
        int contentHeight = height - (24 + 8 * 2);
        int maxLines = contentHeight / normalFont.getHeight();
        // Wraps to textWidth, so a show method that calls setLayout must come first.
        textLines = wrapLines(
            text, 
            maxLines, 
            textWidth, 
            normalFont
        );
        
        int lineLength = 0;
        for (int i = 0; i < textLines.length; i++) {
            if (textLines[i].length > lineLength) {
                lineLength = textLines[i].length;
            }
        }
        maxLineLength = lineLength;
        int marginX = 24 + 8 * 2;
        int marginY = normalFont.getHeight() * maxLineLength + marginX;
        // Only text with more than one page scrolls; a single page is at its end at once.
        if (textLines.length > 1) {
            scrollable = true;
            scrollOffset = 0;
        } else {
            pageEnd = true;
        }
        SettingsStore.redrawBackground = true;
        if (SettingsStore.level == 1) {
            lastText = text;
        }
    }
    
    /**
     * offset counts pages and is clamped to the valid range; e.g. with 3 pages, adding 1 on page 2
     * stays at 2 and sets pageEnd. The list selection reaches renderList only through the copy
     * from SettingsStore.selectedItem below, which runs even when the text is not scrollable.
     */
    public static void scroll(int offset) {
        if (scrollable) {
            scrollOffset += offset;
            scrollOffset = Math.max(0, scrollOffset);
            scrollOffset = Math.min(textLines.length - 1, scrollOffset);
            pageEnd = scrollOffset == textLines.length - 1;
        }
        SettingsStore.redrawBackground = true;
        selectedIndex = SettingsStore.selectedItem;
    }
    
    public static boolean isAtEnd() {
        return pageEnd;
    }
    
    /**
     * Text id -2 gives an empty title and a centred image. -1 leaves titleLines as they are, which
     * is null after resetAll. Any other id wraps that string resource in bold to the screen width
     * less 40 px.
     */
    private static void setHeader(Image image, int textId) {
        Renderer.image = image;
        hasTitleImage = false;
        if (textId == -2) {
            int contentWidth = GameMIDlet.screenWidth - 24 - 8 * 2;
            titleLines = new String[] { "" };
            hasTitleImage = true;
        } else if (textId != -1) {
            int contentWidth = GameMIDlet.screenWidth - 24 - 8 * 2;
            titleLines = wrapText(
                ResourceLoader.getString(textId), 
                contentWidth, 
                boldFont
            );
        }
        SettingsStore.redrawBackground = true;
    }
    
    /**
     * The width is clipped to the screen's right edge first; textWidth is then derived from it as
     * the width less two 8 px margins.
     */
    private static void setLayout(int x, int y, int width, int height, int style, int layoutMode) {
        Renderer.left = x;
        Renderer.top = y;
        Renderer.width = width;
        Renderer.height = height;
        Renderer.style = style;
        Renderer.layoutMode = layoutMode;
        Renderer.width = Math.min(Renderer.width, GameMIDlet.screenWidth - Renderer.left);
        textWidth = Renderer.width - 8 * 2;
    }
    
    /**
     * Clears content and geometry, but not the fonts, colours, startTime or the saved fields.
     */
    private static void resetAll() {
        mode = 0;
        image = null;
        titleLines = null;
        pageEnd = false;
        scrollOffset = 0;
        itemCount = 0;
        selectedIndex = 0;
        itemImages = null;
        itemLines = null;
        itemStyles = null;
        maxImageHeight = 0;
        maxImageWidth = 0;
        textLines = null;
        textWidth = -1;
        left = -1;
        top = -1;
        width = -1;
        height = -1;
        style = -1;
        color = -1;
        scrollable = false;
        if (SettingsStore.level == 1) {
            needsRedraw = false;
        }
    }
    
    private static void renderList(Graphics g) {
        // The header is drawn every frame; the list body is drawn only on frames where changed is
        // set.
        drawHeader(g);
        if (SettingsStore.changed) {
            int margin = 8;
            // Each row is as tall as a text line or the tallest image plus 2 px, whichever is
            // larger; each extra wrapped line adds one font height.
            int itemHeight = Math.max(normalFont.getHeight(), maxImageHeight + 2);
            g.setFont(normalFont);
            // Text starts after a margin, the image column and another margin; layout 1 centres it
            // instead.
            int textX = left + 8 * 2 + maxImageWidth;
            int imageX = left + margin;
            if (layoutMode == 1) {
                textX = left + (width >> 1);
            }
            // Keeps the list below the 30 px title strip, or below a centred title image. These
            // writes persist in the fields, and repeating them on later frames changes nothing.
            top = Math.max(top, 30);
            if (hasTitleImage) {
                top = Math.max(top, image.getHeight());
            }
            // 12 px above the rows is left for the upper scroll arrow.
            int listTop = top + 12 + margin;
            // Leaves 20 px free at the bottom of the screen.
            height = Math.min(GameMIDlet.screenHeight - (top + 20), height);
            int visibleHeight = height - (24 + margin * 2);
            int visibleCount = visibleHeight / itemHeight;
            // The number of rows kept above the selection when centring it; e.g. 10 visible rows
            // give 4.
            int halfVisibleCount = visibleCount - 1 >> 1;
            // imageY and textY centre the image and the text vertically within the first row of an
            // item.
            int imageY = itemHeight - maxImageHeight >> 1;
            int textY = itemHeight - normalFont.getHeight() >> 1;
            int topY = itemHeight;
            int totalHeight = 0;
            int shownCount = 0;
            int totalItemCount = 0;
            // First pass: topY becomes the pixel offset of the selected item, and totalHeight the
            // height of the whole list.
            for (int i = 0; i < itemCount; i++) {
                String[] lines = itemLines[i];
                if (i == selectedIndex) {
                    topY = totalHeight;
                }
                if (i < selectedIndex) {
                    totalItemCount += lines.length;
                }
                totalHeight += itemHeight + normalFont.getHeight() * (lines.length - 1);
            }
            // The view starts halfVisibleCount rows above the selection, clamped so it neither
            // passes the top nor leaves space after the last item. E.g. with 12 one-line items of
            // 20 px, 10 visible and item 7 selected, topY = 140 - 80 = 60, which is capped at 240
            // - 200 = 40, so drawing starts 40 px above listTop.
            topY = topY - halfVisibleCount * itemHeight;
            boolean topScrollable = false;
            boolean bottomScrollable = false;
            int y = listTop - Math.max(0, Math.min(topY, totalHeight - visibleCount * itemHeight));
            for (int i = 0; i < itemCount; i++) {
                String[] items = itemLines[i];
                if (i == selectedIndex) {
                    // The selection bar uses colors[7], or black when menuState is 1, where the
                    // background is white.
                    g.setColor(colors[7]);
                    if (GameMIDlet.getInstance().menuState == 1) {
                        g.setColor(0);
                        g.fillRect(
                            left + margin, 
                            y, 
                            width - margin * 2, 
                            itemHeight + normalFont.getHeight() * (items.length - 1)
                        );
                    } else {
                        g.fillRect(
                            left + margin, 
                            y, 
                            width - margin * 2, 
                            itemHeight + normalFont.getHeight() * (items.length - 1)
                        );
                    }
                }
                // Style 2 items keep colors[6] even when selected. Other items use colors[3], or
                // colors[8] when selected, with black and white replacing these when menuState is
                // 1.
                if (itemStyles[i] == 2) {
                    g.setColor(colors[6]);
                } else {
                    g.setColor(colors[3]);
                    if (GameMIDlet.getInstance().menuState == 1) {
                        g.setColor(0);
                    }
                    if (i == selectedIndex) {
                        g.setColor(colors[8]);
                        if (GameMIDlet.getInstance().menuState == 1) {
                            g.setColor(0xFFFFFF);
                        }
                    }
                }
                int anchor = 17;
                if (layoutMode == 0) {
                    anchor = 20;
                }
                for (int j = 0; j < items.length; j++) {
                    // A line is drawn only if a full row height fits inside the visible band. A
                    // skipped line raises the upper arrow if its item is above the selection, and
                    // the lower arrow otherwise.
                    if (y >= listTop && y + itemHeight <= listTop + visibleHeight) {
                        if (itemImages[i] != null && j == 0) {
                            int imageX2 = 0;
                            if (layoutMode == 1) {
                                int textWidth = 0;
                                for (int k = 0; k < items.length; k++) {
                                    textWidth = Math.max(textWidth, normalFont.stringWidth(items[k]));
                                }
                                // In centred layout the image sits one margin left of the item's
                                // widest line, so the shift is taken from imageX.
                                imageX2 = textX - (maxImageWidth + margin + (textWidth >> 1)) - imageX;
                            }
                            g.drawImage(
                                itemImages[i], 
                                imageX + imageX2, 
                                y + imageY, 
                                Graphics.TOP | Graphics.LEFT
                            );
                        }
                        g.drawString(items[j], textX, y + textY, anchor);
                    } else {
                        if (i < selectedIndex) {
                            topScrollable = true;
                        } else {
                            bottomScrollable = true;
                        }
                    }
                    // Wrapped lines step down by the font height, and the item then steps down by
                    // a row, matching the height totalled in the first pass.
                    if (j < items.length - 1) {
                        y += normalFont.getHeight();
                    }
                }
                y += itemHeight;
            }
            if (topScrollable) {
                // Centres the 12 px arrow; the upper arrow uses the strip's first frame and the
                // lower arrow its second.
                drawDownArrow(g, left + width / 2 - 6, top + margin, true);
            }
            if (bottomScrollable) {
                drawUpArrow(g, left + width / 2 - 6, top + height - 12 - margin, false);
            }
        }
    }
    
    private static void renderImageDialog(Graphics g) {
        // The body follows the header, so a top moved by drawHeader applies on the same frame.
        drawHeader(g);
        if (SettingsStore.changed) {
            drawText(g, false);
        }
    }
    
    private static void renderPanel(Graphics g) {
        if (SettingsStore.changed) {
            int endX = left + width;
            int endY = top + height;
            g.setClip(left, top, endX, endY);
            // Style 0 draws the text with no fill or border; any other style fills with colors[5]
            // and outlines with colors[9].
            if (style != 0) {
                g.setColor(colors[5]);
                g.fillRect(left, top, width, height);
                g.setColor(colors[9]);
                g.drawLine(left, top, endX, top);
                g.drawLine(endX, top, endX, endY);
                g.drawLine(left, endY, endX, endY);
                g.drawLine(left, top, left, endY);
            }
            // true lets the last page show the strip's third arrow frame.
            drawText(g, true);
        }
    }
    
    private static void drawHeader(Graphics g) {
        // menuState 1 and 2 replace the title strip with a white screen, which is repainted only
        // on changed frames.
        if (GameMIDlet.getInstance().menuState == 2 
                || GameMIDlet.getInstance().menuState == 1) {
            if (SettingsStore.changed) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                if (GameMIDlet.getInstance().menuState == 2) {
                    // menuState 2 sets the body text colour to black and draws the image above the
                    // text. Setting top to the image's lower edge puts the body drawn by drawText
                    // below the image; setText must already have run, because textLines is read
                    // here.
                    color = 0;
                    // E.g. screenHeight 320 gives startY 150; 4 lines of 16 px lift it by 32, so
                    // the image centre is at 118.
                    int startY = GameMIDlet.screenHeight - 20 >> 1;
                    int textHeight = normalFont.getHeight() * textLines.length >> 1;
                    int imageY = startY - textHeight;
                    g.drawImage(
                        image, 
                        GameMIDlet.screenWidth >> 1, 
                        imageY, 
                        Graphics.HCENTER | Graphics.VCENTER
                    );
                    top = imageY + (image.getHeight() >> 1);
                }
            }
        } else {
            int titleCy = 30;
            int y = 0;
            // Centres bold text vertically in the 30 px strip; with no image, the same value also
            // serves as the left inset, e.g. a 20 px font gives 5.
            int topImageY = titleCy - boldFont.getHeight() >> 1;
            int textX = topImageY;
            int titleY = y;
            if (image != null) {
                if (hasTitleImage) {
                    g.drawImage(image, GameMIDlet.screenWidth / 2 - image.getWidth() / 2, 1,
                                Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(image, 1, 1, Graphics.TOP | Graphics.LEFT);
                }
                // With an image, the title text starts at x 26.
                textX = 26;
            }
            if (titleLines != null) {
                g.setColor(colors[0]);
                g.setFont(boldFont);
                if (titleLines.length > 1) {
                    if (startTime == 0L) {
                        startTime = System.currentTimeMillis();
                    }
                    // Each title line is shown for 1.5 s, the last 0.5 s of which scroll to the next one
                    int moveTime = 500;
                    int animTime = (int) (System.currentTimeMillis() - startTime) % (1500 * titleLines.length + 500);
                    int textIndex = animTime / 1500;
                    int textTimer = animTime % 1500;
                    if (textIndex < titleLines.length) {
                        textTimer -= 1000;
                    } else {
                        textIndex = -1;
                    }
                    
                    int clipWidth = GameMIDlet.screenWidth - 27;
                    int clipHeight = 30;
                    
                    // The caller's clip is saved so the title can be clipped to its strip and the
                    // clip put back afterwards.
                    int oldClipX = g.getClipX();
                    int oldClipY = g.getClipY();
                    int oldClipWidth = g.getClipWidth();
                    int oldClipHeight = g.getClipHeight();
                    
                    g.setClip(textX, titleY, clipWidth, clipHeight);
                    
                    String aboveText = null;
                    if (textIndex >= 0) {
                        aboveText = titleLines[textIndex];
                    }
                    if (textTimer < 0) {
                        if (aboveText != null) {
                            g.drawString(aboveText, textX, titleY + topImageY, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        String belowText = null;
                        if (textIndex + 1 < titleLines.length) {
                            belowText = titleLines[textIndex + 1];
                        }
                        // offset runs from 0 to 30 over the 500 ms, moving the current line up and
                        // out while the next rises into its place.
                        int offset = clipHeight * textTimer / moveTime;
                        if (aboveText != null) {
                            g.drawString(aboveText, textX, titleY + topImageY - offset,
                                         Graphics.TOP | Graphics.LEFT);
                        }
                        if (belowText != null) {
                            g.drawString(belowText, textX, titleY + topImageY + clipHeight - offset,
                                         Graphics.TOP | Graphics.LEFT);
                        }
                        // While a line is moving, changed is set, so renderList or drawText also
                        // draws the body on this frame.
                        SettingsStore.redrawBackground = true;
                        SettingsStore.changed = true;
                    }
                    g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
                } else {
                    g.drawString(titleLines[0], textX, titleY + topImageY, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (SettingsStore.changed) {
                
            }
        }
    }
    
    /**
     * Requires setText to have run since the last show call; it draws only the lines of page
     * scrollOffset.
     */
    private static void drawText(Graphics g, boolean useBorders) {
        int i;
        int fontColor;
        int x1 = left;
        int x2 = left + width;
        int x3 = left + width / 2;
        int y1 = top;
        int y2 = top + height;
        int margin = 8;
        int top = y1 + margin;
        int lineOffsetY = normalFont.getHeight();
        int endX = x1 + margin;
        int index = y2 - lineOffsetY;
        if (color == -1) {
            fontColor = colors[3];
            g.setColor(fontColor);
        } else {
            fontColor = color;
            g.setColor(fontColor);
        }
        g.setFont(normalFont);
        // When earlier pages exist, the strip's first arrow frame is drawn near the top; the clip
        // is replaced just below, so false is enough.
        if (scrollable && scrollOffset > 0) {
            drawDownArrow(
                g, 
                x3 - 6, 
                y1 + 2, 
                false
            );
        }
        // Text begins 20 px below the top of the area: an 8 px margin plus 12 px for that arrow.
        top += 12;
        index -= 16;
        
        g.setClip(
            x1, 
            y1, 
            x2, 
            y2
        );
        int endX2 = x3;
        for (i = 0; i < textLines[scrollOffset].length; i++) {
            if (layoutMode == 1) {
                g.drawString(
                    textLines[scrollOffset][i], 
                    endX2, 
                    top, 
                    Graphics.TOP | Graphics.HCENTER
                );
            } else {
                g.drawString(
                    textLines[scrollOffset][i], 
                    endX, 
                    top, 
                    Graphics.TOP | Graphics.LEFT
                );
            }
            top += lineOffsetY;
        }
        // On the last page only panels draw an arrow, using the strip's third frame; earlier pages
        // of scrollable text get the second frame.
        if (pageEnd) {
            if (useBorders) {
                drawUpArrow(g, x3 - 6, y2 - 12 - 1, true);
            }
        } else if (scrollable) {
            drawUpArrow(
                g, 
                x3 - 6, 
                y2 - 12 - 1, 
                false
            );
        }
        // Resets the clip so later drawing is not confined to this area.
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
    }
    
    /**
     * arrowImage is read as a vertical strip of 12 px frames, and this method shows the first.
     * With setDefaultClip false, the clip stays on the arrow for the caller to reset.
     */
    public static void drawDownArrow(Graphics g, int x, int y, boolean setDefaultClip) {
        g.setClip(x, y, 12, 12);
        g.drawImage(arrowImage, x, y, Graphics.TOP | Graphics.LEFT);
        if (setDefaultClip) {
            g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        }
    }
    
    /**
     * isStatic picks the strip's third frame by shifting the image up 24 px, and otherwise the
     * second frame by shifting it 12 px; the 12 px clip shows only that frame.
     */
    public static void drawUpArrow(Graphics g, int x, int y, boolean isStatic) {
        if (isStatic) {
            int imageY = y - 24;
            g.setClip(x, y, 12, 12);
            g.drawImage(arrowImage, x, imageY, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setClip(x, y, 12, 12);
            g.drawImage(arrowImage, x, y - 12, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
    }
    
    public static String[] wrapText(String text, int width, Font font) {
        // With no line limit every line lands on one page, so the first page holds the whole
        // wrapped text.
        return wrapLines(text, -1, width, font)[0];
    }
    
    // Splits the text into pages of lines; the markers "\\n" end a line and "\\p" end a page
    public static String[][] wrapLines(String text, int maxLines, int width, Font font) {
        // The markers are the two-character sequences backslash-n and backslash-p, not control
        // characters; words are split only at ASCII spaces.
        int textLen = text.length();
        Vector lines = new Vector();
        Vector currentLine = null;
        int pos = 0;
        int lineCount = 0;
        int lineWidth = 0;
        int nextBreak = 0;
        int nextPara = 0;
        String line;
        do {
            boolean endPage = false;
            boolean endLine = false;
            boolean skipChar = false;
            boolean oneWordTooWide = false;
            if (currentLine == null) {
                if (maxLines != -1) {
                    currentLine = new Vector(maxLines);
                } else {
                    currentLine = new Vector();
                }
                lineCount = 0;
            }
            // Marker positions are searched for again only once pos has passed them.
            if (nextBreak <= pos) {
                nextBreak = text.indexOf("\\n", pos);
                if (nextBreak == -1) {
                    nextBreak = textLen;
                }
            }
            if (nextPara <= pos) {
                nextPara = text.indexOf("\\p", pos);
                if (nextPara == -1) {
                    nextPara = textLen;
                }
            }
            int lineStart;
            int endPos;
            int nextPos;
            // The segment ends at the nearer marker, or at the end of the text when neither marker
            // remains.
            if (nextPara < nextBreak) {
                lineStart = pos;
                endPos = nextPara;
                nextPos = nextPara + "\\p".length();
                endPage = true;
                endLine = true;
            } else if (nextBreak < nextPara) {
                lineStart = pos;
                endPos = nextBreak;
                nextPos = nextBreak + "\\n".length();
                endLine = true;
            } else {
                lineStart = pos;
                endPos = textLen;
                nextPos = textLen;
            }
            int nextSpace = text.indexOf(32, lineStart);
            if (nextSpace == -1) {
                nextSpace = textLen;
            }
            nextSpace = Math.min(nextSpace, endPos);
            int newWidth = lineWidth + font.substringWidth(text, pos, nextSpace - pos);
            int limit = -1;
            // Adds words while the text from pos to the next space stays strictly narrower than
            // width; limit is the last end that fits. E.g. with width 100 and 30 px words and 5 px
            // spaces, "aa bb" is 65 px and fits, while "aa bb cc" is 100 px and does not, so the
            // line is "aa bb".
            while (newWidth < width && nextSpace != -1) {
                limit = nextSpace;
                if (limit == endPos) {
                    break;
                }
                nextSpace = text.indexOf(32, nextSpace + 1);
                if (nextSpace > endPos || nextSpace == -1) {
                    nextSpace = endPos;
                }
                newWidth = lineWidth + font.substringWidth(text, pos, nextSpace - pos);
            }
            if (limit == -1) {
                oneWordTooWide = true;
            } else if (limit < endPos) {
                endPos = limit;
                nextPos = limit + 1;
                endLine = true;
                endPage = false;
            }
            int endWidth = lineWidth + font.substringWidth(text, pos, endPos - pos);
            line = text.substring(pos, endPos);
            if (oneWordTooWide) {
                // Cut the word at the last character that still fits
                nextPos = pos;
                while (true) {
                    nextPos++;
                    String part = text.substring(pos, nextPos);
                    if (font.stringWidth(part) < width) {
                        line = part;
                        if (nextPos < textLen) {
                            continue;
                        }
                    } else {
                        nextPos--;
                    }
                    endLine = true;
                    break;
                }
            }
            // A line that has not ended carries its width into the next pass; ending a line resets
            // the width to 0.
            lineWidth = endWidth;
            if (endLine) {
                currentLine.addElement(line);
                line = null;
                lineCount++;
                lineWidth = 0;
                // A page also closes after maxLines lines.
                if (maxLines != -1 && lineCount >= maxLines) {
                    endPage = true;
                }
            }
            if (endPage) {
                lines.addElement(currentLine);
                currentLine = null;
            }
            if (skipChar) {
                nextPos++;
            }
            pos = nextPos;
        } while (pos < textLen);
        // Text after the last marker is not ended inside the loop, so its line and the open page
        // are added here.
        if (currentLine != null) {
            if (line != null) {
                currentLine.addElement(line);
                line = null;
            }
            lines.addElement(currentLine);
        }
        // The Vectors are copied out into the String[][] result.
        String[][] result = new String[lines.size()][];
        for (int i = 0; i < lines.size(); ++i) {
            Vector v = (Vector)lines.elementAt(i);
            String[] strings = new String[v.size()];
            for (int j = 0; j < strings.length; ++j) {
                strings[j] = (String)v.elementAt(j);
            }
            result[i] = strings;
        }
        return result;
    }
}
