/*
 * A map character or object whose type index selects its title, animation file and image names
 * from GameCanvas tables when constructed. Its animation state is a sequence plus a frame: the
 * animate methods pick a sequence and step the frame through Sprite2.advanceFrame, then read back
 * its frameIndex. animateIdle uses sequences 0 to 3 and animateWalk 4 to 7, while 8 and up are set
 * through setFacing or resetSequence. tick throttles stepping, and triggered records that sequence
 * 8 or 9 has already raised ScriptRunner.state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Sprite {
   public int typeIndex;
   public byte facing;
   public int walkSteps;
   public int walkCounter;
   public int extra;
   public int wantedFacing;
   public int speed;
   public int x;
   public int y;
   /**
    * Counts calls so some animations advance only on every third call.
    */
   private int tick;
   public String talkScript;
   public String altText;
   public String title;
   public boolean active;
   public boolean moved;
   public boolean visible;
   public boolean inParty;
   /**
    * Set once sequence 8 or 9 has raised ScriptRunner.state; cleared only by resetSequence.
    */
   public boolean triggered;
   public Sprite2 animation;
   public byte frame;
   public byte sequence;

   public Sprite(int type) {
      this.typeIndex = type;
      this.init();
   }

   /**
    * Image names are separated by ';'. Animations for type indexes above 1 are also stored in
    * GameCanvas.imageCache under the animation file name.
    */
   public final void loadAnimation() {
      String name = GameCanvas.spriteAnimFiles[this.typeIndex];
      String[] params = GameUtil.splitString(GameCanvas.spriteImageNames[this.typeIndex], ';');
      if (params == null) {
         params = new String[]{GameCanvas.spriteImageNames[this.typeIndex]};
      }

      this.animation = GameCanvas.loadAnimation(name, params);
      params = null;
      if (this.typeIndex > 1) {
         GameCanvas.imageCache.put(name, this.animation);
      }

      name = null;
   }

   /**
    * Speed starts at 6 pixels per move.
    */
   private final void init() {
      this.title = GameCanvas.spriteTitles[this.typeIndex];
      this.loadAnimation();
      this.speed = 6;
      this.active = true;
      this.visible = true;
   }

   public final void release() {
      if (this.animation != null) {
         this.animation.release();
         this.animation = null;
      }

      this.sequence = 0;
      this.frame = 0;
      this.tick = 0;
   }

   /**
    * Draws the frame group for the current sequence and frame; any exception prints type,
    * sequence, frame and facing instead of propagating.
    */
   public final void draw(Graphics g, int posX, int posY) {
      if (this.active) {
         try {
            int frameIndex = this.animation.anims[this.sequence].frameSequence[this.frame];
            this.animation.paintGroup(g, frameIndex, posX, posY);
         } catch (Exception e) {
            e.printStackTrace();
            System.out.println(this.typeIndex);
            System.out.println(this.sequence);
            System.out.println(this.frame);
            System.out.println(this.facing);
         }
      }
   }

   /**
    * Strict comparisons exclude the border: a point exactly on x or x + cellWidth is outside.
    */
   public final boolean contains(int posX, int posY) {
      if (this.active) {
         return posX > this.x && posY > this.y && posX < this.x + this.animation.cellWidth && posY < this.y + this.animation.cellHeight;
      } else {
         return false;
      }
   }

   /**
    * 0 moves up, 1 down, 2 left and 3 right by speed pixels; moved is set even for other values.
    */
   public final void move(int direction) {
      this.moved = true;
      switch(direction) {
      case 0:
         this.y -= this.speed;
         break;
      case 1:
         this.y += this.speed;
         break;
      case 2:
         this.x -= this.speed;
         break;
      case 3:
         this.x += this.speed;
      }

   }

   public final void animateWalk(int direction) {
      switch(direction) {
      case 0:
         this.sequence = 4;
         break;
      case 1:
         this.sequence = 5;
         break;
      case 2:
         this.sequence = 6;
         break;
      case 3:
         this.sequence = 7;
      }

      // With firstRun set, type 0 advances only every third call: tick counts 0, 1, 2, then the
      // frame steps and tick resets.
      if (GameCanvas.firstRun && this.typeIndex == 0) {
         if (this.tick < 2) {
            ++this.tick;
         } else {
            this.tick = 0;
            this.animation.advanceFrame(this.sequence, this.frame);
            this.frame = this.animation.frameIndex;
         }
      } else {
         this.animation.advanceFrame(this.sequence, this.frame);
         this.frame = this.animation.frameIndex;
      }

   }

   public final void animateIdle(int type) {
      switch(type) {
      case 0:
         this.sequence = 0;
         break;
      case 1:
         this.sequence = 1;
         break;
      case 2:
         this.sequence = 2;
         break;
      case 3:
         this.sequence = 3;
      }

      if (this.typeIndex < 3) {
         // For the first three types, sequence 8 or 9 does not animate: after three calls it sets
         // ScriptRunner.state to 3 once, guarded by triggered.
         switch(this.sequence) {
         case 0:
         case 1:
         case 2:
         case 3:
            if (this.typeIndex == 0 && GameCanvas.firstRun) {
               if (this.tick < 2) {
                  ++this.tick;
               } else {
                  this.tick = 0;
                  this.animation.advanceFrame(this.sequence, this.frame);
                  this.frame = this.animation.frameIndex;
               }
            } else {
               this.animation.advanceFrame(this.sequence, this.frame);
               this.frame = this.animation.frameIndex;
            }
            break;
         case 8:
         case 9:
            if (!this.triggered) {
               if (this.tick < 2) {
                  ++this.tick;
               } else {
                  this.tick = 0;
                  this.triggered = true;
                  ScriptRunner.state = 3;
               }
            }
         }
      } else if (this.sequence > 7) {
         // For other types, sequences above 7 take the new frame only when advanceFrame returns
         // false.
         if (!this.animation.advanceFrame(this.sequence, this.frame)) {
            this.frame = this.animation.frameIndex;
         }
      } else {
         this.animation.advanceFrame(this.sequence, this.frame);
         this.frame = this.animation.frameIndex;
      }

   }

   /**
    * Turns to the opposite of direction, for example 2 gives 3; titles containing 宝箱 are left
    * unchanged.
    */
   public final void setDirection(int direction) {
      if (this.title.indexOf("宝箱") == -1) {
         int oppositeFacing;
         switch(direction) {
         case 0:
            oppositeFacing = 1;
            break;
         case 1:
            oppositeFacing = 0;
            break;
         case 2:
            oppositeFacing = 3;
            break;
         case 3:
            oppositeFacing = 2;
            break;
         default:
            oppositeFacing = 0;
         }

         this.setFacing(oppositeFacing);
         this.animateIdle(oppositeFacing);
      }
   }

   /**
    * Values below 4 only set facing; 4 or more are taken as a sequence and restart it at frame 0.
    */
   public final void setFacing(int type) {
      if (type < 4) {
         this.facing = (byte)type;
      } else {
         this.sequence = (byte)type;
         this.frame = 0;
      }

   }

   /**
    * Also clears tick and triggered, so sequence 8 or 9 can raise the script state again.
    */
   public final void resetSequence(int seq) {
      this.sequence = (byte)seq;
      this.frame = 0;
      this.tick = 0;
      this.triggered = false;
   }

   /**
    * Uses the sprite's centre. Example: y 30, cellHeight 20, tileHeight 16 gives (30 + 10) / 16 =
    * 2.
    */
   public final int getTileY() {
      return (this.y + this.animation.cellHeight / 2) / Grid.tileHeight;
   }

   public final int getTileX() {
      return (this.x + this.animation.cellWidth / 2) / Grid.tileWidth;
   }

   /**
    * True once frame reaches the sequence length minus 2.
    */
   public boolean isLastFrame() {
      return this.frame >= this.animation.anims[this.sequence].length - 2;
   }

   public boolean reachedFrame(int frameIndex) {
      return this.frame >= frameIndex;
   }
}
