/*
 * Loads a packed resource whose decoded body holds named entries, keeps each entry's still-encoded
 * bytes in a table, and decodes an entry again on every request. getImage and getAnimation both go
 * through getEntryBytes, so all lookups share the same name keys.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ResourcePack {
   private Hashtable resources;

   /**
    * Reads the whole resource, decodes it with Codec, then reads an int count followed by that
    * many entries. An IOException is printed and leaves the table with whatever entries were read
    * before it.
    */
   public ResourcePack(String path) {
      this.resources = new Hashtable();

      try {
         InputStream inputStream = this.getClass().getResourceAsStream(path);
         byte[] compressed = GameUtil.readAll(inputStream);
         inputStream.close();
         byte[] buf = Codec.decode(compressed);
         compressed = null;
         ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(buf);
         DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
         int count = dataInputStream.readInt();

         // each entry: name, length, raw (still encoded) bytes
         for(int i = 0; i < count; ++i) {
            String name = dataInputStream.readUTF();
            short size = dataInputStream.readShort();
            byte[] entry = new byte[size];
            dataInputStream.read(entry, 0, size);
            this.resources.put(name, entry);
         }

         dataInputStream.close();
         dataInputStream = null;
         byteArrayInputStream.close();
         byteArrayInputStream = null;
         buf = null;
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   public final boolean hasResource(String key) {
      return this.resources.containsKey(key);
   }

   /**
    * Returns null for an unknown name; if decoding fails the stored bytes are returned unchanged.
    */
   public final byte[] getEntryBytes(String path) {
      if (this.resources.containsKey(path)) {
         byte[] bytes = (byte[])this.resources.get(path);

         try {
            return Codec.decode(bytes);
         } catch (IOException e) {
            System.out.println("getBytes(String resName)");
            return bytes;
         }
      } else {
         return null;
      }
   }

   /**
    * A missing name is logged and gives null.
    */
   public final Image getImage(String key) {
      if (this.resources.containsKey(key)) {
         byte[] bytes = this.getEntryBytes(key);
         return Image.createImage(bytes, 0, bytes.length);
      } else {
         System.out.println("pak包里不存在" + key + "图片资源!");
         return null;
      }
   }

   /**
    * Passes the decoded entry and the image names to Sprite2.load; a missing name is logged and
    * gives null.
    */
   public final Sprite2 getAnimation(String key, String[] images) {
      if (this.resources.containsKey(key)) {
         return Sprite2.load(this.getEntryBytes(key), images);
      } else {
         System.out.println("不存在" + key + "动作!");
         return null;
      }
   }
}
