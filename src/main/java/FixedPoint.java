public class FixedPoint
{
	private static int[] scaleTable = { 4096, 11134, 30266, 82270, 223636 };
	public static int defaultScale = scaleTable[1];

	// parses a decimal string into a 20.12 fixed-point value
	public static int parseFixed(String text)
	{
		// start skips a leading minus sign, which is applied to the result at the end.
		int start = 0;

		if (text.charAt(0) == '-')
			start = 1;

		// -1 stands for no fraction, and the +1 below turns it into 0.
		String afterDot = "-1";

		int end = text.indexOf('.');
		if (end >= 0)
		{
			afterDot = text.substring(end + 1, text.length());
			while (afterDot.length() < 4)
				afterDot = new StringBuffer().append(afterDot).append("0").toString();

			if (afterDot.length() > 4)
				afterDot = afterDot.substring(0, 4);

		}
		else
		{
			end = text.length();
		}

		int whole = start != end ? Integer.parseInt(text.substring(start, end)) : 0;

		// Example: "1.5" gives whole 1 and fraction "5000", so 4096 + (5001 << 12) / 10000 = 4096
		// + 2048 = 6144. Digits past the fourth are cut off.
		int result = (whole << 12) + ((Integer.parseInt(afterDot) + 1) << 12) / 10000;

		return start == 1 ? -result : result;
	}

	public static int abs(int value)
	{
		return value < 0 ? -value : value;
	}
}
