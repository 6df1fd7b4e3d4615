package app.providers;

import com.google.common.base.Preconditions;

public class TopicUtils
{
	/**
	 * Returns the topic up to the given number of '/'-separated segments, e.g. "a/b/c" with 2
	 * gives "a/b". With fewer separators than requested, the whole topic comes back; "/a" with 1
	 * gives "".
	 */
	public static String firstSegments(final String topic, final int segmentKeyLength)
	{
		Preconditions.checkNotNull(topic, "Topic must not be null");
		Preconditions.checkArgument(!topic.isEmpty(), "Topic must not be empty");
		Preconditions.checkArgument(segmentKeyLength > 0, "Segment key length must be grater than zero");

		int upto = -1;
		for (int n = 0; n < segmentKeyLength; n++)
		{
			upto = topic.indexOf('/', upto + 1);
			if (upto == -1)
			{
				// If start is -1 or start exceeds last character of string, substring indexing will fail.
				return topic;
			}
		}

		return topic.substring(0, upto);
	}

	/**
	 * @return true if a topic contains wildcards
	 */
	public static boolean hasWildcard(final String topic)
	{
		if (topic.contains("+"))
		{
			return true;
		}
		if (topic.contains("#"))
		{
			return true;
		}
		return false;
	}

	/**
	 * Get the first segment from a topic.
	 * If topic is empty, returns topic.
	 *
	 * @param topic the topic where to extract the first segment
	 * @return never null
	 */
	public static String firstSegment(final String topic)
	{
		// Checked here because firstSegments rejects an empty topic.
		if (topic.isEmpty())
		{
			return topic;
		}
		return firstSegments(topic, 1);
	}
}
