package priravik.server;

import java.util.Locale;

/**
 * One field that a plugin stores for each test result in the database. A test keeps the value
 * under "<plugin name>.<iname>". Data types: 1 long, 2 int, 3 string, 4 double, 5 float.
 * Numbers are stored as posted; the display value is the stored value divided by nDivisor and
 * shown with nDecimalPlaces decimals (thresholds are kept in stored units, likewise).
 */
public class DatabaseField
{
	public IPlugin plugin;
	public String iname;
	public String displayName;
	public String description;
	public String units;
	public short datatype;
	public int nDivisor = 1;
	public int nDecimalPlaces;
	public boolean bHigherIsBetter = true;

	// value a test takes when its result does not carry the field ("" = none)
	private String m_default;

	public DatabaseField(IPlugin plugin, String iname, String displayName, String description,
		String defaultValue, short datatype, int min, int max, boolean required, int nDecimalPlaces)
	{
		this.plugin = plugin;
		this.iname = iname;
		this.displayName = displayName;
		this.description = description;
		this.m_default = defaultValue == null ? "" : defaultValue;
		this.datatype = datatype;
		this.nDecimalPlaces = nDecimalPlaces;
	}

	/** The default value, or null when the field has none. */
	String getDefault()
	{
		return m_default.length() == 0 ? null : m_default;
	}

	/**
	 * The value as an object of the field's type: Long (1), Integer (2), String (3), Double (4)
	 * or Float (5). Null for a missing, empty or unparsable value.
	 */
	public Object parse(String value)
	{
		if (value == null || value.trim().length() == 0)
			return null;
		value = value.trim();
		try
		{
			switch (datatype)
			{
				case 1: return new Long(Long.parseLong(value));
				case 2: return new Integer(Integer.parseInt(value));
				case 4: return new Double(Double.parseDouble(value));
				case 5: return new Float(Float.parseFloat(value));
				default: return value;
			}
		}
		catch (NumberFormatException e)
		{
			// a decimal posted for a whole number field keeps its integer part
			try
			{
				double d = Double.parseDouble(value);
				if (datatype == 1) return new Long((long)d);
				if (datatype == 2) return new Integer((int)d);
			}
			catch (NumberFormatException e2) { }
			return null;
		}
	}

	public boolean isNullValue(Object value)
	{
		return value == null || (value instanceof String && ((String)value).length() == 0);
	}

	/**
	 * The display text of a value: a number is divided by nDivisor and shown with
	 * nDecimalPlaces decimals; a null value gives "-".
	 */
	public String format(Object value)
	{
		if (isNullValue(value))
			return "-";
		if (!(value instanceof Number))
			return value.toString();

		double d = ((Number)value).doubleValue() / nDivisor;
		if (nDecimalPlaces <= 0)
			return Long.toString(Math.round(d));
		return String.format(Locale.US, "%." + nDecimalPlaces + "f", new Object[] { new Double(d) });
	}
}
