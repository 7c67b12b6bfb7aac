/*
 * Static helpers shared by the game: clipped drawing with flips and rotations through the Nokia
 * DirectGraphics extension, outlined and wrapped text, translucent fills, random numbers and
 * resource loading. drawTileFromSheet and drawImage both lead into drawClipped, which clips to one
 * cell, draws the whole sheet offset so that cell lands on the target, then resets the clip to the
 * full screen. Resource reading has two paths: readText and wrapLines turn a UTF-8 resource into
 * lines that loadIntArray caches and parses, while loadLines undoes an XOR key and splits on '|'
 * for loadKeyValueTable. The anchor and random source are shared mutable statics.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameUtil {
   public static int transformMode = 3;
   /**
    * 20 is Graphics.TOP | Graphics.LEFT, so every draw call here positions by the top-left corner.
    */
   public static int anchor = 20;
   public static int index = 0;
   /**
    * Seeded from the clock, so sequences differ between runs; randomRange draws from it.
    */
   public static Random random = new Random(System.currentTimeMillis());
   public static int probePixel;

   static {
      initPixel();
   }

   private static String[] cachedLines = null;
   private static String cachedPath = null;

   /**
    * Reads the single pixel of a fresh 1x1 mutable image through getPixels and keeps its ARGB
    * value; runs once from the static initializer.
    */
   public static void initPixel() {
      probePixel = getPixels(Image.createImage(1, 1), 0, 0, 1, 1)[0];
   }

   /**
    * Draws the cellWidth x cellHeight cell at (srcX, srcY) of image so its transformed version
    * appears at (dstX, dstY). Transforms 0 and 4 draw unchanged, 1 flips vertically, 2 flips
    * horizontally, 3 rotates 180, 5 rotates 270 and 6 rotates 90 degrees, using the DirectGraphics
    * flip constants and degree values.
    */
   public static void drawClipped(Graphics g, Image image, int srcX, int srcY, int cellWidth, int cellHeight, int transform, int dstX, int dstY) {
      // Rotating by 90 or 270 swaps the cell's on-screen width and height, so transforms 5 and 6
      // clip with the sides exchanged. offsetMode 0 replaces the clip; any other value intersects
      // it with the clip already set.
      if (transform < 4) {
         if (RenderConfig.offsetMode == 0) {
            g.setClip(dstX, dstY, cellWidth, cellHeight);
         } else {
            g.clipRect(dstX, dstY, cellWidth, cellHeight);
         }
      } else if (RenderConfig.offsetMode == 0) {
         g.setClip(dstX, dstY, cellHeight, cellWidth);
      } else {
         g.clipRect(dstX, dstY, cellHeight, cellWidth);
      }

      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
      switch(transform) {
      case 1:
         directGraphics.drawImage(image, dstX - srcX, dstY - (image.getHeight() - cellHeight - srcY), anchor, 16384);
         break;
      case 2:
         // A flip mirrors the whole sheet, moving the cell's left edge from srcX to width -
         // cellWidth - srcX. Example: width 64, cellWidth 16, srcX 16 gives 32, so the sheet is
         // drawn at dstX - 32 and the mirrored cell lands on dstX.
         directGraphics.drawImage(image, dstX - (image.getWidth() - cellWidth - srcX), dstY - srcY, anchor, 8192);
         break;
      case 3:
         directGraphics.drawImage(image, dstX - (image.getWidth() - cellWidth - srcX), dstY - (image.getHeight() - cellHeight - srcY), anchor, 180);
         break;
      case 4:
      default:
         g.drawImage(image, dstX - srcX, dstY - srcY, anchor);
         break;
      case 5:
         directGraphics.drawImage(image, dstX - (image.getHeight() - cellHeight - srcY), dstY - srcX, anchor, 270);
         break;
      case 6:
         directGraphics.drawImage(image, dstX - srcY, dstY - (image.getWidth() - cellWidth - srcX), anchor, 90);
      }

      directGraphics = null;
      // Restores a full-screen clip whatever the caller had set before.
      g.setClip(0, 0, GameCanvas.SCREEN_W, GameCanvas.SCREEN_H);
   }

   /**
    * Returns w*h ARGB values row by row, with scanlength w.
    */
   public static int[] getPixels(Image image, int sx, int sy, int w, int h) {
      int[] pixels = new int[w * h];
      image.getRGB(pixels, 0, w, sx, sy, w, h);
      return pixels;
   }

   public static void drawTileFromSheet(Graphics g, Image image, int index, int tileWidth, int tileHeight, int transform, int x, int y) {
      // Tiles are numbered left to right, then top to bottom. Example: 64-pixel-wide sheet, 16x16
      // tiles, index 5: 4 columns, so column 1 and row 1, source (16, 16).
      int columns = image.getWidth() / tileWidth;
      drawClipped(g, image, index % columns * tileWidth, index / columns * tileHeight, tileWidth, tileHeight, transform, x, y);
   }

   public static void drawImage(Graphics g, Image image, int x, int y, int transform) {
      // Transform 0 skips clipping; any other value draws the whole image as one cell through
      // drawClipped.
      if (transform == 0) {
         g.drawImage(image, x, y, anchor);
      } else {
         drawClipped(g, image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y);
      }

   }

   /**
    * Returns null and prints the stack trace when the image can't be created, for example for a
    * missing path.
    */
   public static Image loadImage(String path) {
      Image image = null;

      try {
         image = Image.createImage(path);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return image;
   }

   /**
    * Breaks at each newline and wherever the run from the current line start through the current
    * character reaches maxWidth; that character then starts the next line. The appended newline
    * flushes the last line, so text ending in a newline yields a trailing empty line.
    */
   public static String[] wrapText(String inputText, int maxWidth, Font font) {
      int lastIndex = 0;
      int currentLine = 0;
      Vector lineList = new Vector();
      String paddedText = new StringBuffer().append(inputText).append('\n').toString();

      for(int i = 0; i < paddedText.length(); ++i) {
         boolean breakHere = false;
         if (paddedText.charAt(i) == '\n') {
            breakHere = true;
         } else {
            int substringWidth = font.substringWidth(paddedText, lastIndex, i - lastIndex + 1);
            if (substringWidth >= maxWidth) {
               breakHere = true;
            }
         }

         if (breakHere) {
            lineList.addElement(paddedText.substring(lastIndex, i));
            lastIndex = i;
            if (paddedText.charAt(i) == '\n') {
               ++lastIndex;
            }
         }
      }

      String[] lineArray = new String[lineList.size()];
      lineList.copyInto(lineArray);
      return lineArray;
   }

   /**
    * Empty parts are kept and the result is never null: "a,,b" gives ["a", "", "b"] and "" gives
    * [""].
    */
   public static final String[] splitString(String text, char delimiter) {
      int lastIndex = 0;
      Vector vec = new Vector();

      while(true) {
         int index = text.indexOf(delimiter, lastIndex);
         if (index == -1) {
            vec.addElement(text.substring(lastIndex));
            String[] partArray = new String[vec.size()];
            vec.copyInto(partArray);
            return partArray;
         }

         vec.addElement(text.substring(lastIndex, index));
         lastIndex = index + 1;
      }
   }

   public static void drawOutlinedString(Graphics g, String text, int x, int y, int textColor, int outlineColor) {
      // A negative outlineColor skips the outline. Otherwise the text is stamped at all eight
      // one-pixel neighbours first, and the main colour is drawn last so it sits on top.
      if (outlineColor >= 0) {
         g.setColor(outlineColor);
         g.drawString(text, x + 1, y - 1, anchor);
         g.drawString(text, x - 1, y + 1, anchor);
         g.drawString(text, x - 1, y - 1, anchor);
         g.drawString(text, x + 1, y + 1, anchor);
         g.drawString(text, x, y - 1, anchor);
         g.drawString(text, x, y + 1, anchor);
         g.drawString(text, x - 1, y, anchor);
         g.drawString(text, x + 1, y, anchor);
      }

      g.setColor(textColor);
      g.drawString(text, x, y, anchor);
   }

   public static void drawVerticalText(Graphics g, String text, int x, int y, int textColor, int outlineColor) {
      Font font = g.getFont();

      for(int i = 0; i < text.length(); ++i) {
         // One character per row, each row one font height lower than the last.
         drawOutlinedString(g, text.substring(i, i + 1), x, y + font.getHeight() * i, textColor, outlineColor);
      }

   }

   public static void fillRectAlpha(Graphics g, int argbColor, int x, int y, int width, int height) {
      // The clip is set before the alpha test and not restored, so it stays at this rectangle
      // after return, even when alpha is 0.
      g.setClip(x, y, width, height);
      int alpha = argbColor >>> 24;
      if (alpha == 0) {
         return;
      }

      // Example: 0x80FF0000 has alpha 128 and takes the polygon path, which blends using the full
      // ARGB value; alpha 255 uses an opaque fillRect with the low 24 bits.
      if (alpha == 255) {
         int rgb = argbColor & 16777215;
         g.setColor(rgb);
         g.fillRect(x, y, width, height);
      } else {
         DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
         int[] polyX = new int[]{x, x + width, x + width, x};
         int[] polyY = new int[]{y, y, y + height, y + height};
         directGraphics.fillPolygon(polyX, 0, polyY, 0, 4, argbColor);
         directGraphics = null;
         polyX = null;
      }

   }

   public static void collectGarbage() {
      System.gc();
      Runtime.getRuntime().freeMemory();
   }

   public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      // Edges are inclusive, so rectangles that only touch count: (0,0,10,10) and (10,0,5,5)
      // overlap because 10 <= 0 + 10.
      return y2 + h2 >= y1 && y2 <= y1 + h1 && x2 + w2 >= x1 && x2 <= x1 + w1;
   }

   /**
    * Reads to end of stream in 64-byte chunks and returns every byte read; the caller still owns
    * and closes inputStream.
    */
   public static byte[] readAll(InputStream inputStream) throws IOException {
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      int read = 0;
      int total = 0;
      byte[] buffer = new byte[64];

      while((read = inputStream.read(buffer)) != -1) {
         total += read;
         byteArrayOutputStream.write(buffer, 0, read);
      }

      byte[] bytes = byteArrayOutputStream.toByteArray();
      byteArrayOutputStream.close();
      return bytes;
   }

   public static void printError(Exception exception) {
      exception.printStackTrace();
   }

   public static void drawBox(Graphics g, int x, int y, int width, int height, int color, boolean filled) {
      g.setColor(color);
      if (filled) {
         g.fillRect(x, y, width, height);
      } else {
         g.drawRect(x, y, width, height);
      }

   }

   /**
    * Splits each line of the resource at its first '#' into key and value. One line without '#'
    * makes the whole result null; a resource with no lines gives an empty table.
    */
   public static String[][] loadKeyValueTable() {
      String[] lines = loadLines("/xybj.a");
      String[][] table = new String[lines.length][2];
      int index = 0;

      byte separator;
      for(separator = 0; index < lines.length; ++index) {
         separator = (byte)lines[index].indexOf("#");
         if (separator == -1) {
            break;
         }

         table[index][0] = lines[index].substring(0, separator);
         table[index][1] = lines[index].substring(separator + 1);
      }

      if (separator != -1 && index == lines.length) {
         lines = null;
         return table;
      } else {
         lines = null;
         table = null;
         return null;
      }
   }

   public static String[] loadLines(String path) {
      String text = null;

      try {
         // The resource is opened twice: the first pass only counts bytes so data can be sized
         // exactly, the second pass fills it.
         InputStream inputStream = "".getClass().getResourceAsStream(path);
         int length = 0;

         while(inputStream.read() != -1) {
            ++length;
         }

         inputStream.close();
         inputStream = null;
         byte[] data = new byte[length];
         inputStream = "".getClass().getResourceAsStream(path);
         inputStream.read(data);
         ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
         ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
         int keyStart = 4096;
         // the first byte is the XOR key for the rest of the data
         int key = byteArrayInputStream.read();

         // Every byte after the key is XORed with it; readUTF then reads the result as a
         // length-prefixed modified UTF-8 string.
         int b = byteArrayInputStream.read();
         do {
            if (b == 124) {
               byteArrayOutputStream.write(b ^ key);
            } else {
               byteArrayOutputStream.write(b & keyStart - 1 ^ key);
            }
         } while((b = byteArrayInputStream.read()) != -1);

         data = byteArrayOutputStream.toByteArray();
         byteArrayInputStream.close();
         byteArrayOutputStream.close();
         byteArrayInputStream = null;
         byteArrayOutputStream = null;
         ByteArrayInputStream textStream = null;
         DataInputStream dataInputStream = null;
         textStream = new ByteArrayInputStream(data);
         dataInputStream = new DataInputStream(textStream);
         text = dataInputStream.readUTF();
         dataInputStream.close();
         textStream.close();
         textStream = null;
         dataInputStream = null;
      } catch (Exception e) {
      }

      String content = text;
      String delimiter = "|";
      int start = 0;
      int index = 0;
      Vector vec = new Vector();
      int len = content.length();

      // Splits on '|'. A trailing '|' adds no empty part, because the loop ends once index reaches
      // len.
      while(index < len) {
         int found = content.indexOf(delimiter, index);
         if (found == -1) {
            vec.addElement(content.substring(start, content.length()));
            break;
         }

         index = found;
         vec.addElement(content.substring(start, index));
         ++index;
         start = index;
      }

      // the part before the first delimiter is skipped
      String[] entryArray = new String[vec.size() - 1];

      // Example: "h|a|b" splits into h, a, b and returns ["a", "b"].
      for(int i = 1; i < vec.size(); ++i) {
         entryArray[i - 1] = (String)vec.elementAt(i);
      }

      vec.removeAllElements();
      content = null;
      return entryArray;
   }

   public static final int randomRange(int min, int max) {
      // Dropping the sign bit makes the value non-negative before the modulo. Example: min 3, max
      // 5 gives nonNegative % 3 + 3, so 3 to 5 inclusive.
      int nonNegative = random.nextInt() >>> 1;
      return nonNegative % (max - min + 1) + min;
   }

   // parses the comma-separated numbers between '{' and '}' on the given line
   public static final int[] loadIntArray(String path, int index) {
      // The cache holds one file and compares path by reference, so a different String object with
      // the same text reloads it. Wrapping at width 16777215 in practice splits only at line ends,
      // and wrapLines drops blank lines, so index counts non-empty lines.
      if (cachedPath != path) {
         cachedPath = path;
         cachedLines = wrapLines(readText(path), 16777215, GameCanvas.font);
      }

      String content = cachedLines[index].substring(cachedLines[index].indexOf("{") + 1, cachedLines[index].indexOf("}"));
      int count = 0;

      // Commas plus one fixes the array size: "{3,10,-2}" has two commas and gives [3, 10, -2].
      // Tokens are not trimmed, so a space makes Integer.parseInt throw; "{}" gives a single 0
      // because no token is parsed.
      for(int i = 0; i < content.length(); ++i) {
         if (content.charAt(i) == ',') {
            ++count;
         }
      }

      ++count;
      int[] values = new int[count];
      int pos = 0;
      String token = "";

      for(int i = 0; i < content.length(); ++i) {
         char ch = content.charAt(i);
         if (ch == ',') {
            values[pos] = Integer.parseInt(token);
            token = "";
            ++pos;
         } else {
            token = new StringBuffer().append(token).append(ch).toString();
         }

         // The last character also flushes the pending token, since no comma follows it.
         if (i == content.length() - 1) {
            values[pos] = Integer.parseInt(token);
            token = "";
            ++pos;
         }
      }

      return values;
   }

   public static final String readText(String path) {
      InputStream inputStream = null;
      inputStream = "".getClass().getResourceAsStream(path);
      // A missing resource gives an empty string, as does an IOException.
      if (inputStream == null) {
         return "";
      } else {
         try {
            // When available() reports 0 the length is found by reading to the end and reopening
            // the stream, so readFully gets a buffer of the right size.
            int available = inputStream.available();
            if (available == 0) {
               byte[] buffer = new byte[2048];

               int read;
               while((read = inputStream.read(buffer)) != -1) {
                  available += read;
               }

               inputStream.close();
               inputStream = "".getClass().getResourceAsStream(path);
            }

            byte[] bytes = new byte[available];
            new DataInputStream(inputStream).readFully(bytes);
            inputStream.close();
            return new String(bytes, "UTF-8");
         } catch (IOException e) {
            e.printStackTrace();
            return "";
         }
      }
   }

   /**
    * Splits text at line ends, then cuts each line into pieces whose font width exceeds maxWidth
    * by at most 2 pixels. Returns null, after printing the exception, if anything throws.
    */
   public static final String[] wrapLines(String inputText, int maxWidth, Font font) {
      Vector tempVector = new Vector();
      int lineStart = 0;
      int textLength = inputText.length();
      int totalLines = 0;
      int indentSize = 0;
      // Width of one CJK character, used to estimate how many characters to drop from an overlong
      // piece.
      int defCharWidth = font.stringWidth("宽");

      try {
         for(int i = 0; i < textLength; ++i) {
            // Skipping the '\r' makes a CRLF pair end the line at its '\n'.
            if (inputText.charAt(i) == '\r') {
               ++i;
            }

            if (inputText.charAt(i) == '\n' || i == textLength - 1) {
               // One leading space is dropped from each line.
               if (inputText.charAt(lineStart) == ' ') {
                  ++lineStart;
               }

               ++totalLines;
               // On the first line only, a leading zero byte or a byte-order mark U+FEFF is
               // skipped.
               if (totalLines == 1) {
                  byte[] headerByte = inputText.substring(0, 1).getBytes("UTF-8");
                  if (headerByte != null && headerByte[0] == 0) {
                     ++lineStart;
                  }

                  if (inputText.charAt(0) == '\ufeff') {
                     ++lineStart;
                  }
               }

               int lastIndex = i - 1;
               // Before a newline the cut drops the '\r' of a CRLF pair, and nothing else.
               String lineToAdd = inputText.substring(lineStart, inputText.charAt(i) != '\n' ? i + 1 : inputText.charAt(i - 1) == '\r' ? i - 1 : i);
               int currentLineWidth = lineToAdd.length();

               // An empty line adds nothing, so blank lines vanish from the result.
               while(!lineToAdd.equals("")) {
                  int actualWidth = font.substringWidth(lineToAdd, 0, currentLineWidth);
                  if (actualWidth - (maxWidth + indentSize) <= 2) {
                     indentSize = 0;
                     tempVector.addElement(lineToAdd.substring(0, currentLineWidth));
                     lineToAdd = lineToAdd.substring(currentLineWidth, lineToAdd.length());
                     currentLineWidth = lineToAdd.length();
                  } else {
                     // Overflow divided by the estimated character width gives how many characters
                     // to drop, and at least one goes per pass. Example: maxWidth 100, character
                     // width 12, piece measuring 160: 60 over, drop 5 characters and measure
                     // again.
                     int charsToRemove = (actualWidth - (maxWidth + indentSize)) / defCharWidth;
                     if (charsToRemove > 0) {
                        currentLineWidth -= charsToRemove;
                     } else {
                        --currentLineWidth;
                     }
                  }
               }

               lineStart = i + 1;
            }
         }

         String[] lines = new String[tempVector.size()];
         tempVector.copyInto(lines);
         tempVector = null;
         return lines;
      } catch (Exception e) {
         System.out.println(new StringBuffer().append("Load_cutMoreLines error..........").append(e).toString());
         return null;
      }
   }
}
