package tv.bitx.providers.subs;

import java.io.IOException;

/**
 * Any file parser should extend this abstract class.
 * 
 */
public abstract class TimedTextFileFormat
{

	/**
	 * Subs file parsing method, needs to be implemented in classes that
	 * extend this. Subs have been split in "\n|\r\n".
	 * 
	 * @param fileName
	 *            A string representing the subs file name
	 * @param subs
	 *            A String array representing the subs to be parsed split by
	 *            "\n|\r\n"
	 * @return {@link TimedTextObject} representing the subs
	 * @throws IOException
	 *             When error reading from the buffer
	 * @throws FatalParsingException
	 *             Fatal error when parsing file
	 */
	public abstract TimedTextObject parseFile(String fileName, String[] subs) throws IOException, FatalParsingException;

	/**
	 * Subs file parsing method.
	 * 
	 * @param fileName
	 *            A string representing the subs file name
	 * @param subs
	 *            A String representing the subs to be parsed
	 * @return {@link TimedTextObject} representing the subs
	 * @throws IOException
	 *             When error reading from the buffer
	 * @throws FatalParsingException
	 *             Fatal error when parsing file
	 */
	public TimedTextObject parseFile(String fileName, String subs) throws IOException, FatalParsingException
	{
		// Splits on LF or CRLF only, so a lone CR stays inside a line. String.split drops trailing
		// empty strings, which means blank lines at the end of the file never reach the parser.
		String[] linesArray = subs.split("\n|\r\n");
		return parseFile(fileName,linesArray);
	}

	/**
	 * Converts {@link TimedTextObject} to object representing a subs file.
	 * 
	 * @param srt
	 *            {@link TimedTextObject} to be converted
	 * @return {@link Object} representing the subs file
	 */
	public abstract Object toFile(TimedTextObject srt);

	/**
	 * Utility method to return a line (avoid possible out of index exceptions).
	 * 
	 * @param lines
	 *            {@link String}[] where to get the line from
	 * @param i
	 *            int line to return
	 * @return String representing the required line, null if the requested line
	 *         is larger than the total amount of lines
	 */
	protected String getLine(String[] lines, int i)
	{
		// Only the upper bound is checked, so a negative index still throws. Callers treat null as
		// end of input.
		return (i < lines.length ? lines[i] : null);
	}
}
