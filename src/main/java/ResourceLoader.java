import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * This singleton class is responsible for loading resources from the "r"
 * file and strings from the "l" file.
 */
public final class ResourceLoader {
   /**
    * The instance exists only to supply a Class for getResourceAsStream.
    */
   private static ResourceLoader instance = null; // one-and-only!

   // The offsets in the "r" file where the resources begin. A negative entry
   // holds the negated size of a resource that is stored in its own file.
   private static int[] offsets = null;

   private static int[] stringOffsets = null;

   /**
    * This marks that no stream is open at a known resource position.
    */
   private static final int SCANNING = -2;

   // The index of the next resource, relative to dataStream,
   private static int streamIndex = SCANNING;

   // The stream used to read data from resources
   private static DataInputStream dataStream = null;

   // The name of the resource file.
   private static String rName;

   private static final String r = "r";

   // The index of the next string, relative to stringStream,
   private static int stringIndex = SCANNING;

   // The stream used to read data from "l" resources
   private static DataInputStream stringStream = null;

   // The loaded images.
   private static Image[] images = null;

   // The binaries, stored as arrays of bytes.
   private static byte[][] binaries = null;

   private static String[] strings;

   /**
    * The number of locales -- initialized in init().
    */
   public static short locales;

   // Can't create instances
   private ResourceLoader() {}

   /**
    * Call this method once to initialize resource loading. This method must
    * have been called before calling any of the other static methods.
    */
   public static void init() {
      if (instance == null) {
         instance = new ResourceLoader();
      }

      try {
         // Open the "r" resource file for streaming.
         rName = ResourceLoader.r;
         InputStream is = instance.getClass()
         .getResourceAsStream(ResourceLoader.rName);
         dataStream = new DataInputStream(is);

         // Read in the table of offsets.
         ResourceLoader.offsets = new int[73];
         // The table has 73 entries: 48 images, then 24 binaries, then one end entry. After the
         // table is read the stream is at byte 292 (73 * 4). The first non-negative offset must
         // equal 292 for the skip arithmetic in readBytes to line up.
         for (int i = 0; i < ResourceLoader.offsets.length; i++) {
            ResourceLoader.offsets[i] = dataStream.readInt();
         }

         // dataStream is open.
         ResourceLoader.streamIndex = 0;

         // Allocate storage for all images.
         ResourceLoader.images = new Image[48];
         // Streamed images are read in ascending id order, so each readBytes call moves the shared
         // stream forward without reopening the file.
         for (int id = 0; id < 48; id++) {
            if (ResourceLoader.offsets[id] >= 0) {
               // Load streamed images sequentially.
               ResourceLoader.images[id] = ResourceLoader
                                           .loadImage(id, ResourceLoader.rName);
            }
         }

         // Allocate storage for all binary resources.
         ResourceLoader.binaries = new byte[24][];

         // Load all binary resources.
         for (int id = 48; id < 72; id++) {
            if (ResourceLoader.offsets[id] >= 0) {
               // binaries is still empty here, so readBytes reads from the stream rather than
               // returning a cached array.
               ResourceLoader.binaries[id - 48] = ResourceLoader
                                                  .readBytes(id, ResourceLoader.rName);
            }
         }

         // Now read the images that weren't read sequentially above.
         for (int id = 0; id < 48; id++) {
            // Read-once resources come last, each from its own file named by its decimal id. Their
            // size is the negated table entry.
            if (ResourceLoader.offsets[id] < 0) {
               ResourceLoader.images[id] = ResourceLoader
                  .loadImage(id | 0x80000000, ResourceLoader.rName);
            }
         }

         // Now read the binary resources that weren't read sequentially above.
         for (int id = 48; id < 72; id++) {
            if (ResourceLoader.offsets[id] < 0) {
               ResourceLoader.binaries[id - 48] = ResourceLoader
                  .readBytes(id | 0x80000000, ResourceLoader.rName);
            }
         }

         // open "l" file for reading the number of locales
         is = instance.getClass().getResourceAsStream("l");
         stringStream = new DataInputStream(is);
         // The first short of "l" is the locale count. It is needed by every later skip
         // computation in this file.
         locales = stringStream.readShort();

         stringStream.close();
         stringStream = null;
         // The string stream was closed, so its position is no longer known.
         stringIndex = ResourceLoader.SCANNING;

         // Each locale has 123 strings, which matches the 123 * 4 table size used in the skips.
         strings = new String[123];
         stringOffsets = new int[123];

         ResourceLoader.loadStringTable(SettingsStore.getSetting(13));

      } catch (Exception e) {
         // Call to DataInputStream methods.
      }
   }

