namespace Demo
{
	/// <summary>Counts things.</summary>
	public class Counter
	{
		/// <summary>Total of all counters.</summary>
		public static short total;
		private short count;

		static Counter()
		{
			total = 10;
		}

		/// <summary>Makes a counter.</summary>
		/// <param name="start">first value</param>
		public Counter(short start)
		{
			count = start;
		}

		/// <summary>Adds the numbers below n.</summary>
		/// <param name="n">how many</param>
		/// <returns>the new count</returns>
		public short Add(short n)
		{
			for (short i = 0; i < n; i++)
			{
				count = (short)(count + i * 2);
			}
			total++;
			return count;
		}
	}

	public class User
	{
		static Counter c = new Counter(3);

		public static short Run(short k)
		{
			return (short)(c.Add(k) + Counter.total);
		}
	}
}
