/*
 * Converts between rows of string values and JMS messages in both directions. A caller builds the
 * connector with destination settings and column metadata, may load converters by class name with
 * initOutConverter and initInConverter, then calls connectForOutput or connectForInput; both go
 * through connect, which fills the shared connection, session and destination fields. Send methods
 * turn a string row into a text, object-array or converter-built message, parsing values with
 * fromString according to columnTypes and copying selected values into message properties. Receive
 * and browse methods turn messages back into string rows, and the receive loops poll once a second
 * until a message arrives or disconnect sets stopping.
 */
package com.sybase.esp.connectors;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

public class JmsConnector implements ExceptionListener {
	/**
	 * Type codes held in columnTypes; fromString and the message-to-row conversions switch on
	 * these values to pick a Java type and a string format.
	 */
	public static final int INT16 = 0;
	public static final int INT32 = 1;
	public static final int INT64 = 2;
	public static final int DOUBLE = 3;
	public static final int DATE = 4;
	public static final int STRING = 5;
	public static final int NULLVALUE = 6;
	public static final int MONEY = 7;
	public static final int TIMESTAMP = 8;
	public static final int OBJECT = 9;
	public static final int BOOLEAN = 10;
	public static final int MONEY1 = 11;
	public static final int MONEY2 = 12;
	public static final int MONEY3 = 13;
	public static final int MONEY4 = 14;
	public static final int MONEY5 = 15;
	public static final int MONEY6 = 16;
	public static final int MONEY7 = 17;
	public static final int MONEY8 = 18;
	public static final int MONEY9 = 19;
	public static final int MONEY10 = 20;
	public static final int MONEY11 = 21;
	public static final int MONEY12 = 22;
	public static final int MONEY13 = 23;
	public static final int MONEY14 = 24;
	public static final int MONEY15 = 25;
	public static final int INTERVAL = 26;
	public static final int BIGDATETIME = 27;
	public static final int BINARY = 28;
	public static final int TIME = 29;
	public static final int FIXED_DECIMAL = 30;

	/**
	 * destinationType is compared only with QUEUE_TYPE; any other value is handled as a topic.
	 */
	public static final String QUEUE_TYPE = "QUEUE";
	public static final String TOPIC_TYPE = "TOPIC";

	/**
	 * Formats seconds with up to three fractional digits, so a Date of 1500 ms becomes 1.5 seconds
	 * and prints as "1.5".
	 */
	public static final NumberFormat TIMESTAMP_FORMAT = new DecimalFormat("#.###");

	/**
	 * Formats microsecond counts after dividing by a million, with up to six fractional digits, so
	 * 2500000.0 prints as "2.5".
	 */
	public static final NumberFormat BIGDATETIME_FORMAT = new DecimalFormat("#.######");

	public static final Object STOP_MESSAGE = new Object();

	private String connectionFactory;
	private QueueBrowser queueBrowser;
	private String destinationType;
	private String destinationName;
	private Destination destination;
	private MessageProducer messageProducer;
	private boolean persistent;
	private MessageConsumer messageConsumer;
	/**
	 * Set by disconnect and checked by every receive loop, so a blocked receiver ends within one
	 * receive timeout.
	 */
	private boolean stopping;
	/**
	 * Milliseconds each receive call waits before the loop checks stopping again and may commit.
	 */
	private static final int RECEIVE_TIMEOUT = 1000;
	private Connection connection;
	private Session session;
	private int[] columnTypes;
	private String[] columnNames;
	private String[] propertyNames;
	private ESPToExternalConverter outConverter;
	private ExternalToESPConverter inConverter;
	private String jndiContextFactory;
	private String jndiURL;
	private String clientID;
	private String subscriptionName;
	/**
	 * False from the moment a message is received until commitTransaction succeeds, so an idle
	 * poll commits once per batch of received messages and not on every timeout.
	 */
	private boolean commited = true;
	/**
	 * Scratch calendars reused by every TIME conversion in fromString instead of being allocated
	 * per call.
	 */
	private Calendar dCalendar = Calendar.getInstance();
	private Calendar tCalendar = Calendar.getInstance();

