package priravik.server;

import java.util.Vector;

/**
 * The advanced search of the reports: a condition on one test result, such as
 * "testto = www.example.com and (download > 5000 or latency <= 40)".
 *
 * A comparison is "name op value": op is one of = == != <> < <= > >=; name is ip (or opop, the
 * originating address of a grid report), testto (or tpop, its target), sid, dns (or host), isp,
 * lrecordid, or a database field of the test's plugin, or another stored field of the
 * test; value is a quoted text ("..." or '...') or the words up to the next join, parenthesis or
 * comparison, as they stand ("sid=Agent 1 / linux1 and ip=..."); a comparison with no value
 * sets no condition (a filter field left blank, "sid= and ip=..."). Numbers compare as numbers,
 * other values as text with case ignored; a field that the test lacks is empty text. Comparisons join
 * with and / && (or with nothing: "sid=x ip=y" means both), or / || , not / ! and parentheses;
 * and binds closer than or. Request values arrive with < and > as &lt; and &gt;, which are read
 * as the operators.
 */
public class SearchExpression
{
	private String m_expr;
	private Vector m_tokens;
	// where each token starts and ends in m_expr
	private Vector m_bounds = new Vector();
	private int m_pos;
	private PluginTest m_test;

	private SearchExpression(String expr, PluginTest test)
	{
		m_expr = Util.replace(Util.replace(expr, "&lt;", "<"), "&gt;", ">");
		m_tokens = tokenize(m_expr, m_bounds);
		m_test = test;
	}

	/** True when test meets expr; an expression that can't be read throws IllegalArgumentException. */
	public static boolean evaluate(String expr, PluginTest test)
	{
		SearchExpression e = new SearchExpression(expr, test);
		boolean b = e.orExpr();
		if (e.m_pos < e.m_tokens.size())
			throw new IllegalArgumentException("Unexpected '" + e.m_tokens.elementAt(e.m_pos) + "' in search expression");
		return b;
	}

	// ---- parsing

	private static final String OPCHARS = "=!<>";

	/**
	 * Words, quoted texts (kept with their opening quote), operators and parentheses; bounds gets
	 * the { start, end } of each.
	 */
	private static Vector tokenize(String s, Vector bounds)
	{
		Vector v = new Vector();
		int i = 0;
		while (i < s.length())
		{
			int start = i;
			char c = s.charAt(i);
			if (Character.isWhitespace(c))
			{
				i++;
			}
			else if (c == '(' || c == ')')
			{
				v.addElement("" + c);
				i++;
			}
			else if (c == '"' || c == '\'')
			{
				int end = s.indexOf(c, i + 1);
				if (end < 0)
					throw new IllegalArgumentException("Unclosed quote in search expression");
				v.addElement(c + s.substring(i + 1, end));
				i = end + 1;
			}
			else if (s.startsWith("&&", i) || s.startsWith("||", i))
			{
				v.addElement(s.substring(i, i + 2));
				i += 2;
			}
			else if (OPCHARS.indexOf(c) >= 0)
			{
				int j = i + 1;
				if (j < s.length() && OPCHARS.indexOf(s.charAt(j)) >= 0)
					j++;
				v.addElement(s.substring(i, j));
				i = j;
			}
			else
			{
				int j = i;
				while (j < s.length() && !Character.isWhitespace(s.charAt(j)) && "()\"'".indexOf(s.charAt(j)) < 0
					&& OPCHARS.indexOf(s.charAt(j)) < 0 && !s.startsWith("&&", j) && !s.startsWith("||", j))
					j++;
				v.addElement(s.substring(i, j));
				i = j;
			}
			if (v.size() > bounds.size())
				bounds.addElement(new int[] { start, i });
		}
		return v;
	}

	private static boolean isOperator(String t)
	{
		return t != null && t.length() > 0 && OPCHARS.indexOf(t.charAt(0)) >= 0;
	}

	private static boolean isWord(String t)
	{
		return t != null && !isOperator(t) && !"(".equals(t) && !")".equals(t) && !t.startsWith("\"") && !t.startsWith("'")
			&& !"and".equalsIgnoreCase(t) && !"or".equalsIgnoreCase(t) && !"&&".equals(t) && !"||".equals(t);
	}

	private String tokenAt(int i)
	{
		return i < m_tokens.size() ? (String) m_tokens.elementAt(i) : null;
	}

	/** True when a comparison ("name op", or "not name op") starts at token i. */
	private boolean isComparisonAt(int i)
	{
		if ("not".equalsIgnoreCase(tokenAt(i)) || "!".equals(tokenAt(i)))
			i++;
		return isWord(tokenAt(i)) && isOperator(tokenAt(i + 1));
	}

