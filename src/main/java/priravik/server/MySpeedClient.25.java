package priravik.server;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MySpeedClient implements Runnable
{
    private int printDBGrvTable(int printedCount, int fromIndex, int maxAllowableReports, String dbName,
                               MasterFileRecord[] resultsInTable, KeyValueLine options, ReportTemplate reportTemplate,
                               long fromTime, long toTime, boolean bFullHtmlpage)
    {
        GlobalSettings globalSettings = Boot.getGlobalSettings(false);
        TestSpecs testSpecs = Boot.getTestSpecs(false);

        int count = 0;

        Vector fieldVector = reportTemplate.getUsedFields();
        Vector dbTemp = new Vector();
        dbTemp.add(fieldVector.firstElement());

        Vector udbTimeIntervalNamesVector = convertFieldNameToDatabaseField(dbTemp);

        int[] rangeInfo = getDBOutputBounds(resultsInTable, -1, -1);
        int startAt = rangeInfo[0];
        int endAt = rangeInfo[1];

        StringBuffer sb = new StringBuffer();

        if ( resultsInTable.length == 0 )
        {
            sb.append( "<br/><br/><b>No results found for interval</b><br/><br/>" );
            print( sb.toString() );
            count += sb.toString().length();
            return count;
        }

        sb.append( "<style type=\"text/css\">\r\n" );
        sb.append( "TD.x { color:black; background:#FF0000; font-weight: bold }\r\n" );
        sb.append( "TD.red { color:black; background:#ea857a; font-weight: bold }\r\n" );
        sb.append( "TD.orange { color:black; background:#ffaa55 }\r\n" );
        sb.append( "TD.green { color:black; background:#88FF88 }\r\n" );
        sb.append( "TD.u { color:black; background:#EEEEEE }\r\n" );
        sb.append( "TD.a { color:black; background:#CCCCCC; font-weight: bold }\r\n" );
        sb.append( "a:hover{color:#FF0000}\r\n" );
        sb.append( "a:link.w{color:white}\r\n" );
        sb.append( "a:visited.w{color:white}\r\n" );
        sb.append( "a:active.w{color:white}\r\n" );
        sb.append( "a:hover.w{color:blue}\r\n" );
        sb.append( "</style>\r\n" );

        MasterFile masterfile = Boot.getDatabase().getMasterFile();

        String col1 = "#E5E7F3", col2 = "#ACB4DA", colour = col1;

        String keyType = ( options.get( "group" ) == null ? INI.getIPAliasGroup() : "None" );

        // cell data keyed by "group,testto,ip"
        Hashtable tableWithData_hashtable = new Hashtable();
        Hashtable hashtable_tests = new Hashtable();
        Hashtable hashtable_ips = new Hashtable();
        PluginTest tbl = null;
        DatabaseField dbfield = null;
        Vector vector_groups = new Vector();

        for ( int col = startAt; col < endAt; ++col )
        {
            MasterFileRecord rec = resultsInTable[ col ];

            String ip = IPToRIR.numToIP( rec.lLowIP, true );

            String testto = masterfile.getTestTo( rec.nTestTo );

            String group = Boot.getIPALIASes( false ).getIpAliasGroup( ip, keyType );

            if ( vector_groups.contains( group ) == false )
                vector_groups.add( group );

            fieldVector = ( Vector ) hashtable_tests.get( group );

            if ( fieldVector == null )
                fieldVector = new Vector();

            if ( fieldVector.contains( testto ) == false )
                fieldVector.add( testto );

            hashtable_tests.put( group, fieldVector );

            fieldVector = ( Vector ) hashtable_ips.get( group );

            if ( fieldVector == null )
                fieldVector = new Vector();

            if ( fieldVector.contains( ip ) == false )
                fieldVector.add( ip );

            hashtable_ips.put( group, fieldVector );

            Enumeration e = udbTimeIntervalNamesVector.elements();
            if ( e.hasMoreElements() )
                tbl = PluginTest.fromMasterFileRecord( resultsInTable[ col ], Boot.getDatabase() );

            while ( tbl != null && e.hasMoreElements() )
            {
                dbfield = ( DatabaseField ) e.nextElement();
                String identifier = group + "," + testto + "," + ip;
                GrvTable temp = ( GrvTable ) tableWithData_hashtable.get( identifier );

                Object value = dbfield.plugin.getDatabaseValueForField( dbfield, tbl );

                boolean bValid = true;
                if ( value == null )
                    bValid = false;
                else if ( dbfield.datatype == 4 && (( Number ) value).doubleValue() == -1 )
                    bValid = false;
                else if ( dbfield.datatype == 5 && (( Number ) value).doubleValue() == -1 )
                    bValid = false;
                else if ( dbfield.datatype == 2 && (( Number ) value).intValue() == -1 )
                    bValid = false;
                else if ( dbfield.datatype == 1 && (( Number ) value).longValue() == 0 )
                    bValid = false;

                if ( !bValid )
                    continue;

                if ( temp != null )
                {
                    if ( dbfield.datatype != 4 && dbfield.datatype != 5 )
                    {
                        if ( dbfield.datatype == 2 || dbfield.datatype == 1 )
                        {
                            temp.lvalue += ((Number) value).longValue();
                            temp.lvaluemin = Math.min( temp.lvaluemin, temp.lvalue );
                            temp.lvaluemax = Math.max( temp.lvaluemax, temp.lvalue );
                        }
                    }
                    else
                    {
                        temp.dvalue += ((Number) value).doubleValue();
                        temp.dvaluemin = Math.min( temp.dvaluemin, temp.dvalue );
                        temp.dvaluemax = Math.max( temp.dvaluemax, temp.dvalue );
                    }

                    tableWithData_hashtable.remove( identifier );
                }
                else
                {
                    temp = new GrvTable();
                    temp.counter = 0;

                    if ( dbfield.datatype != 4 && dbfield.datatype != 5 )
                    {
                        if ( dbfield.datatype == 2 || dbfield.datatype == 1 )
                        {
                            temp.bdouble = false;
                            temp.lvalue = ((Number) value).longValue();
                            temp.lvaluemin = temp.lvaluemax = temp.lvalue;
                        }
                    }
                    else
                    {
                        temp.bdouble = true;
                        temp.dvalue = ((Number) value).doubleValue();
                        temp.dvaluemin = temp.dvaluemax = temp.dvalue;
                    }
                }

                temp.ntestspecid = rec.nTestSpecId;
                temp.counter += 1;

                tableWithData_hashtable.put( identifier, temp );
            }
        }

        String group = "";
        String[] a_tests = null;
        String[] a_ips = null;
        String[] a_groups = sortVector( vector_groups );
        String[] opopa = new String[ a_groups.length ];
        String[] tpopa = new String[ a_groups.length ];

        Boot.appLog( "printDBGrvTable bFullHtmlpage=" + (( bFullHtmlpage ) ? "yes-true" : "no-false" ) );

        for ( int mm = 0; mm < a_groups.length; mm++ )
        {
            group = a_groups[ mm ];

            opopa[ mm ] = ( options.get( "displayopop" + group + "hdr" ) == null ) ? INI.getGRVInitialView() : options.get( "displayopop" + group + "hdr" );
            tpopa[ mm ] = ( options.get( "displaytpop" + group + "hdr" ) == null ) ? INI.getGRVInitialView() : options.get( "displaytpop" + group + "hdr" );

            Boot.appLog( "printDBGrvTable grvinitialview=" + INI.getGRVInitialView() + " displaytpop"+group+"hdr=" + ((( options.get( "displaytpop" + group + "hdr" ) == null ) ? INI.getGRVInitialView() : options.get( "displaytpop" + group + "hdr" )) ) + " displayopop"+group+"hdr=" + ((( options.get( "displayopop" + group + "hdr" ) == null ) ? INI.getGRVInitialView() : options.get( "displayopop" + group + "hdr" )) ) + " group by " + keyType );
        }

        sb.append( "<script type=\"text/javascript\" language=\"JavaScript\">\r\n" );
        sb.append( "function clickForStandardReport (ydimension,xdimension) {\r\n" );
        sb.append( "  var yd = ydimension.toString(); var xd = \"testto = \"+xdimension.toString();\r\n" );
        sb.append( "  var form;\r\n" );
        sb.append( "  if (document.getElementById(\"form1\")) {\r\n" );
        sb.append( "  \tform = document.getElementById(\"form1\");\r\n" );
        sb.append( "  } else {\r\n" );
        sb.append( "  \tform = document.createElement(\"form\");\r\n" );
        sb.append( "      form.id = \"form1\";\r\n" );
        sb.append( "  \tform.method = \"get\";\r\n" );
        sb.append( "  \tform.action = \"/myspeed/db/runonflytemplate\";\r\n" );
        sb.append( "  \tform.target = \"_blank\";\r\n" );
        sb.append( "  \tvar bsubmit = document.createElement(\"input\");\r\n" );
        sb.append( "  \tbsubmit.type = \"submit\";\r\n" );
        sb.append( "  \tbsubmit.name = \"mysubmit\";\r\n" );
        sb.append( "  \tbsubmit.value = \"Submit\";\r\n" );
        sb.append( "  \tform.appendChild(bsubmit);\r\n" );
        int ii=1;
        for (Enumeration keysHC = options.keys(); keysHC.hasMoreElements();) {
            String key = (String) keysHC.nextElement();
            if (( key.startsWith( "ofr_check_plugin_" ) ) != false )
            {
                sb.append( "  \tvar plug"+ii+" = document.createElement(\"input\");\r\n" );
                sb.append( "  \tplug"+ii+".type = \"hidden\";\r\n" );
                sb.append( "  \tplug"+ii+".name = \"" + jsStringContent( key ) + "\";\r\n" );
                sb.append( "  \tplug"+ii+".value = \'" + jsStringContent( options.get(key) ) + "\';\r\n" );
                sb.append( "  \tform.appendChild(plug"+ii+");\r\n" );
            }
        }
        sb.append( "  \tdocument.body.appendChild(form);\r\n" );
        sb.append( "  }\r\n" );
        sb.append( "  if (document.getElementById(\"ofr_ip\")) {\r\n" );
        sb.append( "  \tdocument.getElementById(\"ofr_ip\").value = yd;\r\n" );
        sb.append( "  } else {\r\n" );
        sb.append( "  \tvar ipfilter = document.createElement(\"input\");\r\n" );
        sb.append( "  \tipfilter.type = \"hidden\";\r\n" );
        sb.append( "  \tipfilter.name = \"ofr_ip\";\r\n" );
        sb.append( "  \tipfilter.value = yd;\r\n" );
        sb.append( "  \tform.appendChild(ipfilter);\r\n" );
        sb.append( "  }\r\n" );
        sb.append( "  if (document.getElementById(\"ofr_sid\")) {\r\n" );
        sb.append( "  \tdocument.getElementById(\"ofr_sid\").value = \' \';\r\n" );
        sb.append( "  } else {\r\n" );
        sb.append( "  \tvar sidfilter = document.createElement(\"input\");\r\n" );
        sb.append( "  \tsidfilter.type = \"hidden\";\r\n" );
        sb.append( "  \tsidfilter.name = \"ofr_sid\";\r\n" );
        sb.append( "  \tsidfilter.value = \' \';\r\n" );
        sb.append( "  \tform.appendChild(sidfilter);\r\n" );
        sb.append( "  }\r\n" );
        sb.append( "  if (document.getElementById(\"ofr_dns\")) {\r\n" );
        sb.append( "  \tdocument.getElementById(\"ofr_dns\").value = \' \';\r\n" );
        sb.append( "  } else {\r\n" );
        sb.append( "  \tvar dnsfilter = document.createElement(\"input\");\r\n" );
        sb.append( "  \tdnsfilter.type = \"hidden\";\r\n" );
        sb.append( "  \tdnsfilter.name = \"ofr_dns\";\r\n" );
        sb.append( "  \tdnsfilter.value = \' \';\r\n" );
        sb.append( "  \tform.appendChild(dnsfilter);\r\n" );
        sb.append( "  }\r\n" );
        sb.append( "  if (document.getElementById(\"ofr_adv\")) {\r\n" );
        sb.append( "  \tdocument.getElementById(\"ofr_adv\").value = xd;\r\n" );
        sb.append( "  } else {\r\n" );
        sb.append( "  \tvar advfilter = document.createElement(\"input\");\r\n" );
        sb.append( "  \tadvfilter.type = \"hidden\";\r\n" );
        sb.append( "  \tadvfilter.name = \"ofr_adv\";\r\n" );
        sb.append( "  \tadvfilter.value = xd;\r\n" );
        sb.append( "  \tform.appendChild(advfilter);\r\n" );
        sb.append( "  }\r\n" );
        sb.append( "  if (document.getElementById(\"ofr_respp\")) {\r\n" );
        sb.append( "  \tdocument.getElementById(\"ofr_respp\").value = \'-1\';\r\n" );
        sb.append( "  } else {\r\n" );
        sb.append( "  \tvar vrespp = document.createElement(\"input\");\r\n" );
        sb.append( "  \tvrespp.type = \"hidden\";\r\n" );
        sb.append( "  \tvrespp.name = \"ofr_respp\";\r\n" );
        sb.append( "  \tvrespp.value = \'-1\';\r\n" );
        sb.append( "  \tform.appendChild(vrespp);\r\n" );
        sb.append( "  }\r\n" );
        sb.append( "  if (document.getElementById(\"rtype\")) {\r\n" );
        sb.append( "  \tdocument.getElementById(\"rtype\").value = \'norm\';\r\n" );
        sb.append( "  } else {\r\n" );
        sb.append( "  \tvar trtype = document.createElement(\"input\");\r\n" );
        sb.append( "  \ttrtype.type = \"hidden\";\r\n" );
        sb.append( "  \ttrtype.name = \"rtype\";\r\n" );
        sb.append( "  \ttrtype.value = \'norm\';\r\n" );
        sb.append( "  \tform.appendChild(trtype);\r\n" );
        sb.append( "  }\r\n" );
        sb.append( "  if (document.getElementById(\"ofr_timeinterval_spec_from\")) {\r\n" );
        sb.append( "  \tdocument.getElementById(\"ofr_timeinterval_spec_from\").value = \'" + Util.longToDBTime( fromTime, globalSettings.getDBTimeZone() ) + "\';\r\n" );
        sb.append( "  } else {\r\n" );
        sb.append( "  \tvar tifrom = document.createElement(\"input\");\r\n" );
        sb.append( "  \ttifrom.type = \"hidden\";\r\n" );
        sb.append( "  \ttifrom.name = \"ofr_timeinterval_spec_from\";\r\n" );
        sb.append( "  \ttifrom.value = \'" + Util.longToDBTime( fromTime, globalSettings.getDBTimeZone() ) + "\';\r\n" );
        sb.append( "  \tform.appendChild(tifrom);\r\n" );
        sb.append( "  }\r\n" );
        sb.append( "  if (document.getElementById(\"ofr_timeinterval_spec_to\")) {\r\n" );
        sb.append( "  \tdocument.getElementById(\"ofr_timeinterval_spec_to\").value = \'" + Util.longToDBTime( toTime, globalSettings.getDBTimeZone() ) + "\';\r\n" );
        sb.append( "  } else {\r\n" );
        sb.append( "  \tvar tito = document.createElement(\"input\");\r\n" );
        sb.append( "  \ttito.type = \"hidden\";\r\n" );
        sb.append( "  \ttito.name = \"ofr_timeinterval_spec_to\";\r\n" );
        sb.append( "  \ttito.value = \'" + Util.longToDBTime( toTime, globalSettings.getDBTimeZone() ) + "\';\r\n" );
        sb.append( "  \tform.appendChild(tito);\r\n" );
        sb.append( "  }\r\n" );
        sb.append( "  if (document.getElementById(\"ofr_timeintervaltype_last\")) {\r\n" );
        sb.append( "  \tdocument.getElementById(\"ofr_timeintervaltype_last\").checked = false;\r\n" );
        sb.append( "  } else {\r\n" );
        sb.append( "  \tvar intlast = document.createElement(\"input\");\r\n" );
        sb.append( "  \tintlast.type = \"radio\";\r\n" );
        sb.append( "  \tintlast.name = \"ofr_timeintervaltype_last\";\r\n" );
        sb.append( "  \tintlast.checked = false;\r\n" );
        sb.append( "  \tform.appendChild(intlast);\r\n" );
        sb.append( "  }\r\n" );
        sb.append( "  if (document.getElementById(\"ofr_timeintervaltype_spec\")) {\r\n" );
        sb.append( "  \tdocument.getElementById(\"ofr_timeintervaltype_spec\").checked = true;\r\n" );
        sb.append( "  } else {\r\n" );
        sb.append( "  \tvar intspec = document.createElement(\"input\");\r\n" );
        sb.append( "  \tintspec.type = \"radio\";\r\n" );
        sb.append( "  \tintspec.name = \"ofr_timeintervaltype_spec\";\r\n" );
        sb.append( "  \tintspec.id = \"ofr_timeintervaltype_spec\";\r\n" );
        sb.append( "  \tintspec.value = \'spec\';\r\n" );
        sb.append( "  \tintspec.checked = true;\r\n" );
        sb.append( "  \tform.appendChild(intspec);\r\n" );
        sb.append( "  }\r\n" );
        sb.append( "  var div = document.createElement(\"div\");\r\n" );
        sb.append( "  div.setAttribute(\"style\", \"visibility:hidden\");\r\n" );
        sb.append( "  div.appendChild(form);\r\n" );
        sb.append( "  document.body.appendChild(div);\r\n" );
        sb.append( "  document.getElementById(\"form1\").submit();\r\n" );
        sb.append( "}\r\n" );
        if ( bFullHtmlpage )
        {
            sb.append( "function changeHdr(key, value) {\r\n" );
            sb.append( "  key = escape(key); value = escape(value);\r\n" );
            sb.append( "  var kvp = document.location.search.substr(1).split('&');\r\n" );
            sb.append( "  var i = kvp.length;\tvar x; var bUpdate = false; var bFound = false;\r\n" );
            sb.append( "\twhile (i--) {\r\n" );
            sb.append( " \t\tx = kvp[i].split('=');\r\n" );
            sb.append( "      if (x[0] == key) {\r\n" );
            sb.append( "         bFound = true;\r\n" );
            sb.append( "         if (x[1] != value) {\r\n" );
            sb.append( "             x[1] = value;\r\n" );
            sb.append( "             bUpdate = true;\r\n" );
            sb.append( "             kvp[i] = x.join('=');\r\n" );
            sb.append( "             break;\r\n" );
            sb.append( "         }\r\n" );
            sb.append( "      }\r\n" );
            sb.append( "  }\r\n" );
            sb.append( "  if (bFound == false) {\r\n" );
            sb.append( "      kvp[kvp.length] = [key, value].join('=');\r\n" );
            sb.append( "      bUpdate=true;\r\n" );
            sb.append( "     }\r\n" );
            sb.append( "  if (bUpdate == true) {\r\n" );
            sb.append( "      document.location.search = kvp.join('&');\r\n" );
            sb.append( "     }\r\n" );
            sb.append( "}\r\n" );
            for (int mm = 0; mm < a_groups.length; mm++)
            {
                group = a_groups[ mm ];
                Boot.appLog( "printGRVTable group " + group + " " + mm + "/" + a_groups.length );

                Vector vector_tests = (( Vector ) hashtable_tests.get( group ));
                Vector vector_ips = (( Vector ) hashtable_ips.get( group ));
                a_tests = sortVector( vector_tests );
                a_ips = sortVector( vector_ips );

                sb.append( "function opopip" + group + "() {\r\n" );
                sb.append( " changeHdr('displayopop" + group + "hdr', 'ip');\r\n" );
                for (ii = 0; ii < a_ips.length; ii++)
                {
                    sb.append( " document.getElementById(\"opop" + group + "" + ii + "\").innerHTML = \'" + a_ips[ ii ] + "\';\r\n" );
                }
                sb.append( "}\r\n" );
                sb.append( "function opopfd1" + group + "() {\r\n" );
                sb.append( " changeHdr('displayopop" + group + "hdr', 'field1');\r\n" );
                for (ii = 0; ii < a_ips.length; ii++)
                {
                    sb.append( " document.getElementById(\"opop" + group + "" + ii + "\").innerHTML = \'" + Boot.getIPALIASes( false ).getIpAliasField1( a_ips[ii] ) + "\';\r\n" );
                }
                sb.append( "}\r\n" );
                sb.append( "function opopfd2" + group + "() {\r\n" );
                sb.append( " changeHdr('displayopop" + group + "hdr', 'field2');\r\n" );
                for (ii = 0; ii < a_ips.length; ii++)
                {
                    sb.append( " document.getElementById(\"opop" + group + "" + ii + "\").innerHTML = \'" + Boot.getIPALIASes( false ).getIpAliasField2( a_ips[ii] ) + "\';\r\n" );
                }
                sb.append( "}\r\n" );
                sb.append( "function opopfd3" + group + "() {\r\n" );
                sb.append( " changeHdr('displayopop" + group + "hdr', 'field3');\r\n" );
                for (ii = 0; ii < a_ips.length; ii++)
                {
                    sb.append( " document.getElementById(\"opop" + group + "" + ii + "\").innerHTML = \'" + Boot.getIPALIASes( false ).getIpAliasField3( a_ips[ii] ) + "\';\r\n" );
                }
                sb.append( "}\r\n" );
                sb.append( "function opopfd4" + group + "() {\r\n" );
                sb.append( " changeHdr('displayopop" + group + "hdr', 'field4');\r\n" );
                for (ii = 0; ii < a_ips.length; ii++)
                {
                    sb.append( " document.getElementById(\"opop" + group + "" + ii + "\").innerHTML = \'" + Boot.getIPALIASes( false ).getIpAliasField4( a_ips[ii] ) + "\';\r\n" );
                }
                sb.append( "}\r\n" );
                sb.append( "function opopfd5" + group + "() {\r\n" );
                sb.append( " changeHdr('displayopop" + group + "hdr', 'field5');\r\n" );
                for (ii = 0; ii < a_ips.length; ii++)
                {
                    sb.append( " document.getElementById(\"opop" + group + "" + ii + "\").innerHTML = \'" + Boot.getIPALIASes( false ).getIpAliasField5( a_ips[ii] ) + "\';\r\n" );
                }
                sb.append( "}\r\n" );
                sb.append( "function opopfd6" + group + "() {\r\n" );
                sb.append( " changeHdr('displayopop" + group + "hdr', 'field6');\r\n" );
                for (ii = 0; ii < a_ips.length; ii++)
                {
                    sb.append( " document.getElementById(\"opop" + group + "" + ii + "\").innerHTML = \'" + Boot.getIPALIASes( false ).getIpAliasField6( a_ips[ii] ) + "\';\r\n" );
                }
                sb.append( "}\r\n" );
                sb.append( "function tpopip" + group + "() {\r\n" );
                sb.append( " changeHdr('displaytpop" + group + "hdr', 'ip');\r\n" );
                for (int yy = 0; yy < a_tests.length; yy++)
                {
                    sb.append( " document.getElementById(\"tpop" + group + "" + yy + "\").innerHTML = \'" + a_tests[ yy ] + "\';\r\n" );
                }
                sb.append( "}\r\n" );
                sb.append( "function tpopfd1" + group + "() {\r\n" );
                sb.append( " changeHdr('displaytpop" + group + "hdr', 'field1');\r\n" );
                for (int yy = 0; yy < a_tests.length; yy++)
                {
                    sb.append( " document.getElementById(\"tpop" + group + "" + yy + "\").innerHTML = \'" + Boot.getIPALIASes( false ).getIpAliasField1( a_tests[yy] ) + "\';\r\n" );
                }
                sb.append( "}\r\n" );
                sb.append( "function tpopfd2" + group + "() {\r\n" );
                sb.append( " changeHdr('displaytpop" + group + "hdr', 'field2');\r\n" );
                for (int yy = 0; yy < a_tests.length; yy++)
                {
                    sb.append( " document.getElementById(\"tpop" + group + "" + yy + "\").innerHTML = \'" + Boot.getIPALIASes( false ).getIpAliasField2( a_tests[yy] ) + "\';\r\n" );
                }
                sb.append( "}\r\n" );
                sb.append( "function tpopfd3" + group + "() {\r\n" );
                sb.append( " changeHdr('displaytpop" + group + "hdr', 'field3');\r\n" );
                for (int yy = 0; yy < a_tests.length; yy++)
                {
                    sb.append( " document.getElementById(\"tpop" + group + "" + yy + "\").innerHTML = \'" + Boot.getIPALIASes( false ).getIpAliasField3( a_tests[yy] ) + "\';\r\n" );
                }
                sb.append( "}\r\n" );
                sb.append( "function tpopfd4" + group + "() {\r\n" );
                sb.append( " changeHdr('displaytpop" + group + "hdr', 'field4');\r\n" );
                for (int yy = 0; yy < a_tests.length; yy++)
                {
                    sb.append( " document.getElementById(\"tpop" + group + "" + yy + "\").innerHTML = \'" + Boot.getIPALIASes( false ).getIpAliasField4( a_tests[yy] ) + "\';\r\n" );
                }
                sb.append( "}\r\n" );
                sb.append( "function tpopfd5" + group + "() {\r\n" );
                sb.append( " changeHdr('displaytpop" + group + "hdr', 'field5');\r\n" );
                for (int yy = 0; yy < a_tests.length; yy++)
                {
                    sb.append( " document.getElementById(\"tpop" + group + "" + yy + "\").innerHTML = \'" + Boot.getIPALIASes( false ).getIpAliasField5( a_tests[yy] ) + "\';\r\n" );
                }
                sb.append( "}\r\n" );
                sb.append( "function tpopfd6" + group + "() {\r\n" );
                sb.append( " changeHdr('displaytpop" + group + "hdr', 'field6');\r\n" );
                for (int yy = 0; yy < a_tests.length; yy++)
                {
                    sb.append( " document.getElementById(\"tpop" + group + "" + yy + "\").innerHTML = \'" + Boot.getIPALIASes( false ).getIpAliasField6( a_tests[yy] ) + "\';\r\n" );
                }
                sb.append( "}\r\n" );
                sb.append( "function selectopop" + group + "() {\r\n" );
                sb.append( " if (document.getElementById(\"displayopop" + group + "hdr\").value == \"ip\") { opopip" + group + "(); } else\r\n" );
                sb.append( " if (document.getElementById(\"displayopop" + group + "hdr\").value == \"field1\") { opopfd1" + group + "(); } else\r\n" );
                sb.append( " if (document.getElementById(\"displayopop" + group + "hdr\").value == \"field2\") { opopfd2" + group + "(); } else\r\n" );
                sb.append( " if (document.getElementById(\"displayopop" + group + "hdr\").value == \"field3\") { opopfd3" + group + "(); } else\r\n" );
                sb.append( " if (document.getElementById(\"displayopop" + group + "hdr\").value == \"field4\") { opopfd4" + group + "(); } else\r\n" );
                sb.append( " if (document.getElementById(\"displayopop" + group + "hdr\").value == \"field5\") { opopfd5" + group + "(); } else\r\n" );
                sb.append( " if (document.getElementById(\"displayopop" + group + "hdr\").value == \"field6\") { opopfd6" + group + "(); }\r\n" );
                sb.append( "}\r\n" );
                sb.append( "function selecttpop" + group + "() {\r\n" );
                sb.append( " if (document.getElementById(\"displaytpop" + group + "hdr\").value == \"ip\") { tpopip" + group + "(); } else\r\n" );
                sb.append( " if (document.getElementById(\"displaytpop" + group + "hdr\").value == \"field1\") { tpopfd1" + group + "(); } else\r\n" );
                sb.append( " if (document.getElementById(\"displaytpop" + group + "hdr\").value == \"field2\") { tpopfd2" + group + "(); } else\r\n" );
                sb.append( " if (document.getElementById(\"displaytpop" + group + "hdr\").value == \"field3\") { tpopfd3" + group + "(); } else\r\n" );
                sb.append( " if (document.getElementById(\"displaytpop" + group + "hdr\").value == \"field4\") { tpopfd4" + group + "(); } else\r\n" );
                sb.append( " if (document.getElementById(\"displaytpop" + group + "hdr\").value == \"field5\") { tpopfd5" + group + "(); } else\r\n" );
                sb.append( " if (document.getElementById(\"displaytpop" + group + "hdr\").value == \"field6\") { tpopfd6" + group + "(); }\r\n" );
                sb.append( "}\r\n" );
            }
        }

        sb.append( "</script><br><br>\r\n" );

        for (int mm = 0; mm < a_groups.length; ++mm)
        {
            group = a_groups[ mm ];

            Vector vector_tests = (( Vector ) hashtable_tests.get( group ));
            Vector vector_ips = (( Vector ) hashtable_ips.get( group ));
            a_tests = sortVector( vector_tests );
            a_ips = sortVector( vector_ips );

            // table
            sb.append( "<table id=\"grid" + group + "table\" cellspacing=\"0\" cellpadding=\"5\" border=\"1\">" );

            // header row with column headers
            sb.append( "<tr><td>&nbsp;&nbsp;" );
            if ( bFullHtmlpage )
            {
                sb.append( "<select id=\"displaytpop" + group + "hdr\" name=\"displaytpop" + group + "hdr\" onchange='selecttpop" + group + "();'>\r\n" );
                sb.append( "<option value=\"ip\"" + (( tpopa[ mm ].equals( "ip" )) ? " selected" : "" ) + "> IP</option>\r\n" );
                sb.append( "<option value=\"field1\"" + (( tpopa[ mm ].equals( "field1" )) ? " selected" : "" ) + "> " + INI.getIPAliasField1Name() + "</option>\r\n" );
                sb.append( "<option value=\"field2\"" + (( tpopa[ mm ].equals( "field2" )) ? " selected" : "" ) + "> " + INI.getIPAliasField2Name() + "</option>\r\n" );
                sb.append( "<option value=\"field3\"" + (( tpopa[ mm ].equals( "field3" )) ? " selected" : "" ) + "> " + INI.getIPAliasField3Name() + "</option>\r\n" );
                sb.append( "<option value=\"field4\"" + (( tpopa[ mm ].equals( "field4" )) ? " selected" : "" ) + "> " + INI.getIPAliasField4Name() + "</option>\r\n" );
                sb.append( "<option value=\"field5\"" + (( tpopa[ mm ].equals( "field5" )) ? " selected" : "" ) + "> " + INI.getIPAliasField5Name() + "</option>\r\n" );
                sb.append( "<option value=\"field6\"" + (( tpopa[ mm ].equals( "field6" )) ? " selected" : "" ) + "> " + INI.getIPAliasField6Name() + "</option>\r\n" );
                sb.append( "</select>TPOP<br><br>\r\n" );
                sb.append( "OPOP" );
                sb.append( "<select id=\"displayopop" + group + "hdr\" name=\"displayopop" + group + "hdr\" onchange='selectopop" + group + "();'>\r\n" );
                sb.append( "<option value=\"ip\"" + (( opopa[ mm ].equals( "ip" )) ? " selected" : "" ) + "> IP</option>\r\n" );
                sb.append( "<option value=\"field1\"" + (( opopa[ mm ].equals( "field1" )) ? " selected" : "" ) + "> " + INI.getIPAliasField1Name() + "</option>\r\n" );
                sb.append( "<option value=\"field2\"" + (( opopa[ mm ].equals( "field2" )) ? " selected" : "" ) + "> " + INI.getIPAliasField2Name() + "</option>\r\n" );
                sb.append( "<option value=\"field3\"" + (( opopa[ mm ].equals( "field3" )) ? " selected" : "" ) + "> " + INI.getIPAliasField3Name() + "</option>\r\n" );
                sb.append( "<option value=\"field4\"" + (( opopa[ mm ].equals( "field4" )) ? " selected" : "" ) + "> " + INI.getIPAliasField4Name() + "</option>\r\n" );
                sb.append( "<option value=\"field5\"" + (( opopa[ mm ].equals( "field5" )) ? " selected" : "" ) + "> " + INI.getIPAliasField5Name() + "</option>\r\n" );
                sb.append( "<option value=\"field6\"" + (( opopa[ mm ].equals( "field6" )) ? " selected" : "" ) + "> " + INI.getIPAliasField6Name() + "</option>\r\n" );
                sb.append( "</select>\r\n" );
            }
            sb.append( "</td>" );

            for (int yy = 0; yy < a_tests.length; ++yy)
                sb.append( "<td id=\"tpop" + group + "" + yy + "\" class=\"resultsheadrow\" title=\"" + Boot.getIPALIASes( false ).getIpAliasRecord( a_tests[ yy ] ) + "\">" + sDecideField( tpopa[ mm ], a_tests[ yy ] ) + "</td>\r\n" );

            sb.append( "</tr>" );

            // data cells start from next row
            for (int ipi = 0; ipi < a_ips.length; ++ipi)
            {
                colour = colour.equals( col1 ) ? ( col2 ) : ( col1 );
                sb.append( "<tr bgcolor=\"" + ( colour ) + "\" >" );

                // row header
                sb.append( " <td id=\"opop" + group + "" + ipi + "\" align=left title=\"" + Boot.getIPALIASes(false).getIpAliasRecord( a_ips[ ipi ] ) + "\">" + sDecideField( opopa[ mm ], a_ips[ ipi ] ) + "</td>\r\n" );

                for (int yy = 0; yy < a_tests.length; ++yy)
                {
                    GrvTable tempData = (( GrvTable ) tableWithData_hashtable.get( group + "," + a_tests[ yy ] + "," + a_ips[ ipi ] ));

                    if ( tempData == null )
                    {
                        sb.append( "<td align=\"right\" class=\"resultscell\"><a href=\"javascript:clickForStandardReport(\'" + a_ips[ ipi ] + "\',\'" + a_tests[ yy ] + "\')\">" + "-" + "</a></td>" );
                    }
                    else
                    {
                        TestSpec testSpec = testSpecs.getTestSpec(tempData.ntestspecid);
                        String key = tbl.getPlugin().getName() + "." + dbfield.iname;
                        String warningOptionKey = key + ".warning";
                        String criticalOptionKey = key + ".critical";

                        String title = null;
                        String value_string2 = null;
                        String colStyle = "\"resultscell\"";
                        if( tempData.bdouble )
                        {
                            double grvdvalue = (tempData.dvalue / tempData.counter);
                            value_string2 = dbfield.format( grvdvalue );

                            double critical = testSpec == null ? -1D : Double.valueOf(testSpec.getOption(tbl.getPlugin().getName(), criticalOptionKey, "-1")).doubleValue();
                            double global_critical = critical != -1D ? critical : globalSettings.getDatabaseThresholdCriticalD( key );

                            double warning = testSpec == null ? -1D : Double.valueOf(testSpec.getOption(tbl.getPlugin().getName(), warningOptionKey, "-1")).doubleValue();
                            double global_warning = warning != -1D ? warning : globalSettings.getDatabaseThresholdWarningD( key );

                            colStyle = colourFor( grvdvalue, global_warning, global_critical, dbfield );
                        }
                        else
                        {
                            long grvlvalue = tempData.lvalue / tempData.counter;
                            value_string2 = dbfield.format( grvlvalue );

                            long critical = testSpec == null ? -1L : Long.valueOf(testSpec.getOption(tbl.getPlugin().getName(), criticalOptionKey, "-1")).longValue();
                            long global_critical = critical != -1L ? critical : globalSettings.getDatabaseThresholdCriticalL( key );

                            long warning = testSpec == null ? -1L : Long.valueOf(testSpec.getOption(tbl.getPlugin().getName(), warningOptionKey, "-1")).longValue();
                            long global_warning = warning != -1L ? warning : globalSettings.getDatabaseThresholdWarningL( key );

                            colStyle = colourFor( grvlvalue, global_warning, global_critical, dbfield );
                        }

                        title = "count="+tempData.counter+" min="+(( tempData.bdouble ) ? dbfield.format(tempData.dvaluemin) : dbfield.format(tempData.lvaluemin))+" max="+(( tempData.bdouble ) ? dbfield.format( tempData.dvaluemax) : dbfield.format( tempData.lvaluemax) )+" total="+(( tempData.bdouble ) ? dbfield.format(tempData.dvalue) : dbfield.format(tempData.lvalue)) ;

                        sb.append( "<td class=" + colStyle + " align=\"right\" " + "title=\"" + title + "\">" + "<a href=\"javascript:clickForStandardReport(\'" + a_ips[ ipi ] + "\',\'" + a_tests[ yy ] + "\')\">" + value_string2 + "</a>" + "</td>\r\n" );
                    }
                }

                // end row
                sb.append( "</tr>" );
            }

            // table has ended
            sb.append( "</table><br><br>\r\n" );
        }

        print( sb.toString() );
        count += sb.toString().length();
        sb.setLength( 0 );
        return count;
    }

    private static String jsStringContent( String s )
    {
        String str = String.valueOf( s );
        StringBuffer out = new StringBuffer( str.length() );
        for ( int i = 0; i < str.length(); i++ )
        {
            char c = str.charAt( i );
            if ( ( c >= 'a' && c <= 'z' ) || ( c >= 'A' && c <= 'Z' ) || ( c >= '0' && c <= '9' )
                 || c == ' ' || c == '_' || c == '-' || c == '.' || c == ',' || c == ':' )
            {
                out.append( c );
            }
            else
            {
                String hex = Integer.toHexString( c );
                out.append( "\\u" );
                for ( int p = hex.length(); p < 4; p++ )
                    out.append( '0' );
                out.append( hex );
            }
        }
        return out.toString();
    }
}
