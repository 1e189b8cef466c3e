/*
 * Loads game resources from packed archive files and per-language string files, and caches decoded
 * images, raw byte blobs and strings in static arrays. load reads an 80-int offset table from
 * archive "r0", then fills entries 0..48 as images and 49..78 as byte blobs. It reads
 * archive-stored entries first and entries with negative offsets, which live in separate
 * resources, after them. loadData and getFormattedString each keep one open stream plus a position
 * marker, so a forward read skips ahead instead of reopening. The other methods use instance and
 * the tables that load sets up.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ResourceLoader
{

   /**
    * Only used to reach getClass().getResourceAsStream.
    */
   private static ResourceLoader instance = null;
   /**
    * Byte offset of each entry inside its archive; a negative value marks a separate resource
    * whose length is the negated value, and slot 79 plus the archive number holds the length used
    * for an archive's last entry.
    */
   private static int[] entryOffsets = null;
   private static int[] stringOffsets = null;
   /**
    * Byte position of dataStream inside currentResource, or -2 when no reusable position is known.
    */
   private static int streamPos = -2;
   private static DataInputStream dataStream;
   private static String currentResource;
   /**
    * Id of the string that stringStream is positioned at, or -2 when unknown.
    */
   private static int nextStringIndex = -2;
   private static DataInputStream stringStream;
   private static Image[] images = null;
   private static String[] strings;
   private static byte[][] blobs;
   private static String[] languages = null;
   private static int languageIndex = 0;

   private ResourceLoader()
   {
   }

   public static void load()
   {
      if ( instance == null )
         instance = new ResourceLoader();
      try
      {
         currentResource = "r0";
         InputStream in = instance.getClass().getResourceAsStream( currentResource );
         dataStream = new DataInputStream( in );
         entryOffsets = new int[80];
         for ( int i = 0; i < entryOffsets.length; i++ )
            entryOffsets[i] = dataStream.readInt();
         // The table is 80 four-byte ints, so entry data starts at byte 320.
         streamPos = entryOffsets.length * 4;

         // Archive-stored entries are loaded in index order, so each loadData call can skip
         // forward on the shared stream rather than reopen it.
         images = new Image[49];
         for ( int i = 0; i < 49; i++ )
         {
            if ( entryOffsets[i] >= 0 )
               images[i] = loadImage( i );
         }
         blobs = new byte[30][];
         for ( int i = 49; i < 79; i++ )
         {
            if ( entryOffsets[i] >= 0 )
               blobs[i - 49] = loadData( i );
         }
         // Separate-resource entries get the sign bit in their key so loadData opens the resource
         // named by the index.
         for ( int i = 0; i < 49; i++ )
         {
            if ( entryOffsets[i] < 0 )
               images[i] = loadImage( i | 0x80000000 );
         }
         for ( int i = 49; i < 79; i++ )
         {
            if ( entryOffsets[i] < 0 )
               blobs[i - 49] = loadData( i | 0x80000000 );
         }

         nextStringIndex = -2;
         strings = new String[129];
         stringOffsets = new int[129];
         // Loads the language whose index Storage.getSetting(2) returns, filling strings and
         // stringOffsets.
         loadLanguage( Storage.getSetting( 2 ) );
      }
      catch ( Exception exc )
      {
      }
   }


   // Key layout: low 15 bits = entry index, bits 16..30 = archive number ("r" + n),
   // sign bit set = entry is stored in its own resource file.
   public static byte[] loadData( int key )
   {
      byte[] data = null;
      if ( key != -1 )
      {

         if ( ( key & 0x7fff ) >= 49 )
            data = blobs[( key & 0x7fff ) - 49];

         if ( data == null )
         {
            try
            {
               DataInputStream in;
               // The open stream is reused only for an archive entry in the same archive at or
               // after the current position; for example, after reading 100 bytes at offset 320,
               // streamPos is 420, and an entry at 500 skips 80 bytes.
               if ( streamPos != -2
                  && entryOffsets[key & 0x7fff] >= streamPos
                  && currentResource.equals( "r" + ( ( key & 0x7fffffff ) >> 16 ) )
                  && ( key & 0x80000000 ) == 0 )
               {

                  int offset = entryOffsets[key & 0x7fff] - streamPos;
                  dataStream.skipBytes( offset );
                  in = dataStream;
               }
               else
               {
                  // Otherwise the shared stream is dropped and openStream reopens from the start
                  // and skips to the entry.
                  if ( dataStream != null )
                  {
                     dataStream.close();
                     dataStream = null;
                  }
                  currentResource = "r" + ( ( key & 0x7fffffff ) >> 16 );
                  in = openStream( key );
               }
               data = new byte[getLength( key )];
               for ( int i = 0; i < data.length; i++ )
                  data[i] = in.readByte();
               // After an archive read, the stream sits just past the entry, so its position is
               // recorded for the next call; separate resources are closed and the position marked
               // unknown.
               if ( ( key & 0x80000000 ) == 0 )
               {
                  streamPos = entryOffsets[key & 0x7fff] + data.length;
                  dataStream = in;
               }
               else
               {
                  streamPos = -2;
                  in.close();
                  in = null;
               }
            }
            catch ( Exception e )
            {
            }
         }
      }
      return data;
   }

   public static DataInputStream openStream( int key )
   {
      DataInputStream in = null;
      try
      {
         if ( key != -1 )
         {
            // Cached blobs are served from memory; a separate resource is named by its decimal
            // index (key 0x80000005 opens "5"), and an archive entry is reached by skipping to its
            // offset.
            if ( ( key & 0x7fff ) >= 49 )
            {
               int index = ( key & 0x7fff ) - 49;
               if ( blobs[index] != null )
                  in = new DataInputStream( new ByteArrayInputStream( blobs[index] ) );
            }
            if ( in == null )
            {
               String res;
               if ( ( key & 0x80000000 ) != 0 )
                  res = "" + ( key & 0x7fff );
               else
                  res = "r" + ( ( key & 0x7fffffff ) >> 16 );
               InputStream ins = instance.getClass().getResourceAsStream( res );
               in = new DataInputStream( ins );
               if ( ( key & 0x80000000 ) == 0 )
                  in.skipBytes( entryOffsets[key & 0x7fff] );
            }
         }
      }
      catch ( Exception e )
      {
      }
      // The returned stream is not dataStream, so the shared position is marked unknown; loadData
      // sets it again after reading.
      streamPos = -2;
      return in;
   }

   public static Image loadImage( int key )
   {
      Image image = null;
      if ( key != -1 )
      {
         int index = key & 0x7fff;
         image = images[index];
         // On a cache miss, the bytes are decoded; missing data or a decode error is caught and
         // leaves the result null.
         if ( image == null )
         {
            byte[] data = loadData( key );
            try
            {
               image = Image.createImage( data, 0, data.length );
            }
            catch ( Exception e )
            {
            }
         }
      }
      return image;
   }

   public static int getLength( int id )
   {
      int size = 0;
      if ( id != -1 )
      {
         int key = id;
         id = id & 0x7fff;
         // An archive entry's length is the gap to the next archive-stored entry, skipping
         // separate ones; with offsets 320, -1500, 900, entry 0 is 580 bytes long.
         if ( ( key & 0x80000000 ) == 0 )
         {
            // find the next entry stored inside the archive
            int nextId = id + 1;
            while ( entryOffsets[nextId] < 0 )
            {
               nextId++;
            }
            if ( nextId < 79 && entryOffsets[nextId] > entryOffsets[id] )
            {
               size = entryOffsets[nextId] - entryOffsets[id];
            }
            else
            {
               // Used when no later entry with a larger offset exists before index 79.
               size = entryOffsets[79
                  + ( ( key & 0x7fffffff ) >> 16 )];
            }
         }
         else
            size = -entryOffsets[id];
      }
      return size;
   }

   public static void closeStreams()
   {
      try
      {
         // Resetting the markers forces the next data or string read to reopen its resource.
         if ( dataStream != null )
         {
            streamPos = -2;
            dataStream.close();
            dataStream = null;
         }
         if ( stringStream != null )
         {
            nextStringIndex = -2;
            stringStream.close();
            stringStream = null;
         }
      }
      catch ( Exception e )
      {
      }
   }

   public static String[] getLanguages()
   {
      if ( languages == null )
      {
         Vector vec = new Vector();
         try
         {
            int i = 0;
            // Probes "l0", "l1", ... until one is missing, and takes the name stored after a fixed
            // 7-byte lead from each; the result is cached.
            while ( true )
            {
               InputStream in = instance.getClass().getResourceAsStream( "l" + i );
               if ( in == null )
                  break;
               stringStream = new DataInputStream( in );
               stringStream.skipBytes( 7 );
               vec.addElement( stringStream.readUTF() );
               stringStream.close();
               stringStream = null;
               i++;
            }
         }
         catch ( IOException exc )
         {
         }
         languages = new String[vec.size()];
         for ( int i = 0; i < languages.length; i++ )
            languages[i] = (String)vec.elementAt( i );
         // stringStream was reused here, so any lazy-read position is no longer valid.
         nextStringIndex = -2;
      }
      return languages;
   }

   public static int findLocaleIndex()
   {
      int i = -1;
      try
      {
         int index = 0;
         String locale = System.getProperty( "microedition.locale" );
         if ( locale != null )
         {
            while ( true )
            {
               InputStream in = instance.getClass().getResourceAsStream( "l" + index );
               if ( in == null )
                  break;
               stringStream = new DataInputStream( in );
               String l = stringStream.readUTF();
               stringStream.close();
               stringStream = null;
               // Matches on the first two characters only, so a platform locale "en-US" matches a
               // file code "en_GB"; a missing locale or one shorter than two characters yields -1.
               if ( l.substring( 0, 2 ).equals( locale.substring( 0, 2 ) ) )
               {
                  i = index;
                  break;
               }
               index++;
            }
         }
         nextStringIndex = -2;
      }
      catch ( Exception e )
      {
      }
      return i;
   }

   public static void loadLanguage( int index )
   {
      try
      {
         InputStream in = instance.getClass().getResourceAsStream( "l" + index );
         if ( in == null )
            return;
         stringStream = new DataInputStream( in );
         stringStream.skipBytes( 7 );
         stringStream.readUTF();
         for ( int i = 0; i < stringOffsets.length; i++ )
            stringOffsets[i] = stringStream.readInt();
         for ( int i = 0; i < strings.length; i++ )
            strings[i] = stringStream.readUTF();
         stringStream.close();
         stringStream = null;
         nextStringIndex = -2;
         languageIndex = index;
      }
      catch ( Exception e )
      {
      }
   }

   /**
    * Replaces only the first occurrence of src.
    */
   private static String replace( String str, String src, String trg )
   {
      int i = str.indexOf( src );
      return i >= 0 ? str.substring( 0, i ) + trg + str.substring( i + src.length() ) : str;
   }

   public static synchronized String getString( int id )
   {
      return getFormattedString( id, null );
   }

   public static synchronized String getFormattedString( int id, String[] param )
   {
      String res = null;
      if ( id != -1 )
      {
         try
         {
            res = strings[id];
            if ( res == null )
            {
               // Offsets are measured from the file start, so a forward read skips the difference;
               // after reading id 5, nextStringIndex is 6, and a request for 9 skips offsets[9]
               // minus offsets[6].
               if ( nextStringIndex != -2 && id >= nextStringIndex )
               {
                  stringStream.skipBytes( stringOffsets[id] - stringOffsets[nextStringIndex] );
               }
               else
               {
                  if ( stringStream != null )
                  {
                     stringStream.close();
                     stringStream = null;
                  }
                  InputStream in = instance.getClass().getResourceAsStream( "l" + languageIndex );
                  stringStream = new DataInputStream( in );
                  stringStream.skipBytes( stringOffsets[id] );
               }
               res = stringStream.readUTF();
               // Id 128 is the last string, so no following position is recorded.
               if ( id < 128 )
                  nextStringIndex = id + 1;
               else
                  nextStringIndex = -2;
               strings[id] = res;
            }
            if ( param != null )
            {
               // One parameter fills "%U"; several fill "%0U", "%1U" and so on, and each first
               // occurrence only.
               if ( param.length == 1 )
               {
                  res = replace( res, "%U", param[0] );
               }
               else
               {
                  for ( int i = 0; i < param.length; i++ )
                     res = replace( res, "%" + i + "U", param[i] );
               }
            }
         }
         catch ( Exception e )
         {
         }
      }
      return res;
   }
}
