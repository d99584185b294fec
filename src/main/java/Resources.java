import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * resource accessing interface 
 * 
 */
public final class Resources

{

	/** single reference */
	private static Resources instance = null;

	/** resources offset */
	private static int[] offsets = null;

	/** text offsets of the loaded language */
	private static int[] textOffsets = null;

	/** next sequential resource index, -2 when none */
	private static int streamIndex = -2;

	/** resource stream */
	private static DataInputStream dataStream;

	/** handle to the resource source */
	private static String resourceName;

	/** next sequential text index, -2 when none */
	private static int textIndex= -2;

    private static DataInputStream textStream;

    public static final int LANGUAGE_NAME_OFFSET = 3;

	/** resource name */
	public static final String RESOURCE_NAME = "r";
	public static final String TEXTRESOURCE_NAME = "l";

	/** resource and text indexes */
	public static final int MSC_YES = 6;
	public static final int MSC_NO = 7;
	public static final int MSC_STATEMENT = 8;

	public static final int MSCP_OFFSET = 0;



	/** image arrays */
	private static Image[] images = null;

	public static short languageCount;
	/**
	 * the constructor
	 * 
	 */
	private Resources()
	{
	}

	/**
	 * load index of the resource file including languages
	 * 
	 */
	public static void loadIndex()
	{
		// Resources are opened through an instance's class, so one is created on first use.
		if (instance == null)
		{
			instance = new Resources();
		}
		try
		{

			resourceName = RESOURCE_NAME;
			InputStream inputStream = instance.getClass().getResourceAsStream(
					resourceName);
			dataStream = new DataInputStream(inputStream);
            offsets = new int[74];
			// read offsets
			for (int i = 0; i < offsets.length; i++)
			{
				// Offsets count from the start of file "r", header included, because openStream
				// skips offsets[id] on a fresh stream.
				offsets[i] = dataStream.readInt();
			}
			// The stream now sits just after the header, which is taken as the start of item 0.
			streamIndex = 0;

            InputStream textInputStream = instance.getClass().getResourceAsStream(
            TEXTRESOURCE_NAME);
            textStream = new DataInputStream(textInputStream);
            languageCount = textStream.readShort();
            textStream.close();
            textStream=null;
            // textIndex -2 marks textStream as unusable for forward skipping. Every method that
            // replaces the text stream resets it.
            textIndex=-2;
            textOffsets=new int[121];
            loadTextTable(SettingsStore.getSetting(13));


           
		} catch (Exception e)
		{
           
		}
	}

	/**
	 * read data of a specified resource item
	 * 
	 * @param id
	 *            the resource index
	 * @param resourceName
	 *            the resource source name
	 */
	public static byte[] readBytes(int id, String resourceName)
	{
		DataInputStream inputStream;
		byte[] data = null;
		if (id != -1)
		{
			if (data == null)
			{
				try
				{
					// sequential access?
					if (streamIndex != -2 && id >= streamIndex && instance.resourceName.equals(resourceName) && (id & 0x80000000) == 0)
					{

						// just skip to next
						inputStream = dataStream;
						int actualId = streamIndex;
						// Negative entries mark items not stored in the main file. The walk moves
						// on to the next real offset, which is where the stream sits.
						while (offsets[actualId] < 0)
						{
							actualId++;
						}
						inputStream.skipBytes(offsets[id] - offsets[actualId]);
					} else
					{
						// find the resource item from original align
						inputStream = openStream(id, resourceName);
						// A fresh open of the main file replaces the shared stream; reading a
						// separate file leaves it untouched.
						if ((id & 0x80000000) == 0 && dataStream != null)
						{
							dataStream.close();
							dataStream = null;
						}
					}

					// get its length and read the data of that item from res
					// stream
					data = new byte[getLength(id, resourceName)];
					inputStream.readFully(data);

					// in the original data file?
					if ((id & 0x80000000) == 0)
					{
						//update sequential related properties
						streamIndex = id + 1;
						dataStream = inputStream;
					} else
					{
						inputStream.close();
						inputStream = null;
					}
				} catch (Exception e)
				{
				}
			}
		}
		return data;
	}

