/**
 * Fixed-point math on a 4096-unit full turn: trig, arctangent, angle helpers, integer square
 * roots, a random generator and two-element int vectors. sin, cos and atan2 either call Math or
 * read tables that loadTables fills, chosen by Settings.useFloatTrig (and, for sin, forceTable),
 * so the table path needs loadTables to have run first. Vector products shift right by 14, so
 * 16384 acts as 1.0 there, while sin and cos use 4096 as 1.0. The random generator keeps its state
 * in four static longs that seedRandom sets.
 */
final class FixedMath {
	
	public static short[] sineTable = null;
    public static byte[] atanTable = null;
	
	/**
	 * Makes sin and cos read sineTable even when Settings.useFloatTrig is set; atan2 does not
	 * check it.
	 */
	public static boolean forceTable = false;

    public FixedMath() { }
	
	public static void loadTables()
	{
		GameCanvas.libOpen("/m");
			
		// Each read buffer is cleared before the next one is set, and the library is closed only
		// after both reads.
		GameCanvas.setReadBuffer(GameCanvas.getLibEntry(1));
		
		sineTable = GameCanvas.readShortArray();
		
		GameCanvas.clearReadBuffer();
		
		GameCanvas.setReadBuffer(GameCanvas.getLibEntry(0));
		byte[] sequence = GameCanvas.readByteArray();

		GameCanvas.clearReadBuffer();
		
		atanTable = new byte[1025];
		
		// even entries come from the stored data, odd entries are the average of their neighbours
        for (int i = 0; i < 1025; i++)
        {
			if ((i & 0x00000001) == 0)
				atanTable[i] = sequence[i / 2];
			else
			{
				// Masking with 0xff averages the bytes as unsigned, so 200 and 250 give 225;
				// i=1023 reads sequence[512], so the stored data needs at least 513 bytes.
				int v1 = atanTable[i - 1] & 0xff;
                int v2 = sequence[i / 2 + 1] & 0xff;
				atanTable[i] = (byte)((v1 + v2) / 2);
			}
		}
		
		GameCanvas.closeLib();
	}

    static int abs(int value)
    {
        if (value < 0)
            return -value;
        else
            return value;
    }

    public static int cos(int angle)
    {
        return sin(angle - 1024);
    }

    public static int sin(int angle)
    {
		// The float path returns 4096·cos(angle·π/2048), so sin(0) = 4096, sin(1024) = 0 and
		// cos(1024) = 4096.
		if (Settings.useFloatTrig && (!forceTable))
		{
			return (int)(4096 * Math.cos(angle * Math.PI / 2048));
		}
		else
		{
	        // The mask wraps any int into 0..4095 (-1 becomes 4095), so every index below stays
	        // within 0..1024.
	        if ((angle &= 0xFFF) < 0)
	            angle += 4096;
	        short quadr = (short)angle;
	        int val = 0;
	        // Only the first quarter turn is stored; the other three reuse it through 2048−q,
	        // q−2048 or 4096−q with the sign shown, e.g. 3000 reads -sineTable[952].
	        if (quadr <= 1024)
	            val = sineTable[quadr];
	        else if (quadr <= 2048)
	            val = -sineTable[(2048 - quadr)];
	        else if (quadr <= 3072)
	            val = -sineTable[quadr - 2048];
	        else if (quadr <= 4096)
	            val = sineTable[4096 - quadr];
	        return val;
		}
    }
	
