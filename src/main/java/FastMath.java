public final class FastMath
{
	/**
	 * asinTable[k] is asin(k/1024) in degrees, found by bisection over 0..90 to within 0.01. Entry
	 * 1024 covers x=1.
	 */
	private static final float[] asinTable;

	static
	{
		int i = (asinTable = new float[1030]).length;
		do
		{
			if (i-- <= 0)
				break;
			float f = 0.0F;
			float f1 = 90F;
			float f2 = 0.0F;
			do
			{
				if ((double) (f1 - f) <= 0.010000000000000001D)
					break;
				f2 = (f1 + f) / 2.0F;
				float f3 = (float) Math.sin(Math.toRadians(f2));
				if (f3 > (float) i / 1024F)
					f1 = f2;
				else
					f = f2;
			} while (true);
			asinTable[i] = f2;
		} while (true);
		System.currentTimeMillis();
	}

	/**
	 * x is clamped to -1..1. A positive angle gives asin in -90..90; otherwise the mirror, e.g.
	 * x=0.5 gives 150 and x=-0.5 gives -150.
	 */
	public static float fastAngle(float x, float angle)
	{
		if (x < 0.0F)
		{
			if (x < -1F)
				x = -1F;
			if (angle > 0.0F)
				return -asinTable[(int) (-x * 1024F)];
			else
				return asinTable[(int) (-x * 1024F)] - 180F;
		} else
		{
			if (x > 1.0F)
				x = 1.0F;
			if (angle > 0.0F)
				return asinTable[(int) (x * 1024F)];
			else
				return 180F - asinTable[(int) (x * 1024F)];
		}
	}
}