   /**
    * Returns the byte array associated with the specific resource. If the
    * resource is not available, or an error occurs when loading the resource
    * then null is returned. This method works only for binary and stream
    * resources. This will cause the stream resource stream to be opened, if it
    * is not already open.
    * 
    * @param id
    *           The id of the resource to be returned. If the MSB is 1, then
    *           the resource is read once from its own file. If -1 is used as
    *           the id, then null will be returned.
    * @param name
    *           The name of the resource file.
    */
   public static byte[] readBytes(int id, String name) {
      byte[] resource = null;

      if (id != -1) {
         // Binary resources may already be loaded.
         if ((id & 0x7fffffff) >= 48) {
            // Binary ids start at 48, and a loaded binary is returned without any stream access.
            resource = ResourceLoader.binaries[(id & 0x7fffffff) - 48];
         }

         try {
            // If not loaded, read from a stream.
            if (resource == null) {
               // See if we can read the resource from the current stream.
               DataInputStream stream = null;
               // The shared stream is reused only when it is open, the wanted resource lies at or
               // after its position, the file is the same and the id is not read-once. Otherwise a
               // new stream is opened.
               if ((ResourceLoader.streamIndex != ResourceLoader.SCANNING)
               && (id >= ResourceLoader.streamIndex)
               && ResourceLoader.rName.equals(name)
               && (id & 0x80000000) == 0) {
                  // Skip amount equal to difference in offsets.
                  int current = ResourceLoader.streamIndex;
                  // Read-once entries take no bytes in the "r" file, so the stream actually sits
                  // at the next non-negative offset at or after streamIndex.
                  while (ResourceLoader.offsets[current] < 0) {
                     current++;
                  }
                  // Offsets are absolute positions in the "r" file. The difference is therefore
                  // the forward distance from the stream's current spot to resource id.
                  ResourceLoader.dataStream.skipBytes(ResourceLoader.offsets[id]
                           - ResourceLoader.offsets[current]);
                  stream = ResourceLoader.dataStream;

               } else {
                  // The current stream is useless... open a new stream.
                  // Make sure to close the current read-once stream.
                  if (((id & 0x80000000) == 0)
                        && (ResourceLoader.dataStream != null)) {
                     // Only a shared-stream read closes dataStream. A read-once read opens a
                     // separate file and leaves the shared stream alone.
                     ResourceLoader.dataStream.close();
                     ResourceLoader.dataStream = null;
                  }

                  // This call doesn't harm dataStream.
                  stream = ResourceLoader.openStream(id, name);
               }

               // stream reference points to the correct resource.
               resource = new byte[ResourceLoader.getSize(id, name)];
               for (int i = 0; i < resource.length; i++) {
                  resource[i] = stream.readByte();
               }

               // Leave stream open as the current stream.
               if ((id & 0x80000000) == 0) {
                  // The stream now sits at the end of resource id, which is the start of the next
                  // streamed resource. That is the position streamIndex must describe.
                  ResourceLoader.streamIndex = id + 1;
                  ResourceLoader.dataStream = stream;
               } else {
                  // Throw away read-once stream.
                  stream.close();
                  stream = null;
               }
            }
         } catch (Exception e) {
            // Call to DataInputStream methods.
         }
      }

      return resource;
   }

