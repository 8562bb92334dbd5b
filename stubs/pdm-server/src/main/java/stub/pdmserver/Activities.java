// Stand-in for the PDM server (test/development only): answers each activity from the in-memory store.
package stub.pdmserver;

import static stub.pdmserver.Xml.all;
import static stub.pdmserver.Xml.at;
import static stub.pdmserver.Xml.t;
import static stub.pdmserver.Xml.tag;
import static stub.pdmserver.Xml.texts;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

import org.w3c.dom.Element;

import stub.pdmserver.Store.Coll;

/**
 * The activity table of the stand-in: each activity id the client sends is answered from the store;
 * changes are pushed to the connections that subscribed. Commands to devices are only acknowledged
 * and recorded (schedule, download, log). No licence is granted: maxdevices and maxportables are 0,
 * so adding or enabling devices and creating vSIMs is refused.
 */
final class Activities {

    /** One request: header fields, its data element and first attachment. */
    static final class Req {
        PdmServerStub.Conn conn;
        int activity;
        String user;
        Element data;
        byte[] file;
    }

    /** One answer: status, extra header elements, the inside of data, optional attachment. */
    static final class Reply {
        int status = 200;
        String error = "";
        String header = "";
        String data = "";
        byte[] file;
        long time;
    }

    /** Ends a request with an error status. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String text) {
            super(text);
            this.status = status;
        }
    }

    static final String COM_PORTS = "1,2"; // serial ports of the stand-in's machine, offered for the CSIs
    /** Free disk space reported by PING (settable: PdmServerStub -diskspace, setDiskSpace). */
    volatile long diskSpace = 10L << 30;
    private static final Set<String> USER_TYPES = Set.of("sysadmin", "admin", "user");
    private static final Set<Integer> WITHOUT_LOGIN = Set.of(900, 1010, 3000, 3001);

    private final Store s;
    private final String password;
    private final Map<Integer, Coll> lists = new HashMap<>();
    private final List<Object[]> pushes = new ArrayList<>();
    private final Coll sites, defs, convs, vsims, devices, templates, settings, software, languages, phonebooks, userfiles,
            generic, apps, baselines, licences, logs, jobs, downloads, translations, deviceCerts, baselineCerts;

    Activities(String password, InputStream seed) throws Exception {
        this.password = password;
        s = new Store();
        sites = list(1021, "sites", "sites", "", 0, "siteid");
        defs = list(1300, "definitions", "definitions", "", 1032, "devicetype", "parameterversion");
        convs = list(1040, "conversions", "parameterconversions", "", 1041, "devicetype", "parameterversionfrom", "parameterversionto");
        vsims = list(1001, "vsims", "portables", "<maxportables>0</maxportables>", 1100, "id");
        devices = list(1700, "devices", null, "<maxdevices>0</maxdevices>", 1701, "di");
        templates = list(1600, "templates", "templates", "", 1607, "templateid");
        settings = list(1501, "settings", "settings", "", 1503, "name");
        software = list(1707, "software", "firmwares", "", 1710, "filename");
        languages = list(1800, "languages", "languages", "", 1801, "filename");
        phonebooks = list(1900, "phonebooks", "phonebooks", "", 1901, "filename");
        userfiles = list(2000, "userfiles", "files", "", 2001, "filename");
        generic = list(0, "genericfiles", "fileInfoList", "", 2304, "deviceid", "owner", "name");
        apps = list(2800, "apps", "apps", "", 2801, "filename");
        baselines = list(2100, "baselines", "baselines", "", 2101, "devicetype");
        licences = list(2200, "licences", "devices", "", 2201, "serialnumber");
        logs = list(0, "logs", "logs", "", 2907, "id");
        jobs = list(2500, "schedules", "jobs", "", 2501, "deviceid", "event");
        downloads = list(1750, "downloads", "downloads", "", 1751, "deviceid", "type"); // one job per device and kind
        translations = list(3001, "translations", "languageList", "", 0, "");
        list(1725, "compatibletypes", null, "", 0, "devicetypefrom");
        deviceCerts = list(0, "devicecerts", null, "", 0, "id");
        baselineCerts = list(0, "baselinecerts", null, "", 0, "id");
        devices.editOp = "status";
        settings.newOp = "edit";
        baselines.newOp = "edit";
        s.load(seed);
    }

    private Coll list(int listActivity, String name, String wrap, String head, int sub, String... key) {
        Coll c = s.coll(name, wrap, head, sub == 0 ? new int[0] : new int[] {sub}, key);
        if (listActivity != 0) {
            lists.put(listActivity, c);
        }
        return c;
    }

