package app.tasks;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.GraceReciva;

/**
 * Posted after "play now" is picked on a GraceReciva row: follows the play now link. Kinds 2 and 3
 * come from the two menu listeners and do the same.
 */
public final class GraceActionTask implements Runnable {
    public final GraceReciva reciva;
    public final int kind;

    public GraceActionTask(GraceReciva reciva, int kind) {
        this.kind = kind;
        this.reciva = reciva;
    }

    @Override
    public final void run() {
        JalrarenHelper.handleLink(reciva.headerText, reciva);
    }
}
