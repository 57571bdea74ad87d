package priravik.server;
import com.visualware.util.U;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;
import lombok.SneakyThrows;

public class MySpeedClient implements Runnable {
    private PriraVik m_server;
    private InputStream m_in;
    private OutputStream m_out;
    private int m_nOutput;
    private String m_ip;
    private long[] m_enc;
    private Vector m_header;
    private String m_setCookie;

    // used by header and line reading
    private byte[] m_buffer = new byte[18000]; // header part
    private int m_beg = 0; // begin processing here:
    private int m_pos = 0; // parse positions here:
    private int m_end = 0; // the end of the buffer
    private boolean m_eatNL = false;

    /**
     * Turns '+' into a space and each %XX into the char with that hex value, e.g. "a+b%41" gives
     * "a bA". A bad escape lands in the catch, which returns the text with '+' already replaced.
     */
    static private String httpDecode(String v) {
        try {
            if (v == null) return null;
            v = v.replace('+', ' ');
            int ib = 0;
            int ie = 0;
            StringBuffer sb = new StringBuffer();

            while ((ie = v.indexOf('%', ib)) >= 0) {
                sb.append(v.substring(ib, ie));
                sb.append((char) Integer.parseInt(v.substring(ie + 1, ie + 3), 16));
                ib = ie + 3;
            }

            sb.append(ib == 0 ? v : v.substring(ib, v.length()));
            return sb.toString();
        } catch (Exception e) {
            System.out.println("ERROR decoding HTTP line: " + v);
            return v;
        }
    }

    private String resText(int n) {
        String s = null;

        switch (n) {
        case 200: s = "OK"; break;
        case 300: s = "Multiple Choices"; break;
        case 301: s = "Moved Permanently"; break;
        case 302: s = "Found"; break;
        case 303: s = "See Other"; break;
        case 304: s = "Not Modified"; break;
        case 305: s = "Use Proxy"; break;
        case 307: s = "Temporary Redirect"; break;
        case 400: s = "Bad Request"; break;
        case 401: s = "Unauthorized"; break;
        case 403: s = "Forbidden"; break;
        case 404: s = "Not Found"; break;
        case 405: s = "Method Not Allowed"; break;
        case 406: s = "Not Acceptable"; break;
        case 413: s = "Request Entity Too Large"; break;
        case 500: s = "Internal Server Error"; break;
        // Unknown codes give an empty reason phrase.
        default: s = ""; break;
        }

        return s;
    }

    public int sendHeader(int nStatus, Vector vHeaders, int len, String type) {
        println("HTTP/1.0 " + nStatus + " " + resText(nStatus));

        if (type != null && type.trim().toLowerCase().equals("text/html")) {
            type = "text/html; charset=UTF-8";
        }

        addHeaderValue(vHeaders, "Content-Type", type);

        if (len >= 0) {
            addHeaderValue(vHeaders, "Content-Length", Integer.toString(len));
        }

        // A 404 never sets a cookie. The caller's vector is modified in place.
        if ((nStatus != 404) && (m_setCookie != null)) {
            addHeaderValue(vHeaders, "Set-Cookie", m_setCookie);
        }

        for (int i = 0, n = vHeaders.size(); i < n; i++) {
            println(vHeaders.elementAt(i).toString());
        }

        // The blank line ends the header, so headers added after this point would be read as body.
        println(""); // MUST be last line of a header
        // Resets the count so m_nOutput holds body bytes only.
        m_nOutput = 0;
        return nStatus;
    }

    private int sendHeaderBody(int nStatus, Vector vHeaders, String type, byte[] data) {
        sendHeader(nStatus, vHeaders, data.length, type);
        write(data);
        return nStatus;
    }

    private int sendHeaderBody(int nStatus, Vector vHeaders, String type, String value) {
        return sendHeaderBody(nStatus, vHeaders, type, U.stob(value));
    }

    private int sendNotFound(Vector headers) {
        return sendHeaderBody(404, headers, "text/html", ehtml(404));
    }

    private void validateRequestLine(String line) throws IOException {
        String v = line;

        // You can't go up directories!
        if (v.indexOf("..") >= 0) {
            throwHackException("DotDot", v);
        }

        // Disallow control and non-ASCII characters in URIs
        int n = v.length();

        for (int i = 0; i < n; i++) {
            char c = v.charAt(i);

            if (c < '\u0020' || c > '\u007e') {
                throwHackException("Char" + ((int) c), v);
            }
        }

        // The length check runs after the character scan, so a bad char is reported first.
        if (n > 131072) {
            throwHackException("ReqLen", v);
        }
    }

