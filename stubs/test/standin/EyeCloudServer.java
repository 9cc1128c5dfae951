// Stand-in for the EyeCloud web services, which cannot be had here: one small SOAP 1.1 server on
// loopback that does the host's work (BelvaRia:EyeCloudWSH: EyeCloud, Ping, Confirm: enrols people
// with their iris templates and face, identifies, modifies and deletes them by iris, confirms each
// transaction number it issued once) and the remote's (BelvaRia:EyeCloudRemote: relays
// Do_EyeCloudWG2 to the host it names, keeps the logs of the relays, of Do_LogData and of
// Do_EyeVerifyLog, checks cards against its cards and periods against today, answers Do_Res with
// success, tells the time). Iris templates are compared with the iris algorithm stand-in. Both
// services answer on any path of the port.
package standin;

import com.belvaria.eyecloudclient.CallEyeCloudHost;
import com.belvaria.eyecloudclient.EyeCloudClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import drarovex.algo.algorithm.IrisMatchIndex;
import drarovex.algo.algorithm.irIrisRecognition;

public class EyeCloudServer {
    static final String HOST = "BelvaRia:EyeCloudWSH", REMOTE = "BelvaRia:EyeCloudRemote";
    static final double THRESHOLD = 0.32;

    /** One enrolled person: the person XML, enrolment templates (512 bytes each) per eye, the face. */
    public static class Person {
        public String pin, xml;
        public byte[][] templates = new byte[2][];
        public byte[] face;
    }

    /** A card the remote knows. */
    public static class Card {
        public String cardNo, caseNo, hhListId, newCard;
    }

    /** A period, its first and last days. */
    public static class Period {
        public long id;
        public LocalDate from, to;
    }

    public final List<Person> people = new ArrayList<>();
    public final List<Card> cards = new ArrayList<>();
    public final List<Period> periods = new ArrayList<>();
    /** The operations called, in order. */
    public final List<String> calls = new ArrayList<>();
    /** One line per remote relay or Do_LogData call. */
    public final List<String> remoteLog = new ArrayList<>();
    private final HttpServer server;
    private final java.util.concurrent.ExecutorService workers = java.util.concurrent.Executors.newCachedThreadPool();
    private int nextPin = 100001, transactions;
    /** Transaction numbers issued and not confirmed yet. */
    private final Set<String> unconfirmed = new HashSet<>();

