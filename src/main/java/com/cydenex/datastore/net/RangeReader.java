package com.cydenex.datastore.net;

import org.restlet.data.Range;
import org.restlet.representation.Representation;

/**
 * Parses a value of the "items (\d+)-(\d+)\/(\d+|\*)" format and, if appropriate,
 * populates a {@link Representation} with the {@link Range} and size.
 * 
 */
public final class RangeReader 
{
	private static final String HEADER_PREFIX = "items";
	
	/**
	 * Updates the response representation
	 * @param value - The string value in the "items (\d+)-(\d+)\/(\d+|\*)" format
	 * @param representation - the repsonse representation to update
	 */
	public static void update(String value, Representation representation)
	{
		if ((value != null) && value.startsWith(HEADER_PREFIX))
		{
			value = value.substring(HEADER_PREFIX.length()).trim();
			// Positions are taken after the "items" prefix is cut and trimmed, so they index into
			// the "low-high/total" part only.
			final int pos1  = value.indexOf('-');
			final int pos2 = value.indexOf('/');
			if (pos1 != -1)
			{
				try
				{
					// A leading '-' (no low bound) gives a low of -1. Example: "items 0-24/100"
					// gives low 0, high 24 and a Range of index 0, size 25.
					final long low =  pos1 == 0 ? -1 :Long.parseLong(value.substring(0, pos1));
					final long high = Long.parseLong(value.substring(pos1 + 1, pos2));
					// Any parse failure of the low or high bound leaves the range untouched; the
					// size is still set below.
					representation.setRange(new Range(low, high - low + 1));
					
				}
				catch (Exception e)
				{		
				}
			}			
				
			// When there is no '/', pos2 is -1 and the total becomes the whole remaining text,
			// which fails to parse and sets size -1.
			final String total  = value.substring(pos2 + 1, value.length());
			// An unparsable total means size -1
			if (!"*".equals(value))
				try 
				{
					representation.setSize(Long.parseLong(total));
				}
				catch (Exception e)
				{
					representation.setSize(-1L);
				}
		}
	}
	
	private RangeReader(){}
}
