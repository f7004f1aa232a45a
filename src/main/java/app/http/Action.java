package app.http;

import java.util.ArrayList;
import java.util.jar.Attributes;

import net.jalvovia.header.NameValuePair;

/**
 * An action of a hosted service; invoker runs it on the input arguments and fills the output ones.
 */
public final class Action {
    public interface Invoker {
        void invoke(Attributes in, ArrayList<NameValuePair> out) throws UpnpException;
    }

    /**
     * direction: 1 in, 2 out, 3 the out argument that is the return value.
     */
    public static final class Argument {
        public final String name;
        public final int direction;
        public final StateVariable relatedStateVariable;

        public Argument(String name, int direction, StateVariable relatedStateVariable) {
            this.name = name;
            this.direction = direction;
            this.relatedStateVariable = relatedStateVariable;
        }
    }

    public final String name;
    public final ArrayList<Argument> arguments = new ArrayList<Argument>();
    public final Invoker invoker;
    public ContentDirectoryService service;

    public Action(String name, Invoker invoker) {
        this.name = name;
        this.invoker = invoker;
    }
}