    private EyeCloudServer(int port) throws java.io.IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        // A relay calls the host on this same server while its own request is open.
        server.setExecutor(workers);
        server.start();
    }

    /** Serves on 127.0.0.1 at the port (0: any free one). */
    public static EyeCloudServer start(int port) throws java.io.IOException {
        return new EyeCloudServer(port);
    }

    /** host:port, as the app's Config.txt <IP> takes it. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        workers.shutdown();
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String action = exchange.getRequestHeaders().getFirst("SOAPAction").replace("\"", "");
        String operation = action.substring(action.lastIndexOf('/') + 1);
        synchronized (this) {
            calls.add(operation);
        }
        byte[] response;
        int status = 200;
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            SoapObject request = SoapSerializationEnvelope.parse(body.toString("UTF-8"));
            SoapObject reply = new SoapObject(action.startsWith(REMOTE) ? REMOTE : HOST, operation + "Response");
            answer(operation, request, reply);
            response = new SoapSerializationEnvelope(SoapEnvelope.VER11).write(reply).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            response = ("<?xml version=\"1.0\"?><soap:Envelope xmlns:soap=\"" + SoapEnvelope.ENV + "\"><soap:Body>"
                    + "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + e
                    + "</faultstring></soap:Fault></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, response.length);
        exchange.getResponseBody().write(response);
        exchange.close();
    }

    private void answer(String operation, SoapObject in, SoapObject out) throws Exception {
        switch (operation) {
            case "Ping":
                out.addProperty("PingResult", true);
                break;
            case "Confirm": {
                boolean issued;
                synchronized (this) {
                    issued = unconfirmed.remove(in.getPropertyAsString("TransNo"));
                }
                out.addProperty("ConfirmResult", issued ? 0 : -1).addProperty("StatusVal", issued ? 0 : -2004)
                        .addProperty("StatusStr", issued ? "Confirmed." : "No unconfirmed transaction has this number.");
                break;
            }
            case "EyeCloud": {
                String[] reply = new String[4];
                long result = eyeCloud(in.getPropertyAsString("Packet"), "1".equals(in.getPropertyAsString("ReplyType")), reply);
                issue(tag(reply[0], "TransNo"));
                out.addProperty("EyeCloudResult", result).addProperty("Reply", reply[0]).addProperty("fPacket", reply[1])
                        .addProperty("StatusVal", reply[2]).addProperty("StatusStr", reply[3]);
                break;
            }
            case "Do_EyeCloudWG2": {
                long start = System.currentTimeMillis();
                String packet = in.getPropertyAsString("PacketWG");
                EyeCloudClient.Holder<String> reply = new EyeCloudClient.Holder<>(), face = new EyeCloudClient.Holder<>(),
                        statusStr = new EyeCloudClient.Holder<>();
                EyeCloudClient.Holder<Long> statusVal = new EyeCloudClient.Holder<>();
                Long result = new CallEyeCloudHost(in.getPropertyAsString("HostIP")).EyeCloud(packet,
                        "1".equals(tag(packet, "ReplyType")) ? 1 : 0, reply, face, "EN", statusVal, statusStr);
                double seconds = (System.currentTimeMillis() - start) / 1000.0;
                synchronized (this) {
                    remoteLog.add("relay " + tag(packet, "Function") + " to " + in.getPropertyAsString("HostIP")
                            + ": " + result + " " + statusVal.value + " " + statusStr.value);
                }
                out.addProperty("Do_EyeCloudWG2Result", result).addProperty("ReplyWG", reply.value)
                        .addProperty("AdditionalInfo", face.value == null || face.value.isEmpty() ? "" : "<fPacket>" + face.value + "</fPacket>")
                        .addProperty("TotalTime", Double.toString(seconds)).addProperty("StatusVal", statusVal.value)
                        .addProperty("Status", statusStr.value);
                break;
            }
            case "Do_LogData":
                synchronized (this) {
                    remoteLog.add("log " + in.getPropertyAsString("Success") + " " + in.getPropertyAsString("StatusVal")
                            + " " + in.getPropertyAsString("Status"));
                }
                out.addProperty("Do_LogDataResult", 0);
                break;
            case "Do_CheckCard": {
                String cardNo = in.getPropertyAsString("CardNo");
                Card card = cards.stream().filter(c -> c.cardNo.equals(cardNo)).findFirst().orElse(null);
                Period period = currentPeriod();
                out.addProperty("Do_CheckCardResult", card == null ? -1 : 0)
                        .addProperty("CaseNo", card == null ? "" : card.caseNo)
                        .addProperty("PeriodID", period == null ? 0 : period.id)
                        .addProperty("HHListID", card == null ? "" : card.hhListId)
                        .addProperty("NewCard", card == null ? "" : card.newCard)
                        .addProperty("StatusVal", card == null ? -2005 : 0)
                        .addProperty("StatusStr", card == null ? "Unknown card." : "Card found.");
                break;
            }
            case "Do_CheckPeriod": {
                Period period = currentPeriod();
                out.addProperty("Do_CheckPeriodResult", period == null ? -1 : 0)
                        .addProperty("PeriodID", period == null ? 0 : period.id)
                        .addProperty("PeriodFrom", period == null ? "" : period.from.toString())
                        .addProperty("PeriodTo", period == null ? "" : period.to.toString())
                        .addProperty("ExtraMessages", period == null ? "" : "Ends in "
                                + ChronoUnit.DAYS.between(LocalDate.now(), period.to) + " days.")
                        .addProperty("StatusVal", period == null ? -2006 : 0)
                        .addProperty("StatusStr", period == null ? "No period holds today." : "Period found.");
                break;
            }
            case "Do_EyeVerifyLog": {
                String transNo;
                synchronized (this) {
                    remoteLog.add("verify " + in.getPropertyAsString("Data") + " " + in.getPropertyAsString("LogExternal")
                            + " " + in.getPropertyAsString("PeriodID") + " " + in.getPropertyAsString("HHListID"));
                    transNo = Integer.toString(++transactions);
                    unconfirmed.add(transNo);
                }
                out.addProperty("Do_EyeVerifyLogResult", 0).addProperty("TransNo", transNo).addProperty("StatusVal", 0)
                        .addProperty("StatusStr", "Logged.");
                break;
            }
            case "Do_Res":
                out.addProperty("Do_ResResult", 0);
                break;
            case "GetTime":
                out.addProperty("GetTimeResult", System.currentTimeMillis());
                break;
            case "GetTimeGMT": {
                SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
                out.addProperty("GetTimeGMTResult", gmt.format(new Date()));
                break;
            }
            default:
                throw new IllegalArgumentException("unknown operation " + operation);
        }
    }

    private synchronized void issue(String transNo) {
        if (!transNo.isEmpty()) {
            unconfirmed.add(transNo);
        }
    }

    private Period currentPeriod() {
        LocalDate today = LocalDate.now();
        return periods.stream().filter(p -> !today.isBefore(p.from) && !today.isAfter(p.to)).findFirst().orElse(null);
    }

    static String tag(String xml, String tag) {
        int start = xml.indexOf("<" + tag + ">"), end = xml.indexOf("</" + tag + ">");
        return start < 0 || end < 0 ? "" : xml.substring(start + tag.length() + 2, end);
    }

    static byte[] base64(String text) {
        return text.isEmpty() ? null : Base64.getMimeDecoder().decode(text);
    }

    /** reply: {Reply, fPacket, StatusVal, StatusStr}; returns 0, or -1 when the request fails. */
    private synchronized long eyeCloud(String packet, boolean returnFace, String[] reply) {
        int transNo = ++transactions;
        String function = tag(packet, "Function");
        byte[][] probes = {base64(tag(packet, "LeftRec")), base64(tag(packet, "RightRec"))};
        byte[][] enrolment = {base64(tag(packet, "LeftEnr")), base64(tag(packet, "RightEnr"))};
        reply[1] = "";
        if (probes[0] == null && probes[1] == null) {
            return fail(reply, -2100, "No iris templates in the request.");
        }
        double[] distance = {1, 1};
        double foundDistance = 1;
        Person found = null;
        int foundEye = 0;
        for (Person person : people) {
            for (int eye = 0; eye < 2; eye++) {
                double d = distance(person.templates[eye], probes[eye]);
                distance[eye] = Math.min(distance[eye], d);
                if (d < THRESHOLD && d < foundDistance) {
                    found = person;
                    foundEye = eye + 1;
                    foundDistance = d;
                }
            }
        }
        switch (function) {
            case "Enroll": {
                if (found != null) {
                    reply[0] = "<PIN>" + found.pin + "</PIN>";
                    return status(reply, -2001, "This iris is already enrolled under PIN");
                }
                Person person = new Person();
                person.pin = Integer.toString(nextPin++);
                person.xml = tag(packet, "Person");
                person.templates = enrolment;
                person.face = base64(tag(packet, "Face"));
                people.add(person);
                reply[0] = "<PIN>" + person.pin + "</PIN><TransNo>" + transNo + "</TransNo>";
                return status(reply, 0, "Enrolled.");
            }
            case "Modify":
            case "Delete": {
                if (found == null) {
                    return fail(reply, -2003, "No enrolled person has this iris.");
                }
                reply[0] = "<PIN>" + found.pin + "</PIN><TransNo>" + transNo + "</TransNo>";
                if (function.equals("Delete")) {
                    people.remove(found);
                    return status(reply, 0, "Deleted PIN " + found.pin + ".");
                }
                found.xml = tag(packet, "Person");
                for (int eye = 0; eye < 2; eye++) {
                    found.templates[eye] = enrolment[eye] != null ? enrolment[eye] : found.templates[eye];
                }
                if (!tag(packet, "Face").isEmpty()) {
                    found.face = base64(tag(packet, "Face"));
                }
                return status(reply, 0, "Modified PIN " + found.pin + ".");
            }
            case "Recog": {
                StringBuilder r = new StringBuilder();
                if (found != null) {
                    r.append("<13>").append(tag(found.xml, "PersonName")).append("</13><12>").append(found.pin)
                            .append("</12><11>").append(tag(found.xml, "Gender")).append("</11><18>")
                            .append(tag(found.xml, "DOB")).append("</18><16>").append(tag(found.xml, "Nationality"))
                            .append("</16>");
                    if (returnFace && found.face != null) {
                        reply[1] = Base64.getEncoder().encodeToString(found.face);
                    }
                }
                double best = Math.min(distance[0], distance[1]);
                r.append("<10>").append(foundEye).append("</10><9>").append(tag(packet, "Camera")).append("</9><7>")
                        .append(Math.round((1 - best) * 1920)).append("</7><LeftHD>").append(probes[0] == null ? 0 : distance[0])
                        .append("</LeftHD><RightHD>").append(probes[1] == null ? 0 : distance[1]).append("</RightHD><Threshold>")
                        .append(THRESHOLD).append("</Threshold><DBSize>").append(people.size()).append("</DBSize><MatchResult>")
                        .append(foundEye).append("</MatchResult><TransNo>").append(transNo).append("</TransNo>");
                reply[0] = r.toString();
                return found != null ? status(reply, 0, "Match found.") : status(reply, 1, "No match found.");
            }
            default:
                return fail(reply, -2102, "Unknown function " + function + ".");
        }
    }

    /** The fraction of differing iris code bits of the closest probe and template; 1 when either is missing. */
    static double distance(byte[] templates, byte[] probes) {
        double best = 1;
        if (templates == null || probes == null) {
            return best;
        }
        for (int p = 0; p + 1024 <= probes.length; p += 1024) {
            IrisMatchIndex match = new IrisMatchIndex();
            irIrisRecognition.IKIRIdenMatch(templates, templates.length / 512,
                    java.util.Arrays.copyOfRange(probes, p, p + 1024), match);
            best = Math.min(best, 1 - match.matchScore / 1000.0);
        }
        return best;
    }

    private static long status(String[] reply, long statusVal, String statusStr) {
        reply[2] = Long.toString(statusVal);
        reply[3] = statusStr;
        return 0;
    }

    private static long fail(String[] reply, long statusVal, String statusStr) {
        reply[0] = reply[0] == null ? "" : reply[0];
        status(reply, statusVal, statusStr);
        return -1;
    }
}