    /** Pushes queued by the last request: {subscription activity id, inside of data}. */
    List<Object[]> takePushes() {
        List<Object[]> list = new ArrayList<>(pushes);
        pushes.clear();
        return list;
    }

    /**
     * A simulated device logged in to or out of the device handler: listed when new (not enabled: no
     * licence) with the parameter version of its type's newest definition, pushed.
     */
    void deviceOnline(String di, String sn, String type, String ip, boolean on) {
        Element dev = devices.find(di);
        if (dev == null && on) {
            String pv = "";
            for (Element def : filter(defs, e -> t(e, "devicetype").equals(type))) {
                pv = newer(t(def, "parameterversion"), pv) ? t(def, "parameterversion") : pv;
            }
            put(devices, s.make("p", "di", di, "dt", type, "sw", "", "pv", pv, "sn", sn, "on", "t", "en", "f", "ip", ip));
        } else if (dev != null) {
            Xml.set(dev, "on", on ? "t" : "f");
            changed(devices, on ? "login" : "logoff", List.of(dev));
        }
    }

    Reply handle(Req r) throws Exception {
        Element d = r.data;
        String fn = t(d, "filename");
        if (r.conn.user == null && !WITHOUT_LOGIN.contains(r.activity)) {
            throw new Fail(403, "Not logged in");
        }
        Coll listed = lists.get(r.activity);
        if (listed != null) {
            return ok(listed.xml(listed.items));
        }
        switch (r.activity) {
        case 900: // PING
            return header(ok(""), tag("diskspace", diskSpace));
        case 1010: // LOGIN
            return login(r);
        case 1500: // SHUTDOWN: the stand-in keeps running
        case 2106: // BASELINE_CANCEL: no baseline run is pending
            return ok("");
        // sites
        case 1020:
            return create(sites, s.make("site", "siteid", t(d, "siteid"), "sitedescription", t(d, "sitedescription"), "prefix", t(d, "prefix")));
        case 1022:
            need(sites, t(d, "siteid"));
            return ok("");
        case 1023:
            return remove(sites, need(sites, t(d, "siteid")));
        case 1024: {
            Element e = need(sites, t(d, "siteidcurrent"));
            for (String f : new String[] {"siteid", "sitedescription", "prefix"}) {
                Xml.set(e, f, t(d, f));
            }
            return ok("");
        }
        case 1025: {
            String id = t(d, "siteid");
            Element f = Xml.parse(r.file != null ? r.file : unzip(Base64.getMimeDecoder().decode(t(d, "filedata")))).getDocumentElement();
            if (!f.getNodeName().equals("site")) {
                throw new Fail(400, "Not a site file");
            }
            if (sites.find(id) == null) {
                sites.items.add(s.make("site", "siteid", id, "sitedescription", t(f, "sitedescription"), "prefix", t(f, "prefix")));
            }
            return ok("");
        }
        case 1026: {
            String id = t(d, "siteid");
            byte[] b = s.files.getOrDefault("sites/" + id, Xml.str(need(sites, id)).getBytes(StandardCharsets.UTF_8));
            return ok(tag("siteid", id) + tag("sitedata", Base64.getEncoder().encodeToString(b)) + tag("filename", id + ".site")
                    + tag("filesize", b.length) + tag("checksum", (int) crc(b)));
        }
        // definitions and parameter conversions
        case 1030:
            return importDefinition(r);
        case 1031:
            s.files.remove("definitions/" + t(d, "devicetype") + "/" + t(d, "parameterversion"));
            return remove(defs, need(defs, t(d, "devicetype"), t(d, "parameterversion")));
        case 1054: {
            Element e = need(defs, t(d, "devicetype"), t(d, "parameterversion"));
            return export(s.files.get("definitions/" + t(d, "devicetype") + "/" + t(d, "parameterversion")), t(e, "filename"));
        }
        case 1063:
            return ok(defs.xml(filter(defs, e -> t(e, "devicetype").equals(t(d, "devicetype")))));
        case 1042: {
            Element root = Xml.parse(file(r)).getDocumentElement();
            Element e = s.make("parameterconversion", "devicetype", pick(root, "devicetype", "deviceType"),
                    "parameterversionfrom", pick(root, "parameterversionfrom", "parameterVersionFrom"),
                    "parameterversionto", pick(root, "parameterversionto", "parameterVersionTo"));
            if (t(e, "devicetype").isEmpty() || t(e, "parameterversionfrom").isEmpty() || t(e, "parameterversionto").isEmpty()) {
                throw new Fail(400, "The conversion file names no devicetype, parameterversionfrom and parameterversionto");
            }
            s.files.put("conversions/" + t(e, "devicetype") + "/" + t(e, "parameterversionfrom") + "/" + t(e, "parameterversionto"), r.file);
            put(convs, e);
            return ok("");
        }
        case 1043:
            return remove(convs, need(convs, t(d, "devicetype"), t(d, "parameterversionfrom"), t(d, "parameterversionto")));
        // vSIMs
        case 1051:
        case 1056: // VSIM_CREATE, VSIM_COPY: each makes a saved vSIM
            throw noLicence("vSIMs");
        case 1052: {
            List<Element> gone = new ArrayList<>();
            for (String id : texts(d, "id")) {
                gone.add(need(vsims, id));
                s.values.keySet().removeIf(k -> k.endsWith("/" + id) && k.startsWith("vsim"));
            }
            vsims.items.removeAll(gone);
            changed(vsims, "delete", gone);
            return ok("");
        }
        case 1053:
            return associate(need(vsims, t(d, "id")), t(d, "deviceid"));
        case 1057: { // the client tells vSIMs apart by number too: the old one goes, the renamed one is added
            Element v = need(vsims, t(d, "portable/sourcevsimid"));
            remove(vsims, v);
            Xml.set(v, "no", t(d, "portable/targetcallno"));
            vsims.items.add(v);
            changed(vsims, "add", List.of(v));
            return ok("");
        }
        case 1058:
            return edit(vsims, need(vsims, t(d, "portable/id")));
        case 1059: {
            Element v = t(d, "portable/id").isEmpty() ? null : need(vsims, t(d, "portable/id"));
            if (v == null || !"t".equals(t(v, "db"))) {
                if (v != null) {
                    edit(vsims, v, "ps", "114"); // status: licence error
                }
                throw noLicence("saved vSIMs");
            }
            return edit(vsims, v);
        }
        case 1060:
            return edit(vsims, need(vsims, t(d, "portable/id")), "l", String.valueOf(r.conn.id));
        case 1061:
            return edit(vsims, need(vsims, t(d, "portable/id")), "l", "-1");
        case 1062:
            for (String id : texts(at(d, "portables"), "id")) {
                edit(vsims, need(vsims, id), "d", t(d, "description"));
            }
            return ok("");
        case 1200: {
            Map<String, String> shown = new LinkedHashMap<>(s.values("vsim/" + t(vsimOf(d), "id")));
            List<String> names = texts(at(d, "portable/parameters"), "parameter");
            if (!names.isEmpty()) {
                shown.keySet().retainAll(names);
            }
            return ok(Store.pairsXml(shown, "parameters", "parameter"));
        }
        case 1201: {
            String id = t(vsimOf(d), "id");
            Map<String, String> changes = apply(s.values("vsim/" + id), at(d, "parameters"));
            push(1205, "<operation>edit</operation><portables><portable>" + tag("id", id) + "</portable></portables>"
                    + Store.pairsXml(changes, "parameters", "parameter"));
            return ok("");
        }
        case 1210:
            return ok(Store.pairsXml(s.values("vsimcert/" + t(vsimOf(d), "id")), "certificates", "certificate"));
        case 1211: { // kept decoded, as the client reads it back as certificate text; empty data removes it
            String cert = new String(Base64.getMimeDecoder().decode(t(d, "portable/certdata")), StandardCharsets.ISO_8859_1);
            Map<String, String> certs = s.values("vsimcert/" + t(vsimOf(d), "id"));
            if (cert.isEmpty()) {
                certs.remove(t(d, "portable/symbolic_name"));
            } else {
                certs.put(t(d, "portable/symbolic_name"), cert);
            }
            return ok("");
        }
        case 1251: {
            Map<String, String> contacts = s.values("vsimcontact/" + t(vsimOf(d), "id"));
            if ("yes".equals(at(d, "contacts") == null ? "" : at(d, "contacts").getAttribute("clear"))) {
                contacts.clear();
            }
            contacts.putAll(Store.pairs(at(d, "contacts"), "parameter"));
            return ok("");
        }
        case 1252: {
            Map<String, String> target = s.values("vsimcontact/" + t(need(vsims, t(d, "target/id")), "id"));
            target.clear();
            target.putAll(s.values("vsimcontact/" + t(need(vsims, t(d, "source/id")), "id")));
            return ok("");
        }
        case 1253:
            return ok(Store.pairsXml(s.values("vsimcontact/" + t(vsimOf(d), "id")), "contacts", "parameter"));
        // templates
        case 1601:
            return runTemplate(d);
        case 1604:
            need(templates, t(d, "templateid"));
            return ok(Store.pairsXml(s.values("template/" + t(d, "templateid")), "parameters", "parameter"));
        case 1605:
            s.values.remove("template/" + t(d, "templateid"));
            return remove(templates, need(templates, t(d, "templateid")));
        case 1606: {
            String id = t(d, "templateid");
            if (defs.find(t(d, "devicetype"), t(d, "parameterversion")) == null) {
                throw new Fail(451, "Parameter definition file missing"); // TEMPLATE_SAVE's status for it
            }
            s.values.put("template/" + id, Store.pairs(at(d, "parameters"), "parameter"));
            put(templates, s.make("template", "templateid", id, "devicetype", t(d, "devicetype"), "parameterversion", t(d, "parameterversion")));
            return ok("");
        }
        case 1608:
        case 1609: {
            String from = t(d, "template/sourceid");
            String to = t(d, "template/targetid");
            Element copy = (Element) need(templates, from).cloneNode(true);
            Xml.set(copy, "templateid", to);
            create(templates, copy);
            s.values("template/" + to).putAll(s.values("template/" + from));
            if (r.activity == 1609) {
                s.values.remove("template/" + from);
                remove(templates, templates.find(from));
            }
            return ok("");
        }
        // settings
        case 1502:
            for (Element e : all(d, "setting")) {
                put(settings, s.own(e));
            }
            return ok("");
        // devices
        case 1705: {
            List<Element> gone = new ArrayList<>();
            for (String id : texts(d, "deviceid")) {
                gone.add(need(devices, id));
            }
            devices.items.removeAll(gone);
            changed(devices, "delete", gone);
            return ok("");
        }
        case 1709:
            throw noLicence("devices");
        case 1711: {
            Element dev = need(devices, t(d, "portable/deviceid"));
            List<Element> v = filter(vsims, e -> t(e, "no").equals(t(d, "portable/callno")) && t(e, "dt").equals(t(dev, "dt")));
            if (v.isEmpty() && "t".equals(t(dev, "on"))) { // the online device logs in with it: a new, unsaved number
                create(vsims, s.make("p", "id", s.nextId(vsims, "id"), "no", t(d, "portable/callno"), "dt", t(dev, "dt"), "di", t(dev, "di"),
                        "pv", t(dev, "pv"), "on", "t", "db", "f", "ps", "0", "l", "-1", "d", "", "lrt", ""));
            }
            return v.isEmpty() ? edit(devices, dev, "no", t(d, "portable/callno")) : associate(v.get(0), t(dev, "di"));
        }
        case 1712:
            for (String id : texts(d, "deviceid")) {
                Element dev = need(devices, id);
                if ("true".equals(t(d, "enable")) && !"t".equals(t(dev, "en"))) {
                    throw noLicence("enabled devices");
                }
                edit(devices, dev, "en", "true".equals(t(d, "enable")) ? "t" : "f");
            }
            return ok("");
        case 1713: {
            Element portable = at(d, "portable");
            for (Element id : Xml.kids(portable, "deviceid")) {
                Element desc = (Element) id.getNextSibling();
                edit(devices, need(devices, id.getTextContent()), "dd", desc == null ? "" : desc.getTextContent());
            }
            return ok("");
        }
        case 1720:
            return ok(Store.pairsXml(s.values("device/" + t(need(devices, t(d, "portable/deviceid")), "di")), "parameters", "parameter"));
        case 1721:
            apply(s.values("device/" + t(need(devices, t(d, "portable/deviceid")), "di")), at(d, "parameters"));
            return ok("");
        case 1722: {
            StringBuilder sb = new StringBuilder("<certificates>");
            for (Element c : deviceCertsOf(t(d, "portable/deviceid"))) {
                sb.append("<certificate>").append(tag("symbolic_name", t(c, "id"))).append(tag("value", t(c, "certValue"))).append("</certificate>");
            }
            return ok(sb + "</certificates>");
        }
        case 1723: {
            String di = t(need(devices, t(d, "portable/deviceid")), "di");
            long id = s.nextId(deviceCerts, "id");
            deviceCerts.items.add(s.make("certificate", "id", id, "certtype", t(d, "portable/certtype"),
                    "certValue", new String(Base64.getMimeDecoder().decode(t(d, "portable/certdata")), StandardCharsets.ISO_8859_1), "deviceid", di)); // base64 only in transit
            return ok(tag("certid", id));
        }
        case 1724: {
            String di = t(d, "portable/deviceid");
            return ok("<portable>" + tag("deviceid", di) + "<certificates>" + deviceCerts.xml(deviceCertsOf(di)) + "</certificates></portable>");
        }
        case 1726: {
            List<Element> certs = deviceCertsOf(t(d, "portable/deviceid"));
            certs.removeIf(c -> !t(c, "id").equals(t(d, "portable/certid")));
            if (certs.isEmpty()) {
                throw new Fail(404, "No certificate " + t(d, "portable/certid") + " on the device");
            }
            deviceCerts.items.removeAll(certs);
            return ok("");
        }
        // commands to devices: acknowledged and recorded
        case 1055:
            log(t(need(devices, t(d, "portable/deviceid")), "di"), "Factory reset requested");
            return ok("");
        case 1702:
            return upgrade(d, t(d, "downloadtype"), fn.isEmpty() ? t(d, "downloadurl") : fn, !fn.isEmpty(), all(d, "portable"), "deviceid");
        case 1703:
            for (String id : texts(d, "deviceid")) {
                Element e = downloads.find(id, t(d, "downloadtype"));
                if (e != null) {
                    edit(downloads, e, "status", "1081");
                }
            }
            return ok("");
        case 2805:
            return upgrade(d, "8", t(d, "app/packagename"), true, all(at(d, "devices"), "id"), null);
        case 2400:
        case 2600:
            for (String id : texts(at(d, "devices"), "id")) {
                put(jobs, s.make("job", "deviceid", t(need(devices, id), "di"), "event", r.activity == 2400 ? "1" : "2",
                        "state", or(t(d, "state"), "1"), "time", or(t(d, "timestamp"), "0")));
            }
            return ok("");
        case 2401:
        case 2601:
            for (String id : texts(at(d, "devices"), "id")) {
                Element job = jobs.find(id, r.activity == 2401 ? "1" : "2");
                if (job != null) {
                    remove(jobs, job);
                }
            }
            return ok("");
        // files kept with their bytes
        case 1706:
            return store(r, software, s.make("firmware", "version", t(d, "version"), "devicetype", t(d, "devicetype"), "filename", fn,
                    "parameterversion", t(d, "parameterversion"), "type", t(d, "type")));
        case 1802: {
            Element e = s.make("language", "filename", fn, "locale", t(d, "language"), "devicetypes", "");
            if (!t(d, "devicetype").isEmpty()) {
                Xml.set(at(e, "devicetypes"), "devicetype", t(d, "devicetype"));
            }
            return store(r, languages, e);
        }
        case 1902:
            return store(r, phonebooks, s.make("phonebook", "devicetype", t(d, "devicetype"), "filename", fn,
                    "entries", new String(file(r), StandardCharsets.UTF_8).lines().filter(l -> !l.isBlank()).count()));
        case 2002:
            return store(r, userfiles, s.make("file", "filename", fn));
        case 1708:
            return unstore(software, fn);
        case 1803:
            return unstore(languages, fn);
        case 1903:
            return unstore(phonebooks, fn);
        case 2003:
            return unstore(userfiles, fn);
        case 2004:
            need(userfiles, fn);
            return export(s.files.get("userfiles/" + fn), fn);
        // generic files
        case 2300: {
            List<String> ids = at(d, "portablelist") == null ? null : texts(at(d, "portablelist"), "deviceid");
            return ok(generic.xml(filter(generic, e -> ids == null ? t(e, "deviceid").isEmpty() : ids.contains(t(e, "deviceid")))));
        }
        case 2302:
            for (Element f : all(d, "fileInfo")) { // "moduledelete" names no owner: the server's own copy of that name
                List<Element> hit = filter(generic, g -> t(g, "deviceid").equals(t(f, "deviceid")) && t(g, "name").equals(t(f, "name"))
                        && ("moduledelete".equals(t(d, "operation")) || t(g, "owner").equals(t(f, "owner"))));
                if (hit.isEmpty()) {
                    throw new Fail(404, "Not found in genericfiles: " + t(f, "name"));
                }
                if (!t(f, "deviceid").isEmpty()) { // on a device: recorded as a delete job (type 6) it has yet to take
                    Xml.set(f, "fileowner", t(f, "owner"));
                    upgrade(f, "6", t(f, "name"), true, List.of(f), "deviceid");
                    continue;
                }
                s.files.remove("genericfiles/" + t(hit.get(0), "owner") + "/" + t(f, "name"));
                remove(generic, hit.get(0));
            }
            return ok("");
        case 2303:
            s.files.put("genericfiles/" + r.user + "/" + fn, file(r));
            put(generic, s.make("fileInfo", "deviceid", "", "name", fn, "owner", r.user, "presname", fn, "version", t(d, "version")));
            return ok("");
        // apps
        case 2802:
            return store(r, apps, s.make("app", "filename", fn, "packagename", t(d, "packagename"), "presname", t(d, "presname"),
                    "version", t(d, "version"), "type", t(d, "type"), "imported", "", "icondata", t(d, "icondata"), "count", "0"));
        case 2803:
            for (Element app : all(at(d, "apps"), "app")) {
                unstore(apps, t(app, "filename"));
            }
            return ok("");
        case 2804: { // APP_VERSION_LIST: the devices' apps are their generic files named by package
            StringBuilder sb = new StringBuilder("<devices>");
            for (Element f : filter(generic, g -> !t(g, "deviceid").isEmpty() && t(g, "name").equals(t(d, "packagename")))) {
                sb.append("<device>" + tag("id", t(f, "deviceid")) + tag("v", t(f, "version")) + "</device>");
            }
            return ok(sb + "</devices>");
        }
        // baselines
        case 2102:
            for (Element e : all(at(d, "baselines"), "baseline")) {
                put(baselines, s.own(e));
            }
            return ok("");
        case 2103:
            log("", "Baseline run requested for " + t(d, "deviceid"));
            return ok("");
        case 2104: {
            Map<String, StringBuilder> byType = new LinkedHashMap<>();
            for (Element c : baselineCerts.items) {
                byType.computeIfAbsent(t(c, "devicetype"), k -> new StringBuilder())
                        .append("<certificate>" + tag("id", t(c, "id")) + tag("certdata", t(c, "certdata")) + "</certificate>");
            }
            StringBuilder sb = new StringBuilder("<baselines>");
            byType.forEach((type, certs) -> sb.append("<baseline>" + tag("devicetype", type) + "<certificates>" + certs + "</certificates></baseline>"));
            return ok(sb + "</baselines>");
        }
        case 2105: {
            long id = s.nextId(baselineCerts, "id");
            String type = t(d, "baseline/devicetype");
            // kept decoded: the client reads certdata back as certificate text (BaselineCertificate)
            String cert = new String(Base64.getMimeDecoder().decode(t(d, "baseline/certificate/certdata")), StandardCharsets.ISO_8859_1);
            baselineCerts.items.add(s.make("certificate", "devicetype", type, "id", id, "certdata", cert));
            return ok("<baseline>" + tag("devicetype", type) + "<certificate>" + tag("id", id) + tag("certdata", cert) + "</certificate></baseline>");
        }
        // device licences: kept as sent, never valid (the stand-in grants no licence)
        case 2202:
            return importLicences(r);
        case 2203:
            for (String sn : texts(d, "serialnumber")) {
                remove(licences, need(licences, sn));
            }
            return ok("");
        case 2204:
            for (String sn : texts(d, "serialnumber")) {
                edit(licences, need(licences, sn));
            }
            return ok("");
        case 2205: {
            Element old = need(licences, t(d, "oldserialnumber"));
            Element e = (Element) old.cloneNode(true);
            Xml.set(e, "serialnumber", t(d, "newserialnumber"));
            put(licences, e); // the target licence takes over the moved one
            return remove(licences, old);
        }
        case 2206: {
            Element e = need(licences, t(d, "portable/serialnumber"));
            return ok(licences.xml(filter(licences, l -> l != e && t(l, "devicetype").equals(t(e, "devicetype")))));
        }
        // logs
        case 2900:
            return ok(logs.xml(filter(logs, l -> "3".equals(t(l, "ll")))));
        case 2902:
            return ok(logs.xml(filter(logs, l -> t(l, "did").equals(t(d, "logs/deviceid")))));
        case 2903: {
            List<Element> gone = new ArrayList<>();
            for (String id : texts(at(d, "logs"), "id")) {
                gone.add(need(logs, id));
            }
            logs.items.removeAll(gone);
            push(2901, "<operation>delete</operation>" + logs.xml(gone));
            return ok("");
        }
        // translations of the client's texts
        case 3000: {
            byte[] b = s.files.get("translations/" + t(d, "language"));
            if (b == null) {
                throw new Fail(404, "No translation for " + t(d, "language"));
            }
            Reply reply = ok("");
            reply.file = b;
            return reply;
        }
        case 3002: {
            Element lang = all(Xml.parse(file(r)).getDocumentElement(), "language").stream().filter(l -> l.hasAttribute("id")).findFirst().orElse(null);
            String name = lang != null ? lang.getAttribute("id") : fn.replaceFirst("\\.[^.]*$", "");
            s.files.put("translations/" + name, r.file);
            if (translations.find(name) == null) {
                Element e = s.doc.createElement("language");
                e.setTextContent(name);
                translations.items.add(e);
            }
            return ok("");
        }
        case 3003:
            s.files.remove("translations/" + t(d, "language"));
            translations.items.remove(need(translations, t(d, "language")));
            return ok("");
        default:
            throw new Fail(404, "Activity " + r.activity + " is not answered by the stand-in PDM server");
        }
    }

