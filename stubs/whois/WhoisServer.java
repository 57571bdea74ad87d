// Stand-in whois server for tries and tests on this machine: not part of the server. It answers
// each query (one line, RFC 3912) from a text file and closes the connection.
//
//   java -cp target/classes whois.WhoisServer ANSWERS_FILE [PORT]     (PORT: 43 when not given)
//
// The answers file holds blocks, each headed by a line "[query]" ("[*]" answers any query not
// listed); the lines after it, up to the next header, are the answer, with %s standing for the
// query. Queries match ignoring case. Lines starting with "#" before the first header are skipped.
// The file is read again for every query, so it can be changed while the server runs.
package whois;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

public class WhoisServer
{
	public static void main(String[] args) throws Exception
	{
		if (args.length < 1)
		{
			System.err.println("usage: WhoisServer ANSWERS_FILE [PORT]");
			System.exit(2);
		}
		File answers = new File(args[0]);
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 43;
		ServerSocket ss = new ServerSocket(port);
		System.out.println("WhoisServer: port " + ss.getLocalPort() + ", answers from " + answers);
		while (true)
		{
			Socket s = ss.accept();
			try
			{
				s.setSoTimeout(10000);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
				String query = in.readLine();
				String reply = answer(answers, query == null ? "" : query.trim());
				OutputStream out = s.getOutputStream();
				out.write(reply.getBytes("ISO-8859-1"));
				out.flush();
			}
			catch (Exception e)
			{
				System.err.println("WhoisServer: " + e);
			}
			finally
			{
				try { s.close(); } catch (Exception e) { }
			}
		}
	}

	/** The answer block for query, or for "*", with CRLF line ends; a short note when neither is listed. */
	static String answer(File answers, String query) throws Exception
	{
		List<String> lines = Files.readAllLines(answers.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1);
		String found = null, any = null;
		StringBuilder block = null;
		String header = null;
		for (int i = 0; i <= lines.size(); i++)
		{
			String line = i < lines.size() ? lines.get(i) : null;
			boolean isHeader = line != null && line.startsWith("[") && line.trim().endsWith("]");
			if (line == null || isHeader)
			{
				if (header != null)
				{
					if (header.equalsIgnoreCase(query) && found == null)
						found = block.toString();
					else if (header.equals("*") && any == null)
						any = block.toString();
				}
				if (line != null)
				{
					header = line.trim().substring(1, line.trim().length() - 1).trim();
					block = new StringBuilder();
				}
				continue;
			}
			if (header == null)
				continue;
			block.append(line).append("\r\n");
		}
		String reply = found != null ? found : any != null ? any : "No entries found for \"%s\".\r\n";
		return reply.replace("%s", query);
	}
}
