package priravik.server;

/**
 * The consolidated values of one database field over a run of intervals, as a ConsolidatorFile
 * hands them out: index i is the i-th interval of the requested range. nNum[i] results were
 * summed into lSum[i] (whole number fields) or dSum[i] (decimal fields, bDecimal); the average of
 * an interval is the sum divided by its count.
 */
public class ConsolidatedResults
{
	/** "<plugin name>.<iname>" */
	public String field;
	public boolean bDecimal;
	public int nIntervals;
	public int[] nNum;
	public long[] lSum;
	public double[] dSum;

	ConsolidatedResults(String field, boolean bDecimal, int nIntervals)
	{
		this.field = field;
		this.bDecimal = bDecimal;
		this.nIntervals = nIntervals;
		nNum = new int[nIntervals];
		lSum = new long[nIntervals];
		dSum = new double[nIntervals];
	}
}