    private Reply login(Req r) {
        String user = t(r.data, "userid");
        boolean good = USER_TYPES.contains(user) && password.equals(t(r.data, "password"));
        r.conn.user = good ? user : null;
        if (!good) {
            return ok(tag("accesspermission", "0"));
        }
        return header(ok(tag("accesspermission", "1") + tag("siteid", sites.items.isEmpty() ? "" : t(sites.items.get(0), "siteid"))),
                "<environment>" + tag("availablecomports", COM_PORTS) + "</environment>");
    }

    private Reply importDefinition(Req r) throws Exception {
        Element root = Xml.parse(file(r)).getDocumentElement();
        String type = pick(root, "deviceType", "device_type");
        String version = pick(root, "parameterVersion", "parameter_version");
        if (!root.getNodeName().equals("parameter_def") || type.isEmpty() || version.isEmpty()) {
            throw new Fail(400, "Not a definition file: needs parameter_def with deviceType and parameterVersion");
        }
        Element e = s.make("definition", "devicetype", type, "version", or(pick(root, "version", "revision"), "1"), "parameterversion", version,
                "filename", or(t(r.data, "filename"), type + "_" + version + ".xml"));
        for (String part : new String[] {"deviceinformation", "capabilities", "licenseoptions", "idformat", "downloadTargets"}) {
            for (Element p : Xml.kids(root, part)) {
                e.appendChild(s.own(p));
            }
        }
        s.files.put("definitions/" + type + "/" + version, r.file);
        if (put(defs, e)) {
            Reply reply = ok("");
            reply.status = 250;
            reply.error = "Revision updated";
            return reply;
        }
        return ok("");
    }