   /**
    * Returns a new stream for reading the specific resource. If an error occurs
    * then null is returned.
    * <P>
    * This method works only for binary and stream
    * resources.
    * <P>
    * If the readOnce bit is set in id then
    * the returned stream must be closed by the caller.
    * 
    * @param id
    *           The id of the resource to be returned. If the MSB is 1, then
    *           the stream will be read-once only. If -1 is used as the id,
    *           then null will be returned.
    * @param name
    *           The name of the resource file.
    */
   public static DataInputStream openStream(int id, String name) {
      DataInputStream dis = null;

      if (id != -1) {
         try {

            // Use the loaded binary form, if available.
            if ((id & 0x7fffffff) >= 48) {
               int index = (id & 0x7fffffff) - 48;

               // Have we loaded the resource? It might be null!
               if (ResourceLoader.binaries[index] != null) {
                  // A resource already in memory is served from its byte array, even when the
                  // read-once bit is set.
                  dis = new DataInputStream(new ByteArrayInputStream(
                        ResourceLoader.binaries[index]));
               }
            }

            if (dis == null) {
               String resourceName = name;
               if ((id & 0x80000000) != 0) {
                  // This resource is being read-once.
                  resourceName = "" + (id & 0x7fffffff);
               }

               InputStream is = instance.getClass().getResourceAsStream(
                     resourceName);
               dis = new DataInputStream(is);

               // Skip to its location.
               if ((id & 0x80000000) == 0) {
                  // A freshly opened "r" stream starts at byte 0, so it skips the full absolute
                  // offset.
                  dis.skipBytes(ResourceLoader.offsets[id]);
               }
            }
         } catch (Exception e) {
            // Call to DataInputStream methods.
         }
      }

      return dis;
   }

   /**
    * Loads a Image resource using given id from the given name.
    * 
    * @param id
    *           The id (identifier) of the image to be loaded. If the MSB is
    *           1, then the image is read once from its own file. If -1 is used
    *           as the id, then null is returned.
    * @param name
    *           The name of the resource file.
    * @return an image, or null if one cannot be loaded
    */
   public static Image loadImage(int id, String name) {
      Image image = null;

      // Check for an already loaded image.
      if (id != -1) {
         // The MSB is masked off so that read-once ids index the same cache slot.
         image = ResourceLoader.images[id & 0x7fffffff];

         if (image == null) {
            byte[] resource = ResourceLoader.readBytes(id, name);
            try {
               // If readBytes returned null, this throws and the image stays null.
               image = Image.createImage(resource, 0, resource.length);
            } catch (Exception e) {
               // Call to Image.createImage.
            }
         }
      }

      return image;
   }

   /**
    * Gets the size of the given resource, in bytes. If -1 is used as the id,
    * then 0 is returned.
    * <P>
    * This method works only for binary and stream
    * resources.
    * 
    * @param id
    *           The id of the resource to be returned.
    * @param name
    *           The name of the resource file.
    * @return the size of the given resource, in bytes, or 0 if the id is
    * invalid
    */
   public static int getSize(int id, String name) {
      int size = 0;

      if (id != -1) {
         // Check to see if this resource was streamed.
         if ((id & 0x80000000) == 0) {
            // The size is the difference between this resource's offset and
            // the next non-negative offset.
            int next = id + 1;
            // Entry 72 is the end marker for the last streamed resource, so this scan stops there.
            // For example, offsets[3]=1000, offsets[4]=-50 and offsets[5]=1800 give resource 3 a
            // size of 800, and read-once resource 4 a size of 50.
            while (ResourceLoader.offsets[next] < 0) {
               next++;
            }
            return ResourceLoader.offsets[next] - ResourceLoader.offsets[id];
         }
         // The size was stored in the table.
         size = -ResourceLoader.offsets[id & 0x7fffffff];
      }

      return size;
   }

