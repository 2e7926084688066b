/*
 * Lays out, scrolls and draws a list of rows, and turns keys into events for its owner. create
 * must run first: it sizes the parallel per-row arrays that the setters fill. handleKey stores at
 * most one pending event, and update hands it over once and clears it, so the owner feeds keys and
 * then polls update each tick. draw measures every row with row(null, ...) to get the content
 * height and the selected row's span, moves scroll to keep the selection in view, then draws the
 * rows again, clipped between the title and the bottom margin. heldKey and the indicator sprites
 * are static and shared by every panel.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A panel: a menu (kind 0, its items are chosen), a text page (kind 1) or a popup (kind 2, a page
 * in a box). It has a title line, rows of text, pictures, items and value rows, and the soft-key
 * buttons it shows. Keys go in through handleKey(int, int); what happened comes out of update(int).
 */
public class Panel
{

    /** Background colour. */
    public int background = 0x1d3f73;
    /** An animated sprite shown on the panel, or null. */
    public Sprite animation;
    /** The selected row. */
    public int selectedRow;
    /** The panel's width and height, as setSize(int, int) set them. */
    public int width;
    public int height;
    /**
     * Shared by all panels and set through setIndicators; draw skips an indicator that is null.
     */
    private static Sprite upIndicator;
    private static Sprite downIndicator;
    /** '2' or '8' while held, else 0. */
    private static int heldKey;
    /**
     * Only kind 2 changes drawing: it adds an outline and keeps just 2 px free at the bottom
     * instead of a text line.
     */
    private int kind;
    /**
     * Bit 1 centres text rows, icon-only rows and the title's counterpart checks; bit 2 centres
     * the rows vertically when they all fit in the view.
     */
    private int align;
    /** Per row: -1 never set, 0 item, 1 text or picture, 2 value. */
    int rowKind[];
    String rowText[];
    private Sprite rowIcon[];
    /**
     * The number reported as {1, target} when the row is chosen or its value changes.
     */
    private int rowTarget[];
    /**
     * rowValue and rowMax matter only for kind 2 rows, drawn as rowMax boxes with the first
     * rowValue filled.
     */
    private int rowValue[];
    private int rowMax[];
    private String title;
    private Image titleImage;
    private Sprite titleSprite;
    private int titleAlign;
    /** The button on the left (0) and right (1) soft key, or -1. */
    private int button[] = {
        -1, -1
    };
    private int color = 0xffffff;
    private int selectedColor = 0xffff00;
    /** Pixels scrolled down. */
    private int scroll;
    /** {1, target} an item chosen or a value changed, {0, button} a button; null for none. */
    private int event[];

    /**
     * Starts the panel anew: kind 0 menu, 1 text page, 2 popup; rows; align as Graphics anchors
     * (0 left/top, 1 HCENTER, 3 HCENTER|VCENTER).
     */
    public void create(int kind, int rows, int align)
    {
        this.kind = kind;
        this.align = align;
        // Every array is replaced, so rows set before are lost; -1 marks rows never set, which
        // take no space in draw.
        rowKind = new int[rows];
        for(int r = 0; r < rows; r++)
            rowKind[r] = -1;
        rowText = new String[rows];
        rowIcon = new Sprite[rows];
        rowTarget = new int[rows];
        rowValue = new int[rows];
        rowMax = new int[rows];
        // Row 0 is selected even if it is not an item; reset() moves the selection to the first
        // item.
        selectedRow = 0;
        scroll = 0;
    }

    /**
     * The title line: a text, an image, or both.
     */
    public void setTitle(String title, Image img, int align)
    {
        this.title = title;
        titleImage = img;
        // Clears any sprite title, so only the text and image draw.
        titleSprite = null;
        titleAlign = align;
    }

    /**
     * The title line with an animated sprite.
     */
    public void setTitle(String title, Sprite sprite, int align)
    {
        this.title = title;
        // Clears any image title, so only the text and sprite draw.
        titleImage = null;
        titleSprite = sprite;
        titleAlign = align;
    }

    /**
     * Sets a row: kind 0 an item that reports target when chosen, kind 1 text (null is an empty
     * line).
     */
    public void setRow(int row, int kind, String text, int target)
    {
        setRow(row, kind, text, null, target);
    }

    /**
     * Sets a row with an icon; kind 1 with no text is a picture.
     */
    public void setRow(int row, int kind, String text, Sprite icon, int target)
    {
        // row must be below the row count given to create, else the array store throws.
        rowKind[row] = kind;
        rowText[row] = text;
        rowIcon[row] = icon;
        rowTarget[row] = target;
    }