    private Reply importLicences(Req r) throws Exception {
        int found = 0;
        for (Element dev : all(Xml.parse(file(r)).getDocumentElement(), "device")) {
            String sn = pick(dev, "serialnumber", "serialNumber");
            if (!sn.isEmpty()) {
                put(licences, s.make("device", "serialnumber", sn, "devicetype", pick(dev, "devicetype", "type"), "deviceid", pick(dev, "deviceid", "hardwareId"),
                        "softwareversion", pick(dev, "softwareversion", "softwareVersion"), "status", "401", "revision", "0"));
                found++;
            }
        }
        if (found == 0) {
            throw new Fail(400, "No device with a serial number in the licence file");
        }
        return ok("");
    }

    private Reply associate(Element vsim, String deviceId) {
        boolean moved = !t(vsim, "di").isEmpty() && !t(vsim, "di").equals(deviceId);
        edit(vsims, vsim, "di", deviceId);
        if (moved) { // the number moves to another device: the client asks whose parameters count
            changed(vsims, "deviceidchanged", List.of(vsim));
        }
        Element dev = devices.find(deviceId);
        return dev == null ? ok("") : edit(devices, dev, "no", t(vsim, "no"));
    }

    private Reply runTemplate(Element d) {
        String id = t(d, "templateid");
        need(templates, id);
        Map<String, String> values = s.values("template/" + id);
        for (String v : texts(at(d, "vsims"), "id")) {
            s.values("vsim/" + v).putAll(values);
            edit(vsims, need(vsims, v), "lrt", id);
            push(1205, "<operation>edit</operation><portables><portable>" + tag("id", v) + "</portable></portables>"
                    + Store.pairsXml(values, "parameters", "parameter"));
        }
        for (String dev : texts(at(d, "devices"), "deviceid")) {
            s.values("device/" + t(need(devices, dev), "di")).putAll(values);
        }
        return ok("");
    }

