/*
 * Holds a state variable's name, data type and eventing flag as given to the constructor. The
 * allowed values, value and owner start null and are assigned directly.
 */
package app.http;

import java.util.ArrayList;

/**
 * A state variable of a hosted service.
 */
public final class StateVariable {
    public String name;
    public String dataType;
    public boolean sendEvents;
    public ArrayList<String> allowedValues;
    public String value;
    public ContentDirectoryService owner;

    public StateVariable(String name, String dataType, boolean sendEvents) {
        this.name = name;
        this.dataType = dataType;
        this.sendEvents = sendEvents;
    }
}