    /**
     * Sets a value row: '4' and '6' lower and raise value within 0..max and report target.
     */
    public void setValueRow(int row, String text, Sprite icon, int value, int max, int target)
    {
        setRow(row, 2, text, icon, target);
        // Stored as given; only changes made by keys are kept within 0..max.
        rowValue[row] = value;
        rowMax[row] = max;
    }

    /**
     * Sets a value row's value.
     */
    public void setValue(int row, int value)
    {
        rowValue[row] = value;
    }

    /**
     * A value row's value.
     */
    public int value(int row)
    {
        return rowValue[row];
    }

    /**
     * Puts button (an id registered with MainCanvas) on side 0 (left) or 1 (right).
     */
    public void setButton(int button, int side)
    {
        // side must be 0 or 1; -1 leaves that soft key without a button the next time show() runs.
        this.button[side] = button;
    }

    /**
     * The panel's size; text wraps to the width.
     */
    public void setSize(int w, int h)
    {
        width = w;
        height = h;
    }

    /**
     * The panel comes on screen: its buttons become the soft keys.
     */
    public void show()
    {
        MainCanvas.clearSoftKeys();
        for(int side = 0; side < 2; side++)
            if(button[side] != -1)
                MainCanvas.showButton(button[side], side);

        // An event from keys handled before the panel was shown is dropped, so it cannot fire as
        // soon as the panel appears.
        event = null;
    }

    /**
     * Selects the first item and scrolls to the top.
     */
    public void reset()
    {
        selectedRow = 0;
        // Scans from the last row down to row 0, so the last assignment wins and leaves the lowest
        // selectable row; with none, selectedRow stays 0.
        for(int r = rowKind.length - 1; r >= 0; r--)
            if(selectable(r))
                selectedRow = r;

        scroll = 0;
    }

    /**
     * The text colours, normal and selected.
     */
    public void setColors(int color, int selectedColor)
    {
        this.color = color;
        this.selectedColor = selectedColor;
    }

    private boolean selectable(int row)
    {
        // Rows outside the arrays count as not selectable, so callers can pass r = -1 or r =
        // length without an index error.
        return row >= 0 && row < rowKind.length && (rowKind[row] == 0 || rowKind[row] == 2);
    }

    private boolean hasItems()
    {
        // A panel with no item or value row behaves as a text page: '2' and '8' scroll it by
        // pixels and no row is highlighted.
        for(int r = 0; r < rowKind.length; r++)
            if(selectable(r))
                return true;

        return false;
    }

    /**
     * A key: action 0 pressed ('2'/'8' select or scroll, '4'/'6' change a value row, '5' chooses,
     * or acts as the left button where there are no items), 1 released, 3 a button (button 0
     * chooses the selected item, any other is reported).
     */
    public void handleKey(int key, int action)
    {
        // Any release clears the held key, whichever key it was.
        if(action == 1)
        {
            heldKey = 0;
            return;
        }
        // Button 0 chooses the selected row when it is selectable; any other button, or 0 with
        // nothing selectable, is reported as {0, key}.
        if(action == 3)
        {
            if(key == 0 && selectable(selectedRow))
                event = new int[] {
                    1, rowTarget[selectedRow]
                };
            else
                event = new int[] {
                    0, key
                };
            return;
        }
        // Actions other than 0, 1 and 3 are ignored.
        if(action != 0)
            return;
        // The digit is compared by character code: 50 is '2', 56 '8', 52 '4', 54 '6', 53 '5'.
        int k = MainCanvas.keyDigit(key);
        if(k == 50 || k == 56)
        {
            heldKey = k;
            int step = k == 50 ? -1 : 1;
            // Scroll is only floored at 0 here; draw clamps it to the end of the content.
            if(!hasItems())
                scroll = Math.max(0, scroll + step * Font.getDefaultFont().getHeight());
            // Searches from the next row in the direction of step for a selectable row and stops
            // at the first one; at the first or last item nothing changes. For example rows {text,
            // item, text, item} with row 1 selected: '8' skips row 2 and selects row 3.
            for(int r = selectedRow + step; hasItems() && r >= 0 && r < rowKind.length; r += step)
                if(selectable(r))
                {
                    selectedRow = r;
                    break;
                }

        } else
        if((k == 52 || k == 54) && selectable(selectedRow) && rowKind[selectedRow] == 2)
        {
            // '4' lowers and '6' raises the value; a result outside 0..max is dropped and reports
            // nothing. For example value 3 of max 3 with '6' gives 4, so no event.
            int value = rowValue[selectedRow] + (k == 52 ? -1 : 1);
            if(value >= 0 && value <= rowMax[selectedRow])
            {
                rowValue[selectedRow] = value;
                event = new int[] {
                    1, rowTarget[selectedRow]
                };
            }
        } else
        if(k == 53)
            if(hasItems())
            {
                // Only item rows report on '5'; a selected value row ignores it. With no items,
                // '5' reports the left button instead, if one is set.
                if(rowKind[selectedRow] == 0)
                    event = new int[] {
                        1, rowTarget[selectedRow]
                    };
            } else
            if(button[0] != -1)
                event = new int[] {
                    0, button[0]
                };
    }

