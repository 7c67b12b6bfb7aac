package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Unpacks stored game data. Packs, their entries and maps are kept as gzip streams; input that is
 * not in that form throws IOException, so callers can fall back to the bytes as they are.
 */
public final class Codec {
   /**
    * The GZIPInputStream constructor reads the gzip header first, so non-gzip input throws here
    * before anything is read.
    */
   public static byte[] decode(byte[] data) throws IOException {
      GZIPInputStream inputStream = new GZIPInputStream(new ByteArrayInputStream(data));
      byte[] bytes = GameUtil.readAll(inputStream);
      inputStream.close();
      return bytes;
   }
}