   /**
    * Closes any opened stream resources.
    */
   public static void closeStreams() {
      try {
         if (ResourceLoader.dataStream != null) {
            // streamIndex is reset so that the next read reopens a stream instead of skipping on a
            // closed one.
            ResourceLoader.streamIndex = ResourceLoader.SCANNING;
            ResourceLoader.dataStream.close();
            ResourceLoader.dataStream = null;
         }

         if (ResourceLoader.stringStream != null) {
            ResourceLoader.stringIndex = ResourceLoader.SCANNING;
            ResourceLoader.stringStream.close();
            ResourceLoader.stringStream = null;
         }
      } catch (Exception e) {
         // Call to DataInputStream methods.
      }
   }

   /**
    * Replaces the first occurrence of the placeholder in the string with the
    * replacement string.
    * 
    * @return a new string containing the replacement, or the original string
    * if the placeholder is not found
    */
   private static String replace(String string, String oldstr, String replace) {
      int offset = string.indexOf(oldstr);

      return (offset >= 0) ? string.substring(0, offset) + replace
      + string.substring(offset + oldstr.length()) : string;
   }

   /**
    * Returns a string from the resources given the id. If the id is -1 then
    * null is returned. This method is thread safe.
    * 
    * @param id
    *           The id of the string to be loaded.
    * 
    * @return a localized string from the resources, or null if one cannot be
    * loaded
    */
   public static synchronized String getString(int id) {
      return ResourceLoader.getFormattedString(id, null);
   }

   /**
    * Returns a string from the resources given the id. If the id is -1 then
    * null will be returned. This method is thread safe.
    * 
    * @param id
    *           The id of the string to be loaded.
    * @param args
    *           replaces %iU with args[i] in return string (or %U with args[0]
    *           if there is a single argument), or null if none
    * 
    * @return the string given the id
    */
   public static synchronized String getFormattedString(int id, String[] args) {
      String str = null;

      if (id != -1) {
         try {
            str = ResourceLoader.strings[id];

            if (str == null) {
               // See if we can read the resource from the current stream.
               if ((ResourceLoader.stringIndex != ResourceLoader.SCANNING)
               && (id >= ResourceLoader.stringIndex)) {
                  // Skip amount equal to difference in offsets.
                  ResourceLoader.stringStream.skipBytes(ResourceLoader.stringOffsets[id] - ResourceLoader.stringOffsets[ResourceLoader.stringIndex]);

               } else {
                  // The current stream is useless... open a new stream.
                  if (ResourceLoader.stringStream != null) { // Close prior
                     ResourceLoader.stringStream.close();
                     ResourceLoader.stringStream = null;
                  }
                  InputStream is = instance.getClass().getResourceAsStream("l");
                  ResourceLoader.stringStream = new DataInputStream(is);

                  // skip to position
                  ResourceLoader.stringStream.skipBytes(ResourceLoader.stringOffsets[id]);
               }

               // we're in the right place, read in the next string
               str = ResourceLoader.stringStream.readUTF();

               // Leave stream open as the current stream.
               if (id < ResourceLoader.stringOffsets.length - 1) {
                  ResourceLoader.stringIndex = id + 1;
               } else {
                  ResourceLoader.stringIndex = ResourceLoader.SCANNING;
               }

               ResourceLoader.strings[id] = str;
            }

            if (args != null) {
               // A single argument replaces "%U". Several arguments replace "%0U", "%1U" and so
               // on. An empty array changes nothing. Only the first occurrence of each placeholder
               // is replaced.
               if (args.length != 1) {
                  // Formatted, perform all substitutions.
                  for (int i = 0; i < args.length; i++) {
                     str = ResourceLoader.replace(str, "%" + i + "U", args[i]);
                  }
               } else {
                  str = ResourceLoader.replace(str, "%U", args[0]);
               }
            }

         } catch (IOException e) {
            // Call to read functions.
         }
      }

      return str;
   }

