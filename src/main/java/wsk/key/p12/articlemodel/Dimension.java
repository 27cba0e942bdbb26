/*
 * Value type compared by width and height; equals and hashCode agree, so equal sizes match as keys
 * in hash sets and maps.
 */
package wsk.key.p12.articlemodel;

import java.io.Serializable;

/**
 * An immutable width and height in pixels. Negative sizes are refused.
 */
public class Dimension implements Serializable
{
	private static final long serialVersionUID = 1L;

	public final int width;
	public final int height;

	public Dimension(int width, int height)
	{
		// Zero is allowed; only negative values fail.
		if (width < 0 || height < 0)
		{
			throw new IllegalArgumentException("Invalid dimension " + width + "x" + height);
		}
		this.width = width;
		this.height = height;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof Dimension))
		{
			return false;
		}
		Dimension other = (Dimension) o;
		return width == other.width && height == other.height;
	}

	@Override
	public int hashCode()
	{
		// For example 3x4 hashes to 31*3+4 = 97, while 4x3 gives 127.
		return 31 * width + height;
	}

	@Override
	public String toString()
	{
		return width + "x" + height;
	}
}