    /** Records one download per device (1702 upgrades, 2805 app removal); no device takes it. */
    private Reply upgrade(Element d, String type, String name, boolean internal, List<Element> targets, String idField) {
        String time = or(t(d, "downloadtime"), "0");
        for (Element p : targets) {
            String id = t(need(devices, idField == null ? p.getTextContent() : t(p, idField)), "di");
            Element e = s.make("download", "deviceid", id, "status", "0".equals(time) ? "1020" : "1000", "type", type, "name", name,
                    "owner", t(d, "fileowner"), "progress", "0", "url", name, "scheduledtime", time);
            at(e, "url").setAttribute("internal", String.valueOf(internal));
            put(downloads, e);
        }
        return ok("");
    }

    private void log(String deviceId, String text) {
        Element dev = devices.find(deviceId);
        Element e = s.make("log", "id", s.nextId(logs, "id"), "lt", "0", "ts", System.currentTimeMillis() / 1000, "did", deviceId,
                "nr", dev == null ? "" : t(dev, "no"), "an", "", "av", "", "ll", "1", "fl", "", "ec", "0", "es", "0", "d1", text, "d2", "");
        logs.items.add(e);
        changed(logs, "new", List.of(e));
    }

    private Element vsimOf(Element d) {
        return need(vsims, t(d, "portable/id"));
    }

