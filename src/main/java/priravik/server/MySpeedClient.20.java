package priravik.server;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class MySpeedClient implements Runnable {

	// =================================================================
	// Member variables

	private InputStream 		m_in;

	// =================================================================
	// Private methods

  private static String makeATKMonitorParam(AgentInstance ai, Agent ra, String parmSep, String parmSplitSep) {
    // Builds one entry per monitor plugin with a configured host, for both scheduled and on-demand
    // tests. Fields inside an entry are joined with parmSep, and every entry, including the last,
    // is followed by parmSplitSep. The result is an empty string when nothing qualifies.
    AgentTest[] ats = ra.getTests();
    int nats = ats.length;

    StringBuffer res = new StringBuffer();
    // Five minutes in milliseconds (5 * 60 * 1000 = 300000).
    long maxTime =  5*60*1000;
    for (int iat = 0; iat < nats; iat++) {
      AgentTest at = ats[iat];
      long pausems = at.getDelay();

      // The callback threshold is twice the test delay, capped at five minutes. For example, a
      // 60000 ms delay gives 120000 ms, while a 600000 ms delay gives 1200000 ms, which is capped
      // to 300000 ms.
      long callbackThreshold = Math.min(maxTime, 2*pausems);

      // make ATK param for agent instance/agent test if:
      // 1) the agent instance is at a level with a shorter callback interval than twice the Agent Test interval
      //  or more precisely if
      // 1) the time since the last time the agent instance called home is less than twice the Agent Test interval
      if (System.currentTimeMillis() - ai.getLastConnectionTime() < callbackThreshold) {
        Plugins pm = Boot.getPlugins();
        String[] pluginNames = at.getTestSpec().getPluginNames();
        int pn = pluginNames.length;
        for (int ip = 0; ip < pn; ip++) {
          boolean valid = false;
          IPlugin p = pm.getPlugin(pluginNames[ip]);
          if (p instanceof IMonitorPlugin) {
          	IMonitorPlugin iatk = (IMonitorPlugin)pm.getPlugin(pluginNames[ip]);
            String monitoredHost = (String)at.getTestSpec().getOptionsFor(pluginNames[ip]).get(iatk.getHostTestConfigName());
            if (monitoredHost != null) {
	            res.append("ainm=" + ai.getFriendlyName());
	            res.append(parmSep);
	            res.append("aiid=" + ai.getInstanceId());
	            res.append(parmSep);
	            res.append("rtaid=" + ai.getRTAId());
      	      res.append(parmSep);
              res.append("rtanm=" + ra.getFriendlyName());
	            res.append(parmSep);
              res.append("hn=" + monitoredHost);
              res.append(parmSep);
              res.append("p=" + iatk.getName());
              res.append(parmSep);
              res.append("tid=" + at.getTestSpecId());
              valid = true;
            }
          }
          // The split separator is written only after an entry was actually appended, so plugins
          // without a host add nothing.
          if (valid) {
            res.append(parmSplitSep);
          }
        }
      }
    }

    // On-demand tests
    Vector ods = ai.getOnDemandTests();
    // A null on-demand list leaves the enumeration null, and the loop below is skipped.
    Enumeration e = ods == null ? null : ods.elements();
    while (e != null && e.hasMoreElements()) {
      AgentTest at = (AgentTest)e.nextElement();

      // This loop builds entries in the same format as the scheduled-test loop above, so any
      // format change has to be made in both.
      long pausems = at.getDelay();

      long callbackThreshold = Math.min(maxTime, 2*pausems);

      // make ATK param for agent instance/agent test if:
      // 1) the agent instance is at a level with a shorter callback interval than twice the Agent Test interval
      //  or more precisely if
      // 1) the time since the last time the agent instance called home is less than twice the Agent Test interval
      if (System.currentTimeMillis() - ai.getLastConnectionTime() < callbackThreshold) {
      	Plugins pm = Boot.getPlugins();

        String[] pluginNames = at.getTestSpec().getPluginNames();
        int pn = pluginNames.length;
        for (int ip = 0; ip < pn; ip++) {
          boolean valid = false;
          IPlugin p = pm.getPlugin(pluginNames[ip]);
          if (p instanceof IMonitorPlugin) {
          	IMonitorPlugin iatk = (IMonitorPlugin)pm.getPlugin(pluginNames[ip]);
            String monitoredHost = (String)at.getTestSpec().getOptionsFor(pluginNames[ip]).get(iatk.getHostTestConfigName());
            if (monitoredHost != null) {
	            res.append("ainm=" + ai.getFriendlyName());
	            res.append(parmSep);
	            res.append("aiid=" + ai.getInstanceId());
	            res.append(parmSep);
	            res.append("rtaid=" + ai.getRTAId());
      	      res.append(parmSep);
              res.append("rtanm=" + ra.getFriendlyName());
              res.append(parmSep);
              res.append("hn=" + monitoredHost);
              res.append(parmSep);
              res.append("p=" + iatk.getName());
              res.append(parmSep);
              res.append("tid=" + at.getTestSpecId());
              valid = true;
            }
          }
          if (valid) {
            res.append(parmSplitSep);
          }
        }
      }
    }

    return res.toString();
  }

	private int doDBDataDictionary(Vector requestHeaders, KeyValueLine inHeaders) {
		IPlugin[] plugins = Boot.getPlugins().getPlugins();
		String vargs;
		vargs = "<table cellpadding=\"0\" cellspacing=\"0\" " + "style=\"border-collapse: collapse;\" " + "class=\"dictable\">";
		for (int i = 0; plugins != null && i < plugins.length; i++) {
			String desc = plugins[i].getDescription();
			String nameTitle = plugins[i].getDisplayName(); // name
			String nameUnits = plugins[i].getName();
			// The description is shown in parentheses only when it is non-blank and differs,
			// ignoring case, from the display name.
			if (desc != null && !desc.equalsIgnoreCase(nameTitle) && !desc.trim().equals(""))
				desc = " (" + desc.trim() + ")";
			else
				desc = "";

			vargs += "<tr><td colspan=\"5\" class=\"diccolhead\">" + nameTitle + desc + "</td></tr>";
			vargs += "<tr>";
			vargs += "<td class=\"diccoltop\">Symbol</td>";
			vargs += "<td class=\"diccoltop\">Name</td>";
			vargs += "<td class=\"diccoltop\">Units</td>";
			vargs += "<td class=\"diccoltop\">Data type</td>";
			vargs += "<td class=\"diccoltop\">Description</td>";
			vargs += "</tr>\r\n";
			DatabaseField[] dbfields = plugins[i].getAllDatabaseFields();
			for (int j = 0; dbfields != null && j < dbfields.length; j++) {
				vargs += "<tr>";
				// Symbols take the form plugin name + "." + field name, the same key form doDBData
				// writes in its header line.
				vargs += "<td class=\"diccolnorm\">" + nameUnits + "." + dbfields[j].iname + "</td>";
				vargs += "<td class=\"diccolnorm\">" + dbfields[j].displayName + "</td>";
				vargs += "<td class=\"diccolnorm\">" + dbfields[j].units + "</td>";
				vargs += "<td class=\"diccolnorm\">" + datatypeToString(dbfields[j].datatype) + "</td>";
				vargs += "<td class=\"diccolnorm\">" + dbfields[j].description + "</td>";
				vargs += "</tr>\r\n";
			}
		}
		vargs += "</table>";
		vargs = HTML.getTemplate(this, "db_datadictionary.html", new String[] { "TABLE" }, new String[] { vargs });
		return sendHeaderBody(200, requestHeaders, "text/html", vargs);
	}

	/**
	 * Maps a database field data type to its one-letter type code.
	 */
	private static String mapDataType(short dt) {
		// Codes outside 1 to 5 fall back to "s", the same as code 3.
		switch (dt) {
			case 1 : return "l";
			case 2 : return "i";
			case 3 : return "s";
			case 4 : return "d";
			case 5 : return "f";
			default : return "s";
		}
	}
	/**
	 * Uses the same codes as mapDataType, and unknown codes likewise read as text.
	 */
	private static String datatypeToString(short dt) {
		switch (dt) {
			case 1 : return "Integer (64 bit)";
			case 2 : return "Integer (32 bit)";
			case 3 : return "Text";
			case 4 : return "Decimal (64 bit)";
			case 5 : return "Decimal (32 bit)";
			default : return "Text";
		}
	}

	private int doDBTestData(Vector requestHeaders, KeyValueLine inHeaders) {
		IPlugin ipp = null;
		// A missing or unparsable recordid becomes 0, which takes the not-found branch.
		long recordid = Util.parseLong(inHeaders.get("recordid"), 0);
		int serverid = Util.parseInt(inHeaders.get("serverid"), 0);
		if (recordid > 0) {
			Database database = Boot.getDatabase();
			DetailFile df = recordid > 0 ? database.getDetailFile(recordid, serverid) : null;
			MasterFileRecord mr = df != null ? database.getMasterFile().getRecord(df.getDate(), recordid, serverid) : null;
			PluginTest pt = mr != null ? PluginTest.fromMasterFileRecord(mr, database) : null;
			ipp = mr != null ? Boot.getPlugins().getPlugin(mr.nPluginId) : null;
			// ipp is null when the detail file, the master record or the plugin is missing, so all
			// three cases answer not found.
			if (ipp == null)
				return sendNotFound(requestHeaders);
			String plugin = ipp.getName().toLowerCase();
			StringBuffer sb = new StringBuffer();
			// The body is key=value lines ending in CRLF, with the plugin name lower-cased.
			sb.append("plugin=" + plugin + "\r\n");
			DatabaseField[] fields = ipp.getAllDatabaseFields();
			for (int i = 0; fields != null && i < fields.length; i++)
				sb.append(plugin + "." + fields[i].iname + "=" + pt.getField(fields[i].plugin.getName() + "." + fields[i].iname) + "\r\n");
			// df is non-null here, because a non-null ipp requires a master record, which in turn
			// requires a detail file.
			Enumeration en = df.keys();
			while (en != null && en.hasMoreElements()) {
				String key = (String)en.nextElement();
				String val = df.getKey(key);
				if (key != null && val != null)
					sb.append("detail." + key + "=" + val + "\r\n");
			}

			return sendHeaderBody(200, requestHeaders, "text/plain", sb.toString());
		} else {
			return sendNotFound(requestHeaders);
		}
	}

	private int doDBData(Vector requestHeaders, KeyValueLine inHeaders, KeyValueLine params) throws IOException {
		Plugins plugins = Boot.getPlugins();
		TestSpecs tss = Boot.getTestSpecs(false);
		// Request parameters take precedence over headers. When both are absent, every value falls
		// back to its default.
		KeyValueLine kvl = params == null ? inHeaders : params;
		kvl = kvl != null ? kvl : new KeyValueLine();
		long currtimems = System.currentTimeMillis();
		int last = Util.parseInt(kvl.get("last"), -1);
		// A positive "last" value, in minutes, overrides from/to. For example, last=60 gives from
		// = now - 3600000 ms. Otherwise from defaults to now - 86400000 ms, which is 24 hours.
		long from = last <= 0 ? Util.parseLong(kvl.get("from"), currtimems - 1000 * 60 * 60 * 24) : currtimems - last * 1000L * 60;		// default = last 24 hours
		long to = last <= 0 ? Util.parseLong(kvl.get("to"), currtimems) : currtimems;		// default = now
		// If sum is 0 or less, raw records are listed. A positive sum selects consolidated
		// intervals of that many minutes.
		int sum = Util.parseInt(kvl.get("sum"), -1);
		StringTokenizer stFields = new StringTokenizer(kvl.get("fields", ""), "|");
		StringTokenizer stPlugins = new StringTokenizer(kvl.get("plugins", ""), "|");
		StringTokenizer stTestSpecIds = new StringTokenizer(kvl.get("testspecid", ""), "|");
		String optionSearch = kvl.get("adv");
		optionSearch = optionSearch == null || optionSearch.trim().length() == 0 ? null : optionSearch;

		// Non-numeric spec ids are skipped silently. If ids were given but none parse, specIds is
		// an empty array; if no ids were given, it stays null.
		IntVector specVector = stTestSpecIds.countTokens() > 0 ? new IntVector(5, 10) : null;
		while (stTestSpecIds.hasMoreTokens()) {
			try { specVector.add(Integer.parseInt(stTestSpecIds.nextToken())); } catch (Exception e) { }
		}
		int[] specIds = specVector != null ? specVector.getIntArray() : null;

		// first get a list of plugins associated with test spec list
		Vector upii = new Vector();			// names of the plugins of the requested test specs
		int n = specIds == null ? 0 : specIds.length;
		for (int i = 0; i < n; i++) {
			TestSpec testspec = tss.getTestSpec(specIds[i]);
			String[] testspecpluginnames = testspec.getPluginNames();
			int npn = testspecpluginnames.length;
			for (int j = 0; j < npn; j++) {
				if (upii.contains(testspecpluginnames[j]))
					continue;		// avoid duplicates
				upii.add(testspecpluginnames[j]);
			}
		}
		// Column order is set here: first every field of the requested specs' plugins, then the
		// explicitly named fields not already present. Names that match neither a plugin field nor
		// a fixed field are dropped.
		Vector vpsv = new Vector();
		int upiin = upii.size();
		for (int i = 0; i < upiin; i++) {
			String pn = (String)upii.get(i);
			DatabaseField[] pvf = Boot.getPlugins().getPlugin(pn).getAllDatabaseFields();
			for (DatabaseField dbfield : pvf) {
				vpsv.add(dbfield);
			}
		}
		while (stFields.hasMoreTokens()) {
			String sfield = stFields.nextToken();
			// If I give the short name of a field I would like to query, I shall get the plugin field
			DatabaseField plf = plugins.getPluginField(sfield);
			if (plf != null) {
				// is this field already in the list of plugin tests to include?
				if (!vpsv.contains(plf)) {
					vpsv.addElement(plf);
				}
				continue;
			}

			// Otherwise I can simply check for fixed fields
			if ("sid".equals(sfield) || "tto".equals(sfield) || "ts".equals(sfield) || "recid".equals(sfield)
					|| "srvid".equals(sfield) || "ip".equals(sfield) || "isp".equals(sfield) || "host".equals(sfield)
					|| "cc".equals(sfield)) {
				vpsv.addElement(sfield);
				continue;
			}
		}

		// This array fixes the column order for the header line and for every data row.
		Object[] fields = (Object[])Util.renderVector(vpsv, Object.class);

		// get the set of selected plugins
		IntVector vplugins = new IntVector(5, 10);
		while (stPlugins.hasMoreTokens()) {
			IPlugin ip = plugins.getPlugin(stPlugins.nextToken());
			if (ip != null) {
				vplugins.add(ip.getDatabaseMask());
			}
		}
		int[] masks = vplugins.getIntArray();

		// Rows are streamed as they are produced, so no body length is passed.
		sendHeader(200, requestHeaders, -1, "text/plain");

		// print header line
		StringBuffer sb = new StringBuffer("fields=");
		for (int i = 0; i < fields.length; i++) {
			// 7 is the length of "fields=", so a "|" is placed before every field except the
			// first.
			if (sb.length() > 7) { sb.append("|"); }
			DatabaseField dbf = fields[i] instanceof DatabaseField ? (DatabaseField)fields[i] : null;
			if (dbf != null)
				sb.append(dbf.plugin.getName() + "." + dbf.iname);
			else
				sb.append(fields[i]);
		}
		println(sb.toString());

		if (sum <= 0) {
			MasterFile masterFile = Boot.getDatabase().getMasterFile();

			MasterFileRecord[] recs = masterFile.searchLines(masterFile.readLines(from, to), specIds, masks, true);

			for (int i = 0; i < recs.length; i++) {
				PluginTest pt = PluginTest.fromMasterFileRecord(recs[i], Boot.getDatabase());
				try {
					// A record that fails the advanced search, or throws while being formatted, is
					// left out without any error row.
					if (optionSearch != null && !SearchExpression.evaluate(optionSearch, pt))
						continue;

					// Each row starts with the record time, and then every field adds a tab
					// followed by its value.
					StringBuffer msg = new StringBuffer(pt.getTime() + "");
					for (int j = 0; j < fields.length; j++) {
						if (fields[j] instanceof DatabaseField) {
							DatabaseField dbf = (DatabaseField)fields[j];
							String val = "";
							// Fields belonging to a different plugin than this record's stay
							// empty.
							if (pt.getPlugin() == dbf.plugin) {
								try {
									Object oval = dbf.parse(pt.getField(dbf.plugin.getName() + "." + dbf.iname));
									val = dbf.isNullValue(oval) ? "" : oval + "";
								} catch (Exception e) { }
							}
							msg.append("\t").append(val == null ? "" : val);
						} else
						if ("sid".equals(fields[j])) {
							String sval = masterFile.getSid(recs[i].nSid);
							// A sid of "-" is printed as empty.
							msg.append("\t").append(sval != null && !"-".equals(sval) ? sval : "");
						} else
						if ("ip".equals(fields[j])) {
							String sval = IPToRIR.numToIP(recs[i].lLowIP, true);
							msg.append("\t").append(sval == null ? "" : sval);
						} else
						if ("isp".equals(fields[j])) {
							String sval = masterFile.getIspName(recs[i].nIsp);
							msg.append("\t").append(sval == null ? "" : sval);
						} else
						if ("host".equals(fields[j])) {
							String sval = masterFile.getNodeName(recs[i].nHostName);
							msg.append("\t").append(sval == null ? "" : sval);
						} else
						if ("cc".equals(fields[j])) {
							msg.append("\t").append(new String(recs[i].cc).trim());
						} else
						if ("ts".equals(fields[j])) {
							TestSpec ts = Boot.getTestSpecs(false).getTestSpec(recs[i].nTestSpecId);
							if (ts == null) {
								msg.append("\t").append(new String("" + recs[i].nTestSpecId).trim());
							} else {
								msg.append("\t").append(new String("" + ts.getFriendlyName()).trim());
							}
						} else
						if ("srvid".equals(fields[j])) {
							msg.append("\t").append(new String("" + recs[i].nServerId).trim());
						} else
						if ("recid".equals(fields[j])) {
							// Records from server 0 show the bare id, while others show
							// "id/server".
							if (recs[i].nServerId == 0) {
								msg.append("\t").append(new String("" + recs[i].lRecordId).trim());
							} else {
								msg.append("\t").append(new String(recs[i].lRecordId + "/" + recs[i].nServerId).trim());
							}
						} else
						if ("tto".equals(fields[j])) {
							msg.append("\t").append(new String(masterFile.getTestTo(recs[i].nTestTo) + "").trim());
						} else {
							msg.append("\t");
						}
					}
					println(msg.toString());
					flushOutput();
				} catch (Exception se) {
				}
			}
		} else {
			try {
				// consolidated data
				Database database = Boot.getDatabase();
				// With a plugin filter, the spec list is widened to every test spec that uses any
				// selected plugin. Specs already listed are kept as they are.
				if (masks.length > 0) {
					// if a filter of plugins was used, then include ALL testspecs that contain these plugins
					TestSpec[] tests = tss.getTestSpecs(true, true, true);
					specVector = specVector != null ? specVector : new IntVector(5, 10);
					for (TestSpec testspec : tests) {
						if (specVector.contains(testspec.getTestSpecId())) {
							continue;
						}
						String[] pn = testspec.getPluginNames();
						boolean notFound = true;
						for (int k = 0, length_ = pn.length; notFound && k < length_; k++) {
							IPlugin ipp = Boot.getPlugins().getPlugin(pn[k]);
							for (int j = 0, length__ = masks.length; notFound && j < length__; j++) {
								if (masks[j] == ipp.getDatabaseMask()) {
									specVector.add(testspec.getTestSpecId());
									notFound = false;
								}
							}
						}
					}
					specIds = specVector.getIntArray();
				}
				ConsolidatorFile[] cf = database.getConsolidatorFilesFor(specIds, sum);
				ConsolidatedResults crr[][] = new ConsolidatedResults[cf.length][];
				for (int i = 0, length_ = cf.length; i < length_; i++) {
					crr[i] = cf[i].getConsolidatedResults(from, to);
				}

				// The row count is the largest interval count among the files' first result sets.
				int nrows = 0;
				for (ConsolidatedResults[] crs : crr) {
					if (crs != null && crs.length > 0 && crs[0] != null) {
						nrows = Math.max(nrows, crs[0].nIntervals);
					}
				}

				for (int iInt = 0; iInt < nrows; iInt++) {
					for (int iaif = 0, length_ = crr.length; iaif < length_; iaif++) {
						// Interval start time is from plus the interval index times sum minutes.
						// For example, sum=15 and iInt=2 give from + 1800000 ms.
						StringBuffer msg = new StringBuffer((from + iInt * sum * 60 * 1000L) + "\t");
						ConsolidatedResults[] aif = crr[iaif];
						boolean isempty = true;
						for (Object obj : fields) {
							if (obj instanceof DatabaseField) {
								DatabaseField dbf = (DatabaseField)obj;
								ConsolidatedResults cr = getDBField(dbf.plugin.getName() + "." + dbf.iname, aif);
								if (cr == null) {
									msg.append("\t");
								} else {
									if (cr.bDecimal) {
										if (cr.dSum.length > iInt) {
											double sumf = cr.dSum[iInt];
											int count = cr.nNum[iInt];
											if (count > 0) {
												msg.append((sumf / count / count) + "");
												isempty = false;
											}
										}
										msg.append("\t");
									} else {
										if (cr.lSum.length > iInt) {
											double suml = cr.lSum[iInt];
											int count = cr.nNum[iInt];
											if (count > 0) {
												msg.append(((int)(suml / count / count)) + "");
												isempty = false;
											}
										}
										msg.append("\t");
									}
								}
							} else
							if ("ts".equals(obj)) {
								int tsid = cf[iaif].getTestSpecId();
								TestSpec ts = tss.getTestSpec(tsid);
								if (ts == null) {
									msg.append(new String(tsid + "").trim());
									msg.append("\t");
								} else {
									msg.append(new String(ts.getFriendlyName() + "").trim());
									msg.append("\t");
								}
							} else
							if ("tto".equals(obj)) {
								TestSpec ts = tss.getTestSpec(cf[iaif].getTestSpecId());
								if (ts != null) {
									String[] pl = ts.getPluginNames();
									String desc = "";
									for (int iip = 0, iiplen = pl.length; iip < iiplen; iip++) {
										IPlugin p = Boot.getPlugins().getPlugin(pl[iip]);
										if (p instanceof IMonitorPlugin) {
											IMonitorPlugin iatk = (IMonitorPlugin)p;
											String val = ts.getOption(pl[iip], iatk.getHostTestConfigName(), null);
											if (val != null) {
												if (desc.length() > 0)
													desc += ", ";
												desc += val;
											}
										}
									}
									msg.append(desc + "\t");
								} else {
									msg.append("\t");
								}
							} else {
								msg.append("\t");
							}
						}
						// Rows in which no numeric field had data are not printed.
						if (!isempty) {
							println(msg.toString());
							flushOutput();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		flushOutput();
		// Any unread request bytes are drained so that nothing remains pending on the input when
		// the socket is closed.
		while (m_in.available() > 0)
			m_in.read(); // clear
		closeSocket();
		// 200 is returned whichever branch ran, including after a caught exception in the
		// consolidated branch.
		return 200;
	}

}