    private Vector readHeader() throws IOException {
        Vector v = new Vector();
        Object X = null;
        String s;

        int iNumHeadLines = 0;

        // Reading stops at the first empty line. More than 10000 lines throws.
        while ((X = doReadLine()) != null && !X.equals("")) {
            s = X.toString();

            if (iNumHeadLines < 10000) {
                v.addElement(s);
            } else {
                throwHackException("NumHeadLines", "");
            }

            iNumHeadLines++;
        }

        return v;
    }

    private String getHeaderValue(String sKey) {
        String key = sKey + ": ";
        int nKeyLen = key.length();
        int n = (m_header == null) ? 0 : m_header.size();

        for (int i = 0; i < n; i++) {
            String hdr = m_header.elementAt(i).toString();

            // Matching on "Name: " ignores case, needs at least one char after the prefix, and
            // returns the first match trimmed.
            if (hdr.length() > nKeyLen && key.equalsIgnoreCase(hdr.substring(0, nKeyLen))) {
                return hdr.substring(nKeyLen).trim();
            }
        }

        return null;
    }

    private int doDumpheaders(Vector vHeaders) {
        int n = (m_header == null) ? 0 : m_header.size();
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < n; i++) {
            String x = m_header.elementAt(i).toString();
            sb.append(" ip=" + m_ip + " header " + i + " value " + x + "\r\n");
        }