    private static double atanApprox(double s)
    {
        // Reduces the argument to 0..π/12: a negative input is negated, one above 1 is replaced by
        // its reciprocal since atan(s) = π/2 − atan(1/s), and each loop pass applies tan(θ−π/6),
        // counted in frmult so π/6 is added back afterwards.
        int frmult = 0;
        boolean fpos = false;
        if (s < 0.0D)
        {
            s = -s;
            fpos = true;
        }
        boolean fflip = false;
        if (s > 1.0D)
        {
            s = 1.0D / s;
            fflip = true;
        }
        while (s > 0.2617993877991494D)
        {
            s = (s * 1.7320508075688772D - 1.0D) * (1.0D / (s + 1.7320508075688772D));
            frmult++;
        }

        double s2 = s * s;
        double r = (0.55913709D / (1.4087812D + s2) + 0.60310579D - 0.05160454D * s2) * s;
        for (int i = 0; i < frmult; i++) r += 0.5235987755982988D;
        if (fflip)
            r = 1.5707963267948966D - r;
        if (fpos)
            r = -r;
        return r;
    }
	
	
    private static int atan2Slow(int x, int y)
    {
        if (x == 0)
        {
            if (y >= 0)
                return 1024;
            else
                return 3072;
        }
        // E.g. x=1, y=1 gives 2048·(π/4)/π = 512; this path returns -2048..-1024 for x<0, y<0,
        // while the table path answers in 0..4096.
        if (x > 0)
            return (int)(2048D * atanApprox((double)y / (double)x) / Math.PI);
        if (x < 0)
        {
            if (y < 0)
                return -(int)(2048D * (Math.PI - atanApprox((double)y / (double)x)) / Math.PI);
            else
                return (int)(2048D * (Math.PI - atanApprox(-(double)y / (double)x)) / Math.PI);
        }
        if (y < 0)
            return -1024;
        else
            return 1024;
    }
	
    public static int atan2(int x, int y)
    {
		if (Settings.useFloatTrig)
		{
			return atan2Slow(x, y);
		}
		else
		{
	        if (x == 0)
	        {
	            if (y >= 0)
	                return 1024;
	            else
	                return 3072;
	        }
	        // The smaller coordinate times 1024 over the larger indexes atanTable, and the doubled
	        // byte is the angle within an eighth turn, then placed in its octant: x=100, y=50
	        // reads atanTable[512]·2, x=50, y=100 gives 1024 minus that. Coordinates times 1024
	        // must fit in an int.
	        if (x > 0)
	        {
	            if (y >= 0)
	            {
	                if (x >= y)
	                {
	                    int val = y * 1024 / x;
	                    return (atanTable[val] & 0xff) << 1;
	                } else
	                {
	                    int val = x * 1024 / y;
	                    return 1024 - ((atanTable[val] & 0xff) << 1);
	                }
	            }
	            // With y negated, the fourth quadrant is counted back from 4096, giving
	            // 3072..4096.
	            y = -y;
	            if (x >= y)
	            {
	                int val = y * 1024 / x;
	                return 4096 - ((atanTable[val] & 0xff) << 1);
	            } else
	            {
	                int val = x * 1024 / y;
	                return 3072 + ((atanTable[val] & 0xff) << 1);
	            }
	        }
	        // For x<0 the results lie in 1024..2048 above the axis and 2048..3072 below it.
	        x = -x;
	        if (y >= 0)
	        {
	            if (x >= y)
	            {
	                int val = y * 1024 / x;
	                return 2048 - ((atanTable[val] & 0xff) << 1);
	            } else
	            {
	                int val = x * 1024 / y;
	                return 1024 + ((atanTable[val] & 0xff) << 1);
	            }
	        }
	        y = -y;
	        if (x >= y)
	        {
	            int val = y * 1024 / x;
	            return 2048 + ((atanTable[val] & 0xff) << 1);
	        } else
	        {
	            int val = x * 1024 / y;
	            return 3072 - ((atanTable[val] & 0xff) << 1);
	        }
		}
    }

    /**
     * Whole turns are removed until |angle| ≤ 2048, e.g. 5000 becomes 904 and -3000 becomes 1096;
     * both -2048 and 2048 are kept.
     */
    static int normalizeAngle(int angle)
    {
        while (abs(angle) > 2048) angle -= (angle < 0 ? -1 : 1) * 4096;
        return angle;
    }

