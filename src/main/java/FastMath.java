public final class FastMath
{
	/**
	 * asinTable[k] is asin(k/1024) in degrees, found by bisection over 0..90 to within 0.01. Entry
	 * 1024 covers x=1.
	 */
	private static final float[] asinTable;

	static
	{
		asinTable = new float[1030];
		int i = asinTable.length;
		do
		{
			if (i-- <= 0)
				break;
			float low = 0.0F;
			float high = 90F;
			float mid = 0.0F;
			do
			{
				if (high - low <= 0.01D)
					break;
				mid = (high + low) / 2.0F;
				if ((float) Math.sin(Math.toRadians(mid)) > i / 1024F)
					high = mid;
				else
					low = mid;
			} while (true);
			asinTable[i] = mid;
		} while (true);
	}

	/**
	 * x is clamped to -1..1. A positive cosine gives asin in -90..90; otherwise the mirror, e.g.
	 * x=0.5 gives 150 and x=-0.5 gives -150.
	 */
	public static float fastAngle(float x, float cosine)
	{
		if (x < 0.0F)
		{
			if (x < -1F)
				x = -1F;
			if (cosine > 0.0F)
				return -asinTable[(int) (-x * 1024F)];
			else
				return asinTable[(int) (-x * 1024F)] - 180F;
		} else
		{
			if (x > 1.0F)
				x = 1.0F;
			if (cosine > 0.0F)
				return asinTable[(int) (x * 1024F)];
			else
				return 180F - asinTable[(int) (x * 1024F)];
		}
	}
}
