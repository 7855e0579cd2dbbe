package com.fenlefen.ama.rest.filters;

import com.fenlefen.ama.broker.MessageFilter;
import com.fenlefen.ama.rest.bean.RestErrorElement;
import com.fenlefen.ama.rest.bean.RestErrorException;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import javax.jms.Message;

import org.apache.activemq.command.ActiveMQBytesMessage;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQMapMessage;
import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.ActiveMQObjectMessage;
import org.apache.activemq.command.ActiveMQStreamMessage;
import org.apache.activemq.command.ActiveMQTextMessage;

/**
 * Builds {@link MessageFilter} instances from some set of elements
 */
public final class MessageFilterBuilder {
	
	/**
	 * Helper method to build a list of message filters from a set of parameters
	 * (usually query parameters)
	 * 
	 * @param ago optional AGO expression
	 * @param fields list of field names to be evaluated
	 * @param ops list of operations to be performed to evaluate the corresponding field
	 * @param values list of values to be used in operations to evaluate the corresponding field
	 * @return a list of {@link MessageFilter} instances, ready to use, or null if there is nothing to filter on.
	 * @throws RestErrorException in case the provided input is not valid or incoherent
	 */
	public static List<MessageFilter> build(String ago, List<String> fields, List<String> ops, List<String> values) throws RestErrorException {
		
		int size = fields.size();

		if(size != ops.size() || size != values.size()) {
			throw new RestErrorException(400, "Invalid filters' elements: fields="+size+", ops="+ops.size()+", values="+values.size());
		}
		
		List<RestErrorElement> errorElts = null;
		List<MessageFilter> filters = new ArrayList<MessageFilter>(size);
		if(ago != null && !ago.trim().isEmpty()) {
			try {
				long timestamp = parseAgo(ago);
				if(timestamp > 0l) {
					filters.add(new MessageFilterNumericField("JMSTimestamp", OPS.GE, Long.toString(timestamp)));
				}
			}
			catch(java.lang.NumberFormatException nbEx) {
				errorElts = new ArrayList<RestErrorElement>();
				errorElts.add(new RestErrorElement(400, "Invalid value for 'ago' parameter: "+ago));
			}
			catch(java.lang.IllegalArgumentException illEx) {
				errorElts = new ArrayList<RestErrorElement>();
				errorElts.add(new RestErrorElement(400, illEx.getMessage()));
			}
		}

		if(size == 0 && filters.size() == 0 && errorElts == null) {
			return null;
		}
		
		for(int i=0;i<size;i++) {
			String value = values.get(i), op = ops.get(i), field = fields.get(i);
			MessageFilter filter;
			try {
				if("JMSXMessageSize".equals(field)) {
					filter = new MessageSizeFilter(OPS.valueOf(op.toUpperCase()), value);
				}
				else if(op.equalsIgnoreCase("eq")) {
					if("JMSReplyTo".equals(field))
						filter = new MessageReplyToFilter(value);
					else if("JMSDeliveryMode".equals(field)) {
						filter = new MessageDeliveryModeFilter(value);
					}
					else if("MessageType".equals(field)) {
						filter = new MessageTypeFilter(value.toUpperCase());
					}
					else {
						filter = new MessageStringEqualsFilter(field, value);
					}
				}
				else {
					filter = new MessageFilterNumericField(field, OPS.valueOf(op.toUpperCase()), value);
				}
			}
			catch(java.lang.NumberFormatException nbEx) {
				if(errorElts == null) {
					errorElts = new ArrayList<RestErrorElement>();
				}
				errorElts.add(new RestErrorElement(400, "Invalid numeric argument '"+value+"' for operation '"+op+"'"));
				continue;
			}
			catch(java.lang.IllegalArgumentException illEx) {
				if(errorElts == null) {
					errorElts = new ArrayList<RestErrorElement>();
				}
				errorElts.add(new RestErrorElement(400, "Invalid expression '"+field+" "+op+" "+value+"'"));
				continue;
			}

			filters.add(filter);
		}
		
		if(errorElts != null) {
			throw new RestErrorException(errorElts);
		}
		
		return filters;
	}

	private static long parseAgo(String ago) throws NumberFormatException {
		// input is a string like "12d", "15h", "45m" ...

		// value is first part of the string
		long value = (new Long(ago.substring(0,ago.length()-1))).longValue();
		// unit indicator is last character
		char unit = ago.charAt(ago.length()-1);

		// days fall through to hours, hours are converted to minutes
		switch(unit) {
		case 'd':
			value *= 24;
		case 'h':
			value *= 60;
			break;
		case 'm':
			break;
		default:
			throw new IllegalArgumentException("Unsupported time unit for AGO parameter ["+unit+"]");
		}

		// minutes, convert to milliseconds
		value *= 60;
		value *= 1000;

		// value is the timerange, in milliseconds, to go back in history from "now"
		value = System.currentTimeMillis() - value;

		if(unit != 'd') {
			// starting point is just computed from the lenght of the
			// provided interval
			return value;
		}

		// if unit is 'd', it is assumed that the starting point is "the beginning of the day",
		// i.e. the current day, 00:00:00 minus the number of days provided
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(value);
		gc.set(GregorianCalendar.HOUR_OF_DAY, 0);
		gc.set(GregorianCalendar.MINUTE, 0);
		gc.set(GregorianCalendar.SECOND, 0);
		gc.set(GregorianCalendar.MILLISECOND, 0);

		return gc.getTimeInMillis();
	}

