package priravik.server;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Responsible for reading from and replying to one client.
 */
public class MySpeedClient implements Runnable
{

    /** Prints the database results table and returns the number of characters written. */
    private int printDBTable(
            int nDBTimeInterval,
            int nDBOutputStart,
            int nShowNum,
            String sOutputFormat,
            String sPassThroughArgs,
            MasterFileRecord mfrecs[],
            RunReportTemplate.ConsolidatedRecord crec,
            ReportTemplate tmplDatabase) {

        GlobalSettings gset = Boot.getGlobalSettings(false);
        TestSpecs tspecs = Boot.getTestSpecs(false);
        Vector fields = null;
        Vector databaseFields = null;
        Vector<String> fieldsI = null;
        long lValLong;
        long lWarn;
        long lCrit;
        double dValDouble;
        double dWarn;
        double dCrit;
        int nBytesCount = 0;

        fields = tmplDatabase.getUsedFields();
        databaseFields = convertFieldNameToDatabaseField(fields);
        fieldsI = convertFieldINameToFriendlyName(fields);

        lValLong = 0;
        lWarn = 0;
        lCrit = 0;
        dValDouble = 0.0;
        dWarn = 0.0;
        dCrit = 0.0;

        String sTimeColor, sTimeColor2;
        String sep = "\t";

        // With a consolidated record the table shows averages per time slot and file, and mfrecs
        // is not read. Otherwise each master file record becomes one row.
        if (crec != null) {
            StringBuffer sbOut;
            sbOut = new StringBuffer();

            // Because && binds tighter than ?:, this is true when the format is null or "html".
            // "xls" or any other value gives tab-separated text with CRLF line ends.
            final boolean bHtml = (null != sOutputFormat) &&
                    !"html".equals(sOutputFormat) ? false : true;

            int nDBTotalRecordsAvailable = 0;

            nDBTotalRecordsAvailable = crec.getMaxRecordCount();

            int i;
            String s = null;
            String sBgColor;

            Vector fields2 = new Vector();
            {
                for (Enumeration e = fields.elements(); e.hasMoreElements();) {
                    s = (String) e.nextElement();
                    // The consolidated table only shows fields that pass isFieldANumber, since
                    // each cell is an average.
                    if (isFieldANumber(s)) {
                        fields2.add(s);
                    }
                }
            }
            Vector fields2DBFields = convertFieldNameToDatabaseField(fields2);
            Vector fields2i = convertFieldINameToFriendlyName(fields2);


            // With no records, HTML gets a notice and other formats get nothing, so 0 is returned
            // for them.
            if (nDBTotalRecordsAvailable == 0) {
                if (bHtml) {
                    sbOut.append("<br/><br/><b>No results found for interval</b><br/><br/>");
                }
                print(sbOut.toString());
                nBytesCount += sbOut.toString().length();
                return nBytesCount;
            }

            if (bHtml) {
                sbOut.append("<style type=\"text/css\">\r\n" +
                        "TD.x { color:black; background:#FF0000; font-weight: bold }\r\n" +
                        "TD.red { color:black; background:#ea857a; font-weight: bold }\r\n" +
                        "TD.orange { color:black; background:#ffaa55 }\r\n" +
                        "TD.green { color:black; background:#88FF88 }\r\n" +
                        "TD.u { color:black; background:#EEEEEE }\r\n" +
                        "TD.a { color:black; background:#CCCCCC; font-weight: bold }\r\n" +

                        "a:hover{color:#FF0000}\r\n" +
                        "a:link.w{color:white}\r\n" +
                        "a:visited.w{color:white}\r\n" +
                        "a:active.w{color:white}\r\n" +
                        "a:hover.w{color:blue}\r\n" +
                        "</style>\r\n");

                sbOut.append("<table id=\"resultstable\" cellspacing=0 class=\"sortable\">");
            }

            String[] sInfoCols = { "Date / Time", "Test Spec" };
            // The xls format adds a Local Time column. The heading here and the per-row append
            // below must stay in step, or every later column shifts.
            if ("xls".equals(sOutputFormat)) {
                sInfoCols = new String[]{ "Date / Time", "Local Time", "Test Spec" };
            }

            if (bHtml) {
                sbOut.append("<tr bgcolor=\"#C0C0C0\" class=\"resultsheadrow\">");

                appendTableColumnHeadings(sbOut, sInfoCols, fields2i, fields2, true, "", sPassThroughArgs);
                sbOut.append("</tr>");

            } else {
                appendTableColumnHeadings(sbOut, sInfoCols, fields2i, fields2, false, sep, "");

                sbOut.append("\r\n");
            }


            // Each block is printed as soon as it is built and the buffer is cleared, so only one
            // row is held at a time. nBytesCount adds String lengths, so it counts characters
            // rather than encoded bytes.
            print(sbOut.toString());
            nBytesCount += sbOut.toString().length();

            sbOut.setLength(0);

            // The bounds are start inclusive and end exclusive, over slot indexes.
            final int[] outputRecords = getDBOutputBounds(crec, nDBOutputStart, nShowNum);
            final int outputStartRowNum = outputRecords[0];
            final int outputEndRowNumP1 = outputRecords[1];

            String sTestSpecName = null;
            String sTestSpecNameActual = null;

            sTimeColor = "#E5E7F3";
            sTimeColor2 = "#ACB4DA";

            sBgColor = sTimeColor;

            long tTime = crec.getStartTime();
            long tInterval = crec.getInterval();
            final int nDBTmplInterval = getNextSmallestInterval(nDBTimeInterval);
            String sOutputRowTime;
            String sOutputRowTimeLocal;

            i = outputStartRowNum;
            for (; i < outputEndRowNumP1; ++i) {

                // crec.res[f] and crec.files[f] are parallel arrays. Each time slot i yields one
                // row per file, all with the same time.
                for (int f = 0, num = crec.res.length; f < num; ++f) {
                    ConsolidatedResults[] rowf = crec.res[f];

                    if (bHtml) {
                        sbOut.append("<tr bgcolor=\"" + sBgColor + "\" >");
                    }

                    // A slot starts at the consolidated start plus i intervals. For example, start
                    // 1000, interval 60 and i 2 give 1120, and the drill-down link below spans one
                    // slot, from 1120 to 1180.
                    sOutputRowTime = Util.longToDBTime(tTime + (tInterval * i), gset.getDBTimeZone());
                    sOutputRowTimeLocal = Util.longToDBTime(tTime + (tInterval * i), gset.getDBTimeZone(), false);

                    // The numeric spec id is shown when the spec is not found.
                    int nTestSpec = crec.files[f].getTestSpecId();
                    sTestSpecName = nTestSpec + "";
                    TestSpec to = tspecs.getTestSpec(crec.files[f].getTestSpecId());
                    if (null != to) {
                        sTestSpecNameActual = to.getFriendlyName();
                        sTestSpecName = sTestSpecNameActual;
                    }

                    if (bHtml) {
                        String sUrlRunonflytemplate = "&respp=" + nShowNum;
                        sUrlRunonflytemplate += "&ofr_passthrough_timefrom=" + (tTime + (tInterval * i));
                        sUrlRunonflytemplate += "&ofr_passthrough_timeto=" + (tTime + (tInterval * (i+1)));
                        sUrlRunonflytemplate += "&ofr_summarize=" + nDBTmplInterval;

                        // The query string sits inside a single-quoted JavaScript string in a
                        // javascript: URL, so it is escaped for that context.
                        String sOnClickRunonflytemplate = "javascript:doPostFormLink('runonflytemplate', '" + HTML.xsssafe(sUrlRunonflytemplate, "jsstr") + "', 'ofr_prependarg')";

                        sbOut.append("<td align=center class=\"resultscell\"><a href=\"" + sOnClickRunonflytemplate + "\">" + sOutputRowTime + "</a></td>");
                        sbOut.append("<td align=center class=\"resultscell\">" + sTestSpecName + "</td>");
                    } else {
                        sbOut.append(sOutputRowTime + sep);
                        if ("xls".equals(sOutputFormat)) {
                            sbOut.append(sOutputRowTimeLocal + sep);
                        }
                        sbOut.append(sTestSpecName);
                    }

                    for (Enumeration enumFields = fields2DBFields.elements(); enumFields.hasMoreElements();) {
                        DatabaseField dbfOutputDBField = (DatabaseField) enumFields.nextElement();
                        ConsolidatedResults res = null;

                        for (int j = 0; j < rowf.length; ++j) {
                            // Cells are matched by identity of the DatabaseField object. Setting j
                            // to rowf.length stops the search at the first match. A field with no
                            // matching result keeps res null and prints "-".
                            if (dbfOutputDBField == getDBField(fields2DBFields, rowf[j].field)) {
                                res = rowf[j];
                                j = rowf.length;
                            }
                        }

                        String sFormatted = null;
                        int nNum = 0;

                        // An exception while reading or formatting one cell is logged. The cell
                        // then prints "-" unless it was already formatted, and the rest of the
                        // table still prints.
                        try {
                            if (null != res) {
                                // The cell is the slot average, sum divided by sample count. For
                                // example, dSum 30.0 over 4 samples gives 7.5. The long path
                                // truncates, so lSum 10 over 4 gives 2. A count of 0 leaves
                                // sFormatted null and the cell prints "-".
                                nNum = res.nNum[i];
                                if (nNum > 0) {
                                    if (res.bDecimal) {
                                        Double dVal = new Double(res.dSum[i] / nNum);
                                        dValDouble = (res.dSum[i]/nNum);
                                        if (null != dbfOutputDBField) {
                                            sFormatted = dbfOutputDBField.format(dVal);
                                        }
                                    } else {
                                        Long lVal = new Long(res.lSum[i] / nNum);
                                        lValLong = (res.lSum[i]/nNum);
                                        if (null != dbfOutputDBField) {
                                            sFormatted = dbfOutputDBField.format(lVal);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Boot.appLog("printDBtable exception:" + e.getMessage());
                        }

                        if (bHtml) {
                            String sColorClass = "\"resultscell\"";
                            // sFormatted is only non-null once this cell's average has just been
                            // computed. dValDouble and lValLong are shared across cells, so this
                            // guard keeps an earlier cell's value from deciding the colour.
                            if (null != dbfOutputDBField && null != to && null != sFormatted) {
                                String sNam = res.field;
                                String sNamWarn = res.field + ".warning";
                                String sNamCrit = res.field + ".critical";
                                // datatypes 4 and 5 hold decimal values, 1 and 2 whole numbers
                                if (dbfOutputDBField.datatype == 4 || dbfOutputDBField.datatype == 5) {

                                    // A spec option of -1, whether defaulted because absent or set
                                    // explicitly, means no per-spec threshold, so the global
                                    // threshold for the field name is used. A per-spec threshold
                                    // of exactly -1 therefore cannot be set. The per-record table
                                    // below follows the same rule.
                                    dCrit = (null == to) ? -1 : Double.valueOf(to.getOption(dbfOutputDBField.plugin.getName(), sNamCrit, "-1")).doubleValue();
                                    if (dCrit == -1) {
                                        dCrit = gset.getDatabaseThresholdCriticalD(sNam);
                                    }
                                    dWarn = (null == to) ? -1 : Double.valueOf(to.getOption(dbfOutputDBField.plugin.getName(), sNamWarn, "-1")).doubleValue();
                                    if (dWarn == -1) {
                                        dWarn = gset.getDatabaseThresholdWarningD(sNam);
                                    }

                                    sColorClass = colourFor(dValDouble, dWarn, dCrit, dbfOutputDBField);
                                } else if (dbfOutputDBField.datatype == 2 || dbfOutputDBField.datatype == 1) {
                                    lCrit = (null == to) ? -1 : Long.valueOf(to.getOption(dbfOutputDBField.plugin.getName(), sNamCrit, "-1")).longValue();
                                    if (lCrit == -1) {
                                        lCrit = gset.getDatabaseThresholdCriticalL(sNam);
                                    }
                                    lWarn = (null == to) ? -1 : Long.valueOf(to.getOption(dbfOutputDBField.plugin.getName(), sNamWarn, "-1")).longValue();
                                    if (lWarn == -1) {
                                        lWarn = gset.getDatabaseThresholdWarningL(sNam);
                                    }

                                    sColorClass = colourFor(lValLong, lWarn, lCrit, dbfOutputDBField);
                                } else {
                                    Boot.appLog("printDBtable " + sNam + " unknown type=" + dbfOutputDBField.datatype);
                                }
                            }

                            // The count in parentheses is the number of samples averaged into the
                            // cell. Datatype 3 is left aligned, and every other type right
                            // aligned.
                            sbOut.append(" <td align=" + (dbfOutputDBField.datatype == 3 ? "\"left\"" : "\"right\"") + " class=" + sColorClass + ">" + (null == sFormatted ? "-" : sFormatted) + " <span style=\"font-size: 0.8em; font-style: italic;\">(" + nNum + ")</span></td>");
                        } else {
                            sbOut.append(sep);
                            // Separator characters inside a value become spaces so they cannot
                            // shift later columns.
                            sbOut.append(null == sFormatted ? "-" : sFormatted.replace(sep, " "));
                        }
                    }
                    if (bHtml) {
                        sbOut.append("</tr>");
                    } else {
                        sbOut.append("\r\n");
                    }
                    // In this table the background alternates on every printed row.
                    if (sBgColor.equals(sTimeColor)) {
                        sBgColor = sTimeColor2;
                    } else {
                        sBgColor = sTimeColor;
                    }

                    print(sbOut.toString());
                    nBytesCount += sbOut.toString().length();
                    sbOut.setLength(0);
                } // for each file record
            } //for each line in this file record

            if (bHtml) {
                sbOut.append("</table>");
                print(sbOut.toString());
                nBytesCount += sbOut.toString().length();
                sbOut.setLength(0);
            }

            return nBytesCount;
        }

        final boolean bHtml = (null != sOutputFormat) &&
                !"html".equals(sOutputFormat) ? false : true;

        int i;

        final int[] outputRecords = getDBOutputBounds(mfrecs, nDBOutputStart, nShowNum);
        final int outputStartRowNum = outputRecords[0];
        final int outputEndRowNumP1 = outputRecords[1];


        StringBuffer sbOut;
        sbOut = new StringBuffer();


        if (mfrecs.length == 0) {
            if (bHtml) {
                sbOut.append("<br/><br/><b>No results found for interval</b><br/><br/>");
            }
            print(sbOut.toString());
            nBytesCount += sbOut.toString().length();
            return nBytesCount;
        }


        if (bHtml) {
            sbOut.append("<style type=\"text/css\">\r\n" +
                    "TD.x { color:black; background:#FF0000; font-weight: bold }\r\n" +
                    "TD.red { color:black; background:#ea857a; font-weight: bold }\r\n" +
                    "TD.orange { color:black; background:#ffaa55 }\r\n" +
                    "TD.green { color:black; background:#88FF88 }\r\n" +
                    "TD.u { color:black; background:#EEEEEE }\r\n" +
                    "TD.a { color:black; background:#CCCCCC; font-weight: bold }\r\n" +

                    "a:hover{color:#FF0000}\r\n" +
                    "a:link.w{color:white}\r\n" +
                    "a:visited.w{color:white}\r\n" +
                    "a:active.w{color:white}\r\n" +
                    "a:hover.w{color:blue}\r\n" +
                    "</style>\r\n");

            sbOut.append("<table id=\"resultstable\" cellspacing=0 class=\"sortable\">");
        }

        String[] sInfoCols = { "Date / Time", "IP Address", "Host Name", "Test To", "Test Spec", "Session ID", "Country", "ISP", "Record ID" };
        if ("xls".equals(sOutputFormat)) {
            sInfoCols = new String[]{ "Date / Time", "Local Time", "IP Address", "Host Name", "Test To", "Test Spec", "Session ID", "Country", "ISP", "Record ID" };
        }

        int nStartRow;
        int nEndRow;
        int nRowInc;
        {
            if (bHtml) {
                sbOut.append("<tr bgcolor=\"#C0C0C0\" class=\"resultsheadrow\">");

                appendTableColumnHeadings(sbOut, sInfoCols, fieldsI, fields, true, "", sPassThroughArgs);
                sbOut.append("</tr>");
            } else {
                appendTableColumnHeadings(sbOut, sInfoCols, fieldsI, fields, false, sep, "");

                sbOut.append("\r\n");
            }
        }


        print(sbOut.toString());
        nBytesCount += sbOut.toString().length();
        sbOut.setLength(0);


        // mf turns the record's ISP, host name, test-to and session indexes into names.
        MasterFile mf = Boot.getDatabase().getMasterFile();

        sTimeColor = "#E5E7F3";
        sTimeColor2 = "#ACB4DA";

        String sBgColor = sTimeColor;
        long nLastTestSpec = 0;

        String sUrlDrilldown = webDir()+"/db/report?id=";

        // HTML walks the requested range forwards; other formats walk back from its end to the first record
        nEndRow = outputEndRowNumP1;
        i = nStartRow = bHtml ? outputStartRowNum : (nEndRow - 1);
        nRowInc = bHtml ? 1 : -1;
        for ( ; nRowInc == 1 ? i < nEndRow : i >= 0; i += nRowInc) {
            MasterFileRecord mf_rec = mfrecs[i];

            // Records are grouped by consecutive lTestId. The background toggles when the id
            // differs from the last one seen, and every record with lTestId 0 toggles it on its
            // own. Index 0 only remembers the id, without toggling.
            boolean bFirstFileRec = false;
            if (i == 0) {
                nLastTestSpec = mf_rec.lTestId;
            } else {
                if (mf_rec.lTestId == 0) {
                    bFirstFileRec = true;
                } else if (mf_rec.lTestId != nLastTestSpec) {
                    nLastTestSpec = mf_rec.lTestId;
                    bFirstFileRec = true;
                }
            }
            if (bFirstFileRec) {
                if (sBgColor.equals(sTimeColor)) {
                    sBgColor = sTimeColor2;
                } else {
                    sBgColor = sTimeColor;
                }
            }

            final boolean bShowIPs = isShowIPs();

            String sOutputRowTime = Util.longToDBTime(mf_rec.lTime, gset.getDBTimeZone());
            String sOutputRowTimeLocal = Util.longToDBTime(mf_rec.lTime, gset.getDBTimeZone(), false);
            // When isShowIPs() is false, the IP and host name columns show "-" in every output
            // format.
            String sTestFromIP = bShowIPs ? IPToRIR.numToIP(mf_rec.lLowIP, true) : "-";
            String sTestFromISP = mf.getIspName(mf_rec.nIsp);
            String sTestFromNodeName = bShowIPs ? makeHtmlSafe(mf.getNodeName(mf_rec.nHostName)) : "-";
            String sTestTo = makeHtmlSafe(mf.getTestTo(mf_rec.nTestTo));
            String sTestType = mf_rec.nTestSpecId + "";
            String sSession = makeHtmlSafe(mf.getSid(mf_rec.nSid));
            String sCountry = new String(mf_rec.cc);

            TestSpec to = tspecs.getTestSpec(mf_rec.nTestSpecId);
            if (null != to) {
                sTestType = to.getFriendlyName();
            }

            if (bHtml) {
                sbOut.append("<tr bgcolor=\"" + sBgColor + "\" >");
                // serverid is added to the drill-down link, and to the Record ID column below,
                // only when nServerId is above 0. For example, record 42 on server 3 shows "42/3".
                sbOut.append("<td align=center class=\"resultscell\"><b><a href=\"" + sUrlDrilldown + mf_rec.lRecordId + (mf_rec.nServerId > 0 ? "&serverid=" + mf_rec.nServerId : "") + "\">" + sOutputRowTime + "</a></b></td>");
                sbOut.append("<td align=center title=\"" + Boot.getIPALIASes(false).getIpAliasRecord(sTestFromIP) + "\" class=\"resultscell\"><b>" + sTestFromIP + "</b></td>");
                sbOut.append("<td align=center class=\"resultscell\"><b>" + sTestFromNodeName + "</b></td>");
                sbOut.append("<td align=center title=\"" + Boot.getIPALIASes(false).getIpAliasRecord(sTestTo) + "\" class=\"resultscell\"><b>" + sTestTo + "</b></td>");
                sbOut.append("<td align=center class=\"resultscell\"><b>" + sTestType + "</b></td>");
                sbOut.append("<td align=center class=\"resultscell\"><b>" + sSession + "</b></td>");
                sbOut.append("<td align=center class=\"resultscell\"><b>" + sCountry + "</b></td>");
                sbOut.append("<td align=center class=\"resultscell\"><b>" + sTestFromISP + "</b></td>");
                sbOut.append("<td align=center class=\"resultscell\" title=\"Test ID="+mf_rec.lTestId+"\"><b>" + mf_rec.lRecordId + (mf_rec.nServerId > 0 ? "/" + mf_rec.nServerId : "") + "</b></td>");
            } else {
                sbOut.append(sOutputRowTime + sep);
                if ("xls".equals(sOutputFormat)) {
                    sbOut.append(sOutputRowTimeLocal + sep);
                }
                sbOut.append(removeSep(sTestFromIP, sep) + sep);
                sbOut.append(removeSep(sTestFromNodeName, sep) + sep);
                sbOut.append(removeSep(sTestTo, sep) + sep);
                sbOut.append(removeSep(sTestType, sep) + sep);
                sbOut.append(removeSep(sSession, sep) + sep);
                sbOut.append(removeSep(sCountry, sep) + sep);
                sbOut.append(removeSep(sTestFromISP, sep) + sep);
                // The separator after Record ID is written only if field columns follow, so a row
                // never ends with a tab.
                sbOut.append(mf_rec.lRecordId + (mf_rec.nServerId > 0 ? "/" + mf_rec.nServerId : "") + ((databaseFields.size() > 0) ? sep : ""));
            }



            Enumeration enumFields = databaseFields.elements();
            PluginTest test = null;
            // The PluginTest is only built when there are field columns. With none, the record is
            // never loaded as a test.
            if (enumFields.hasMoreElements()) {
                test = PluginTest.fromMasterFileRecord(mfrecs[i], Boot.getDatabase());
            }

            while (enumFields.hasMoreElements()) {
                DatabaseField dbf = (DatabaseField) enumFields.nextElement();

                Object oVal = null;
                // A field is read only when it belongs to the record's own plugin, compared by
                // identity. Fields of other plugins print "-", and if no test was built every
                // field prints "-".
                if (test == null || dbf.plugin == test.getPlugin()) {
                    oVal = (test == null) ? null : dbf.plugin.getDatabaseValueForField(dbf, test);
                }

                String sVal = (null == oVal) ? null : dbf.format(oVal);
                if (null != sVal) {
                    if (bHtml) {
                        // sVal is non-null only when oVal, and so test, is non-null, so test can
                        // be dereferenced here. Threshold keys are the plugin name, a dot and the
                        // field's iname.
                        String sNam = test.getPlugin().getName() + "." + dbf.iname;
                        String sNamWarn = sNam + ".warning";
                        String sNamCrit = sNam + ".critical";
                        String sColorClass = "\"resultscell\"";
                        if (null != oVal) {
                            if (dbf.datatype == 4 || dbf.datatype == 5) {
                                dCrit = (null == to) ? -1 : Double.valueOf(to.getOption(test.getPlugin().getName(), sNamCrit, "-1")).doubleValue();
                                if (dCrit == -1) {
                                    dCrit = gset.getDatabaseThresholdCriticalD(sNam);
                                }
                                dWarn = (null == to) ? -1 : Double.valueOf(to.getOption(test.getPlugin().getName(), sNamWarn, "-1")).doubleValue();
                                if (dWarn == -1) {
                                    dWarn = gset.getDatabaseThresholdWarningD(sNam);
                                }
                                // Values of datatypes 1, 2, 4 and 5 must be Number instances.
                                // Anything else throws ClassCastException out of this method, as
                                // this loop catches nothing.
                                dValDouble = ((Number) oVal).doubleValue();

                                sColorClass = colourFor(dValDouble, dWarn, dCrit, dbf);
                            } else if (dbf.datatype == 2 || dbf.datatype == 1) {
                                lCrit = (null == to) ? -1 : Long.valueOf(to.getOption(test.getPlugin().getName(), sNamCrit, "-1")).longValue();
                                if (lCrit == -1) {
                                    lCrit = gset.getDatabaseThresholdCriticalL(sNam);
                                }
                                lWarn = (null == to) ? -1 : Long.valueOf(to.getOption(test.getPlugin().getName(), sNamWarn, "-1")).longValue();
                                if (lWarn == -1) {
                                    lWarn = gset.getDatabaseThresholdWarningL(sNam);
                                }
                                lValLong = ((Number) oVal).longValue();

                                sColorClass = colourFor(lValLong, lWarn, lCrit, dbf);
                            }
                        } else {
                            Boot.appLog("printDBtable " + sNam + " val is null");
                        }
                        sbOut.append(" <td align=" + (dbf.datatype == 3 ? "\"left\"" : "\"right\"") + " class=" + sColorClass + ">" + sVal + "</td>");
                    } else {
                        sbOut.append(removeSep(sVal, sep));
                        // The separator goes only between field values, never after the last one.
                        if (enumFields.hasMoreElements()) {
                            sbOut.append(sep);
                        }
                    }
                } else {
                    if (bHtml) {
                        sbOut.append("<td class=\"resultscell\">-</td>");
                    } else {
                        sbOut.append("-");
                        if (enumFields.hasMoreElements()) {
                            sbOut.append(sep);
                        }
                    }
                }
            }

            if (bHtml) {
                sbOut.append("</tr>");
            } else {
                sbOut.append("\r\n");
            }


            print(sbOut.toString());
            nBytesCount += sbOut.toString().length();
            sbOut.setLength(0);
        } // for each file record


        if (bHtml) {
            sbOut.append("</table>");

            print(sbOut.toString());
            nBytesCount += sbOut.toString().length();
            sbOut.setLength(0);
        }

        return nBytesCount;
    }

    /**
     * Replaces every occurrence of the separator with a space. Null is returned unchanged.
     */
    private static String removeSep(String sIn, String sSep) {
        if (null == sIn) {
            return null;
        }
        String sOut = sIn.replace(sSep, " ");
        return sOut;
    }

}
