package priravik.server;

/**
 * A growable list of ints.
 */
public class IntVector
{
	private int[] m_data;
	private int m_nSize;
	private int m_nIncrement;

	/** Room for initialCapacity ints at first, growing by increment when full. */
	public IntVector(int initialCapacity, int increment)
	{
		m_data = new int[initialCapacity];
		m_nIncrement = increment;
	}

	public void add(int n)
	{
		if (m_nSize == m_data.length)
		{
			int[] a = new int[m_data.length + m_nIncrement];
			System.arraycopy(m_data, 0, a, 0, m_nSize);
			m_data = a;
		}
		m_data[m_nSize++] = n;
	}

	public boolean contains(int n)
	{
		for (int i = 0; i < m_nSize; i++)
			if (m_data[i] == n)
				return true;
		return false;
	}

	/** A copy of the ints, in the order added. */
	public int[] getIntArray()
	{
		int[] a = new int[m_nSize];
		System.arraycopy(m_data, 0, a, 0, m_nSize);
		return a;
	}
}
