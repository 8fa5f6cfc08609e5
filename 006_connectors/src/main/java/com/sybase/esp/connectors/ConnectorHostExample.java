package com.sybase.esp.connectors;

import java.util.Arrays;

/**
 * Plays the host of JmsConnector and SmtpConnector: the engine's native JMS and SMTP adapters,
 * which call them and are not part of this tree. It constructs, initialises, sends and receives
 * the way such an adapter does, and nothing more.
 * Arguments: JNDI provider URL of the JMS broker, SMTP host, SMTP port, mail recipient.
 */
public class ConnectorHostExample {

	/**
	 * Any failure is printed and ends the process with status 1.
	 */
	public static void main(String[] args) {
		try {
			run(args);
		} catch (Exception e) {
			System.err.println(e);
			System.exit(1);
		}
	}

	/**
	 * The arguments are read only when needed, so with one argument the JMS steps all run before
	 * args[1] fails.
	 */
	private static void run(String[] args) throws Exception {
		String icFactory = "org.apache.activemq.jndi.ActiveMQInitialContextFactory";
		int[] types = { JmsConnector.INT32, JmsConnector.STRING, JmsConnector.DATE };
		String[] columns = { "id", "name", "born" };
		String[] properties = { "id", null, null };

		// Output adapter: one text, one object array and one custom message (dates in seconds).
		JmsConnector out = new JmsConnector("ConnectionFactory", JmsConnector.QUEUE_TYPE, "host.queue",
				false, types, columns, properties, icFactory, args[0], null, null);
		check(out.initOutConverter(DefaultESPToExternalConverter.class.getName(), null), "initOutConverter");
		check(out.connectForOutput(), "connectForOutput");
		// The three values follow the columns id, name and born; 86400 seconds is one day.
		check(out.sendTextMessage("1,Ann,86400", new String[] { "1", "Ann", "86400" }), "sendTextMessage");
		check(out.sendObjectArrayMessage(new String[] { "Stream1", "i", "2", "Bob", "86400" }, true), "sendObjectArrayMessage");
		check(out.sendCustomMessage(new String[] { "Stream1", "i", "3", "Cid", "86400" }), "sendCustomMessage");
		out.disconnect();

		// Input adapters: one browses, one consumes through a converter named by class.
		JmsConnector browser = new JmsConnector("ConnectionFactory", JmsConnector.QUEUE_TYPE, "host.queue",
				false, types, columns, properties, icFactory, args[0], null, null);
		// The browser runs before the consumer, so it still sees the messages that the consumer
		// will then remove.
		check(browser.connectForInput(false), "connectForInput(browse)");
		System.out.println("browsed text: " + Arrays.toString(browser.browseTextMessages()));
		browser.disconnect();

		JmsConnector in = new JmsConnector("ConnectionFactory", JmsConnector.QUEUE_TYPE, "host.queue",
				false, types, columns, properties, icFactory, args[0], null, null);
		check(in.initInConverter(TestExternalToESPConverter.class.getName(), "Renamed"), "initInConverter");
		check(in.connectForInput(true), "connectForInput");
		System.out.println("received text: " + in.receiveTextMessage());
		System.out.println("received object array: " + Arrays.toString(in.receiveObjectArrayMessage(true)));
		System.out.println("received custom: " + Arrays.toString(in.receiveCustomMessage()));
		in.disconnect();

		// SMTP output adapter: one row of stream Alerts becomes one mail.
		SmtpConnector smtp = new SmtpConnector();
		// The port is parsed from args[2]; a value that is not a number throws
		// NumberFormatException before any mail is sent.
		String error = smtp.init(args[1], "esp@localhost", 0, true, "to", "", "", "subject", "", "", "Alerts",
				new String[] { "to", "subject", "text" }, Integer.parseInt(args[2]), false, false, "", "");
		// init returns null on success and an error text otherwise; that text names the failed
		// step.
		check(error == null, error);
		// The three values fill to, subject and text, in the order of the column names given to
		// init.
		System.out.println(smtp.send(new String[] { args[3], "Alert", "hello" }));
	}

	/**
	 * A false result becomes an exception, so the run stops at the first failed step.
	 */
	private static void check(boolean ok, String step) throws Exception {
		if (!ok)
			throw new Exception(step + " failed");
	}
}