    private List<Element> deviceCertsOf(String deviceId) {
        return filter(deviceCerts, c -> t(c, "deviceid").equals(deviceId));
    }

    /** Applies parameter changes (action "remove" drops the name) and returns the changed names with their values. */
    private static Map<String, String> apply(Map<String, String> target, Element parameters) {
        Map<String, String> changes = new LinkedHashMap<>();
        for (Element p : all(parameters, "parameter")) {
            if ("remove".equals(t(p, "action"))) {
                target.remove(t(p, "symbolic_name"));
            } else {
                target.put(t(p, "symbolic_name"), t(p, "value"));
            }
            changes.put(t(p, "symbolic_name"), t(p, "value"));
        }
        return changes;
    }

    private Reply store(Req r, Coll c, Element item) {
        s.files.put(c.name + "/" + t(item, "filename"), file(r));
        put(c, item);
        return ok("");
    }

    private Reply unstore(Coll c, String filename) {
        s.files.remove(c.name + "/" + filename);
        return remove(c, need(c, filename));
    }

    private Reply export(byte[] b, String filename) {
        if (b == null) {
            throw new Fail(404, "No file " + filename);
        }
        Reply reply = ok(tag("filename", filename) + tag("filesize", b.length) + tag("checksum", (int) crc(b)));
        reply.file = b;
        return reply;
    }

