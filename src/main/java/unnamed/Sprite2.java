package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation set: frames cut from image sheets, and the animations that step through them. A
 * .a file holds, big-endian as DataInputStream reads it:
 * <pre>
 * int16 width ; int16 height      sprite box (collision, tile of the centre, centring)
 * int16 baseLine                  base line added to y when sprites are sorted by depth
 * int16 layout                    x of the title art; width a face bubble is centred over
 * int8  frameCount
 * frameCount x { int8 pieceCount ;
 *                pieceCount x { int8 image ; int16 sx, sy, w, h ; int16 dx, dy ; int8 transform } }
 * int8  animCount
 * animCount x { int8 length ; length x int8 frame }
 * </pre>
 * A piece cuts the region (sx, sy, w, h) of image number image of the list given to load and
 * draws it at (x + dx, y + dy) with a GameUtil.drawClipped transform. In a pack the file is
 * stored like the other entries; read straight from the jar it is plain.
 */
public final class Sprite2 {
   // The box is read under several names: cellWidth/cellHeight by Sprite, frameWidth/frameHeight
   // by the canvas; they hold the same values as width/height.
   public int width;
   public int height;
   public int cellWidth;
   public int cellHeight;
   public int frameWidth;
   public int frameHeight;
   public int baseLine;
   public int layout;
   // frame and states are the same arrays as frames and anims.
   public Frame[] frames;
   public Frame[] frame;
   public Animation[] anims;
   public Animation[] states;
   // The step that follows the one passed to advanceFrame.
   public byte frameIndex;
   private String[] imageNames;
   private Image[] images;

   public static final class Frame {
      // bounds and pieceBounds are the same box: the pieces' extent relative to the drawing point.
      public Rect bounds;
      public Rect pieceBounds;
      byte[] image;
      short[] sx;
      short[] sy;
      short[] w;
      short[] h;
      short[] dx;
      short[] dy;
      byte[] transform;
   }

   public static final class Animation {
      // frames and frameSequence are the same array; length, frameCount and stepCount its step count.
      public byte[] frames;
      public byte[] frameSequence;
      public int length;
      public int frameCount;
      public int stepCount;
   }

   /**
    * On a read error the trace is printed and the sprite is still returned. Fields read before the
    * error are kept, and later array slots stay null.
    */
   public static final Sprite2 load(byte[] data, String[] images) {
      Sprite2 sprite = new Sprite2();
      sprite.imageNames = images;

      try {
         DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
         sprite.width = sprite.cellWidth = sprite.frameWidth = dataInputStream.readShort();
         sprite.height = sprite.cellHeight = sprite.frameHeight = dataInputStream.readShort();
         sprite.baseLine = dataInputStream.readShort();
         sprite.layout = dataInputStream.readShort();
         // Counts are read as signed bytes, so a valid count is 0..127.
         sprite.frames = sprite.frame = new Frame[dataInputStream.readByte()];

         for(int i = 0; i < sprite.frames.length; ++i) {
            Frame frame = new Frame();
            int count = dataInputStream.readByte();
            frame.image = new byte[count];
            frame.sx = new short[count];
            frame.sy = new short[count];
            frame.w = new short[count];
            frame.h = new short[count];
            frame.dx = new short[count];
            frame.dy = new short[count];
            frame.transform = new byte[count];
            frame.bounds = frame.pieceBounds = new Rect();
            // The bounds start at the extremes so that the first piece sets them. A frame with no
            // pieces keeps the Rect as constructed.
            int left = Integer.MAX_VALUE;
            int top = Integer.MAX_VALUE;
            int right = Integer.MIN_VALUE;
            int bottom = Integer.MIN_VALUE;

            for(int j = 0; j < count; ++j) {
               frame.image[j] = dataInputStream.readByte();
               frame.sx[j] = dataInputStream.readShort();
               frame.sy[j] = dataInputStream.readShort();
               frame.w[j] = dataInputStream.readShort();
               frame.h[j] = dataInputStream.readShort();
               frame.dx[j] = dataInputStream.readShort();
               frame.dy[j] = dataInputStream.readShort();
               frame.transform[j] = dataInputStream.readByte();
               // Transforms 5 and 6 turn the piece a quarter, so its width and height swap.
               boolean turned = frame.transform[j] == 5 || frame.transform[j] == 6;
               left = Math.min(left, frame.dx[j]);
               top = Math.min(top, frame.dy[j]);
               // Example: a piece at dx -8 with w 16 and one at dx 4 with w 10 give left -8, right
               // 14, width 22. Turned with w 10 and h 20 at dx 0, a piece reaches right 20.
               right = Math.max(right, frame.dx[j] + (turned ? frame.h[j] : frame.w[j]));
               bottom = Math.max(bottom, frame.dy[j] + (turned ? frame.w[j] : frame.h[j]));
            }

            if (count > 0) {
               frame.bounds.x = left;
               frame.bounds.y = top;
               frame.bounds.width = right - left;
               frame.bounds.height = bottom - top;
            }

            sprite.frames[i] = frame;
         }

         sprite.anims = sprite.states = new Animation[dataInputStream.readByte()];

         for(int i = 0; i < sprite.anims.length; ++i) {
            Animation animation = new Animation();
            animation.length = animation.frameCount = animation.stepCount = dataInputStream.readByte();
            animation.frames = animation.frameSequence = new byte[animation.length];
            dataInputStream.readFully(animation.frames);
            sprite.anims[i] = animation;
         }

         dataInputStream.close();
      } catch (IOException e) {
         e.printStackTrace();
      }

      return sprite;
   }

   public static final Sprite2 loadResource(String name, String[] images) {
      try {
         // Read fully and decoded by load, so a resource file holds the plain format.
         InputStream inputStream = Sprite2.class.getResourceAsStream(name);
         byte[] data = GameUtil.readAll(inputStream);
         inputStream.close();
         return load(data, images);
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Leaves the step after the given one in frameIndex, wrapping to 0, and returns true when the
    * given step was the animation's last.
    */
   public final boolean advanceFrame(int anim, int step) {
      // Example: with length 4, step 2 leaves frameIndex 3 and returns false; step 3 leaves 0 and
      // returns true.
      if (step + 1 < this.anims[anim].length) {
         this.frameIndex = (byte)(step + 1);
         return false;
      } else {
         this.frameIndex = 0;
         return true;
      }
   }

   public final void paintGroup(Graphics g, int frameId, int x, int y) {
      // Images load on the first paint and again after release.
      if (this.images == null) {
         this.images = loadImages(this.imageNames);
      }

      Frame frame = this.frames[frameId];

      for(int i = 0; i < frame.image.length; ++i) {
         // frame.image[i] indexes the name list given to load, in that order.
         GameUtil.drawClipped(g, this.images[frame.image[i]], frame.sx[i], frame.sy[i], frame.w[i], frame.h[i], frame.transform[i], x + frame.dx[i], y + frame.dy[i]);
      }

   }

   /**
    * Drops the images only; the next paint loads them again, so a cached set stays usable.
    */
   public final void release() {
      this.images = null;
   }

   // Images are shared through the canvas image cache under their paths.
   private static Image[] loadImages(String[] names) {
      Image[] images = new Image[names.length];

      for(int i = 0; i < names.length; ++i) {
         images[i] = (Image)GameCanvas.imageCache.get(names[i]);
         if (images[i] == null) {
            // A path is loaded once and cached, so later sprites share the same Image.
            images[i] = GameCanvas.loadImageOrCached(names[i]);
            GameCanvas.imageCache.put(names[i], images[i]);
         }
      }

      return images;
   }
}
