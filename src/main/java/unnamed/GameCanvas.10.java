package unnamed;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

   public boolean running = true;
   public static byte state = -1;
   boolean dirty2 = false;
   public static final Font font = Font.getFont(0, 0, 8);
   public static final int fontHeight = font.getHeight();
   ScrollText animationBank;
   public static MusicPlayer engine;
   byte animStep = 6;
   byte[] buttonCodes = {-1, -1, -1, -1, -1};
   Image backgroundImage;
   Image frameImage;
   Image backgroundImage2;
   Image arrowIcon;
   Image[] avatarImages = new Image[3];
   Image cardImage;
   final int viewHeight;
   static int instanceCount;
   static int offsetY;
   static int fadeHeight;
   static int fadeWidth;
   int displayWidth;
   int cursorX2;
   public static int activeStage;
   int randomDelay;
   public int cursorRow;
   public int cursorCol;
   int animCounter;
   int elapsedMinutes;
   int moveCount;
   public boolean hasMenu;
   public static boolean firstRun;
   static boolean actionHeld = false;
   String mapName;
   Image armImage;
   public static Image[] digitImages = new Image[5];
   static Image panelImage;
   static Image hpBarImage;
   public static Image armData3Image;
   public static Image arrowImage;
   private static Image[] frames = new Image[20];
   public Grid mapView;
   public static Sprite player;
   public static final SparseArray party = new SparseArray(3);
   public static final SparseArray levelItems = new SparseArray(30);
   static int cameraX;
   static int cameraY;
   int hoveredKind;
   public String currentMapId;
   int lastTile;
   boolean blocked;
   int currentTile;
   public static final Random random = new Random();
   public static int[] levels = new int[3];
   public int gold;
   private int itemMode;
   public int selectedSlot;
   public int spawnInterval;
   public int randomRange;
   public int enemyTimer;
   private GridMenu hudWidget;
   GridMenu buyButton;
   GridMenu helpMenu;
   GridMenu optionMenu;
   GridMenu confirmMenu;
   GridMenu itemMenu;
   GridMenu buyMenu;
   public ScriptRunner dialogBox;
   BattleScreen board;
   ShopController menuGroups;
   public static final Hashtable imageCache = new Hashtable();
   private int flashFrames;
   private byte[] bobOffsets;
   private int bobIndex;
   boolean anyKeyHeld;
   int blockedDirection;
   boolean collided;


   private final void drawItemMenu(Graphics graphics) {
      this.drawFrame(graphics);
      // drawFrame has just advanced animStep, so the panel contents stay hidden until the opening
      // animation has finished.
      if(this.animStep < 5) {
         return;
      }

      int cardX = 24 + instanceCount;
      int cardY = 37 + offsetY;

      for(int slot = 0; slot < party.count; ++slot) {
         // The card sheet holds three columns, one per typeIndex, and two rows. The lower row is
         // used for the selected slot. Cards sit one pixel apart.
         GameUtil.drawClipped(graphics, cardImage, ((Sprite)party.get(slot)).typeIndex * cardImage.getWidth() / 3, slot == this.selectedSlot?cardImage.getHeight() / 2:0, cardImage.getWidth() / 3, cardImage.getHeight() >> 1, 0, cardX + slot * (cardImage.getWidth() / 3 + 1), cardY);
      }

      if(party.count > 1) {
         // bobOffsets advances once per paint and wraps to 0, so it must be non-empty whenever
         // more than one party member exists.
         if(this.bobIndex < this.bobOffsets.length - 1) {
            ++this.bobIndex;
         } else {
            this.bobIndex = 0;
         }

         int leftX = instanceCount + 12;
         int arrowY = offsetY + 42;
         // Both halves of arrowIcon move by the same offset in opposite directions, so the two
         // arrows bob outward together.
         GameUtil.drawClipped(graphics, arrowIcon, 0, 0, arrowIcon.getWidth() >> 1, arrowIcon.getHeight(), 0, leftX - this.bobOffsets[this.bobIndex], arrowY);
         int rightX = instanceCount + 152;
         GameUtil.drawClipped(graphics, arrowIcon, arrowIcon.getWidth() >> 1, 0, arrowIcon.getWidth() >> 1, arrowIcon.getHeight(), 0, rightX + this.bobOffsets[this.bobIndex], arrowY);
      }

      // The avatar is centred horizontally and bottom-aligned in a 40 px box. A 30 px wide image
      // is placed 5 px right of the box edge. selectedSlot must stay below 3 to index
      // avatarImages.
      drawImageAt(graphics, this.avatarImages[this.selectedSlot], 19 + instanceCount + (40 - this.avatarImages[this.selectedSlot].getWidth() >> 1), 55 + offsetY + (40 - this.avatarImages[this.selectedSlot].getHeight()), 0);
      int type = ((Sprite)party.get(this.selectedSlot)).typeIndex;
      drawImageAt(graphics, armData3Image, 22 + instanceCount, 97 + offsetY, 0);
      // levels is indexed by the member's typeIndex, not by its slot.
      drawDigits(graphics, digitImages[1], levels[type] + "", 31 + instanceCount, 118 + offsetY, digitCount((long)levels[type]), 2);
      int rowGap = 5;
      int indent = 0;
      if(this.armImage != null) {
         // When armImage exists, the row boxes are narrowed by one cell of armImage plus 11 px.
         indent += this.armImage.getWidth() / board.labelGrid.tilesPerRow + 5 + 6;
      }

      for(int row = 0; row < 3; ++row) {
         int rowX = board.labelGrid.originX;
         int rowY = board.labelGrid.originY + (board.labelGrid.cellHeight + rowGap) * row;
         GameUtil.drawBox(graphics, rowX - 1 + indent, rowY - 1, board.labelGrid.cellWidth + 1 - indent, board.labelGrid.cellHeight + 1, 10131608, false);
         GameUtil.drawBox(graphics, rowX + indent, rowY, board.labelGrid.cellWidth - indent, board.labelGrid.cellHeight, 10131608, true);
      }

      int boxX = instanceCount + 19;
      int boxY = offsetY + 131;
      int boxWidth = 138;
      int boxHeight = 60;
      int textX = boxX + 4;
      int textY = boxY + 3;
      GameUtil.drawBox(graphics, boxX, boxY, boxWidth, boxHeight, 10131608, true);
      if(this.animationBank != null) {
         this.animationBank.paint(graphics, textX, textY, 0, 16777215);
      }

      board.labelGrid.paint(graphics);
      if(this.buyMenu != null) {
         this.buyMenu.paint(graphics);
      }

   }

   void drawWidgetPanel(Graphics graphics) {
      if(this.animStep < 5) {
         return;
      }

      int indent = 0;

      for(int row = 0; row < 3; ++row) {
         int rowX = this.buyButton.originX;
         int rowY = this.buyButton.originY + (this.buyButton.cellHeight + this.buyButton.gap) * row;
         GameUtil.drawBox(graphics, rowX - 1 + indent, rowY - 1, this.buyButton.cellWidth + 1 - indent, this.buyButton.cellHeight + 1, 10131608, false);
         GameUtil.drawBox(graphics, rowX + indent, rowY, this.buyButton.cellWidth - indent, this.buyButton.cellHeight, 10131608, true);
      }

      if(this.buyButton != null) {
         this.buyButton.paint(graphics);
      }

      int textX = instanceCount + 22;
      int textY = offsetY + 130;
      GameUtil.drawBox(graphics, instanceCount + 20, offsetY + 128, 135, 55, 10131608, true);
      if(this.animationBank != null) {
         this.animationBank.paint(graphics, textX, textY, 0, 16777215);
      }

   }

   private final void drawCounterPanel(Graphics graphics) {
      this.drawFrame(graphics);
      int counterX = instanceCount + 144;
      int counterY = offsetY + 183;
      GameUtil.drawImage(graphics, backgroundImage2, counterX, counterY, 0);
      int digits = digitCount((long)gold);
      // digitImages[1] is a strip of ten glyphs, so the number is right-aligned 2 px left of
      // counterX. With gold 345 and an 80 px strip, it starts at counterX - 26.
      drawDigits(graphics, digitImages[1], gold + "", counterX - digits * digitImages[1].getWidth() / 10 - 2, counterY + 3, digits, 7);
      int tabX = 24 + instanceCount;
      int tabY = 37 + offsetY;

      for(int tab = 0; tab < 3; ++tab) {
         // Same two-row sheet layout as the party cards, with itemMode selecting the highlighted
         // tab.
         GameUtil.drawClipped(graphics, arrowImage, tab * arrowImage.getWidth() / 3, tab == this.itemMode?arrowImage.getHeight() / 2:0, arrowImage.getWidth() / 3, arrowImage.getHeight() >> 1, 0, tabX + tab * (arrowImage.getWidth() / 3 + 1), tabY);
      }

      if(party.count > 1) {
         if(this.bobIndex < this.bobOffsets.length - 1) {
            ++this.bobIndex;
         } else {
            this.bobIndex = 0;
         }

         int leftX = instanceCount + 12;
         int arrowY = offsetY + 42;
         GameUtil.drawClipped(graphics, arrowIcon, 0, 0, arrowIcon.getWidth() >> 1, arrowIcon.getHeight(), 0, leftX - this.bobOffsets[this.bobIndex], arrowY);
         int rightX = instanceCount + 152;
         GameUtil.drawClipped(graphics, arrowIcon, arrowIcon.getWidth() >> 1, 0, arrowIcon.getWidth() >> 1, arrowIcon.getHeight(), 0, rightX + this.bobOffsets[this.bobIndex], arrowY);
      }

      int textX = instanceCount + 22;
      int textY = offsetY + 130;
      GameUtil.drawBox(graphics, instanceCount + 20, offsetY + 128, 135, 55, 10131608, true);
      if(this.animationBank != null) {
         this.animationBank.paint(graphics, textX, textY, 0, 16777215);
      }

      if(this.itemMenu != null) {
         this.itemMenu.paint(graphics);
      }

   }

   private final void drawMenuPanel(Graphics graphics) {
      int counterX = instanceCount + 144;
      int counterY = offsetY + 183;
      GameUtil.drawImage(graphics, backgroundImage2, counterX, counterY, 0);
      int digits = digitCount((long)gold);
      drawDigits(graphics, digitImages[0], gold + "", counterX - digits * digitImages[0].getWidth() / 10 - 2, counterY + 3, digits, 7);
      int textX = instanceCount + 22;
      int textY = offsetY + 130;
      GameUtil.drawBox(graphics, instanceCount + 20, offsetY + 128, 135, 55, 10131608, true);
      if(this.animationBank != null) {
         this.animationBank.paint(graphics, textX, textY, 0, 16777215);
      }

      // Unlike optionMenu, menuGroups.itemMenu must be set whenever this panel is drawn.
      this.menuGroups.itemMenu.paint(graphics);
      if(this.menuGroups.optionMenu != null) {
         this.menuGroups.optionMenu.paint(graphics);
      }

   }

   void drawFrame(Graphics graphics) {
      int frameX = instanceCount;
      int frameY = offsetY;
      int frameWidth = fadeHeight;
      int frameHeight = fadeWidth;
      if(this.animStep < 5) {
         // opening animation: the frame grows vertically from its centre
         drawBorder(graphics, frameX, frameY + (frameHeight - frameHeight * this.animStep / 5) / 2, frameWidth, frameHeight * this.animStep / 5);
         ++this.animStep;
         return;
      }

      drawBorder(graphics, frameX, frameY, frameWidth, frameHeight);
      switch(state) {
      case 33:
      case 34:
      case 35:
         // In states 33 to 35 a full-screen 240x320 border replaces the title and frame image.
         drawBorder(graphics, 0, 0, 240, 320);
         return;
      default:
         int titleX = frameX + (frameWidth >> 1);
         int titleY = frameY + 8;
         int frameTop = 31;
         if(this.backgroundImage != null) {
            graphics.drawImage(this.backgroundImage, titleX, titleY, 17);
         }

         graphics.drawImage(this.frameImage, frameX + 17, frameY + frameTop, 20);
         if(this.helpMenu != null) {
            this.helpMenu.paint(graphics);
         }
         return;
      }
   }

   // Probes the tiles beside a blocked player and returns the direction (0-3) to slide around the obstacle, or -1.
   int getBlockedSide() {
      int stepUp = 0;
      int stepDown = 0;
      int stepLeft = 0;
      int stepRight = 0;
      int stepUpLeft = 0;
      int stepUpRight = 0;
      int stepDownLeft = 0;
      int stepDownRight = 0;
      int reach = 32;
      if(player.facing != 0 && player.facing != 1) {
         if(player.facing != 2 && player.facing != 3) {
            return -1;
         }

         // For horizontal facing, this probes the column half a reach ahead and the player's own
         // column. Each column is tested at 16 and 32 px above and below the centre. Up (0) wins
         // over down (1) when both are clear.
         boolean aheadUpFar = mapView.isWalkableAt(player.x + player.animation.width / 2 + (player.facing == 3?reach / 2:-reach / 2), player.y + player.animation.height / 2 - reach);
         boolean aheadUpNear = mapView.isWalkableAt(player.x + player.animation.width / 2 + (player.facing == 3?reach / 2:-reach / 2), player.y + player.animation.height / 2 - reach / 2);
         boolean aheadDownFar = mapView.isWalkableAt(player.x + player.animation.width / 2 + (player.facing == 3?reach / 2:-reach / 2), player.y + player.animation.height / 2 + reach);
         boolean aheadDownNear = mapView.isWalkableAt(player.x + player.animation.width / 2 + (player.facing == 3?reach / 2:-reach / 2), player.y + player.animation.height / 2 + reach / 2);
         boolean upFar = mapView.isWalkableAt(player.x + player.animation.width / 2, player.y + player.animation.height / 2 - reach);
         boolean upNear = mapView.isWalkableAt(player.x + player.animation.width / 2, player.y + player.animation.height / 2 - reach / 2);
         boolean downFar = mapView.isWalkableAt(player.x + player.animation.width / 2, player.y + player.animation.height / 2 + reach);
         boolean downNear = mapView.isWalkableAt(player.x + player.animation.width / 2, player.y + player.animation.height / 2 + reach / 2);
         if(aheadUpFar && upFar && aheadUpNear && upNear) {
            return 0;
         }

         if(aheadDownFar && downFar && aheadDownNear && downNear) {
            return 1;
         }

         return -1;
      }

      // For vertical facing, this probes the row half a reach ahead and the player's own row. Left
      // (2) wins over right (3).
      boolean aheadLeftFar = mapView.isWalkableAt(player.x + player.animation.width / 2 - reach, player.y + player.animation.height / 2 - (player.facing == 0?reach / 2:-reach / 2));
      boolean aheadLeftNear = mapView.isWalkableAt(player.x + player.animation.width / 2 - reach / 2, player.y + player.animation.height / 2 - (player.facing == 0?reach / 2:-reach / 2));
      boolean aheadRightFar = mapView.isWalkableAt(player.x + player.animation.width / 2 + reach, player.y + player.animation.height / 2 - (player.facing == 0?reach / 2:-reach / 2));
      boolean aheadRightNear = mapView.isWalkableAt(player.x + player.animation.width / 2 + reach / 2, player.y + player.animation.height / 2 - (player.facing == 0?reach / 2:-reach / 2));
      boolean leftFar = mapView.isWalkableAt(player.x + player.animation.width / 2 - reach, player.y + player.animation.height / 2);
      boolean leftNear = mapView.isWalkableAt(player.x + player.animation.width / 2 - reach / 2, player.y + player.animation.height / 2);
      boolean rightFar = mapView.isWalkableAt(player.x + player.animation.width / 2 + reach, player.y + player.animation.height / 2);
      boolean rightNear = mapView.isWalkableAt(player.x + player.animation.width / 2 + reach / 2, player.y + player.animation.height / 2);
      if(aheadLeftFar && leftFar && aheadLeftNear && leftNear) {
         return 2;
      }

      if(aheadRightFar && rightFar && aheadRightNear && rightNear) {
         return 3;
      }

      return -1;
   }

   private final void moveSelection(int direction) {
      player.setFacing(direction);
      int tile = this.tileIndexAt(player.x + player.animation.width / 2, player.y + player.animation.height / 2);
      String tileName = this.mapView.getTileName(tile);
      // A named tile fires its script only once on entry, and only while ScriptRunner.state is 5.
      if(this.currentTile != tile && ScriptRunner.state == 5 && tileName != null) {
         this.dialogBox.setResource(ScriptRunner.scriptFile, "/" + tileName);
         this.dialogBox.setState(3);
      }

      // canMoveTo sets collided when a sprite blocks the move, so it must be cleared before the
      // check.
      this.collided = false;
      this.currentTile = tile;
      player.wantedFacing = direction;
      this.moveCount = 0;
      byte movedFacing = -1;
      if(this.canMoveTo(player)) {
         this.anyKeyHeld = false;
         movedFacing = player.facing;
         ++this.moveCount;
         this.hoveredKind = -1;
         this.currentMapId = null;
         // The intended facing is restored after a step, so a sprite that slid sideways still
         // faces the pressed direction.
         player.setFacing(player.wantedFacing);
      } else {
         // The slide direction is computed only for wall blocks on unnamed tiles. It is computed
         // once per blocked stretch: anyKeyHeld latches it until a successful move clears the
         // latch.
         if(tileName == null && !this.collided) {
            if(!this.anyKeyHeld) {
               this.blockedDirection = this.getBlockedSide();
               this.anyKeyHeld = true;
            }
         } else {
            this.blockedDirection = -1;
         }

         if(this.blockedDirection == -1) {
            actionHeld = false;
            player.setFacing(player.wantedFacing);
         } else {
            player.setFacing(this.blockedDirection);
            if(this.canMoveTo(player)) {
               movedFacing = player.facing;
            }
         }
      }

      if(!firstRun && actionHeld && tileName == null && this.hasMenu && this.running) {
         ++this.enemyTimer;
         // randomRange must be non-zero. The remainder of nextInt can be negative, so the
         // threshold ranges from spawnInterval - (randomRange - 1) to spawnInterval + (randomRange
         // - 1).
         this.randomDelay = random.nextInt() % this.randomRange;
         if(this.enemyTimer > this.spawnInterval + this.randomDelay) {
            this.enemyTimer = 0;
            // Returning here cancels the step, so a started battle never moves the player or the
            // history rows.
            this.board.setState(0);
            return;
         }
      }

      if(movedFacing != -1) {
         this.turnActor(movedFacing);
         this.shiftHistoryRows();
      }

   }

   public final void pauseAndRefresh() {
      try {
         this.dialogBox.gotoScene(this.mapName);
         // flashFrames is set before the first repaint so every frame of the roughly 400 ms flash
         // sees it. The sleeps block the calling thread, and an interrupt ends the flash early.
         this.flashFrames = 6;
         this.repaint();
         Thread.sleep(100L);
         this.repaint();
         Thread.sleep(100L);
         this.repaint();
         Thread.sleep(100L);
         this.repaint();
         Thread.sleep(100L);
         this.repaint();
      } catch (InterruptedException ex) {
         ex.printStackTrace();
      }

   }

   /**
    * This only tests the next position; the caller performs the move. For typeIndex 0, lastTile
    * ends as the tile that blocked the move, the centre tile if all are open, or -1 when the move
    * leaves the map.
    */
   public final boolean canMoveTo(Sprite sprite) {
      if(sprite.typeIndex == 0) {
         this.lastTile = -1;
      }

      this.blocked = false;
      int blockedCount = 0;
      int nextX = sprite.x;
      int nextY = sprite.y;
      switch(sprite.facing) {
      case 0:
         nextY -= sprite.speed;
         break;
      case 1:
         nextY += sprite.speed;
         break;
      case 2:
         nextX -= sprite.speed;
         break;
      case 3:
         nextX += sprite.speed;
         break;
      default:
         break;
      }

      int width = sprite.animation.width;
      int height = sprite.animation.height;
      // The bounds are strict, so a sprite can never stand at x or y 0 or touch the far map edge.
      if(nextX > 0 && nextY > 0 && nextX + width < this.mapView.mapPixelWidth && nextY + height < this.mapView.mapPixelHeight) {
         // Nine points are probed: the four edge midpoints, the four corners and the centre. The
         // first closed tile rejects the move.
         int topTile = this.tileIndexAt(nextX + sprite.animation.width / 2, nextY);
         if(sprite.typeIndex == 0) {
            this.lastTile = topTile;
         }

         if(!this.isWalkable(topTile)) {
            this.blocked = true;
            return false;
         }

         int bottomTile = this.tileIndexAt(nextX + sprite.animation.width / 2, nextY + sprite.animation.height);
         if(sprite.typeIndex == 0) {
            this.lastTile = bottomTile;
         }

         if(!this.isWalkable(bottomTile)) {
            this.blocked = true;
            return false;
         }

         int leftTile = this.tileIndexAt(nextX, nextY + sprite.animation.height / 2);
         if(sprite.typeIndex == 0) {
            this.lastTile = leftTile;
         }

         if(!this.isWalkable(leftTile)) {
            this.blocked = true;
            return false;
         }

         int rightTile = this.tileIndexAt(nextX + sprite.animation.width, nextY + sprite.animation.height / 2);
         if(sprite.typeIndex == 0) {
            this.lastTile = rightTile;
         }

         if(!this.isWalkable(rightTile)) {
            this.blocked = true;
            return false;
         }

         int topLeftTile = this.tileIndexAt(nextX, nextY);
         if(sprite.typeIndex == 0) {
            this.lastTile = topLeftTile;
         }

         if(!this.isWalkable(topLeftTile)) {
            this.blocked = true;
            return false;
         }

         int topRightTile = this.tileIndexAt(nextX + sprite.animation.width, nextY);
         if(sprite.typeIndex == 0) {
            this.lastTile = topRightTile;
         }

         if(!this.isWalkable(topRightTile)) {
            this.blocked = true;
            return false;
         }

         int bottomRightTile = this.tileIndexAt(nextX + sprite.animation.width, nextY + sprite.animation.height);
         if(sprite.typeIndex == 0) {
            this.lastTile = bottomRightTile;
         }

         if(!this.isWalkable(bottomRightTile)) {
            this.blocked = true;
            return false;
         }

         int bottomLeftTile = this.tileIndexAt(nextX, nextY + sprite.animation.height);
         if(sprite.typeIndex == 0) {
            this.lastTile = bottomLeftTile;
         }

         if(!this.isWalkable(bottomLeftTile)) {
            this.blocked = true;
            return false;
         }

         int centerTile = this.tileIndexAt(nextX + sprite.animation.width / 2, nextY + sprite.animation.height / 2);
         if(sprite.typeIndex == 0) {
            this.lastTile = centerTile;
         }

         if(!this.isWalkable(centerTile)) {
            this.blocked = true;
            return false;
         }

         int clearFlag = 1;

         for(int index = 0; index < levelItems.size(); ++index) {
            Sprite other = (Sprite)levelItems.get(index);
            // Index 0 is tested even if it is passThrough. Other passThrough items never collide,
            // and off-screen sprites are ignored.
            if(!other.passThrough || index <= 0) {
               if(!other.equals(sprite) && this.isOnScreen((Sprite)levelItems.get(index)) && GameUtil.rectsOverlap(other.x, other.y, other.animation.width, other.animation.height, nextX, nextY, sprite.animation.width, sprite.animation.height)) {
                  if(!sprite.passThrough && index == 0 && ScriptRunner.state == 5) {
                     this.hoveredKind = sprite.typeIndex;
                     this.currentMapId = sprite.title;
                     this.dialogBox.setResource(ScriptRunner.scriptFile, sprite.key);
                     this.dialogBox.setState(3);
                  }

                  // When the player bumps into another sprite, that sprite becomes the hovered
                  // target. Characters below kind 30 turn to face the player's facing, and the
                  // script starts only when dirty2 is set.
                  if(sprite.equals(player)) {
                     this.hoveredKind = other.typeIndex;
                     this.currentMapId = other.title;
                     Sprite npc = this.dialogBox.getNpcByName(this.currentMapId);
                     if(npc != null && npc.key != null && ScriptRunner.state == 5) {
                        if(this.hoveredKind < 30) {
                           npc.setDirection(player.facing);
                        }

                        if(this.dirty2) {
                           this.dialogBox.setResource(ScriptRunner.scriptFile, npc.key);
                           this.dialogBox.setState(3);
                        }
                     }
                  }

                  other = null;
                  this.collided = true;
                  return false;
               }

               other = null;
            }
         }

         return true;
      }

      // Leaving the map bounds clears the player's hovered target.
      if(sprite.typeIndex == 0) {
         this.hoveredKind = -1;
      }

      return false;
   }

   void maybeTurn(Sprite sprite, int chance) {
      int turn = 0;
      if(random.nextInt() % chance == 0) {
         turn = Math.abs(random.nextInt() % 4) + 5;
      }

      switch(turn) {
      case 0:
         sprite.setFacing(0);
         break;
      case 1:
         sprite.setFacing(1);
         break;
      case 2:
         sprite.setFacing(2);
         break;
      case 3:
         sprite.setFacing(3);
         break;
      default:
         break;
      }

   }

   boolean isWalkable(int tile) {
      return this.mapView.isCellIndexOpen(tile);
   }

   private final int tileIndexAt(int x, int y) {
      // Row-major tile index. With 16 px tiles and 20 columns, point (40, 35) gives 2 * 20 + 2 =
      // 42.
      return y / Grid.tileHeight * this.mapView.columns + x / Grid.tileWidth;
   }

   boolean isOnScreen(Sprite sprite) {
      // The camera is stored negated, so abs recovers the viewport's left and top for the 240x320
      // screen.
      if(sprite.x + sprite.animation.width > Math.abs(cameraX) && sprite.y + sprite.animation.height > Math.abs(cameraY) && sprite.x < Math.abs(cameraX) + 240 && sprite.y < Math.abs(cameraY) + 320) {
         return true;
      }

      return false;
   }

   void centerCamera() {
      int left = player.x + player.animation.width / 2 - 120;
      int top = player.y + player.animation.height / 2 - 160;
      // The lower clamp runs last, so a map narrower or shorter than the screen pins the camera to
      // 0.
      if(left > this.mapView.mapPixelWidth - 240) {
         left = this.mapView.mapPixelWidth - 240;
      }

      if(left < 0) {
         left = 0;
      }

      if(top > this.mapView.mapPixelHeight - 320) {
         top = this.mapView.mapPixelHeight - 320;
      }

      if(top < 0) {
         top = 0;
      }

      // Stored negated so it can be used directly as a drawing offset.
      cameraX = -left;
      cameraY = -top;
   }

   void turnActor(int direction) {
      player.move(direction);
      this.centerCamera();
   }

   public final void showMessage(String text, int layout) {
      // Negative layouts share the layout 0/1 size. Layouts above 5 keep the previous text.
      if(layout < 2) {
         this.animationBank = new ScrollText(text, 130, 50, fontHeight, 1, font);
      } else if(layout == 2) {
         this.animationBank = new ScrollText(text, 95, 55, fontHeight, 1, font);
      } else if(layout == 3) {
         this.animationBank = new ScrollText(text, 130, 55, fontHeight, 1, font);
      } else if(layout == 4) {
         this.animationBank = new ScrollText(text, 130, 36, fontHeight, 1, font);
      } else if(layout == 5) {
         // Layout 5 is a two-line band along the bottom of the screen, narrowed by cursorX2.
         this.animationBank = new ScrollText(text, 240 - this.cursorX2, 320 - fontHeight * 2, fontHeight, 2, font, 1);
      }

   }

   void resetState(int mode) {
      // Only modes 0 and 1 tear down the map and menus. Any other mode resets the battle board
      // only.
      if(mode != 0 && mode != 1) {
         this.board.reset();
      } else {
         this.hudWidget = null;
         this.buyButton = null;
         this.menuGroups.mainMenu = null;
         this.menuGroups.itemMenu = null;
         this.menuGroups.optionMenu = null;
         this.armImage = null;
         this.helpMenu = null;
         this.mapName = null;
         hpBarImage = null;
         panelImage = null;
         this.optionMenu = null;
         this.confirmMenu = null;
         // The static frames array is dropped here too and must be recreated before the next use.
         frames = null;
         this.mapView = null;
         // References are cleared first so the collection can actually reclaim the map and menu
         // images.
         GameUtil.collectGarbage();
         if(mode == 0) {
            if(engine != null) {
            }

            // Mode 0 loads the intro resources before the image release and cache clearing that
            // follow.
            this.loadIntroResources();
         }

         this.releaseImages();
         clearAllCaches();
         ScriptRunner.scriptLines.release();
         this.dialogBox.lineIndex = 0;
         this.dialogBox.currentScene = " ";
         imageCache.clear();
      }

   }

}
