package lifecycle.dump;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelStoreOwner;

import java.io.PrintWriter;

public abstract class LifecycleDumper {
    @Deprecated
    public abstract void dump(String prefix, PrintWriter writer);
    /**
     * The argument must implement both interfaces. Its view model store is passed along with it.
     */
    public static <T extends LifecycleOwner & ViewModelStoreOwner> LifecycleDumper forLifecycle(T intersection) {
        return new LifecycleDumperImpl(intersection, ((ViewModelStoreOwner) intersection).getViewModelStore());
    }
}