   /**
    * @return the names of the available locales
    */
   public static String[] loadLocaleNames() {
      String[] ln = new String[ResourceLoader.locales];

      try {
         // open the "l" file for reading the locale names
         InputStream is = instance.getClass().getResourceAsStream("l");
         ResourceLoader.stringStream = new DataInputStream(is);
         // This skips the count, all locale codes and every locale's offset table, to reach a
         // length-prefixed block that is then skipped as well.
         ResourceLoader.stringStream.skipBytes(ResourceLoader.locales * 123
               * 4 + ResourceLoader.locales * 7 + 2);
         int skip = ResourceLoader.stringStream.readInt();
         ResourceLoader.stringStream.skipBytes(skip);
         // Locale display names follow, in the same order as the locale codes.
         for (int i = 0; i < ResourceLoader.locales; i++) {
            ln[i] = ResourceLoader.stringStream.readUTF();
         }
         // cleanup
         ResourceLoader.stringStream.close();
         ResourceLoader.stringStream = null;
         // The stream was closed, so string reads must reopen "l".
         ResourceLoader.stringIndex = ResourceLoader.SCANNING;
      } catch (IOException e) {
         // Call to read functions.
      }

      return ln;
   }

   /**
    * @return the index of the selected locale
    */
   public static int findLocaleIndex() {
      int selectedIndex = -1;

      try {
         // open the "l" file for reading the locale names
         InputStream is = instance.getClass().getResourceAsStream("l");
         ResourceLoader.stringStream = new DataInputStream(is);
         ResourceLoader.stringStream.skipBytes(2);
         // If several codes match, the last one wins. If none match, -1 is returned.
         for (int i = 0; i < ResourceLoader.locales; i++) {
            if (ResourceLoader.stringStream.readUTF().equals(
                  System.getProperty("microedition.locale"))) {
               selectedIndex = i;
            }
         }
         // cleanup
         ResourceLoader.stringStream.close();
         ResourceLoader.stringStream = null;
         // The stream was closed, so string reads must reopen "l".
         ResourceLoader.stringIndex = ResourceLoader.SCANNING;
      } catch (IOException e) {
         // Call to read functions.
      }

      return selectedIndex;
   }

   /**
    * Loads string table given the locale index in the list of all locales
    * 
    * @param index
    *           the index of the locale
    */
   public static void loadStringTable(int index) {
      try {
         // open "l" file for reading strings
         InputStream is = instance.getClass().getResourceAsStream("l");
         ResourceLoader.stringStream = new DataInputStream(is);
         // The "l" file holds a 2-byte locale count, then one 7-byte entry per locale. That means
         // each locale code must be a UTF string of exactly 5 bytes. Next come 123 four-byte
         // offsets (492 bytes) per locale. For example, 3 locales and index 1 give 2 + 21 + 492 =
         // 515.
         ResourceLoader.stringStream.skipBytes(123 * 4 * index
               + ResourceLoader.locales * 7 + 2);
         // read in all the string offsets for this locale
         for (int i = 0; i < ResourceLoader.stringOffsets.length; i++) {
            ResourceLoader.stringOffsets[i] = ResourceLoader.stringStream.readInt();
         }
         // After the offsets are read, the stream is one table further on. For example, 515 + 492
         // = 1007. String offsets are absolute, so this skips to the first string.
         ResourceLoader.stringStream.skipBytes(ResourceLoader.stringOffsets[0]
                                               - (492 + 123 * 4 * index + 7 * ResourceLoader.locales + 2));

         // read in the strings for this locale
         for (int i = 0; i < ResourceLoader.strings.length; i++) {
            // Every string of the locale is loaded here. The stream path in getFormattedString is
            // used only for entries still null.
            ResourceLoader.strings[i] = ResourceLoader.stringStream.readUTF();
         }
         // cleanup
         ResourceLoader.stringStream.close();
         ResourceLoader.stringStream = null;
         // The stream was closed, so string reads must reopen "l".
         ResourceLoader.stringIndex = ResourceLoader.SCANNING;

      } catch (Exception e) {
         // Call to read functions.
      }
   }
}
