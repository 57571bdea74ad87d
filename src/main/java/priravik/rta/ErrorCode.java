package priravik.rta;

/**
 * An error of a test: a code and a description, with optional detail (a form fragment of
 * "&detail.key=value" pairs posted with the error report). The high byte of the code names its
 * source: 1 for the agent itself (0x1000001 to 0x1000009), other values for plugins.
 */
public class ErrorCode {
	public int nCode;
	public String desc;
	public String detail;

	public ErrorCode(int nCode, String desc) {
		this.nCode = nCode;
		this.desc = desc;
	}

	/**
	 * The source of an error code: its high byte.
	 */
	public static int getSource(int nCode) {
		return (nCode >> 24) & 0xff;
	}
}
