/*
 * Holds a context, flags, arguments and mode. On run, it resolves the context to its activity and
 * passes these to the shared action dispatcher, together with a null and the extra field, which
 * the only constructor sets to null.
 */
package app.action;

import android.content.Context;

import app.layout.LayoutUtils;
import com.jalraren.mobile.JalrarenHelper;

// Runs an action for the activity behind the given context.
public final class ContextTask implements Runnable {
   public final Context context;
   public final int flags;
   public final String[] args;
   public final int mode;
   public final Object extra;

   public ContextTask(Context context, int flags, String[] args, int mode) {
      this.context = context;
      this.flags = flags;
      this.args = args;
      this.mode = mode;
      this.extra = null;
   }

   @Override
   public final void run() {
      JalrarenHelper.dispatchAction(LayoutUtils.getActivity(context), flags, args, mode, null, extra);
   }
}
