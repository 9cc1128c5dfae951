// Stand-in for ksoap2's SoapSerializationEnvelope (org.ksoap2.serialization): writes a SoapObject
// as a SOAP 1.1 envelope, and reads one back from an envelope's body.
package org.ksoap2.serialization;

import android.util.Xml;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;
    private final Map<Class<?>, Marshal> marshals = new HashMap<>();

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public void addMapping(String namespace, String name, Class<?> type, Marshal marshal) {
        // Only the class is kept as the key, and namespace and name are ignored, unlike ksoap2,
        // which maps by qualified name as well.
        marshals.put(type, marshal);
    }

    /** The envelope of body: each property an element of its name, its value as text or as its marshal writes it. */
    public String write(SoapObject body) throws java.io.IOException {
        XmlSerializer out = Xml.newSerializer();
        StringWriter text = new StringWriter();
        out.setOutput(text);
        out.startDocument("utf-8", null);
        out.setPrefix("soap", ENV);
        out.startTag(ENV, "Envelope");
        out.startTag(ENV, "Body");
        out.setPrefix("", body.namespace);
        out.startTag(body.namespace, body.name);
        for (PropertyInfo property : body.properties) {
            out.startTag(body.namespace, property.name);
            Object value = property.value;
            if (value != null && marshals.containsKey(value.getClass())) {
                marshals.get(value.getClass()).writeInstance(out, value);
            } else if (value instanceof String || value instanceof Integer || value instanceof Long
                    || value instanceof Boolean) {
                out.text(value.toString());
            } else if (value != null) {
                // Any other type (a double, a byte array) needs its marshal registered.
                throw new RuntimeException("Cannot serialize: " + value);
            }
            out.endTag(body.namespace, property.name);
        }
        out.endTag(body.namespace, body.name);
        out.endTag(ENV, "Body");
        out.endTag(ENV, "Envelope");
        out.endDocument();
        return text.toString();
    }

    /** The first element in the Body of an envelope, its child elements as string properties. */
    public static SoapObject parse(String envelope) throws Exception {
        XmlPullParser in = Xml.newPullParser();
        in.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        in.setInput(new StringReader(envelope));
        while (!(in.next() == XmlPullParser.START_TAG && in.getName().equals("Body"))) {
        }
        while (in.next() != XmlPullParser.START_TAG) {
        }
        if (in.getName().equals("Fault")) {
            throw new java.io.IOException("SOAP fault: " + envelope);
        }
        SoapObject body = new SoapObject(in.getNamespace(), in.getName());
        for (int event = in.next(); event != XmlPullParser.END_TAG; event = in.next()) {
            if (event == XmlPullParser.START_TAG) {
                // Each child is kept only as its text, where ksoap2 gives SoapPrimitive values and
                // nested SoapObjects.
                body.addProperty(in.getName(), in.nextText());
            }
        }
        return body;
    }
}