	/**
	 * The value of a comparison: a quoted text, or the words from the current token up to a
	 * join, a parenthesis, an operator or the next comparison, as they stand in the expression.
	 */
	private String value()
	{
		String first = next();
		if (first.startsWith("\"") || first.startsWith("'"))
			return first.substring(1);
		int start = ((int[]) m_bounds.elementAt(m_pos - 1))[0];
		int end = ((int[]) m_bounds.elementAt(m_pos - 1))[1];
		while (isWord(peek()) && !isComparisonAt(m_pos))
		{
			end = ((int[]) m_bounds.elementAt(m_pos))[1];
			m_pos++;
		}
		return m_expr.substring(start, end);
	}

	private String peek()
	{
		return tokenAt(m_pos);
	}

	private String next()
	{
		String t = peek();
		if (t == null)
			throw new IllegalArgumentException("Incomplete search expression");
		m_pos++;
		return t;
	}

	private boolean orExpr()
	{
		boolean b = andExpr();
		while ("or".equalsIgnoreCase(peek()) || "||".equals(peek()))
		{
			next();
			b = andExpr() | b;
		}
		return b;
	}

	private boolean andExpr()
	{
		boolean b = notExpr();
		// a comparison that follows another with no word between is joined by and
		while (peek() != null && !"or".equalsIgnoreCase(peek()) && !"||".equals(peek()) && !")".equals(peek()))
		{
			if ("and".equalsIgnoreCase(peek()) || "&&".equals(peek()))
				next();
			b = notExpr() & b;
		}
		return b;
	}

	private boolean notExpr()
	{
		if ("not".equalsIgnoreCase(peek()) || "!".equals(peek()))
		{
			next();
			return !notExpr();
		}
		if ("(".equals(peek()))
		{
			next();
			boolean b = orExpr();
			if (!")".equals(next()))
				throw new IllegalArgumentException("Missing ')' in search expression");
			return b;
		}
		return comparison();
	}

	private boolean comparison()
	{
		String name = next(), op = next();
		if (!OPERATORS.contains("," + op + ","))
			throw new IllegalArgumentException("Unknown operator '" + op + "' in search expression");
		String t = peek();
		if (t == null || ")".equals(t) || (!isWord(t) && !t.startsWith("\"") && !t.startsWith("'")))
			return true;
		int c = compare(fieldValue(name), value());
		if (op.equals("=") || op.equals("=="))
			return c == 0;
		if (op.equals("!=") || op.equals("<>"))
			return c != 0;
		if (op.equals("<"))
			return c < 0;
		if (op.equals("<="))
			return c <= 0;
		if (op.equals(">"))
			return c > 0;
		return c >= 0;
	}

	private static final String OPERATORS = ",=,==,!=,<>,<,<=,>,>=,";

	// ---- values

	/**
	 * The test's value for name: ip (opop), testto (tpop), sid, dns (or host), isp and lrecordid
	 * are the test's own; any other name is a database field of its plugin, or else a stored
	 * field; "" when there is none.
	 */
	private String fieldValue(String name)
	{
		String lc = name.toLowerCase();
		Object v = null;
		if (lc.equals("ip") || lc.equals("opop"))
			v = m_test.getIP();
		else if (lc.equals("testto") || lc.equals("tpop"))
			v = m_test.getTestTo();
		else if (lc.equals("sid"))
			v = m_test.getSid();
		else if (lc.equals("dns") || lc.equals("host"))
			v = m_test.getHost();
		else if (lc.equals("isp"))
			v = m_test.getIsp();
		else if (lc.equals("lrecordid"))
			v = Long.valueOf(m_test.getRecordId());
		else
			v = pluginValue(name);
		return v == null ? "" : v.toString();
	}

	private Object pluginValue(String name)
	{
		IPlugin plugin = m_test.getPlugin();
		Object v = null;
		if (plugin != null)
		{
			String iname = plugin.getDatabaseField(name) != null ? name : name.toLowerCase();
			if (plugin.getDatabaseField(iname) != null)
				v = plugin.getDatabaseValueForField(plugin.getDatabaseField(iname), m_test);
			else
				v = m_test.getField(plugin.getName() + "." + name);
		}
		return v == null ? m_test.getField(name) : v;
	}

	private static int compare(String a, String b)
	{
		try
		{
			return Double.compare(Double.parseDouble(a.trim()), Double.parseDouble(b.trim()));
		}
		catch (NumberFormatException e)
		{
			return a.compareToIgnoreCase(b);
		}
	}
}