    /**
     * Moves from a1 toward a2 by factor·10/1024 of the shorter arc: a1=0, a2=1000, factor=50 gives
     * 1000·500>>10 = 488.
     */
    static int lerpAngle(int a1, int a2, int factor)
    {
        int min, max;
        if (a1 < a2)
        {
            min = a1;
            max = a2;
        }
        else
        {
            min = a2;
            max = a1;
        }
        int minmax = 1;
        int b = max - min;
        // A span over half a turn goes the other way round through 0: 100 and 4000 give b=196 and
        // minmax=-1.
        if (b > 2048)
        {
            b = 4096 - b;
            minmax = -1;
        }
        
        int factor2 = factor * 10;
        // The fraction is always measured from min, so it is flipped when a1 is the larger end.
        if (a1 == max) factor2 = 1024 - factor2;
        b = minmax * (b * factor2) >> 10;
        b = min + b;
        b = normalizeAngle(b);
        return b;
    }

    /**
     * Moves by factor·10/1024 of the gap; when that rounds to 0 before arrival a ±1 step is
     * forced, e.g. 0 toward 3 with factor 10: 300>>10 = 0, so 1 is returned. Because >> floors, a
     * negative gap already yields at least -1.
     */
    static int approachValue(int current, int target, int factor)
    {
        int d = target - current;
        d = d * factor * 10 >> 10;
        if (d == 0 && factor > 0 && current != target) d = target - current < 0 ? -1 : 1;
        return current + d;
    }

    /**
     * E.g. 100 and 4000 are 196 apart.
     */
    static int angleDistance(int a1, int a2)
    {
        int d = abs(normalizeAngle(a1 - a2));
        if (d > 2048) d = 4096 - d;
        return d;
    }
	
	/**
	 * Counts up while subtracting 0, 1, 2, … from (value+1)/2; 12 returns 3 and 15 returns 4.
	 */
	private static int sqrtSmall(int value)
    {
        int ret = 0;
        for (int delta = value + 1 >> 1; delta > ret; delta -= ret++);
        return ret;
    }

    /**
     * Bit-by-bit root: b is always 1<<j, and a = (2i+b)·b is (i+b)² − i², so a bit is kept when
     * the remainder covers it; 100 returns 10.
     */
    public static int sqrt(int value)
    {
        if (value < 32) return sqrtSmall(value);
        int i = 0;
        int b = 1 << 15;
        for (int j = 15; j >= 0; j--)
        {
            int a;
            if (value >= (a = (i + i + b) << j))
            {
                i += b;
                value -= a;
            }
            b >>= 1;
        }
        return i;
    }
	
    /**
     * The root of a value with 14 fraction bits has 7, and <<7 restores 14. Zero returns 1, so
     * (100, 100), whose squares shift to 0, gets length 1 rather than 0.
     */
    public static int sqrtScaled(int value)
    {
        if (value == 0)
            return 1;
        else
            return sqrt(value) << 7;
    }
	
    static void seedRandom()
    {
        // Only seedA follows the clock; the other three state words are fixed constants.
        setSeed((int)System.currentTimeMillis());
    }

    private static void setSeed(int seed)
    {
        seedA = seed;
        seedB = 842502087L;
        seedC = 3579807591L;
        seedD = 273326509L;
    }

    static int nextRandom()
    {
        // Shift-and-XOR step over four longs; dropping bit 31 and redrawing on 2147483647 gives
        // results in 0..2147483646.
        long t = seedA;
        t ^= t << 11;
        seedA = seedB;
        seedB = seedC;
        seedC = seedD;
        seedD = seedD ^ seedD >> 19 ^ t ^ t >> 8;
        long r = seedD & 0x7fffffff;
        if (r == 2147483647L)
            return nextRandom();
        else
            return (int)r;
    }

    static int randomRange(int lower, int upper)
    {
        if (lower > upper)
        {
            int a = lower;
            lower = upper;
            upper = a;
        }
        // Upper is exclusive, so (5, 10) gives 5..9; equal bounds make the modulus zero and throw
        // ArithmeticException.
        int v = (int)(lower + nextRandom() % (long)(upper - lower));
        if (v < lower) v = lower;
        if (v > upper - 1) v = upper - 1;
        return v;
    }

    static int randomBelow(int limit)
    {
        int v = abs(nextRandom());
        // A limit of 0 or less returns the raw draw.
        if (limit > 0)
            v %= limit;
        return v;
    }
	
	// [0] - x, [1] - y.
    
    static int[] newVector(int x, int y)
    {
        int[] vector;
        (vector = new int[2])[0] = x;
        vector[1] = y;
        return vector;
    }
	