    // --- store changes with their pushes

    /** Adds or replaces (by key) an item and pushes it; true if it replaced one. */
    private boolean put(Coll c, Element e) {
        Element old = c.same(e);
        if (old != null) {
            c.items.set(c.items.indexOf(old), e);
        } else {
            c.items.add(e);
        }
        changed(c, old != null ? c.editOp : c.newOp, List.of(e));
        return old != null;
    }

    private Reply create(Coll c, Element e) {
        if (c.same(e) != null) {
            throw new Fail(400, "Already exists: " + c.keyOf(e).replace('\u0000', ' ').trim());
        }
        put(c, e);
        return ok("");
    }

    private Reply remove(Coll c, Element e) {
        c.items.remove(e);
        changed(c, "delete", List.of(e));
        return ok("");
    }

    /** Sets fields (name, value, ...) of an item and pushes it as edited. */
    private Reply edit(Coll c, Element e, String... fields) {
        for (int i = 0; i + 1 < fields.length; i += 2) {
            Xml.set(e, fields[i], fields[i + 1]);
        }
        changed(c, c.editOp, List.of(e));
        return ok("");
    }

    private void changed(Coll c, String op, List<Element> items) {
        for (int sub : c.subs) {
            push(sub, "<operation>" + op + "</operation>" + c.xml(items));
        }
    }

