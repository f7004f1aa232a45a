package app.device;

import android.app.Activity;

import java.util.List;
import java.util.regex.Matcher;

import com.jalraren.mobile.JalrarenHelper;

import app.core.CommandUtils;
import expression.Expression;

/**
 * Runs a macro of macros.xml (the session's CommandQueue of that number) on its own thread, for
 * the control or page that started it. A COMMAND line runs as a button's action string would, a
 * DELAY line waits its milliseconds, an EXPRESSION is evaluated (assigning a variable), an IF runs
 * its body when its condition is true and the ELSE after it otherwise, a WHILE repeats its body
 * while its condition is true. The variables the macro reads report to it while it runs.
 */
public final class MacroRunner extends Thread {
	public final CommandQueue queue;
	public final Object extra;
	public final UpnpException listener = new UpnpException();

	public MacroRunner(Activity activity, int index, Object extra) {
		super("Macro" + index);
		this.extra = extra;
		CommandQueue found = null;
		List<CommandQueue> queues = JalrarenHelper.session.commandQueues;
		if (queues != null)
			for (CommandQueue q : queues)
				if (q.type == index)
					found = q;
		queue = found;
		if (queue != null)
			start();
	}

	@Override
	public void run() {
		subscribe(queue.items, true);
		try {
			runItems(queue.items);
		} catch (InterruptedException e) {
		} finally {
			subscribe(queue.items, false);
		}
	}

	public void subscribe(List items, boolean on) {
		for (Object item : items) {
			Expression exp = item instanceof CommandQueue.ParsedCommand ? ((CommandQueue.ParsedCommand) item).exp
					: item instanceof CommandQueue.ListEntry ? ((CommandQueue.ListEntry) item).exp : null;
			if (exp != null) {
				if (on)
					exp.subscribe(listener);
				else
					exp.unsubscribe(listener);
			}
			if (item instanceof CommandQueue.ListEntry)
				subscribe(((CommandQueue.ListEntry) item).children, on);
		}
	}

	public void runItems(List items) throws InterruptedException {
		boolean lastIf = true;
		for (Object item : items) {
			if (item instanceof CommandQueue.NameItem) {
				command(((CommandQueue.NameItem) item).name);
			} else if (item instanceof CommandQueue.ParsedCommand) {
				Expression exp = ((CommandQueue.ParsedCommand) item).exp;
				if (exp != null)
					exp.evaluate(extra);
			} else if (item instanceof CommandQueue.FlaggedEntry) {
				CommandQueue.FlaggedEntry entry = (CommandQueue.FlaggedEntry) item;
				if (entry.flag) {
					lastIf = isTrue(entry.exp);
					if (lastIf)
						runItems(entry.children);
				} else if (!lastIf) {
					runItems(entry.children);
				}
			} else if (item instanceof CommandQueue.ListEntry) {
				CommandQueue.ListEntry entry = (CommandQueue.ListEntry) item;
				while (isTrue(entry.exp))
					runItems(entry.children);
			}
		}
	}

	public boolean isTrue(Expression exp) {
		return exp != null && Boolean.TRUE.equals(exp.evaluate(extra));
	}

	public void command(String line) throws InterruptedException {
		String[] data = new String[5];
		int count = 0;
		Matcher matcher = JalrarenHelper.pattern.matcher(line);
		while (count < 5 && matcher.find())
			data[count++] = matcher.group(1);
		if (count > 1 && CommandUtils.parseCommandType(data[0]) == 13)
			sleep(Integer.parseInt(data[1]));
		else
			JalrarenHelper.handleLink(line, extra);
	}
}