    /**
     * Animates the panel's sprites by dt ms and gives, once, what happened since the last call:
     * {1, target} an item chosen or a value changed, {0, button} a button; else null.
     */
    public int[] update(int dt)
    {
        if(animation != null)
            animation.advance(dt);
        if(titleSprite != null)
            titleSprite.advance(dt);
        // A second key before update overwrites the first event; after the handover, calls give
        // null until another key makes one.
        int happened[] = event;
        event = null;
        return happened;
    }

    /**
     * The lines of a text wrapped to width; a literal \n in it breaks the line.
     */
    private static Vector wrap(String text, Font font, int width)
    {
        Vector lines = new Vector();
        // No lines for null text, so the row's height then comes from its icon alone.
        if(text == null)
            return lines;
        int start = 0;
        // The <= lets an empty text, or one ending in the separator, still give a final empty
        // line; start passes length() only after the last paragraph. For example the four
        // characters a, backslash, n, b give the lines "a" and "b".
        while(start <= text.length())
        {
            // The separator is the two characters backslash and n, not a newline character.
            int stop = text.indexOf("\\n", start);
            String paragraph = text.substring(start, stop < 0 ? text.length() : stop);
            start = stop < 0 ? text.length() + 1 : stop + 2;
            StringBuffer line = new StringBuffer();
            int from = 0;
            while(from < paragraph.length())
            {
                int space = paragraph.indexOf(' ', from);
                String word = paragraph.substring(from, space < 0 ? paragraph.length() : space);
                from = space < 0 ? paragraph.length() : space + 1;
                // A line breaks only when it already holds a word, so a single word wider than
                // width still stands alone on its own line.
                if(line.length() > 0 && font.stringWidth(line.toString() + " " + word) > width)
                {
                    lines.addElement(line.toString());
                    line.setLength(0);
                }
                if(line.length() > 0)
                    line.append(' ');
                line.append(word);
            }
            lines.addElement(line.toString());
        }
        return lines;
    }

    /**
     * Draws row r with its top at y, or only measures it when g is null; gives its height.
     */
    private int row(Graphics g, int r, int x, int y, int w, Font font)
    {
        Sprite icon = rowIcon[r];
        int line = font.getHeight();
        int textX = x + 4;
        int textW = w - 8;
        // Text moves right of the icon only when both exist; an icon with no text is drawn as a
        // picture row.
        if(icon != null && rowText[r] != null)
        {
            textX += icon.width() + 4;
            textW -= icon.width() + 4;
        }
        // A value row keeps line - 2 px per box at its right; for example font height 14 and max 5
        // leave textW = w - 8 - 60.
        if(rowKind[r] == 2)
            textW -= rowMax[r] * (line - 2);
        Vector lines = wrap(rowText[r], font, textW);
        int height = Math.max(lines.size() * line, icon != null ? icon.height() : 0);
        // Item and value rows are at least one line tall even without text; text rows get no such
        // minimum.
        if(rowKind[r] != 1)
            height = Math.max(height, line);
        // Measuring mode for draw's layout pass, which needs the same height the drawing part
        // would use.
        if(g == null)
            return height;
        // Without items nothing is highlighted, even though selectedRow is 0.
        boolean selected = hasItems() && r == selectedRow;
        if(selected)
            fill(g, x, y, w, height, 0x3d6fc4);
        // Sprites draw at their hotspot, so y is the row's middle; the icon is centred only in an
        // icon-only row of a horizontally centred panel.
        if(icon != null)
            icon.draw(g, rowText[r] != null || (align & 1) == 0 ? x + 4 + icon.width() / 2 : x + w / 2, y + height / 2);
        g.setColor(selected ? selectedColor : color);
        // Only text rows follow the panel's centring; items and value rows stay at textX.
        boolean centred = (align & 1) != 0 && rowKind[r] == 1;
        for(int n = 0; n < lines.size(); n++)
            g.drawString((String)lines.elementAt(n), centred ? x + w / 2 : textX, y + n * line, (centred ? Graphics.HCENTER : Graphics.LEFT) | Graphics.TOP);

        for(int n = 0; rowKind[r] == 2 && n < rowMax[r]; n++)
        {
            int boxX = x + w - 4 - (rowMax[r] - n) * (line - 2);
            // drawRect with line - 5 covers the same line - 4 pixels as fillRect, since drawRect
            // spans its width plus one.
            if(n < rowValue[r])
                g.fillRect(boxX, y + 2, line - 4, line - 4);
            else
                g.drawRect(boxX, y + 2, line - 5, line - 5);
        }

        return height;
    }