	/**
	 * Stores settings only; nothing touches the broker until a connect method runs. columnTypes is
	 * indexed by column position, and propertyNames entry i reads the value of column i.
	 */
	public JmsConnector(String connectionFactory, String destinationType, String destinationName,
			boolean persistent, int[] columnTypes, String[] columnNames, String[] propertyNames,
			String jndiContextFactory, String jndiURL, String clientID, String subscriptionName) {
		this.connectionFactory = connectionFactory;
		this.destinationType = destinationType;
		this.destinationName = destinationName;
		this.persistent = persistent;
		this.columnTypes = columnTypes;
		this.columnNames = columnNames;
		this.propertyNames = propertyNames;
		this.jndiContextFactory = jndiContextFactory;
		this.jndiURL = jndiURL;
		this.clientID = clientID;
		this.subscriptionName = subscriptionName;
	}

	/**
	 * Loads the outbound converter by class name. A non-empty converterArg selects a constructor
	 * taking one String, otherwise the no-argument constructor is used. Each failure prints a
	 * message to standard error, returns false and leaves outConverter unchanged.
	 * sendCustomMessage needs this to have succeeded.
	 */
	public boolean initOutConverter(String converterClassName, String converterArg) {
		if (converterClassName == null) {
			System.err.println("JMSConnector ERROR: Null converterClassName");
			return false;
		}

		Class converterClass = null;
		try {
			converterClass = Class.forName(converterClassName);
		} catch (Exception e) {
			System.err.println("JmsConnector ERROR: Class " + converterClassName + " not found");
			return false;
		}

		// An empty argument is treated like null and leads to the no-argument constructor.
		if (converterArg != null && converterArg.length() != 0) {
			Constructor converterConstructor;
			try {
				converterConstructor = converterClass.getDeclaredConstructor(String.class);
			} catch (Exception e) {
				System.err.println("JmsConnector ERROR: No constructor of class " + converterClassName + " takes 1 parameter of type String");
				return false;
			}

			try {
				// A constructor that throws and an instance that fails the cast are both reported
				// with the same "does not implement" message.
				outConverter = (ESPToExternalConverter)converterConstructor.newInstance(converterArg);
			} catch (Exception e) {
				System.err.println("JmsConnector ERROR: Class " + converterClassName + " does not implement ESPToExternalConverter");
				return false;
			}
		} else {
			Object outConverterObject = null;
			try {
				outConverterObject = converterClass.newInstance();
			} catch (Exception e) {
				System.err.println("JmsConnector ERROR: Class " + converterClassName + " does not have a default constructor");
				return false;
			}

			if (outConverterObject instanceof ESPToExternalConverter == false) {
				System.err.println("JmsConnector ERROR: Class " + converterClassName + " does not implement ESPToExternalConverter");
				return false;
			}
			outConverter = (ESPToExternalConverter)outConverterObject;
		}

		return true;
	}

	/**
	 * Mirrors initOutConverter for the inbound converter that receiveCustomMessage and
	 * browseCustomMessages pass every message body to.
	 */
	public boolean initInConverter(String converterClassName, String converterArg) {
		if (converterClassName == null) {
			System.err.println("JMSConnector ERROR: Null converterClassName");
			return false;
		}

		Class converterClass = null;
		try {
			converterClass = Class.forName(converterClassName);
		} catch (Exception e) {
			System.err.println("JmsConnector ERROR: Class " + converterClassName + " not found");
			return false;
		}

		if (converterArg != null && converterArg.length() != 0) {
			Constructor converterConstructor;
			try {
				converterConstructor = converterClass.getDeclaredConstructor(String.class);
			} catch (Exception e) {
				System.err.println("JmsConnector ERROR: No constructor of class " + converterClassName + " takes 1 parameter of type String");
				return false;
			}

			try {
				inConverter = (ExternalToESPConverter)converterConstructor.newInstance(converterArg);
			} catch (Exception e) {
				System.err.println("JmsConnector ERROR: Class " + converterClassName + " does not implement ExternalToESPConverter");
				return false;
			}
		} else {
			Object inConverterObject = null;
			try {
				inConverterObject = converterClass.newInstance();
			} catch (Exception e) {
				System.err.println("JmsConnector ERROR: Class " + converterClassName  + " does not have a default constructor");
				return false;
			}

			if (inConverterObject instanceof ExternalToESPConverter == false) {
				System.err.println("JmsConnector ERROR: Class " + converterClassName + " does not implement ExternalToESPConverter");
				return false;
			}
			inConverter = (ExternalToESPConverter)inConverterObject;
		}

		return true;
	}

