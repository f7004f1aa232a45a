package lifecycle.dump;

import androidx.lifecycle.i_2;
import androidx.lifecycle.v_2;

import java.io.PrintWriter;

public abstract class LifecycleDumper {
    @Deprecated
    public abstract void dump(String prefix, PrintWriter writer);
    /**
     * The argument must implement both interfaces. Its i() result is passed along with it.
     */
    public static <T extends i_2 & v_2> LifecycleDumper forLifecycle(T intersection) {
        return new LifecycleDumperImpl(intersection, ((v_2) intersection).i());
    }
}