    private void push(int subscription, String data) {
        pushes.add(new Object[] {subscription, data});
    }

    // --- small helpers

    private static Element need(Coll c, String... key) {
        Element e = c.find(key);
        if (e == null) {
            throw new Fail(404, "Not found in " + c.name + ": " + String.join(" ", key));
        }
        return e;
    }

    private static List<Element> filter(Coll c, Predicate<Element> p) {
        List<Element> list = new ArrayList<>();
        for (Element e : c.items) {
            if (p.test(e)) {
                list.add(e);
            }
        }
        return list;
    }

    private static Fail noLicence(String what) {
        return new Fail(403, "No licence for more " + what + ": the stand-in PDM server grants none");
    }

    private static byte[] file(Req r) {
        if (r.file == null) {
            throw new Fail(400, "The file attachment is missing");
        }
        return r.file;
    }

    /** Attribute or child text under the first name that has one. */
    private static String pick(Element e, String... names) {
        for (String n : names) {
            String v = e.hasAttribute(n) ? e.getAttribute(n) : t(e, n);
            if (!v.isEmpty()) {
                return v;
            }
        }
        return "";
    }

    /** Whether version a is newer than b, by their dot-separated numbers (text that is no number counts 0). */
    private static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(number(x, i), number(y, i));
            if (c != 0) {
                return c > 0;
            }
        }
        return b.isEmpty();
    }

    private static long number(String[] parts, int i) {
        try {
            return i < parts.length ? Long.parseLong(parts[i]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String or(String value, String fallback) {
        return value.isEmpty() ? fallback : value;
    }

    private static long crc(byte[] b) {
        CRC32 crc = new CRC32();
        crc.update(b);
        return crc.getValue();
    }

    private static byte[] unzip(byte[] b) throws IOException {
        if (b.length > 2 && (b[0] & 0xff) == 0x1f && (b[1] & 0xff) == 0x8b) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(b))) {
                return in.readAllBytes();
            }
        }
        return b;
    }

    private static Reply ok(String data) {
        Reply r = new Reply();
        r.data = data;
        return r;
    }

    private static Reply header(Reply r, String header) {
        r.header = header;
        return r;
    }
}
