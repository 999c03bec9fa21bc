/*
 * Converts between primitive or String arrays and whitespace-separated text. The format methods
 * append each element's string form plus one space, so the output ends with a trailing space. The
 * parse methods split on whitespace, so that trailing space does no harm and format output can be
 * parsed back. A parse failure is printed to standard error and returned as null rather than
 * thrown.
 */
package sylalin.core;

import java.util.StringTokenizer;

class ArrayTextUtil
{
	/**
	 * A null array gives an empty string, and {1.5f, 2f} gives "1.5 2.0 " with a trailing space.
	 */
	static String formatFloats(float[] source)
	{
		if (source == null)
		{
			return "";
		}
		else
		{
			String text = "";
			
			for (int i = 0; i < source.length; i++)
				text += source[i] + " ";
			
			return text;
		}
	}
	
	static String formatDoubles(double[] source)
	{
		if (source == null)
		{
			return "";
		}
		else
		{
			String text = "";
			
			for (int i = 0; i < source.length; i++)
				text += source[i] + " ";
			
			return text;
		}
	}
	
	static String formatBooleans(boolean[] source)
	{
		if (source == null)
		{
			return "";
		}
		else
		{
			String text = "";
			
			for (int i = 0; i < source.length; i++)
				text += source[i] + " ";
			
			return text;
		}
	}
	
	/**
	 * A null element appears as "null", and an element that contains spaces splits into several
	 * tokens if it is later parsed.
	 */
	static String formatStrings(String[] source)
	{
		if (source == null)
		{
			return "";
		}
		else
		{
			String text = "";
			
			for (int i = 0; i < source.length; i++)
				text += source[i] + " ";
			
			return text;
		}
	}
	
	static String formatInts(int[] source)
	{
		if (source == null)
		{
			return "";
		}
		else
		{
			String text = "";
			
			for (int i = 0; i < source.length; i++)
				text += source[i] + " ";
			
			return text;
		}
	}
	
	/**
	 * The token count sizes the array up front, so empty or all-blank text gives a zero-length
	 * array; null text or a token that is not a number is caught and gives null.
	 */
	static double[] parseDoubles(String text)
	{
		try
		{
			StringTokenizer tokenizer = new StringTokenizer(text);
			double[] result = new double[tokenizer.countTokens()];
			
			for (int i = 0; i < result.length; i++)
			{
				result[i] = Double.valueOf(tokenizer.nextToken()).doubleValue();
			}
			
			return result;
		}
		catch (Exception e)
		{
			System.err.println(e);
		}
		
		return null;
	}
	
	static String[] parseStrings(String text)
	{
		try
		{
			StringTokenizer tokenizer = new StringTokenizer(text);
			String[] result = new String[tokenizer.countTokens()];
			
			for (int i = 0; i < result.length; i++)
			{
				result[i] = tokenizer.nextToken();
			}
			
			return result;
		}
		catch (Exception e)
		{
			System.err.println(e);
		}
		
		return null;
	}
	
	static int[] parseInts(String text)
	{
		try
		{
			StringTokenizer tokenizer = new StringTokenizer(text);
			int[] result = new int[tokenizer.countTokens()];
			
			for (int i = 0; i < result.length; i++)
			{
				result[i] = Integer.valueOf(tokenizer.nextToken()).intValue();
			}
			
			return result;
		}
		catch (Exception e)
		{
			System.err.println(e);
		}
		
		return null;		
	}
	
	static float[] parseFloats(String text)
	{
		try
		{
			StringTokenizer tokenizer = new StringTokenizer(text);
			float[] result = new float[tokenizer.countTokens()];
			
			for (int i = 0; i < result.length; i++)
			{
				result[i] = Float.valueOf(tokenizer.nextToken()).floatValue();
			}
			
			return result;
		}
		catch (Exception e)
		{
			System.err.println(e);
		}
		
		return null;
	}
	
	/**
	 * Boolean.valueOf never fails on a token: only "true", in any letter case, gives true, so
	 * "yes" or "1" become false.
	 */
	static boolean[] parseBooleans(String text)
	{
		try
		{
			StringTokenizer tokenizer = new StringTokenizer(text);
			boolean[] result = new boolean[tokenizer.countTokens()];
			
			for (int i = 0; i < result.length; i++)
			{
				result[i] = Boolean.valueOf(tokenizer.nextToken()).booleanValue();
			}
			
			return result;
		}
		catch (Exception e)
		{
			System.err.println(e);
		}
		
		return null;
	}
}