    static int[] copyVector(int[] originVector)
    {
        int[] vector;
        (vector = new int[2])[0] = originVector[0];
        vector[1] = originVector[1];
        return vector;
    }

    static void setVector(int[] vector, int[] originVector)
    {
        vector[0] = originVector[0];
        vector[1] = originVector[1];
    }

    static void setVectorXY(int[] vector, int x, int y)
    {
        vector[0] = x;
        vector[1] = y;
    }

    static void setVector(int[] vector, int x, int y)
    {
        setVectorXY(vector, x, y);
    }

    static int vectorLength(int[] vector)
    {
        int x = vector[0];
        int y = vector[1];
        if (x == 0)
        {
            return abs(y);
        }
        if (y == 0)
        {
            return abs(x);
        }
        // E.g. (3·16384, 4·16384) sums to 409600 and yields 81920 = 5·16384; axis-aligned vectors
        // skip the root and keep full precision.
        return sqrtScaled(
        (int)((long)x * (long)x >> 14) + 
        (int)((long)y * (long)y >> 14)
        );
    }
	
    static int vectorLengthSquared(int[] vector)
    {
        int x = vector[0];
        int y = vector[1];
        return 
        (int)((long)x * (long)x >> 14) + 
        (int)((long)y * (long)y >> 14);
    }

    static void normalizeVector(int[] vector)
    {
        int l;
        if ((l = vectorLength(vector)) != 0)
        {
            // (v<<28)/l>>14 is v/l with 14 fraction bits: (3, 4)·16384 gives x = 9830, about
            // 0.6·16384.
            vector[0] = (int)(((long)vector[0] << 28) / (long)l >> 14);
            vector[1] = (int)(((long)vector[1] << 28) / (long)l >> 14);
        } else
        {
            vector[0] = 0;
            vector[1] = 0;
        }
    }

    static void addVector(int[] vector, int[] originVector)
    {
        vector[0] += originVector[0];
        vector[1] += originVector[1];
    }

    static void subtractVector(int[] vector, int[] originVector)
    {
        vector[0] -= originVector[0];
        vector[1] -= originVector[1];
    }
	
    /**
     * value uses 16384 as 1.0, so 8192 halves the vector.
     */
    static void scaleVector(int[] vector, int value)
    {
        vector[0] = (int)((long)vector[0] * (long)value >> 14);
        vector[1] = (int)((long)vector[1] * (long)value >> 14);
    }
	
    /**
     * Each result is component/value with 14 fraction bits; value 0 throws ArithmeticException
     * from the long division.
     */
    static void divideVector(int[] vector, int value)
    {
        vector[0] = (int)(((long)vector[0] << 28) / (long)value >> 14);
        vector[1] = (int)(((long)vector[1] << 28) / (long)value >> 14);
    }

    static int dotVector(int[] vectorA, int[] vectorB)
    {
        return 
        (int)((long)vectorA[0] * (long)vectorB[0] >> 14) + 
        (int)((long)vectorA[1] * (long)vectorB[1] >> 14);
    }

    static void perpendicularVector(int[] vector)
    {
	    int x = vector[0];
	    vector[0] = -vector[1];
	    vector[1] = x;
    }

    static void rotateVector(int[] vector, int angle)
    {
        // sin() supplies the cosine term of the rotation, cos() the sine term
        int co = FixedMath.sin(angle);
        int si = FixedMath.cos(angle);
        int x0 = vector[0];
        int y0 = vector[1];
        // Trig values are scaled by 4096, hence >>12; at angle 0 in the float path co = 4096 and
        // si = 0, leaving the vector unchanged.
        int x = (int)((long)x0 * (long)co >> 12) - (int)((long)y0 * (long)si >> 12);
        int y = (int)((long)x0 * (long)si >> 12) + (int)((long)y0 * (long)co >> 12);
        vector[0] = x;
        vector[1] = y;
    }
	
	/**
	 * Generator state; each nextRandom call shifts the four words down one place.
	 */
	static long seedA;
    static long seedB;
    static long seedC;
    static long seedD;

}