	/**
	 * Opens a sending connection and producer, using persistent delivery when persistent is set.
	 * The connection is not started because start only governs delivery to consumers. Returns
	 * false after printing the error if any step throws.
	 */
	public boolean connectForOutput() {
		try {
			connect(false);

			messageProducer = session.createProducer(destination);

			int deliveryMode;
			if (persistent) {
				deliveryMode = DeliveryMode.PERSISTENT;
			} else {
				deliveryMode = DeliveryMode.NON_PERSISTENT;
			}
			messageProducer.setDeliveryMode(deliveryMode);
		} catch (Exception e) {
			System.err.println("JmsConnector ERROR: " + e.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * With consume false a queue browser is created, which casts the destination to Queue, so
	 * browsing applies to queue destinations. With consume true a queue gets a plain consumer, a
	 * persistent topic gets a durable subscriber named subscriptionName, and a non-persistent
	 * topic gets a plain consumer. The connection is then started and the caller blocked for one
	 * second before true is returned.
	 */
	public boolean connectForInput(boolean consume) {
		try {
			connect(true);

			if (!consume) {
				queueBrowser = session.createBrowser((Queue)destination);
			} else  {
				if (destinationType.equals(QUEUE_TYPE)) {
					messageConsumer = session.createConsumer(destination);
				} else if (persistent) {
					messageConsumer = session.createDurableSubscriber((Topic)destination, subscriptionName);
				} else {
					messageConsumer = session.createConsumer(destination);
				}
			}

			// Message delivery to the consumer begins only once the connection is started, which
			// happens after the consumer or browser exists.
			connection.start();
			Thread.sleep(1000L);
		} catch (Exception e) {
			System.err.println("JmsConnector ERROR: " + e.getMessage() );
			return false;
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Resolves the factory through JmsUtils and registers this object for asynchronous connection
	 * errors. Only a topic receiver with persistent set gets a transacted session and a client ID,
	 * which a durable subscription is keyed on; its messages are acknowledged by
	 * commitTransaction. Queues, senders and non-persistent topic receivers use non-transacted
	 * auto-acknowledge sessions. In a transacted session the acknowledge mode argument is ignored.
	 */
	private void connect(boolean receiver) throws Exception {
		ConnectionFactory cf = JmsUtils.getConnectionFactory(connectionFactory, jndiContextFactory, jndiURL);
		connection = cf.createConnection();
		connection.setExceptionListener(this);

		if (destinationType.equals(QUEUE_TYPE)) {
			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		} else {
			if (receiver) {
				if (persistent) {
					// The client ID has to be set before the connection is used for anything else,
					// which is why it comes ahead of createSession.
					connection.setClientID(clientID);
					session = connection.createSession(true, Session.CLIENT_ACKNOWLEDGE);
				} else {
					session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
				}
			} else {
				session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			}
		}

		// The destination is made from the session by name, so it refers to a provider-side queue
		// or topic with that name.
		if (destinationType.equals(QUEUE_TYPE)) {
			destination = session.createQueue(destinationName);
		} else {
			destination = session.createTopic(destinationName);
		}
	}

	/**
	 * stopping is set before closing so that receive loops exit once their current receive
	 * returns. Closing the connection also closes its session, producer and consumer. Returns
	 * false if close throws.
	 */
	public boolean disconnect() {
		stopping = true;
		try {
			connection.close();
		} catch (Exception e) {
			System.err.println("JmsConnector ERROR: " + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * For each property name i, reads line[startIdx + i] and sets a property typed by
	 * columnTypes[i]: INT32, INT64 and DOUBLE become int, long and double properties, and every
	 * other type, INT16 included, becomes a string. Null names and null or empty values are
	 * skipped. For example, names {"sym", null}, types {STRING, INT32}, startIdx 2 and line
	 * {"S","I","ABC","5"} set only sym = "ABC". A value that does not parse throws
	 * NumberFormatException to the sending method, which returns false.
	 */
	private void setMessageProperties(Message message, String[] line, int startIdx) throws Exception {
		for (int i = 0; i < propertyNames.length; i++) {
			String value = line[startIdx+i];
			if (propertyNames[i] != null && value != null && value.length() > 0) {
				switch (columnTypes[i]) {
				case INT32:
					message.setIntProperty(propertyNames[i], Integer.valueOf(value));
					break;
				case INT64:
					message.setLongProperty(propertyNames[i], Long.valueOf(value));
					break;
				case DOUBLE:
					message.setDoubleProperty(propertyNames[i], Double.valueOf(value));
					break;
				default:
					message.setStringProperty(propertyNames[i], value);
				}
			}
		}
	}

	/**
	 * The whole value becomes the body, and properties are read from the row starting at index 0.
	 */
	public boolean sendTextMessage(String value, String[] line) {
		try {
			TextMessage message = session.createTextMessage(value);
			setMessageProperties(message, line, 0);
			messageProducer.send(message);
		} catch (Exception e) {
			System.err.println("JmsConnector ERROR: " + e.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Builds an array as long as the row. With the flag set, the first two entries are copied as
	 * strings and the rest are parsed with columnTypes shifted by two. For example, flag true,
	 * line {"S","I","42"} and types {INT32} give {"S", "I", Integer 42}. Properties are read from
	 * the same offset.
	 */
	public boolean sendObjectArrayMessage(String[] line, boolean hasOpcodeFlagColumn) {
		int offset = hasOpcodeFlagColumn ? 2 : 0;

		try {
			Serializable[] values = new Serializable[line.length];
			if (hasOpcodeFlagColumn) {
				values[0] = line[0];
				values[1] = line[1];
			}

			for (int i = offset; i < line.length; i++) {
				int type = columnTypes[i - offset];
				values[i] = fromString(line[i], type);
			}

			ObjectMessage message = session.createObjectMessage(values);
			setMessageProperties(message, line, offset);

			messageProducer.send(message);
		} catch (Exception e) {
			System.err.println("JmsConnector ERROR: " + e.getMessage());
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * The row is stream name, opcode, then column values, so at least one column value is
	 * required. Values are parsed with fromString, wrapped in a DefaultESPMessage with
	 * columnNames, handed to outConverter, and whatever it returns is sent as the body of an
	 * ObjectMessage.
	 */
	public boolean sendCustomMessage(String[] line) {
		if (line.length < 3) {
			System.err.println("JmsConnector ERROR: too few values (" + line.length + ")");
			return false;
		}

		Serializable[] values = new Serializable[line.length - 2];

		String streamName = line[0];
		String opCode = line[1];

		try {
			for (int i = 2; i < line.length; i++) {
				int type = columnTypes[i - 2];
				values[i - 2] = fromString(line[i], type);
			}

			DefaultESPMessage inMessage = new DefaultESPMessage(streamName, opCode, columnNames, values);
			Serializable externalMessage = outConverter.ESPToExternal(inMessage);
			ObjectMessage objectMessage = session.createObjectMessage(externalMessage);
			setMessageProperties(objectMessage, line, 2);

			messageProducer.send(objectMessage);
		} catch (Exception e) {
			System.err.println("JmsConnector ERROR: " + e.getMessage());
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Null or empty input becomes null, which is stored as a null array element. A numeric string
	 * that does not parse throws NumberFormatException. An unknown type code is printed and yields
	 * null.
	 */
	private Serializable fromString(String dataStr, int type) {
		if (dataStr == null || dataStr.length() == 0) {
			return null;
		}

		switch (type) {
		case INT16:
		case INT32:
			return Integer.valueOf(dataStr);
		case INT64:
			return Long.valueOf(dataStr);
		case BOOLEAN:
			return Boolean.valueOf(dataStr);
		case STRING:
		case BINARY:
			return dataStr;
		// Input is seconds, possibly fractional, scaled to milliseconds and truncated, so "1.5"
		// becomes a Date 1500 ms after the epoch.
		case DATE:
		case TIMESTAMP:
			return new Date((long)(1000*Double.valueOf(dataStr)));
		// Kept as an autoboxed Double count of microseconds, so "2.5" becomes 2500000.0.
		case BIGDATETIME:
			return 1000000*Double.valueOf(dataStr);
		// The input seconds are read as an instant, only its hour, minute, second and millisecond
		// fields are kept, and they are placed on the current date, both in the default time zone.
		// For example "3600.25" is 3600250 ms; in UTC that is 01:00:00.250 on today's date.
		case TIME:
			dCalendar.setTimeInMillis(System.currentTimeMillis());
			tCalendar.setTimeInMillis((long)(1000*Double.valueOf(dataStr)));
			dCalendar.set(Calendar.HOUR_OF_DAY,tCalendar.get(Calendar.HOUR_OF_DAY));
			dCalendar.set(Calendar.MINUTE,tCalendar.get(Calendar.MINUTE));
			dCalendar.set(Calendar.SECOND,tCalendar.get(Calendar.SECOND));
			dCalendar.set(Calendar.MILLISECOND,tCalendar.get(Calendar.MILLISECOND));

			return dCalendar.getTime();
		// Fixed decimal and every money type are parsed exactly, keeping the scale written in the
		// string.
		case FIXED_DECIMAL:
		case MONEY:
		case MONEY1:
		case MONEY2:
		case MONEY3:
		case MONEY4:
		case MONEY5:
		case MONEY6:
		case MONEY7:
		case MONEY8:
		case MONEY9:
		case MONEY10:
		case MONEY11:
		case MONEY12:
		case MONEY13:
		case MONEY14:
		case MONEY15:
			return new BigDecimal(dataStr);
		case DOUBLE:
			return Double.valueOf(dataStr);
		case INTERVAL:
			return Long.valueOf(dataStr);

		default:
			System.err.println("JmsConnector ERROR: Data type " + type + " not supported");
		}

		return null;
	}

	/**
	 * Returns the text bodies currently visible through the browser without consuming them;
	 * messages of other kinds are skipped. Requires connectForInput(false).
	 */
	public String[] browseTextMessages() throws Exception {
		List list = new ArrayList();

		Enumeration enumeration = queueBrowser.getEnumeration();
		while (enumeration.hasMoreElements()) {
			Message message = (Message)enumeration.nextElement();

			if (message instanceof TextMessage) {
				String value = ((TextMessage)message).getText();
				list.add(value);
			}
		}
		String[] result = new String[list.size()];
		list.toArray(result);
		return result;
	}

	/**
	 * Polls until one message arrives and returns its text, or returns null once stopping is set.
	 * A message that is not a TextMessage throws. When persistent is set, the first empty poll
	 * after a received message commits, so everything received since the last commit is
	 * acknowledged together.
	 */
	public String receiveTextMessage() throws Exception {
		String value = null;
		while (!stopping) {
			Message message = messageConsumer.receive(RECEIVE_TIMEOUT);
			if (message != null) {
				// Marks the session as holding received, unacknowledged work for the next idle
				// commit.
				commited = false;

				if (message instanceof TextMessage) {
					value = ((TextMessage)message).getText();
				} else {
					throw new Exception("Text message expected, " +
							message.getClass() + " message received");
				}

				break;
			} else if (persistent && ! commited) {
				commitTransaction();
				commited = true;
			}
		}

		return value;
	}

	/**
	 * Validate-only conversion uses offset 0, so every element, including any opcode and flag
	 * fields, is formatted by position. Non-object messages are skipped, and an object body that
	 * is not an array throws.
	 */
	public Object[] browseObjectArrayMessages() throws Exception {
		List list = new ArrayList();

		Enumeration enumeration = queueBrowser.getEnumeration();
		while (enumeration.hasMoreElements()) {
			Message message = (Message)enumeration.nextElement();

			if (message instanceof ObjectMessage) {
				list.add(objectArrayMessageToStringArray((ObjectMessage)message, true, false));
			}
		}

		Object[] result = new Object[list.size()];
		list.toArray(result);
		return result;
	}

	/**
	 * Same polling and commit pattern as receiveTextMessage, but it expects ObjectMessage bodies
	 * and converts them with the caller's opcode-column setting.
	 */
	public String[] receiveObjectArrayMessage(boolean hasOpcodeFlagColumn) throws Exception {
		String[] value = null;
		while (!stopping) {
			Message message = messageConsumer.receive(RECEIVE_TIMEOUT);
			if (message != null) {
				commited = false;

				if (message instanceof ObjectMessage) {
					value = objectArrayMessageToStringArray((ObjectMessage)message, false, hasOpcodeFlagColumn);
				} else {
					throw new Exception("Object message expected, " +
							message.getClass() + " message received");
				}
				break;
			} else if (persistent && ! commited) {
				commitTransaction();
				commited = true;
			}
		}

		return value;
	}

	/**
	 * The reverse of the fromString parsing. Null elements stay null. DATE and TIME become whole
	 * seconds by integer division, TIMESTAMP becomes seconds with up to three decimals, and
	 * BIGDATETIME microseconds become seconds with up to six decimals; other values use
	 * String.valueOf, as does everything when columnTypes is null. With offset 2, the first two
	 * elements are copied as strings and at least two elements are required.
	 */
	private String[] objectArrayMessageToStringArray(ObjectMessage message, boolean validateOnly, boolean hasOpcodeFlagColumn)
	throws Exception {
		Serializable object = message.getObject();

		if (object instanceof Object[] == false) {
			throw new Exception("Object array expected, " +
					object.getClass() + " object received");
		}

		Object[] values = (Object[])object;

		String[] line = new String[values.length];

		int offset = 0;
		if (! validateOnly && hasOpcodeFlagColumn) {
			offset = 2;
		}

		if (offset == 2) {
			if (values.length < 2) {
				throw new Exception("Message contains fewer than 2 fields");
			}

			line[0] = String.valueOf(values[0]);
			line[1] = String.valueOf(values[1]);
		}

		for (int i = offset; i < values.length; i++) {
			if (values[i] == null) {
				continue;
			}
			if (columnTypes != null) {
				int type = columnTypes[i-offset];
				if (type == DATE) {
					// For example 1999 ms gives "1" here, while TIMESTAMP formats the same value
					// as "1.999".
					line[i] = String.valueOf(((Date)values[i]).getTime() / 1000);
				} else if (type == TIMESTAMP) {
					line[i] = TIMESTAMP_FORMAT.format(((Date)values[i]).getTime() * 0.001);
				} else if (type == BIGDATETIME) {
					line[i] = BIGDATETIME_FORMAT.format(((Double)values[i]).doubleValue() * 0.000001);
				} else if (type == TIME) {
					line[i] = String.valueOf(((Date)values[i]).getTime() / 1000);
				} else {
					line[i] = String.valueOf(values[i]);
				}
			} else {
				line[i] = String.valueOf(values[i]);
			}
		}

		return line;
	}

	/**
	 * Accepts an ObjectMessage body, TextMessage text, or a BytesMessage decoded as UTF-8, and
	 * passes each to inConverter. Any other message type is printed and thrown. A converted
	 * message returns directly from inside the loop, and null is returned once stopping is set.
	 */
	public String[] receiveCustomMessage() throws Exception {
		String[] value = null;
		while (!stopping) {
			Message message = messageConsumer.receive(RECEIVE_TIMEOUT);
			if (message != null) {
				commited = false;

				if (message instanceof ObjectMessage) {
					Serializable object = ((ObjectMessage)message).getObject();
					return customMessageToStringArray(object);
				} else if (message instanceof TextMessage) {
					String text = ((TextMessage)message).getText();
					return customMessageToStringArray(text);
				} else if (message instanceof BytesMessage) {
					// The whole body is read into an array sized by getBodyLength.
					byte[] bytesData = new byte[(int)((BytesMessage)message).getBodyLength()];
					((BytesMessage)message).readBytes(bytesData, bytesData.length);
					String text = new String(bytesData, "UTF-8");
					return customMessageToStringArray(text);
				} else {
					String error = "Message of unsupported type " +
					message.getClass() + " received";
					System.err.println(error);
					throw new Exception(error);
				}
			} else if (persistent && ! commited) {
				commitTransaction();
				commited = true;
			}
		}

		return value;
	}

	/**
	 * Only object and text messages are converted here. Entries are null where the converter
	 * returned null.
	 */
	public Object[] browseCustomMessages() throws Exception {
		List list = new ArrayList();

		Enumeration enumeration = queueBrowser.getEnumeration();
		while (enumeration.hasMoreElements()) {
			Message message = (Message)enumeration.nextElement();

			if (message instanceof ObjectMessage) {
				list.add(customMessageToStringArray(((ObjectMessage)message).getObject()));
			} else if (message instanceof TextMessage) {
				list.add(customMessageToStringArray(((TextMessage)message).getText()));
			}
		}

		Object[] result = new Object[list.size()];
		list.toArray(result);
		return result;
	}

	/**
	 * The converter yields an ESPMessage. The row is its stream name, its opcode, then each
	 * configured column looked up by name in the message's value map, so missing or null columns
	 * stay null. Time types are formatted as in objectArrayMessageToStringArray. Returns null if
	 * the converter returns null.
	 */
	private String[] customMessageToStringArray(Serializable object) throws Exception {
		ESPMessage message = inConverter.externalToESP(object);

		if (message == null) {
			System.err.println("JmsConnector.customMessageToStringArray(): message == null");
			return null;
		}

		Map values = message.getColumnValues();

		String[] line = new String[columnNames.length + 2];

		line[0] = message.getStreamName();
		line[1] = message.getOpCode();

		for (int i = 0; i < columnNames.length; i++) {
			Serializable columnValue = (Serializable)values.get(columnNames[i]);
			if (columnValue == null) {
				continue;
			}

			int type = columnTypes[i];
			if (type == DATE) {
				line[i+2] = String.valueOf(((Date)columnValue).getTime() / 1000);
			} else if (type == TIMESTAMP) {
				line[i+2] = TIMESTAMP_FORMAT.format(((Date)columnValue).getTime() * 0.001);
			} else if (type == BIGDATETIME) {
				line[i+2] = BIGDATETIME_FORMAT.format(((Double)columnValue).doubleValue() * 0.000001);
			} else if (type == TIME) {
				line[i+2] = String.valueOf(((Date)columnValue).getTime() / 1000);
			} else {
				line[i+2] = String.valueOf(columnValue);
			}
		}

		return line;
	}

	/**
	 * Only logs asynchronous connection errors; it neither reconnects nor stops receivers.
	 */
	public void onException(JMSException exception) {
		System.err.println("JmsConnector ERROR: " + exception.getMessage());
	}

	/**
	 * Commits the transacted session, acknowledging messages received since the last commit. On
	 * failure the stack trace is printed and commited keeps its value.
	 */
	public void commitTransaction() {
		try {
			session.commit();
			commited = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
