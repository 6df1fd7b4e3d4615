package app.providers;

import annotation.Nullable;

import com.google.common.base.Preconditions;

public class TopicUtils
{
	private static final String SHARE_PREFIX = "$share/";

	/**
	 * Returns the topic up to the given number of '/'-separated segments, e.g. "a/b/c" with 2
	 * gives "a/b". With fewer separators than requested, the whole topic comes back; "/a" with 1
	 * gives "".
	 */
	public static String firstSegments(final String topic, final int segmentKeyLength)
	{
		Preconditions.checkNotNull(topic, "Topic must not be null");
		Preconditions.checkArgument(!topic.isEmpty(), "Topic must not be empty");
		Preconditions.checkArgument(segmentKeyLength > 0, "Segment key length must be greater than zero");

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
	 * @return the shared group of a subscription to "$share/group/filter", or null if it is not shared.
	 */
	@Nullable
	public static String sharedGroup(final String subscription)
	{
		return subscription.startsWith(SHARE_PREFIX)
				? subscription.substring(SHARE_PREFIX.length(), sharedFilterStart(subscription) - 1) : null;
	}

	/**
	 * @return the topic filter that the topic tree holds for a subscription: "b/#" for "$share/g/b/#";
	 * a subscription that is not shared is its own filter.
	 */
	public static String withoutSharedGroup(final String subscription)
	{
		return subscription.startsWith(SHARE_PREFIX) ? subscription.substring(sharedFilterStart(subscription)) : subscription;
	}

	/**
	 * @throws IllegalArgumentException if the group or the filter of a shared subscription is missing.
	 */
	private static int sharedFilterStart(final String subscription)
	{
		final int slash = subscription.indexOf('/', SHARE_PREFIX.length());
		Preconditions.checkArgument(slash > SHARE_PREFIX.length() && slash < subscription.length() - 1,
				"A shared subscription needs a group and a topic filter: %s", subscription);
		return slash + 1;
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
