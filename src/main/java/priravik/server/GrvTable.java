package priravik.server;

/**
 * One cell of a grid report view (GRV): the running total, minimum, maximum and count of one
 * field's values for one group, test target and address. Whole-number fields use the l* values,
 * decimal fields (bdouble) the d* values.
 */
public class GrvTable
{
	public boolean bdouble;
	public int counter;
	public long lvalue;
	public long lvaluemin;
	public long lvaluemax;
	public double dvalue;
	public double dvaluemin;
	public double dvaluemax;
	public int ntestspecid;
}
