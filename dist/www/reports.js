// Helpers that the report pages' server-built forms call (db_selecttemplate, db_selectgrvtemplate,
// db_runtemplate, admin_modifyreporttemplate).
function el(id) { return document.getElementById(id); }
window["$"] = function (id) { return el(id) || {}; };
function setRadio(id, b) { if (el(id)) el(id).checked = b; }
function setCustomSection(id, d) { if (el(id)) el(id).style.display = d; }
function toggleCustomSection(id) { var e = el(id); if (e) e.style.display = e.style.display == "none" ? "" : "none"; }
function toggle(id) { toggleCustomSection(id); }
function toggleFilter(id) { toggleCustomSection(id); }
function toggleCustom(i) { toggleCustomSection("custom_" + i); }
function selectLast(b, i) { setRadio("custom_" + i + (b ? "_last" : "_spec"), true); }
function setInnerHTML(id, h) { if (el(id)) el(id).innerHTML = h; }
function switchInnerHTML(id, a, b) { var e = el(id); if (e) e.innerHTML = e.innerHTML == a ? b : a; }
function setCheckboxesInSection(id, b) {
  var c = el(id) ? el(id).getElementsByTagName("input") : [];
  for (var i = 0; i < c.length; i++) if (c[i].type == "checkbox") c[i].checked = b;
}
function showAdvHelp() {
  alert("A condition on each result, such as: testto = www.example.com and (speed.download > 5000 or speed.latency <= 40)\n"
    + "Names: ip, testto, sid, dns, isp or a database field. Operators: = != < <= > >=, joined with and, or, not and parentheses.");
}
// Opens a report page with the arguments of the report shown (kept in the hidden input id) and extra.
function doPostFormLink(page, extra, id) {
  var a = el(id) ? el(id).value : "";
  if (a.charAt(0) != "?") a = "?" + a;
  location.href = "/myspeed/db/" + page + a + extra;
}
