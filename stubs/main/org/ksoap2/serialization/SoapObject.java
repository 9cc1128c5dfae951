// Stand-in for ksoap2's SoapObject (org.ksoap2.serialization): an element with ordered, named
// properties.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    public final String namespace;
    public final String name;
    public final List<PropertyInfo> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(PropertyInfo property) {
        properties.add(property);
        return this;
    }

    public SoapObject addProperty(String name, Object value) {
        PropertyInfo property = new PropertyInfo();
        property.setName(name);
        property.setValue(value);
        return addProperty(property);
    }

    public Object getProperty(int index) {
        return properties.get(index).value;
    }

    /** The value of the first property of that name; a missing one is an error, as in ksoap2. */
    public Object getProperty(String name) {
        for (PropertyInfo property : properties) {
            if (property.name.equals(name)) {
                return property.value;
            }
        }
        throw new RuntimeException("illegal property: " + name);
    }

    public String getPropertyAsString(String name) {
        for (PropertyInfo property : properties) {
            if (property.name.equals(name)) {
                return String.valueOf(property.value);
            }
        }
        // A missing name gives an empty string in this stub, unlike ksoap2, which throws.
        return "";
    }
}
