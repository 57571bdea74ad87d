package priravik.server;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * A stacked bar graph drawn as a GIF image: one bar per slot, each made of the values of every
 * series for that slot (series 0 at the bottom), with a value scale on the left and the slot
 * labels below. The alert summary graph uses it with the informational, warning and critical
 * counts per interval.
 */
public class BarGraph
{
	private int[][] m_values;
	private String[] m_labels;
	private Color[] m_colors;

	/**
	 * @param values values[series][slot], counts (0 or more) for the same slots in each series
	 * @param labels one label per slot
	 * @param colors one colour per series
	 */
	public BarGraph(int[][] values, String[] labels, Color[] colors)
	{
		m_values = values;
		m_labels = labels;
		m_colors = colors;
	}

	/**
	 * @return the graph as a GIF image of w x h pixels, or null when it could not be made
	 */
	public byte[] drawGraphGif(int w, int h)
	{
		if (w <= 0 || h <= 0)
			return null;
		int slots = m_values[0].length;
		int max = 0;
		for (int i = 0; i < slots; i++)
			max = Math.max(max, total(i));

		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		try
		{
			g.setColor(Color.white);
			g.fillRect(0, 0, w, h);
			g.setFont(new Font("SansSerif", Font.PLAIN, 10));
			FontMetrics fm = g.getFontMetrics();

			// the scale: the first step of 1, 2, 5, 10, 20, 50 ... that gives at most 10 lines
			int step = 1;
			for (int k = 0; max / step > 10; k++)
				step = (k % 3 == 1) ? step * 5 / 2 : step * 2;
			int top = Math.max(step, ((max + step - 1) / step) * step);

			int left = fm.stringWidth("" + top) + 10;
			int bottom = h - fm.getHeight() - 8;
			int right = w - 10;
			int upper = 10;
			int plotH = Math.max(1, bottom - upper);
			int plotW = Math.max(1, right - left);

			// grid lines and scale values
			for (int v = 0; v <= top; v += step)
			{
				int y = bottom - (int)((long)v * plotH / top);
				g.setColor(new Color(0xdddddd));
				g.drawLine(left, y, right, y);
				g.setColor(Color.black);
				String s = "" + v;
				g.drawString(s, left - 5 - fm.stringWidth(s), y + fm.getAscent() / 2);
			}

			// bars
			double slotW = slots == 0 ? plotW : (double)plotW / slots;
			int barW = Math.max(1, (int)(slotW * 0.8));
			int lastLabelEnd = -1;
			for (int i = 0; i < slots; i++)
			{
				int x = left + (int)(i * slotW + (slotW - barW) / 2);
				int base = bottom;
				for (int s = 0; s < m_values.length; s++)
				{
					int v = m_values[s][i];
					if (v == 0)
						continue;
					int bh = (int)((long)v * plotH / top);
					g.setColor(m_colors[s]);
					g.fillRect(x, base - bh, barW, bh);
					base -= bh;
				}
				// a label is drawn only where it does not overlap the one before
				int lw = fm.stringWidth(m_labels[i]);
				int lx = left + (int)(i * slotW + slotW / 2) - lw / 2;
				if (lx > lastLabelEnd + 4)
				{
					g.setColor(Color.black);
					g.drawString(m_labels[i], lx, bottom + 4 + fm.getAscent());
					lastLabelEnd = lx + lw;
				}
			}

			// axes
			g.setColor(Color.black);
			g.drawLine(left, upper, left, bottom);
			g.drawLine(left, bottom, right, bottom);
		}
		finally
		{
			g.dispose();
		}
		return ChartFactory.toGif(img);
	}

	private int total(int slot)
	{
		int t = 0;
		for (int s = 0; s < m_values.length; s++)
			t += m_values[s][slot];
		return t;
	}
}