    /**
     * Draws the panel at x, y: background, title, the visible rows, scroll indicators where rows
     * lie beyond (frame 1 while that key is held), and the animation.
     */
    public void draw(Graphics g, int x, int y)
    {
        Font font = Font.getDefaultFont();
        g.setFont(font);
        int line = font.getHeight();
        fill(g, x, y, width, height, background);
        if(kind == 2)
        {
            g.setColor(color);
            // width - 1 and height - 1 keep the right and bottom edges inside the panel.
            g.drawRect(x, y, width - 1, height - 1);
        }
        int top = y + 2;
        int titleX = (titleAlign & 1) != 0 ? x + width / 2 : x + 4;
        if(title != null || titleImage != null || titleSprite != null)
        {
            // The title is as tall as the tallest of its text line, image and sprite, and the rows
            // start 4 px below it.
            int titleH = title != null ? line : 0;
            if(titleImage != null)
            {
                g.drawImage(titleImage, titleX, top, ((titleAlign & 1) != 0 ? Graphics.HCENTER : Graphics.LEFT) | Graphics.TOP);
                titleH = Math.max(titleH, titleImage.getHeight());
            }
            if(titleSprite != null)
            {
                // Drawn at top plus half its height, which puts its top at top when its hotspot is
                // in its middle.
                titleSprite.draw(g, titleX, top + titleSprite.height() / 2);
                titleH = Math.max(titleH, titleSprite.height());
            }
            if(title != null)
            {
                g.setColor(color);
                g.drawString(title, titleX, top, ((titleAlign & 1) != 0 ? Graphics.HCENTER : Graphics.LEFT) | Graphics.TOP);
            }
            top += titleH + 4;
        }
        // A popup keeps a 2 px margin at the bottom; other kinds keep one text line plus 2 px.
        int bottom = y + height - (kind == 2 ? 2 : line + 2);
        int view = bottom - top;
        int total = 0;
        int selectedTop = 0;
        int selectedBottom = 0;
        // First pass: measures every set row to get the content height and the selected row's span
        // in content coordinates.
        for(int r = 0; r < rowKind.length; r++)
            if(rowKind[r] != -1)
            {
                if(r == selectedRow)
                    selectedTop = total;
                total += row(null, r, x, 0, width, font);
                if(r == selectedRow)
                    selectedBottom = total;
            }

        if(hasItems())
        {
            // Scroll follows the selection only on panels with items. For example view 100,
            // selected row spanning 90..120 and scroll 0: scroll becomes 20.
            if(selectedTop < scroll)
                scroll = selectedTop;
            if(selectedBottom > scroll + view)
                scroll = selectedBottom - view;
        }
        // When the content fits (total <= view) this gives 0, because the max with 0 wins over a
        // negative upper bound.
        scroll = Math.max(0, Math.min(scroll, total - view));
        // For example view 100 and total 60 move the rows down by 20.
        if((align & 2) != 0 && total < view)
            top += (view - total) / 2;
        // Rows partly scrolled out are cut at the view's edges; the max with 0 keeps the clip
        // height from going negative when the title fills the panel.
        g.setClip(x, top, width, Math.max(0, view));
        int rowY = top - scroll;
        for(int r = 0; r < rowKind.length; r++)
            if(rowKind[r] != -1)
                rowY += row(g, r, x, rowY, width, font);

        // The clip goes back to the whole screen for the indicators and anything drawn after the
        // panel.
        g.setClip(0, 0, MainCanvas.width(), MainCanvas.height());
        // The up indicator appears only when scrolled, the down one only while content lies below;
        // frame 1 shows while '2' or '8' is held.
        if(scroll > 0 && upIndicator != null)
        {
            upIndicator.setFrame(heldKey == 50 ? 1 : 0);
            upIndicator.draw(g, x + width / 2, top);
        }
        if(scroll < total - view && downIndicator != null)
        {
            downIndicator.setFrame(heldKey == 56 ? 1 : 0);
            downIndicator.draw(g, x + width / 2, bottom);
        }
        if(animation != null)
            animation.draw(g, x + width - 12, bottom - 12);
    }

    /**
     * Fills that rectangle with color.
     */
    public static void fill(Graphics g, int x, int y, int w, int h, int color)
    {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    /**
     * Sets the scroll indicator sprites.
     */
    public static void setIndicators(Sprite up, Sprite down)
    {
        upIndicator = up;
        downIndicator = down;
    }

    /**
     * Forgets the held key.
     */
    public static void forgetHeldKey()
    {
        heldKey = 0;
    }
}
