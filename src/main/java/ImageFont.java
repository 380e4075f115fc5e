/*
 * Draws text from a bitmap font: each string is an array of glyph indices loaded from a
 * per-language resource, and each index selects a cell of a font sheet image through the position
 * and width tables. The constructor loads the white and black sheets and a language, and every
 * draw call blits through the Graphics passed to it. Glyphs advance by their width, plus 1 pixel
 * in the wrapped, paged and byte forms, and wrapped text breaks after glyph 0 when the next run
 * would pass the right margin.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageFont {
	
    private Image fontImage = null;
    private Image fontBlackImage = null;
    /*
     * arrays for positions of glyphs in the image.
     */
    private int glyphX[] = {0, 22, 44, 66, 88, 110, 132, 154, 176, 0, 22, 44, 66, 88, 110, 132, 154, 176, 0, 22, 44, 66, 88, 110, 132, 154, 176, 0, 22, 44, 66, 88, 110, 132, 154, 176,
        0, 22, 44, 66, 88, 110, 132, 154, 176, 0, 22, 44, 66, 88, 110, 132, 154, 176, 0, 22, 44, 66, 88, 110, 132, 154, 176, 0, 22, 44, 66, 88, 110, 132, 154, 176,
        0, 22, 44, 66, 88, 110, 132, 154, 176, 0, 22, 44, 66, 88, 110, 132, 154, 176, 0, 22, 44, 66, 88, 110, 132, 154, 176, 0, 22, 44, 66, 88, 110, 132, 154, 176,
        0, 22, 44, 66, 88, 110, 132, 154, 176, 0, 22, 44, 66, 88, 110, 132, 154, 176, 0, 22, 44, 66, 88, 110, 132, 154, 176, 0, 22, 44, 66, 88, 110, 132, 154, 176,
        0, 22, 44, 66, 88, 110, 132, 154, 176, 0, 22, 44, 66, 88, 110, 132};
    
    /**
     * Together with glyphX, index i maps to column i % 9 and row i / 9 of a grid with 22-pixel
     * cells, so index 10 is at (22, 22); drawing takes a 16-pixel-high region glyphWidth[i] wide
     * from that corner.
     */
    private int glyphY[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 22, 22, 22, 22, 22, 22, 22, 22, 22, 44, 44, 44, 44, 44, 44, 44, 44, 44, 66, 66, 66, 66, 66, 66, 66, 66, 66,
        88, 88, 88, 88, 88, 88, 88, 88, 88, 110, 110, 110, 110, 110, 110, 110, 110, 110, 132, 132, 132, 132, 132, 132, 132, 132, 132, 154, 154, 154, 154, 154, 154, 154, 154, 154,
        176, 176, 176, 176, 176, 176, 176, 176, 176, 198, 198, 198, 198, 198, 198, 198, 198, 198, 220, 220, 220, 220, 220, 220, 220, 220, 220, 242, 242, 242, 242, 242, 242, 242, 242, 242,
        264, 264, 264, 264, 264, 264, 264, 264, 264, 286, 286, 286, 286, 286, 286, 286, 286, 286, 308, 308, 308, 308, 308, 308, 308, 308, 308, 330, 330, 330, 330, 330, 330, 330, 330, 330,
        352, 352, 352, 352, 352, 352, 352, 352, 352, 374, 374, 374, 374, 374, 374, 374};
    /*
     * array for widths of glyphs.
     */
    private int glyphWidth[] = {3,5,6,13,12,14,13,4,5,5,8,12,5,7,5,8,12,7,11,11,13,11,12,12,12,11,5,5,12,12,12,10,16,14,11,11,12,11,11,12,12,5,10,13,11,13,12,13,11,13,12,12,13,12,13,16,13,13,11,6,8,6,11,6,12,10,10,11,10,10,11,11,5,9,11,10,12,11,11,10,11,11,10,11,10,12,14,12,11,10,8,4,8,14,14,10,14,14,14,14,14,14,18,11,11,11,11,11,6,6,7,8,13,12,13,13,13,13,13,11,13,12,12,12,12,13,11,20,12,12,12,12,12,12,16,10,10,10,10,10,6,6,7,8,12,11,11,11,11,11,11,11,11,10,10,10,10,11,10,11};
    
    /**
     * One glyph-index array per string, 86 in all, filled by loadLanguage; the outer index is the
     * string number the drawing methods take.
     */
    private short strings[][] = null;
    /**
     * Target of all drawing; assigned only after the images and language are loaded.
     */
    private Graphics g = null;

    public ImageFont(Graphics g) {
        /*
         * load fonts.
         */
        strings = new short[86][];
        // A failed load is only logged and the image stays null; the per-glyph try blocks in
        // drawString, drawStringBlack and drawWrappedText then print each failed drawRegion
        // instead of stopping.
        try {
            fontImage = Image.createImage("/7s_Font.png");
            fontBlackImage = Image.createImage("/7s_Fontblack.png");
        } catch (Exception e) {
            System.out.println("ImageFont loading" + e);
        }
        // A stored language of -1 falls back to language 0.
        if (HighScoreStore.storedLanguage == -1) {
            loadLanguage(0);
        } else {
            loadLanguage(HighScoreStore.storedLanguage);
        }
        this.g = g;
    }
    
    public final void loadLanguage(int language) {
        try {
            InputStream is = null;
            // Any index other than 0 to 5 leaves is null, so the first readShort throws and is
            // caught below with the table unchanged.
            switch (language) {
                case 0:
                    is = this.getClass().getResourceAsStream("/7s_En.dat");
                    break;
                case 1:
                    is = this.getClass().getResourceAsStream("/7s_Sp.dat");             
                    break;
                case 2:
                    is = this.getClass().getResourceAsStream("/7s_Fr.dat");                  
                    break;
                case 3:
                    is = this.getClass().getResourceAsStream("/7s_De.dat");                   
                    break;
                case 4:
                    is = this.getClass().getResourceAsStream("/7s_It.dat");                   
                    break;
                case 5:
                    is = this.getClass().getResourceAsStream("/7s_Ge.dat");                   
                    break;
            }

            DataInputStream dis = new DataInputStream(is);
            // Scratch space for one string; a string over 1000 glyphs throws and ends loading
            // through the catch, leaving later strings from the previous language.
            short buffer[] = new short[1000];
            short symbol;
            int stringNo = 0;
            int glyphCount = 0;

            // The resource is a flat run of big-endian shorts holding 86 strings in order, each
            // ended by -1; for example 5, 12, -1 yields the two-glyph string {5, 12}.
            for (int i = 0; i < 86; i++) {
                glyphCount = 0;
                // A short of -1 is the terminator.
                while ((symbol = dis.readShort()) != -1) {
                    buffer[glyphCount] = symbol;
                    glyphCount++;
                }
                // An exact-size copy lets every drawing loop use length as the glyph count.
                strings[stringNo] = new short[glyphCount];
                System.arraycopy(buffer, 0, strings[stringNo], 0, glyphCount);
                stringNo++;
            }
            dis.close();
        } catch (Exception e) {
            System.out.println("loading strings error");
            e.printStackTrace();
        }

    }

    /**
     * draws specified string.
     *
     * @param stringNo index of string.
     * @param x x coordinate of string.
     * @param y y coordinate of string.
     */
    public final void drawString(int stringNo, int x, int y) {
        try {
            // Each glyph is drawn at x, then x advances by its width with no gap, the same sum
            // getStringWidth returns.
            for (int i = 0; i < strings[stringNo].length; i++) {
                short glyph = strings[stringNo][i];
                try {
                    g.drawRegion(fontImage, glyphX[glyph], glyphY[glyph], glyphWidth[glyph], 16, 0, x, y, 0);
                } catch (Exception e) {
                    System.out.println(e);
                }
                x += glyphWidth[glyph];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as drawString but from the black sheet, and with no outer catch, so a bad string index
     * throws to the caller.
     */
    public final void drawStringBlack(int stringNo, int x, int y) {
        for (int i = 0; i < strings[stringNo].length; i++) {
            short glyph = strings[stringNo][i];
            try {
                g.drawRegion(fontBlackImage, glyphX[glyph], glyphY[glyph], glyphWidth[glyph], 16, 0, x, y, 0);
            } catch (Exception e) {
                System.out.println(e);
            }
            x += glyphWidth[glyph];
        }
    }

    /**
     * Glyphs sit 1 pixel apart; after each glyph 0, if the following run would cross the margin,
     * the next line starts at x = 25 and 16 pixels lower, whatever the starting x was.
     */
    public final void drawWrappedText(int stringNo, int x, int y) {
        for (int i = 0; i < strings[stringNo].length; i++) {
            short glyph = strings[stringNo][i];
            try {
                g.drawRegion(fontImage, glyphX[glyph], glyphY[glyph], glyphWidth[glyph], 16, 0, x, y, 0);
            } catch (Exception e) {
                System.out.println(e);
            }
            x += glyphWidth[glyph] + 1;
       
            if (glyph == 0) {
                if (fitsOnLine(stringNo, i + 1, x) == false) {
                    x = 25;
                    y += 16;
                }
            }
        }
    }

    /**
     * Adds width plus 1 for each glyph from charId up to the string end, the next glyph 0 or glyph
     * 151, and reports whether the run ends left of screenWidth - 10; x = 200 with widths 12 and
     * 11 reaches 225, which fits a 240-pixel screen since 225 < 230.
     */
    private final boolean fitsOnLine(final int stringNo, int charId, int x) {
        while (charId < strings[stringNo].length && strings[stringNo][charId] != 0 && strings[stringNo][charId] != 151) {
            x += glyphWidth[strings[stringNo][charId]] + 1;
            charId++;
        }
        return x < Globals.screenWidth - 10;
    }

    /**
     * Matches drawString's layout with no gap, so it is 1 pixel per glyph short of
     * drawWrappedText's advance.
     */
    public final int getStringWidth(int stringNo) {
        int width = 0;
        for (int i = strings[stringNo].length - 1; i >= 0; i--) {
            width += glyphWidth[strings[stringNo][i]];
        }
        return width;
    }

    /**
     * Height in pixels of string 51 laid out from x: 16 for the first line plus 16 for each 0x97
     * glyph and each wrap after glyph 0, while glyph 301 adds no width; one 0x97 and one wrap give
     * 48.
     */
    public final int getWrappedHeight(int textID, int x) {
        int dy = 16;
        int glyph;
        int startX = x;
        for (int i = 0; i < strings[51].length; i++) {
            glyph = strings[51][i];
            if (glyph == 0x97) {
                x = startX;
                dy += 16;
                continue;
            } else if (glyph == 301) {
                continue;
            }
            x += glyphWidth[glyph] + 1;
       
            if (glyph == 0) {
                if (fitsOnLine(51, i + 1, x) == false) {
                    x = startX;
                    dy += 16;
                }
            }
        }
        return dy;
    }

    /**
     * Draws string 51 from line startLine on; returns false once the next line would pass the
     * limit, or true when every glyph is drawn, so a caller can tell that text remains for a later
     * page.
     */
    public final boolean drawPagedText(int textID, int x, int y, int maxY, int startLine) {
        int glyph;
        int dy = y;
        int dx = x;
        int i = 0;

        //start flipping pages;
        if (startLine > 0) {
            // Walks the same breaks as drawing without drawing; i ends just past the glyph that
            // closes the last skipped line, so startLine 2 stops after the second 0x97 or wrap.
            while (i < strings[51].length) {
                glyph = strings[51][i];
                if (glyph == 0x97) {
                    dx = x;
                    startLine--;
                    if (startLine <= 0) {
                        i++;
                        break;
                    }
                } else if (glyph == 301) {
                }//for new line. do nothing.
                else {
                    dx += glyphWidth[glyph] + 1;
                    if (glyph == 0) {
                        if (fitsOnLine(51, i + 1, dx) == false) {
                            dx = x;
                            startLine--;
                            if (startLine <= 0) {
                                i++;
                                break;
                            }
                        }
                    }
                }
                i++;
            }
        }
        // Drawing restarts at the left x and the top y, whatever column the skip reached.
        dx = x;

        //draw the text.
        while (i < strings[51].length) {
            glyph = strings[51][i];
            if (glyph == 0x97) {
                dx = x;
                dy += 16;
                // An explicit break stops once dy is within 10 pixels of maxY, while a wrap below
                // stops only once dy passes maxY.
                if ((maxY - 10) < dy) {
                    return false;
                }
                i++;
                continue;
            } else if (glyph == 301) {
                // Glyph 301 returns to the left edge without moving down or drawing.
                dx = x;
                i++;
                continue;
            }
            g.drawRegion(fontImage, glyphX[glyph], glyphY[glyph], glyphWidth[glyph], 16, 0, dx, dy, 0);
            dx += glyphWidth[glyph] + 1;
       
            if (glyph == 0) {
                if (fitsOnLine(51, i + 1, dx) == false) {
                    dx = x;
                    dy += 16;
                    if (maxY < dy) {
                        return false;
                    }
                }
            }
            i++;
        }
        return true;
    }

    /**
     * Right-aligns the number so its last digit ends at x: digits come least significant first,
     * each moving x left by its width plus 1 before drawing; 305 draws 5, 0, then 3, and the
     * do-while draws one 0 for 0.
     */
    public final void drawNumber(int intNumber, int x, int y) {
        /*
         * int numbers starts from 16th char.
         * 16 is offset.
         */
        int glyph;
        do {
            glyph = 16 + (intNumber % 10);
            intNumber /= 10;
            x -= glyphWidth[glyph] + 1;
            try {
                g.drawRegion(fontImage, glyphX[glyph], glyphY[glyph], glyphWidth[glyph], 16, 0, x, y, 0);
            } catch (Exception e) {
            }
        } while (intNumber > 0);
    }

    final void drawChar(byte glyph, int x, int y) {
        g.drawRegion(fontImage, glyphX[glyph], glyphY[glyph], glyphWidth[glyph], 16, 0, x, y, 0);
    }

    /**
     * Draws the first length byte glyphs 1 pixel apart; measureBytes gives the total advance for
     * the same arguments.
     */
    final void drawBytes(byte glyphs[], int x, int y, int length) {
        for (int i = 0; i < length; i++) {
            byte glyph = glyphs[i];
            g.drawRegion(fontImage, glyphX[glyph], glyphY[glyph], glyphWidth[glyph], 16, 0, x, y, 0);
            x += glyphWidth[glyph] + 1;
      
        }
    }

    final int measureBytes(byte glyphs[], int length) {
        int size = 0;
        for (int i = length - 1; i >= 0; i--) {
            // Includes the 1-pixel gap after every glyph, matching how far drawBytes moves x.
            size += glyphWidth[glyphs[i]] + 1;
        }
        return size;
    }
}
