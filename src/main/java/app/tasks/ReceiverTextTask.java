/*
 * Delivers text to an IntegraReceiver on a Runnable: kind 0 writes it into the text view of each
 * bit-0 applet's row, while any other kind hands the receiver and text to
 * IntegraReceiver.processText.
 */
package app.tasks;

import app.layout.WidgetElement;

import com.jalraren.mobile.Applets.Impl.IntegraReceiver;

public final class ReceiverTextTask implements Runnable {

    public final IntegraReceiver receiver;
    public final String text;
    public final int kind;

    @Override
    public final void run() {
        switch(kind) {
            case 0: {
                IntegraReceiver r = receiver;
                String arg = text;

                for (final WidgetElement applet : r.getAppletsByBit(0)) {
                    // The view of each bit-0 applet must be an IntegraRow, or the cast throws.
                    IntegraReceiver.IntegraRow holder = (IntegraReceiver.IntegraRow)applet.view;
                    holder.textView.setText(arg);
                }

                break;
            }
            default: {
                IntegraReceiver.processText(receiver, text);
                break;
            }
        }
    }

    /**
     * The index argument is stored as kind, so 0 writes the rows and any other value processes the
     * text.
     */
    public ReceiverTextTask(IntegraReceiver r, String text, int index) {
        kind = index;
        receiver = r;
        this.text = text;
    }
}