	/**
	 * open the resource stream
	 * 
	 * @param id
	 *            the id item of the resource
	 * @param resourceName
	 *            the resource source name
	 */
	public static DataInputStream openStream(int id, String resourceName)
	{
		InputStream inputStream;
		DataInputStream openedStream = null;
		String sourceName;
		if (id != -1)
		{
			try
			{

				if (openedStream == null)
				{
					if ((id & 0x80000000) != 0)
					{
						// With the high bit set, the item is a separate resource named by the low
						// 31 bits in decimal, e.g. 0x80000005 opens "5".
						sourceName = "" + (id & 2147483647);
					} else
					{
						sourceName = resourceName;
					}
					// open the specified resource
					inputStream = instance.getClass().getResourceAsStream(sourceName);
					openedStream = new DataInputStream(inputStream);

					if ((id & 0x80000000) == 0)
					{
						// set offset within data
						openedStream.skipBytes(offsets[id]);
					}
				}
			} catch (Exception e)
			{
			}
		}
		return openedStream;
	}

	/**
	 * load image from resources
	 * 
	 * @param imgOffset
	 *            the image offset within the resource file
	 * @param resourceName
	 *            the resource file name(may be more than one file) index of
	 *            resource file,certainly should be resource zero
	 * @return the loaded image
	 */
	public static Image loadImage(int imgOffset, String resourceName)
	{
		byte[] imageData;
		Image image = null;
		if (imgOffset != -1 && image == null)
		{
			// read image data from given resource
			imageData = readBytes(imgOffset, resourceName);
			// create image
			try
			{
				// A failed read leaves imageData null; that exception is caught here and null is
				// returned.
				image = Image.createImage(imageData, 0, imageData.length);
			} catch (Exception e)
			{
				image = null;
			}
		}
		return image;
	}

	/**
	 * get length of the resource item specified by id
	 * 
	 * @param id
	 *            the index of the resource item in all resources
	 * @param resourceName
	 *            the resource file
	 * 
	 */
	public static int getLength(int id, String resourceName)
	{
		int itemId;
		int itemLength = 0;
		if (id == -1)
		{
		} else if ((id & 0x80000000) == 0)
		{
			// item is in data,calculate length of the item from difference
			// between next offsets
			//next index
			itemId = id + 1;
			//	consider  negative values
			while (offsets[itemId] < 0)
			{
				itemId++;
			}
			//calculate the length
			itemLength = offsets[itemId] - offsets[id];
		} else
		{
			// A separate resource stores its length as a negated entry, e.g. offsets[5] = -1200
			// gives 1200 bytes.
			itemLength = -offsets[id & 2147483647];
		}
		return itemLength;
	}

	/**
	 * close the stream to related resource file
	 * 
	 */
	public static void closeStreams()
	{
		try
		{
			if (dataStream != null)
			{
				// Setting -2 turns off sequential reuse, so the next read reopens the file.
				streamIndex = -2;
				dataStream.close();
				dataStream = null;
			}
			if (textStream != null)
			{
				textIndex = -2;
				textStream.close();
				textStream = null;
			}
		} catch (Exception e)
		{
			
		}
	}


    // ////////////////////////////////////////////////////////
	// Make the operation of addressing text more convenient
	// ////////////////////////////////////////////////////////
	
	public static String[] readLanguages()
    {

    	String[] languages = new String[languageCount];
		try
		{

			InputStream textInputStream = instance.getClass().getResourceAsStream(
			TEXTRESOURCE_NAME);
			if (textStream != null) textStream.close();
			textStream = new DataInputStream(textInputStream);
			// skip count, locales and all text tables
			textStream.skipBytes(languageCount * 121 * 4
					+ languageCount * 7 + 2);
			int textSize = textStream.readInt();
			textStream.skipBytes(textSize);
			int languageId;
			for (languageId = 0; languageId < languageCount; languageId++)
			{
				languages[languageId] = textStream.readUTF();
			}
            textStream.close();
            textStream=null;
            textIndex=-2;
     	} catch (IOException e)
		{
	
		}
     
        return languages;

    }