        return sendHeaderBody(200, vHeaders, "text/plain", sb.toString());
    }

    private void addHeaderValue(Vector headers, String name, String value) {
        headers.addElement(name + ": " + value);
    }

    /**
     * Returns 0 when the header is missing or cannot be parsed. Only the text before the first ';'
     * is parsed.
     */
    private long getIfModifiedTime() {
        try {
            Date d = new Date(new StringTokenizer(getHeaderValue("If-Modified-Since").toString(), ";").nextToken());
            return d.getTime();
        } catch (Exception e) {
        }

        return 0;
    }

    private String u2by(String s) {
        char[] cs = new char[s.length() * 2];
        int p = 0;

        for (int i = 0, n = s.length(); i < n; i++) {
            char c = s.charAt(i);
            // Each char is XORed with the state shifted right 11 and written as two chars, low
            // byte first. The state in m_enc[0] then advances from the plain char, so it carries
            // across calls and uprintln output depends on call order.
            char e = (char) (c ^ (int) (m_enc[0] >>> 11));
            cs[p++] = (char) (e >> 0 & 255);
            cs[p++] = (char) (e >> 8 & 255);
            m_enc[0] = (m_enc[0] * m_enc[1]) + m_enc[2] + (c << 8) ^ (m_enc[0] >>> 19);
        }

        return new String(cs);
    }

    public void setEncodingParameters(long[] ap) {
        m_enc = ap;
    }

    private void print(String s) {
        write(U.toByteArray(s));
    }

    public void uprintln(String s) {
        write(u2by(s + "\n"));
    }

    public void println(String s) {
        write(s + "\r\n");
    }

    public void write(String s) {
        write(U.stob(s));
    }

    private void write(byte[] b) {
        write(b, b.length);
    }

    /**
     * The stream's IOException is rethrown unchecked. m_nOutput counts every byte written.
     */
    @SneakyThrows
    private void write(byte[] b, int len) {
        m_out.write(b, 0, len);
        m_nOutput += len;
    }

    public void flushOutput() {
        try {
            m_out.flush();
        } catch (Exception e) {
        }
    }

    /**
     * The attempt is logged before the IOException ends handling of this request.
     */
    private void throwHackException(String x, String detail) throws IOException {
        m_server.logHack(m_ip, x, detail);
        throw new IOException(x);
    }

    private int sendForbidden(Vector headers) {
        return sendHeaderBody(403, headers, "text/html", ehtml(403));
    }

    private String ehtml(int statusCode) {
        return "<html><body>" + statusCode + " " + resText(statusCode) + "</body></html>";
    }

    private String doReadLine() throws IOException {
        String zret = null;
        bEatNL();
        m_beg = m_pos;

        while (true) {
            if ((m_pos < m_end) && (m_buffer[m_pos] != '\n') && (m_buffer[m_pos] != '\r')) {
                m_pos++;
                continue;
            } else if ((m_beg == 0) && (m_pos == m_buffer.length)) {
                throwHackException("MaxBuf(limit=" + m_pos + ")", new String(m_buffer, 0));
            } else if (m_pos < m_end) {
                // A CR ending a line flags a following LF to be skipped, even if it arrives in a
                // later read, so CRLF counts as one terminator.
                m_eatNL = m_buffer[m_pos] == '\r';
                // Uses the hibyte constructor, so each byte becomes one char from 0 to 255.
                zret = new String(m_buffer, 0, m_beg, m_pos - m_beg);
                m_pos++;
                return zret;
            } else {
                bPackFill();
            }
        }
    }

    /**
     * Returns buffered bytes before reading the stream. The result may be short, or -1 at end of
     * stream.
     */
    private int doRead(byte[] b, int pos, int len) throws IOException {
        bEatNL();

        if (m_pos < m_end) {
            int n = Math.min(len, m_end - m_pos);
            System.arraycopy(m_buffer, m_pos, b, pos, n);
            m_pos += n;
            return n;
        } else {
            return m_in.read(b, pos, len);
        }
    }

    private void bEatNL() throws IOException {
        m_beg = m_pos;

        while (m_eatNL) {
            if (m_pos < m_end) {
                if (m_buffer[m_pos] == '\n') {
                    m_pos++;
                }

                m_eatNL = false;
            }

            if (m_eatNL) {
                bPackFill();
            }
        }
    }

    private void bPackFill() throws IOException {
        // Moves the unread part from m_beg to the front before reading, so the current line stays
        // contiguous. The end of the stream raises EOFException.
        System.arraycopy(m_buffer, m_beg, m_buffer, 0, m_end - m_beg);
        m_pos -= m_beg;
        m_end -= m_beg;
        m_beg = 0;
        int n = m_in.read(m_buffer, m_end, m_buffer.length - m_end);
        if (n < 0) throw new EOFException();
        m_end += n;
    }

    private byte[] getOptionalBody() throws IOException {
        String sValue = getHeaderValue("Content-length");

        if (sValue != null) {
            int len = Integer.parseInt(sValue);

            // The limit 20 << 20 is 20,971,520 bytes.
            if (len > (20 << 20)) {
                throwHackException("ContentLengthTooLarge", sValue);
            }

            byte[] v = new byte[len < 0 ? (10 << 18) : len];
            int pos = 0;

            while ((len > 0) && (pos < Math.min(v.length, len))) {
                int nRead = doRead(v, pos, Math.min(v.length, len) - pos);
                pos += nRead;

                if (nRead < 0) throw new EOFException();
            }

            String s = new String(v, 0, Math.min(20, v.length)).trim();

            // For a compressed body, the data starts after the first 's' found at index 5 through
            // 20.
            if (s.startsWith("!!cprs")) {
                int i;

                for (i = 5; i <= 20 && i < v.length; i++) {
                    if (v[i] == 's') break;
                }

                int off = Math.min(i + 1, v.length);
                return Util.decompress(v, off, v.length - off);
            } else {
                // Trims the array to the bytes actually read.
                if (pos < v.length) {
                    byte[] bb = new byte[pos];
                    System.arraycopy(v, 0, bb, 0, pos);
                    v = bb;
                }

                return v;
            }
        }

        return null;
    }

    private static String herePrefix() {
        return "You are here: <a href=\"" + webDir() + "/admin\">Administration</a> &#187; ";
    }

    public void adminHeader(StringBuffer sb) {
        sb.append("<html>").append("\r\n");
        sb.append("<head>").append("\r\n");
        sb.append("<title>" + Boot.appName() + " Administration</title>").append("\r\n");
        sb.append("<style type=\"text/css\">BODY, TD, UL, OL, LI {font-family:Verdana,Arial,Helvetica,sans-serif;font-size:10pt;}</style>").append("\r\n");
        sb.append("</head>").append("\r\n");
        sb.append("<body text=\"#000000\" bgcolor=\"#f0f0f0\">").append("\r\n");
        sb.append("<center><table cellpadding=0 cellspacing=0><tr><td><center>").append("\r\n");
    }

    private void adminFooter(StringBuffer sb) {
        sb.append("</center></td></tr></table><center>").append("\r\n");
        sb.append("</body></html>").append("\r\n");
    }
}
