package priravik.server;

/**
 * One entry of the database's VersionFile: version lVersion changed the result with record id
 * lRecordId of server nServerId (its database id), taken at lTime (ms).
 */
public class VersionFileRecord
{
	public long lVersion;
	public long lRecordId;
	public int nServerId;
	public long lTime;

	public VersionFileRecord(long lVersion, long lRecordId, int nServerId, long lTime)
	{
		this.lVersion = lVersion;
		this.lRecordId = lRecordId;
		this.nServerId = nServerId;
		this.lTime = lTime;
	}
}