	private enum OPS {EQ, LT, LE, GT, GE};

	private static final class MessageFilterNumericField implements MessageFilter {
		private final OPS op;
		private final String property;
		private final String stringValue;
		private final boolean longValueOk;
		private final long longValue;
		private final boolean doubleValueOk;
		private final double doubleValue;

		public MessageFilterNumericField(String property, OPS op, String value) {
			this.property = property;
			this.stringValue = value;
			this.op = op;
			boolean doubleValueOk;
			double doubleValue;
			try {
				doubleValue = Double.parseDouble(value);
				doubleValueOk = true;
			} catch(Exception t) {
				doubleValue = 0d;
				doubleValueOk = false;
			}

			boolean longValueOk; 
			long longValue;
			try {
				longValue = Long.parseLong(value);
				longValueOk = true;
			} catch(Exception t) {
				longValue = 0;
				longValueOk = false;
			}

			this.longValue = longValue;
			this.longValueOk = longValueOk;
			this.doubleValue = doubleValue;
			this.doubleValueOk = doubleValueOk;

			// if we cannot parse value as a long nor as a double, initialisation fails
			if(!doubleValueOk && !longValueOk) throw new java.lang.NumberFormatException();
		}

		@Override
		public boolean match(ActiveMQMessage message) throws Exception {
			if(longValueOk) {
				try {
					long value = message.getLongProperty(property);
					switch(op) {
					case EQ:
						return value == longValue;
					case GE:
						return value >= longValue;
					case GT:
						return value > longValue;
					case LE:
						return value <= longValue;
					case LT:
						return (value < longValue);
					default:
						return false;
					}
				}
				catch(Exception ex) {
					;;
				}
			}

			if(doubleValueOk) {
				try {
					double value = message.getDoubleProperty(property);
					switch(op) {
					case EQ:
						return value == doubleValue;
					case GE:
						return value >= doubleValue;
					case GT:
						return value > doubleValue;
					case LE:
						return value <= doubleValue;
					case LT:
						return (value < doubleValue);
					default:
						return false;
					}
				}
				catch(Exception ex) {
					;;
				}
			}

			switch(op) {
			case EQ:
			case GE:
			case LE:
				return stringValue.equals(message.getObjectProperty(property));
			}

			return false;
		}
	}

	private static final class MessageStringEqualsFilter implements MessageFilter {
		private final String property;
		private final String value;

		public MessageStringEqualsFilter(String property, String value) {
			this.property = property;
			this.value = value;
		}

		@Override
		public boolean match(ActiveMQMessage message) throws Exception {
			return value.equals(message.getStringProperty(property));
		}
	}

	private static final class MessageSizeFilter implements MessageFilter {
		private final OPS op;
		private final long size;

		public MessageSizeFilter(OPS op, String value) {
			this.op = op;
			try {
				size = Long.parseLong(value);
			}
			catch(Exception e) {
				throw new java.lang.NumberFormatException();
			}
		}

		@Override
		public boolean match(ActiveMQMessage message) throws Exception {
			long value = message.getSize();
			switch(op) {
			case EQ:
				return value == size;
			case GE:
				return value >= size;
			case GT:
				return value > size;
			case LE:
				return value <= size;
			case LT:
				return (value < size);
			default:
					// this should not happen
					return false;
			}
		}
	}

	private static final class MessageTypeFilter implements MessageFilter {
		private final Class<? extends Message> value;

		public MessageTypeFilter(String value) {
			if(value.equals("BINARY") || value.equals("BYTES")) {
				this.value = ActiveMQBytesMessage.class;
			}
			else if(value.equals("TEXT")) {
				this.value = ActiveMQTextMessage.class;
			}
			else if(value.equals("STREAM")) {
				this.value = ActiveMQStreamMessage.class;
			}
			else if(value.equals("MAP")) {
				this.value = ActiveMQMapMessage.class;
			}
			else if(value.equals("OBJECT")) {
				this.value = ActiveMQObjectMessage.class;
			}
			else if(value.equals("MESSAGE")) {
				this.value = ActiveMQMessage.class;
			}
			else {
				throw new IllegalArgumentException();
			}
		}

		@Override
		public boolean match(ActiveMQMessage message) throws Exception {
			return value.equals(message.getClass());
		}
	}

	private static final class MessageReplyToFilter implements MessageFilter {
		private final String value;

		public MessageReplyToFilter(String value) {
			this.value = value;
		}

		@Override
		public boolean match(ActiveMQMessage message) throws Exception {
			ActiveMQDestination dest = message.getReplyTo();
			if(dest == null) return false;
			return value.equals(dest.getPhysicalName()) || value.equals(dest.getQualifiedName());
		}
	}

	private static final class MessageDeliveryModeFilter implements MessageFilter {
		private final int value;

		public MessageDeliveryModeFilter(String value) {
			if(value.equals("PERSISTENT")) {
				this.value = 2;
			}
			else if(value.equals("NON_PERSISTENT")) {
				this.value = 1;
			}
			else {
				this.value = Integer.parseInt(value);
			}
		}

		@Override
		public boolean match(ActiveMQMessage message) throws Exception {
			return value == message.getJMSDeliveryMode();
		}
	}

}