    public static int findLocaleIndex() 
    {
    	int index = -1;
        try
		{

            InputStream textInputStream = instance.getClass().getResourceAsStream(
            TEXTRESOURCE_NAME);
            if (textStream != null) textStream.close();
            textStream = new DataInputStream(textInputStream);
            int skipLength = 2;

            textStream.skipBytes(skipLength);
            int languageId;
            for (languageId = 0; languageId < languageCount; languageId++)
            {
            	String languageName = textStream.readUTF();
                // The last matching entry wins. The result is -1 when nothing matches or the
                // property is unset.
                if (languageName.equals(System.getProperty("microedition.locale"))) {
                    index = languageId;
                }
            }
            textStream.close();
            textStream=null;
            textIndex=-2;
         }catch (IOException e){
        	 
         }
            
        return index;
    }

    public static void loadTextTable(int languageIndex)
    {
        try
		{
		    InputStream textInputStream = instance.getClass().getResourceAsStream(
		    TEXTRESOURCE_NAME);
            if (textStream != null) textStream.close();
            textStream = new DataInputStream(textInputStream);
            // e.g. language 1 of 3 skips 484 + 21 + 2 = 507 bytes.
            textStream.skipBytes(4 * languageIndex * 121
					+ languageCount * 7 + 2);
            int resourceNumber;
            // textOffsets count from the start of "l", because getFormattedText skips them on a
            // fresh stream.
            for (resourceNumber = 0; resourceNumber < textOffsets.length; resourceNumber++) {
                textOffsets[resourceNumber] = textStream.readInt();
            }
            textStream.close();
            textStream=null;
            textIndex=-2;

        } catch (Exception e) {

        }


    }

    private static String replaceToken(String base, String reg, String with) {
        // Only the first occurrence is replaced.
        final int splIndex = base.indexOf(reg);
        if (splIndex >= 0) {
            return new StringBuffer()
                    .append(base.substring(0, splIndex))
                    .append(with).
                    append(base.substring(splIndex + reg.length())).toString();
        }
        return base;
    }

    //shortcut to getting one line of text
    public synchronized static String getText(int textOffset) {
        return getFormattedText(textOffset, null);
    }

    //get one line of text, with the possibility of inserting data into the string
    public synchronized static String getFormattedText(int textOffset, String[] data) {

        //will return this string
        String text = null;


        if (textOffset != -1) {
            try {
                if (text == null) {
                    // The forward skip assumes the stream sits at the start of entry textIndex, so
                    // strings must be stored in index order.
                    if (textIndex != -2 && textOffset >= textIndex) {
                        textStream.skipBytes(textOffsets[textOffset]- textOffsets[textIndex]);
                    } else {
                        if (textStream != null) {
                            textStream.close();
                            textStream=null;
                        }
                        // find the text item from the start of the file
                        InputStream textInputStream = instance.getClass().getResourceAsStream(
                        TEXTRESOURCE_NAME);
                        textStream = new DataInputStream(textInputStream);
                        textStream.skipBytes(textOffsets[textOffset]);
                    }
                    text = textStream.readUTF();

                    // No entry follows the last index, so sequential reuse is turned off there.
                    if (textOffset < textOffsets.length - 1) {
                        textIndex = textOffset + 1;
                    } else {
                        textIndex = -2;
                    }

                  }
			
			//	replace tokens with the given data
                   if (data != null) {
                    // A single value fills "%U"; several values fill "%0U", "%1U" and so on by
                    // position.
                    if (data.length == 1) {
                        text = replaceToken(text, "%U", data[0]);
                    } else {
                        //use the %[Number]U format to replace tokens
                        final int totalLength = data.length;
                        for (int i = 0; i < totalLength; i++) {
                            text = replaceToken(text, "%" + i + "U", data[i]);
                        }
                    }
                }
            } catch (IOException e) {
               
            }
              
        } 
		
		return text;
	}

}
