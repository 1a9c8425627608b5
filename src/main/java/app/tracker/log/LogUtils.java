/*
 * Appends offset and then name to builder, and returns offsets + length.
 */
package app.tracker.log;

public final class LogUtils 
{
	public static int appendPair(StringBuilder builder, int offset, String name, int offsets, int length)
	{
		builder.append(offset).append(name);
		return offsets+length;
	}
}
