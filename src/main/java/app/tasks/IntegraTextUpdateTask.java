/*
 * Puts a text on an IntegraReceiver. Mode 0 writes it straight into the text view of every bit-0
 * row. Any other mode hands it to IntegraReceiver.applyText.
 */
package app.tasks;

import app.layout.WidgetElement;
import com.jalraren.mobile.Applets.Impl.IntegraReceiver;

public final class IntegraTextUpdateTask implements Runnable
{
    public IntegraTextUpdateTask(IntegraReceiver recv, String text, int mode)
    {
        this.mode = mode;
        this.receiver = recv;
        this.text = text;
    }
    
    public final int mode;
    public final IntegraReceiver receiver;
    public final String text;

    @Override
    public void run()
    {
        switch (mode)
        {
            case 0:
            {
                // If no applet carries bit 0, mode 0 changes nothing.
                for (WidgetElement element : receiver.getAppletsByBit(0))
                {
                    // Each bit-0 view must be an IntegraRow for this cast to succeed.
                    IntegraReceiver.IntegraRow holder = (IntegraReceiver.IntegraRow)element.view;
                    holder.textView.setText(text);
                }
                break;
            }
            // Every mode other than 0 lands here, so any nonzero value selects applyText.
            default:
            {
                IntegraReceiver.applyText(receiver, text);
            }
        }
    }
}
