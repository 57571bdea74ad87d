package priravik.server;

public class MySpeedClient implements Runnable {
	
	/**
	 * Builds the filter form for an on-the-fly report, submitted to /myspeed/db/runonflytemplate.
	 * With a null kvl it renders a blank form with defaults. Otherwise every field is filled from
	 * kvl and the form sits inside a collapsed FilterSection. grvReport swaps the summarize,
	 * paging and IP/DNS/SID rows for OPOP/TPOP and a refresh-time row.
	 */
	private String getRunOnFlyTemplateSection(KeyValueLine kvl, boolean grvReport){
		StringBuffer sb = new StringBuffer();
		
		GlobalSettings gs = Boot.getGlobalSettings(false);
		
		if(kvl == null){
			// The grv variant adds an onsubmit hook, so the client-side validateGrv() can cancel
			// submission.
			sb.append("<form name=\"form1\" id=\"form1\" method=\"get\" action=\"/myspeed/db/runonflytemplate\""+((grvReport)?" onsubmit=\"javascript:return validateGrv();\"":"")+">");
			// rtype tells the handler which report kind this form describes, since both kinds post
			// to the same action.
			sb.append("<input type=\"hidden\" id=\"rtype\" name=\"rtype\" value=\""+((grvReport)?"grv":"norm")+"\">\n");
			
			sb.append("<table bgcolor=\"#F8F8F8\" >");
			
			sb.append("<tr>");
				sb.append("<td valign=\"top\">");
				sb.append("<table>");
				
				sb.append("<tr>");
					sb.append("<td valign=\"top\">");
					sb.append("Time Interval:");
					sb.append("</td>");
					sb.append("<td>");
					sb.append("<input type=\"radio\" name=\"ofr_timeintervaltype\" id=\"ofr_timeintervaltype_last\" value=\"last\" checked=\"checked\" />Last ");
					sb.append("<input name=\"ofr_timeinterval_last\" onFocus=\"javascript:setRadio('ofr_timeintervaltype_last',true)\" type=\"text\" size=\"4\" value=\"24\" /> ");
					
						sb.append("<select name=\"ofr_timeinterval_last_units\" onFocus=\"javascript:setRadio('ofr_timeintervaltype_last',true)\">");
						sb.append("<option value=\"1\">minutes</option>");
						sb.append("<option value=\"60\" selected>hours</option>");
						sb.append("<option value=\"1440\">days</option>");
						sb.append("</select>");
					sb.append("<br/>");
					// The time is read once, so the default From/To values are exactly 24 hours
					// apart (24*3600*1000 = 86,400,000 ms), both rendered in the database time
					// zone.
					long currentTime = System.currentTimeMillis();
					sb.append("<nobr><input type=\"radio\" name=\"ofr_timeintervaltype\" id=\"ofr_timeintervaltype_spec\" value=\"spec\" />From ");
						sb.append("<input id=\"ofr_timeinterval_spec_from\" name=\"ofr_timeinterval_spec_from\" onFocus=\"javascript:setRadio('ofr_timeintervaltype_spec',true)\" type=\"text\" size=\"22\" value=\""+Util.longToDBTime(currentTime - (24*3600*1000), gs.getDBTimeZone())+"\" />");
						sb.append(" to ");
						sb.append("<input id=\"ofr_timeinterval_spec_to\" name=\"ofr_timeinterval_spec_to\" onFocus=\"javascript:setRadio('ofr_timeintervaltype_spec',true)\" type=\"text\" size=\"22\" value=\""+Util.longToDBTime(currentTime, gs.getDBTimeZone())+"\" />");
					sb.append("</nobr>");
					sb.append("</td>");
				sb.append("</tr>");
				
				if (!grvReport) {
					sb.append("<tr>");
					sb.append("<td>");
					sb.append("Summarize:");
					sb.append("</td>");
					sb.append("<td>");
					// The onChange handler shows the ofr_ip, ofr_dns, ofr_sid and ofr_adv elements
					// only when the value '0' is picked and hides them otherwise. Renaming those
					// element ids below would break this toggle.
					sb.append("\t\t\t<select name=\"ofr_summarize\" onChange=\"if(options[selectedIndex].value=='0'){setCustomSection('ofr_ip','');setCustomSection('ofr_dns','');setCustomSection('ofr_sid','');setCustomSection('ofr_adv','');}else{setCustomSection('ofr_ip','none');setCustomSection('ofr_dns','none');setCustomSection('ofr_sid','none');setCustomSection('ofr_adv','none');}\" >\r\n");
					sb.append("\t\t\t\t<option value=\"0\">Do not summarize data</option>\r\n");
					for(int i=0;i<DatabaseConsolidator.CONSOLIDATION_INTERVALS.length;i++){
						int val = DatabaseConsolidator.CONSOLIDATION_INTERVALS[i];
						// Multiples of 60 are labelled in hours, the rest in minutes. For example,
						// 120 gives "2 hour summarization" and 15 gives "15 minute summarization".
						sb.append("\t\t\t\t<option value=\""+val+"\">"+
								((val % 60 == 0)?(val/60)+" hour":val+" minute")+" summarization</option>\r\n");
					}
					sb.append("\t\t\t</select>");
					sb.append("</td>");
					sb.append("</tr>");
					
					sb.append("<tr>");
					sb.append("<td>");
					sb.append("Results per page:");
					sb.append("</td>");
					sb.append("<td>");
					sb.append("\t\t\t<select id=\"ofr_respp\" name=\"ofr_respp\">\r\n");
					sb.append("\t\t\t\t<option value=\"10\">10</option>\r\n");
					sb.append("\t\t\t\t<option value=\"25\">25</option>\r\n");
					sb.append("\t\t\t\t<option value=\"50\" selected>50</option>\r\n");
					sb.append("\t\t\t\t<option value=\"60\">60</option>\r\n");
					sb.append("\t\t\t\t<option value=\"100\">100</option>\r\n");
					sb.append("\t\t\t\t<option value=\"200\">250</option>\r\n");
					sb.append("\t\t\t\t<option value=\"500\">500</option>\r\n");
					sb.append("\t\t\t\t<option value=\"1000\">1000</option>\r\n");
					sb.append("\t\t\t\t<option value=\"-1\">[Show all]</option>\r\n");
					sb.append("\t\t\t</select><br/>\r\n");
					sb.append("</td>");
					sb.append("</tr>");
					
					sb.append("<tr id=\"ofr_ip\" >");
					sb.append("<td>IP:</td>");
					sb.append("<td><input name=\"ofr_ip\" type=\"text\" size=\"30\" /></td>");
					sb.append("</tr>");
					
					sb.append("<tr id=\"ofr_dns\" >");
					sb.append("<td>DNS:</td>");
					sb.append("<td><input name=\"ofr_dns\" type=\"text\" size=\"30\" /></td>");
					sb.append("</tr>");
					
					sb.append("<tr id=\"ofr_sid\" >");
					sb.append("<td>SID:</td>");
					sb.append("<td><input name=\"ofr_sid\" type=\"text\" size=\"30\" /></td>");
					sb.append("</tr>");
				}else{
					//			Grv report options
					sb.append("<tr id=\"ofr_opop\" >");
					sb.append("<td>OPOP:</td>");
					sb.append("<td><input name=\"ofr_opop\" type=\"text\" size=\"30\" /></td>");
					sb.append("</tr>");
					
					sb.append("<tr id=\"ofr_tpop\" >");
					sb.append("<td>TPOP:</td>");
					sb.append("<td><input name=\"ofr_tpop\" type=\"text\" size=\"30\" /></td>");
					sb.append("</tr>");
				}
				
				sb.append("<tr id=\"ofr_advanced\" >");
				sb.append("<td>Advanced:<br><a href=\"javascript:showAdvHelp()\"><font size=\"-2\">help</font></a></td>");
				sb.append("<td><input id=\"ofr_adv\" name=\"ofr_adv\" type=\"text\" size=\"30\" /></td>");
				sb.append("</tr>");
				
				//		Grv report options
				if(grvReport){
					sb.append("<tr id=\"refr\" >");
					sb.append("<td>Report refresh time:</td>");
					sb.append("<td><input name=\"ofr_refr\" type=\"text\" size=\"5\" /> minutes</td>");
					sb.append("</tr>");
				}
				sb.append("</table>");
			sb.append("</td>");
			
			sb.append("<td valign=\"top\">");
			
			sb.append("<table style=\"font-size: 1.0em;\">");
			sb.append("<tr>");
				sb.append("<td align=\"center\" bgcolor=\"#D2D9EE\" colspan=\"2\">");
				sb.append("<b>Network tests</b>");
				sb.append("</td>");
			sb.append("</tr>");
			// This one array drives all four plugin loops below. They must walk it in the same
			// order so each header, select-all and field column lines up under the same plugin.
			IPlugin[] ip = Boot.getPlugins().getPlugins();
			
			sb.append("<tr>");
				sb.append("<td>");
				sb.append("<nobr>[<a href=\"javascript:selectAll()\">Select All</a>]</nobr>");
				sb.append("</td>");
				sb.append("<td>");
				sb.append("<nobr>[<a href=\"javascript:selectNone()\">Select None</a>]</nobr>");
				sb.append("</td>");
			sb.append("</tr>");
			
			for(int i=0; i < ip.length; i++){
				String pluginName = ip[i].getName();
				sb.append("<tr>");
					sb.append("<td>");
					
					sb.append("<nobr>");
					// pid already carries its own double quotes, so it is concatenated into id=
					// and name= without extra quoting.
					String pid = "\"ofr_check_plugin_"+pluginName+"\"";
						// In a grv report the plugins start unchecked, while a normal report
						// starts with every plugin checked. Clicking the box shows or hides that
						// plugin's "Select fields..." cell and collapses its open field panel.
						sb.append("<input type=\"checkbox\" id="+pid+" value=\"yes\" name="+pid+" "+((grvReport)?"":"checked=\"checked\"")+" onClick=\"setCustomSection('ofr_check_all_text_plugin_"+pluginName+"',this.checked==true?'':'none');setCustomSection('ofr_sec_pl_"+ip[i].getName()+"','none');setCustomSection('ofr_sec_df_"+ip[i].getName()+"','none');setInnerHTML('ofr_check_text_plugin_"+pluginName+"','Select fields...');\" />"+ip[i].getShortDisplayName()+"\r\n");
					sb.append("</nobr>");
					sb.append("</td>");
					
					sb.append("<td "+" id=\"ofr_check_all_text_plugin_"+pluginName+"\" style=\"padding-top: 5px;\" >");
						sb.append("<nobr>");
						// The link toggles the three per-plugin sections ofr_sec_df_, ofr_sec_pl_
						// and ofr_sec_sa_. Their ids must match the ones built in the loops below.
						sb.append(" <font size=\"-2\">[<a id=\"ofr_check_text_plugin_"+pluginName+"\" href=\"javascript:switchInnerHTML('ofr_check_text_plugin_"+pluginName+"','Select fields...','Hide fields...');toggleCustomSection('ofr_sec_df_"+ip[i].getName()+"');toggleCustomSection('ofr_sec_pl_"+ip[i].getName()+"');toggleCustomSection('ofr_sec_sa_"+ip[i].getName()+"')\">Select fields...</a>]</font>\r\n");
						sb.append("</nobr>");
					sb.append("</td>");
					
					
				sb.append("</tr>\r\n");
			}
			sb.append("</table>");
			sb.append("</td>");
			
			sb.append("<td valign=\"top\">");
			sb.append("<table>");
			
			sb.append("<tr bgcolor=\"#ABB7DF\">");
			// Header cells start hidden and are revealed only through the per-plugin "Select
			// fields..." toggle.
			for(int i=0; i < ip.length; i++){
				sb.append("<td align=\"center\" id=\"ofr_sec_pl_"+ip[i].getName()+"\" style=\"display: none;\">");
					sb.append("<b>"+ip[i].getShortDisplayName()+"</b>");
				sb.append("</td>\r\n");
			}
			sb.append("</tr>");
			sb.append("<tr valign=\"top\">");
			
			for(int i=0; i < ip.length; i++){
				sb.append("<td align=\"center\" id=\"ofr_sec_sa_"+ip[i].getName()+"\" style=\"display: none;\">");
					sb.append("<a href=\"javascript:setCheckboxesInSection('ofr_sec_df_"+ip[i].getName()+"',true)\">Select All</a> - <a href=\"javascript:setCheckboxesInSection('ofr_sec_df_"+ip[i].getName()+"',false)\">Select None</a>");
				sb.append("</td>\r\n");
			}
			sb.append("</tr>");
			
			sb.append("<tr valign=\"top\">");
			for(int i=0; i < ip.length; i++){
				sb.append("<td id=\"ofr_sec_df_"+ip[i].getName()+"\" style=\"display: none;\">\r\n");
					// Each field checkbox is named ofr_check_plugin_<plugin>_<iname>. A <br/> goes
					// only between fields, not before the first.
					DatabaseField[] df = ip[i].getAllDatabaseFields();
					for(int j=0; j<df.length;j++){
						String tcid = "ofr_check_plugin_"+ip[i].getName()+"_"+(df[j]).iname;
						sb.append(((j==0)?"":"<br/>")+"<nobr><input type=\"checkbox\" id=\""+tcid+"\" name=\""+tcid+"\" value=\"yes\" "+((grvReport)?"":"checked=\"checked\"")+" />"+((df[j]).displayName)+"</nobr>\r\n");
					}
				sb.append("</td>\r\n");
			}
			sb.append("</tr>");
			
			sb.append("</table>");
			sb.append("</td>");
			
			sb.append("</tr>");
			
			sb.append("<tr>");
			sb.append("<td colspan=\"3\" align=\"right\"><input type=\"submit\" value=\"Generate Report\"/></td>");
			sb.append("</tr>");
			
			sb.append("</table>");
			
			sb.append("</form>");
		}else{
			//	Fill in the existing values with the template selection left
			sb.append("<form name=\"form1\" id=\"form1\" method=\"get\" action=\"/myspeed/db/runonflytemplate\""+((grvReport)?" onsubmit=\"javascript:return validateGrv();\"":"")+">");
			sb.append("<input type=\"hidden\" id=\"rtype\" name=\"rtype\" value=\""+((grvReport)?"grv":"norm")+"\">\n");
			// The template id is carried along only when kvl has one.
			if(kvl.get("templateid") != null)
				sb.append("<input type=\"hidden\" name=\"templateid\" value=\""+HTML.xsssafe(kvl.get("templateid"),"fv")+"\">\n");
			sb.append("<div>Filter Selection (<a href=\"javascript:toggleFilter('FilterSection');\">Hide/Show</a>)</div>\r\n");
			// The whole filter block starts hidden here and is revealed with the Hide/Show link
			// above it.
			sb.append("<span id=\"FilterSection\" style=\"display: none\">");
			sb.append("<table bgcolor=\"#F8F8F8\">");
			sb.append("<tr>");
				sb.append("<td valign=\"top\">");
				sb.append("<table>");
				
				sb.append("<tr>");
					sb.append("<td valign=\"top\">");
					sb.append("Time Interval:");
					sb.append("</td>");
					sb.append("<td>");
					
					// Each radio and option passes kvl, its field name and its own value to
					// setOptionTrue, which supplies the checked or selected attribute text.
					sb.append("<input type=\"radio\" name=\"ofr_timeintervaltype\" id=\"ofr_timeintervaltype_last\" value=\"last\" "+setOptionTrue(kvl,"ofr_timeintervaltype","last","checked=\"checked\"","")+" />Last ");
					// The text box falls back to "24" when kvl has no value, matching the blank
					// form's default.
					sb.append("<input name=\"ofr_timeinterval_last\"  onFocus=\"javascript:setRadio('ofr_timeintervaltype_last',true)\" type=\"text\" size=\"4\" value=\""+HTML.xsssafe(kvl.get("ofr_timeinterval_last","24"),"fv")+"\" /> ");
					
						sb.append("<select name=\"ofr_timeinterval_last_units\" onFocus=\"javascript:setRadio('ofr_timeintervaltype_last',true)\">");
						sb.append("<option value=\"1\" "+setOptionTrue(kvl,"ofr_timeinterval_last_units","1","selected","")+" >minutes</option>");
						sb.append("<option value=\"60\" "+setOptionTrue(kvl,"ofr_timeinterval_last_units","60","selected","")+" >hours</option>");
						sb.append("<option value=\"1440\" "+setOptionTrue(kvl,"ofr_timeinterval_last_units","1440","selected","")+" >days</option>");
						sb.append("</select>");
					sb.append("<br/>");
					
					sb.append("<nobr><input type=\"radio\" name=\"ofr_timeintervaltype\"  id=\"ofr_timeintervaltype_spec\" value=\"spec\" "+setOptionTrue(kvl,"ofr_timeintervaltype","spec","checked=\"checked\"","")+" />From ");
						String tvalue1 = kvl.get("ofr_timeinterval_spec_from");
						String tvalue2 = kvl.get("ofr_timeinterval_spec_to");
						
						// Passthrough times, when present, take precedence over the typed From/To
						// text. They are read as long values with a fallback of 0 and then
						// formatted in the database time zone.
						if(kvl.get("ofr_passthrough_timefrom") != null){
							tvalue1 = Util.longToDBTime(kvl.get("ofr_passthrough_timefrom", 0L), gs.getDBTimeZone());
						}
						if(kvl.get("ofr_passthrough_timeto") != null){
							tvalue2 = Util.longToDBTime(kvl.get("ofr_passthrough_timeto", 0L), gs.getDBTimeZone());
						}
						
						// Values taken from kvl pass through HTML.xsssafe with mode "fv" before
						// being written into a value attribute.
						sb.append("<input id=\"ofr_timeinterval_spec_from\" name=\"ofr_timeinterval_spec_from\" onFocus=\"javascript:setRadio('ofr_timeintervaltype_spec',true)\" type=\"text\" size=\"22\" value=\""+HTML.xsssafe(tvalue1,"fv")+"\" />");
						sb.append(" to ");
						sb.append("<input id=\"ofr_timeinterval_spec_to\" name=\"ofr_timeinterval_spec_to\" onFocus=\"javascript:setRadio('ofr_timeintervaltype_spec',true)\" type=\"text\" size=\"22\" value=\""+HTML.xsssafe(tvalue2,"fv")+"\" />");
					sb.append("</nobr>");
					sb.append("</td>");
				sb.append("</tr>");
				
				// The IP, DNS, SID and Advanced rows start visible only when ofr_summarize is
				// exactly "0". A missing key hides them, mirroring the select's onChange toggle.
				String shownatt = ("0".equals(kvl.get("ofr_summarize"))) ? "" : "style=\"display: none;\" ";
				
				if (!grvReport) {
					sb.append("<tr>");
					sb.append("<td>");
					sb.append("Summarize:");
					sb.append("</td>");
					sb.append("<td>");
					sb.append("\t\t\t<select name=\"ofr_summarize\" onChange=\"if(options[selectedIndex].value=='0'){setCustomSection('ofr_ip','');setCustomSection('ofr_dns','');setCustomSection('ofr_sid','');setCustomSection('ofr_adv','');}else{setCustomSection('ofr_ip','none');setCustomSection('ofr_dns','none');setCustomSection('ofr_sid','none');setCustomSection('ofr_adv','none');}\" >\r\n");
					sb.append("\t\t\t\t<option value=\"0\" "+setOptionTrue(kvl,"ofr_summarize","0","selected","")+" >Do not summarize data</option>\r\n");
					for(int i=0;i<DatabaseConsolidator.CONSOLIDATION_INTERVALS.length;i++){
						int val = DatabaseConsolidator.CONSOLIDATION_INTERVALS[i];
						sb.append("\t\t\t\t<option value=\""+val+"\" "+setOptionTrue(kvl,"ofr_summarize",""+val,"selected","")+" >"+
								((val % 60 == 0)?(val/60)+" hour":val+" minute")+" summarization</option>\r\n");
					}
					sb.append("\t\t\t</select>");
					sb.append("</td>");
					sb.append("</tr>");
					
					sb.append("<tr>");
					sb.append("<td>");
					sb.append("Results per page:");
					sb.append("</td>");
					sb.append("<td>");
					sb.append("\t\t\t<select id=\"ofr_respp\" name=\"ofr_respp\">\r\n");
					sb.append("\t\t\t\t<option value=\"10\" "+setOptionTrue(kvl,"ofr_respp","10","selected","")+" >10</option>\r\n");
					sb.append("\t\t\t\t<option value=\"25\" "+setOptionTrue(kvl,"ofr_respp","25","selected","")+" >25</option>\r\n");
					sb.append("\t\t\t\t<option value=\"50\" "+setOptionTrue(kvl,"ofr_respp","50","selected","")+" >50</option>\r\n");
					sb.append("\t\t\t\t<option value=\"60\" "+setOptionTrue(kvl,"ofr_respp","60","selected","")+" >60</option>\r\n");
					sb.append("\t\t\t\t<option value=\"100\" "+setOptionTrue(kvl,"ofr_respp","100","selected","")+" >100</option>\r\n");
					sb.append("\t\t\t\t<option value=\"200\" "+setOptionTrue(kvl,"ofr_respp","200","selected","")+" >250</option>\r\n");
					sb.append("\t\t\t\t<option value=\"500\" "+setOptionTrue(kvl,"ofr_respp","500","selected","")+" >500</option>\r\n");
					sb.append("\t\t\t\t<option value=\"1000\" "+setOptionTrue(kvl,"ofr_respp","1000","selected","")+" >1000</option>\r\n");
					sb.append("\t\t\t\t<option value=\"-1\" "+setOptionTrue(kvl,"ofr_respp","-1","selected","")+" >[Show all]</option>\r\n");
					sb.append("\t\t\t</select><br/>\r\n");
					sb.append("</td>");
					sb.append("</tr>");
					
					sb.append("<tr id=\"ofr_ip\" "+(shownatt)+">");
					sb.append("<td>IP:</td>");
					sb.append("<td><input name=\"ofr_ip\" type=\"text\" size=\"30\" value=\""+HTML.xsssafe(kvl.get("ofr_ip"),"fv")+"\" /></td>");
					sb.append("</tr>");
					
					sb.append("<tr id=\"ofr_dns\" "+(shownatt)+">");
					sb.append("<td>DNS:</td>");
					sb.append("<td><input name=\"ofr_dns\" type=\"text\" size=\"30\" value=\""+HTML.xsssafe(kvl.get("ofr_dns"),"fv")+"\" /></td>");
					sb.append("</tr>");
					
					sb.append("<tr id=\"ofr_sid\" "+(shownatt)+">");
					sb.append("<td>SID:</td>");
					sb.append("<td><input name=\"ofr_sid\" type=\"text\" size=\"30\" value=\""+HTML.xsssafe(kvl.get("ofr_sid"),"fv")+"\" /></td>");
					sb.append("</tr>");
				}else{
					//			Grv report options
					sb.append("<tr id=\"ofr_opop\" >");
					sb.append("<td>OPOP:</td>");
					sb.append("<td><input name=\"ofr_opop\" type=\"text\" size=\"30\" value=\""+HTML.xsssafe(kvl.get("ofr_opop"),"fv")+"\" /></td>");
					sb.append("</tr>");
					
					sb.append("<tr id=\"ofr_tpop\" >");
					sb.append("<td>TPOP:</td>");
					sb.append("<td><input name=\"ofr_tpop\" type=\"text\" size=\"30\" value=\""+HTML.xsssafe(kvl.get("ofr_tpop"),"fv")+"\" /></td>");
					sb.append("</tr>");
				}
				
				// The Advanced row uses shownatt in both report kinds. A grv form has no
				// ofr_summarize field, so this row shows only if kvl carries ofr_summarize=0.
				sb.append("<tr id=\"ofr_advanced\" "+(shownatt)+">");
				sb.append("<td>Advanced:<br><a href=\"javascript:showAdvHelp()\"><font size=\"-2\">help</font></a></td>");
				sb.append("<td><input id=\"ofr_adv\" name=\"ofr_adv\" type=\"text\" size=\"30\" value=\""+HTML.xsssafe(kvl.get("ofr_adv"),"fv")+"\" /></td>");
				sb.append("</tr>");
				
				//		Grv report options
				if(grvReport){
					sb.append("<tr id=\"ofr_refr\" >");
					sb.append("<td>Report refresh time:</td>");
					// An empty string is the fallback for a missing refresh time.
					sb.append("<td><input name=\"ofr_refr\" type=\"text\" size=\"5\" value=\""+HTML.xsssafe(kvl.get("ofr_refr",""),"fv")+"\" /> minutes</td>");
					sb.append("</tr>");
				}
				sb.append("</table>");
			sb.append("</td>");
			
			sb.append("<td valign=\"top\">");
			
			sb.append("<table style=\"font-size: 1.0em;\">");
			sb.append("<tr>");
				sb.append("<td align=\"center\" bgcolor=\"#D2D9EE\" colspan=\"2\">");
				sb.append("<b>Network Tests</b>");
				sb.append("</td>");
			sb.append("</tr>");
			IPlugin[] ip = Boot.getPlugins().getPlugins();
			
			sb.append("<tr>");
				sb.append("<td><nobr>[<a href=\"javascript:selectAll()\">Select All</a>]</nobr></td>");
				sb.append("<td><nobr>[<a href=\"javascript:selectNone()\">Select None</a>]</nobr></td>");
			sb.append("</tr>");
			
			for(int i=0; i < ip.length; i++){
				String pluginName = ip[i].getName();
				sb.append("<tr>");
					sb.append("<td>");
					
					sb.append("<nobr>");
						// A plugin checkbox is checked only when kvl holds "yes" for it. This
						// matches the value="yes" each checkbox submits.
						sb.append("<input type=\"checkbox\" id=\"ofr_check_plugin_"+pluginName+"\" value=\"yes\" name=\"ofr_check_plugin_"+pluginName+"\" "+setOptionTrue(kvl,"ofr_check_plugin_"+pluginName,"yes","checked=\"checked\"","")+" onClick=\"setCustomSection('ofr_check_all_text_plugin_"+pluginName+"',this.checked==true?'':'none');setCustomSection('ofr_sec_pl_"+ip[i].getName()+"','none');setCustomSection('ofr_sec_df_"+ip[i].getName()+"','none');setInnerHTML('ofr_check_text_plugin_"+pluginName+"','Select fields...');\" />"+ip[i].getShortDisplayName()+"\r\n");
					sb.append("</nobr>");
					sb.append("</td>");
					
					// The "Select fields..." cell starts visible only for plugins whose checkbox
					// was submitted as "yes", the same state the onClick handler would produce.
					String textShownatt = ("yes".equals(kvl.get("ofr_check_plugin_"+pluginName))) ? "" : " display: none;" ;
					
					sb.append("<td id=\"ofr_check_all_text_plugin_"+pluginName+"\" style=\"padding-top: 5px;"+textShownatt+"\" >");
						sb.append("<nobr>");
						sb.append(" <font size=\"-2\">[<a id=\"ofr_check_text_plugin_"+pluginName+"\" href=\"javascript:switchInnerHTML('ofr_check_text_plugin_"+pluginName+"','Select fields...','Hide fields...');toggleCustomSection('ofr_sec_df_"+ip[i].getName()+"');toggleCustomSection('ofr_sec_pl_"+ip[i].getName()+"');toggleCustomSection('ofr_sec_sa_"+ip[i].getName()+"')\">Select fields...</a>]</font>\r\n");
						sb.append("</nobr>");
					sb.append("</td>");
					
					
				sb.append("</tr>\r\n");
			}
			sb.append("</table>");
			sb.append("</td>");
			
			sb.append("<td valign=\"top\">");
			sb.append("<table>");
			
			sb.append("<tr bgcolor=\"#ABB7DF\">");
			for(int i=0; i < ip.length; i++){
				sb.append("<td align=\"center\" id=\"ofr_sec_pl_"+ip[i].getName()+"\" style=\"display: none;\">");
					sb.append("<b>"+ip[i].getShortDisplayName()+"</b>");
				sb.append("</td>\r\n");
			}
			sb.append("</tr>");
			sb.append("<tr valign=\"top\">");
			for(int i=0; i < ip.length; i++){
				sb.append("<td align=\"center\" id=\"ofr_sec_sa_"+ip[i].getName()+"\" style=\"display: none;\">");
					sb.append("<a href=\"javascript:setCheckboxesInSection('ofr_sec_df_"+ip[i].getName()+"',true)\">Select All</a> - <a href=\"javascript:setCheckboxesInSection('ofr_sec_df_"+ip[i].getName()+"',false)\">Select None</a>");
				sb.append("</td>\r\n");
			}
			sb.append("</tr>");
			sb.append("<tr valign=\"top\">");
			for(int i=0; i < ip.length; i++){
				// Field panels always start collapsed, even when some of their checkboxes are
				// prefilled as checked.
				sb.append("<td id=\"ofr_sec_df_"+ip[i].getName()+"\" style=\"display: none;\">");
					DatabaseField[] df = ip[i].getAllDatabaseFields();
					for(int j=0; j<df.length;j++){
						String tcid = "ofr_check_plugin_"+ip[i].getName()+"_"+(df[j]).iname;
						sb.append(((j==0)?"":"<br/>")+"<nobr><input type=\"checkbox\" id=\""+tcid+"\" name=\""+tcid+"\" value=\"yes\" "+setOptionTrue(kvl,tcid,"yes","checked=\"checked\"","")+" />"+((df[j]).displayName)+"</nobr>\r\n");
					}
				sb.append("</td>\r\n");
			}
			sb.append("</tr>");
			
			sb.append("</table>");
			sb.append("</td>");
			
			sb.append("</tr>");
			
			sb.append("<tr>");
			sb.append("<td colspan=\"3\" align=\"right\"><input type=\"submit\" value=\"Generate Report\"/></td>");
			sb.append("</tr>");
			
			sb.append("</table>");
			sb.append("</span>");
			
			sb.append("</form>");
		}
		
		// The caller gets only this form fragment; the script functions it calls are not defined
		// here.
		return sb.toString();
	}

}
