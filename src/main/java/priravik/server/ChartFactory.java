package priravik.server;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * Draws charts as GIF images with the JDK's image I/O: the pie chart of the admin home page.
 */
public class ChartFactory
{
	/**
	 * A pie of the given values, slice i in cols[i], on a white ground, each slice edged in
	 * outline.
	 * @return the GIF bytes, or null when the image could not be made
	 */
	public static byte[] createPieChart(int[] vals, Color[] cols, Color outline, Dimension size)
	{
		BufferedImage img = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		try
		{
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(Color.white);
			g.fillRect(0, 0, size.width, size.height);

			int d = Math.min(size.width, size.height) - 2;
			int x = (size.width - d) / 2;
			int y = (size.height - d) / 2;
			long total = 0;
			for (int i = 0; i < vals.length; i++)
				total += vals[i];

			if (total > 0)
			{
				// Each slice starts where the last ended; the last one closes the circle, so
				// rounding never leaves a gap.
				int start = 90;
				long sum = 0;
				for (int i = 0; i < vals.length; i++)
				{
					if (vals[i] <= 0)
						continue;
					sum += vals[i];
					int end = 90 - (int)Math.round(360.0 * sum / total);
					g.setColor(cols[i]);
					g.fillArc(x, y, d, d, start, end - start);
					g.setColor(outline);
					g.drawArc(x, y, d, d, start, end - start);
					start = end;
				}
			}
			g.setColor(outline);
			g.drawOval(x, y, d, d);
		}
		finally
		{
			g.dispose();
		}
		return toGif(img);
	}

	/**
	 * @return the image encoded as GIF, or null on failure
	 */
	static byte[] toGif(BufferedImage img)
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (!ImageIO.write(img, "gif", out))
				return null;
			return out.toByteArray();
		}
		catch (Exception e)
		{
			Boot.appLog("ChartFactory: could not write GIF: " + e);
			return null;
		}
	}
}
