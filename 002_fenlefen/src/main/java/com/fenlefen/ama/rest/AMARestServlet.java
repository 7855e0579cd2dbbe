/*
 * Exposes an embedded ActiveMQ broker through JAX-RS endpoints. Callers can list, create and
 * delete destinations, browse, read, send, move, copy and purge messages, and manage subscribers,
 * consumers, connections and statistics. Broker views sit in a static registry keyed by name.
 * Every endpoint resolves the current view through getBrokerView(defaultManagerName), and most
 * answer with a "Service not started" envelope when none is found. Work is delegated to
 * AMQBrokerView, results are wrapped in container beans, and failures funnel through buildError so
 * errors share one HTTP status. Multipart POST sends assemble a BrokerMessage and reuse the PUT
 * send endpoints.
 */
package com.fenlefen.ama.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenlefen.ama.broker.AMQBrokerView;
import com.fenlefen.ama.broker.MessageFilter;
import com.fenlefen.ama.rest.bean.BrokerMessage;
import com.fenlefen.ama.rest.bean.BrokerMessage.BrokerMessageType;
import com.fenlefen.ama.rest.bean.ConnectionInfo;
import com.fenlefen.ama.rest.bean.ConsumerInfo;
import com.fenlefen.ama.rest.bean.ConsumersContainer;
import com.fenlefen.ama.rest.bean.DestinationInfo;
import com.fenlefen.ama.rest.bean.MessageInfo;
import com.fenlefen.ama.rest.bean.MessagesContainer;
import com.fenlefen.ama.rest.bean.QueuesContainer;
import com.fenlefen.ama.rest.bean.RestErrorException;
import com.fenlefen.ama.rest.bean.RestErrorsContainer;
import com.fenlefen.ama.rest.bean.RestStatusContainer;
import com.fenlefen.ama.rest.bean.StatisticsContainer;
import com.fenlefen.ama.rest.bean.StatusInfo;
import com.fenlefen.ama.rest.bean.SubscriberInfo;
import com.fenlefen.ama.rest.bean.SubscribersContainer;
import com.fenlefen.ama.rest.bean.TopicsContainer;
import com.fenlefen.ama.rest.filters.MessageFilterBuilder;
import com.fenlefen.api.ApiOperation;
import com.fenlefen.api.annotations.RouterApi;
import com.fenlefen.api.annotations.md.API;
import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.HTTPExample;
import com.fenlefen.api.annotations.md.Parameter;
import com.fenlefen.api.annotations.md.Parameters;
import com.fenlefen.api.annotations.md.ResponseCode;
import com.fenlefen.api.annotations.md.ResponseCodes;
import com.fenlefen.api.annotations.md.Returns;
import com.fenlefen.api.annotations.md.Summary;
import com.fenlefen.mime.HeaderUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.inject.Singleton;
import javax.jms.JMSException;
import javax.management.j2ee.statistics.Statistic;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.activemq.advisory.AdvisorySupport;
import org.apache.activemq.broker.region.Destination;
import org.apache.activemq.command.ActiveMQBytesMessage;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.apache.activemq.command.Message;
import org.apache.activemq.command.MessageId;
import org.apache.activemq.management.CountStatisticImpl;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

@Path("/ama")
@ApiOperation("ama")
@Singleton
@API(root = "/api", value = "AMA API")
@Summary("Embedded ActiveMQ REST API")
@Description("Embedded ActiveMQ REST API used to get broker's statistics, content and pieces of information")
@RouterApi
public class AMARestServlet {

	/**
	 * Multipart form field names read by postQueueMessage and postTopicMessage. Each one feeds the
	 * BrokerMessage setter of the matching JMS header. Property names and property values arrive
	 * as repeated fields that are paired by position.
	 */
	public static final String PARAM_JMS_TYPE = "jmstype";
	public static final String PARAM_JMS_TIMESTAMP = "jmstimestamp";
	public static final String PARAM_JMS_REDELIVERED = "jmsredelivered";
	public static final String PARAM_JMS_PRIORITY = "jmspriority";
	public static final String PARAM_JMS_EXPIRATION = "jmsexpiration";
	public static final String PARAM_JMS_CORRELATION_ID = "jmscorrelationID";
	public static final String PARAM_JMS_DELIVERY_MODE = "jmsdeliveryMode";
	public static final String PARAM_JMS_REPLY_TO = "jmsreplyTo";
	public static final String PARAM_MESSAGE_DATA = "messageData";
	public static final String PARAM_MESSAGE_TYPE = "messageType";
	public static final String PARAM_PROPERTY_VALUES = "jmspropertyValue";
	public static final String PARAM_PROPERTY_NAMES = "jmspropertyName";

	/**
	 * Query parameter names. Field, op and value may repeat and are received as three lists that
	 * are handed to MessageFilterBuilder. Count is forwarded to the broker browse call as its
	 * maximum.
	 */
	public static final String PARAM_DESTINATION = "destination";
	public static final String FIELD_PARAMETER = "field";
	public static final String OP_PARAMETER = "op";
	public static final String VALUE_PARAMETER = "value";
	public static final String COUNT_PARAMETER = "count";
	public static final String AGO_PARAMETER = "ago";
	/**
	 * Selects the content mode that loadMessage applies when reading one message.
	 */
	public static final String CONTENT_MODE_PARAMETER = "getContent";
	public static final String ADVANCED_PARAMETER = "advanced";
	public static final String HIDEADVISOPRY_PARAMETER = "hideAdvisory";

	/**
	 * Sent as the Content-Type of body downloads built by readMessageData, together with an
	 * attachment Content-Disposition.
	 */
	public static final String DOWNLOAD_CONTENT_TYPE = "application/x-download";

	/**
	 * Field names of a durable subscription used in the subscriber endpoint documentation.
	 * clientId and subscriberName also name the query parameters of deleteSubscriber.
	 */
	public static final String SUBSCRIPTION_DESTINATION = "destination";
	public static final String SUBSCRIPTION_CLIENTID = "clientId";
	public static final String SUBSCRIPTION_SUBSCRIBERNAME = "subscriberName";
	public static final String SUBSCRIPTION_SELECTOR = "selector";

	/**
	 * Shared description text for the error entries of the response-code annotations.
	 */
	public static final String GENERIC_ERROR_DESCRIPTION = "Error details returned in response";

	/**
	 * HTTP status of every error response built in this class, whatever the failure. The finer
	 * code, such as 404, 500 or 503, travels in the RestErrorsContainer body. An unknown queue
	 * therefore yields HTTP 503 with body code 404.
	 */
	public static final int GENERIC_ERROR_CODE = 503;

	/**
	 * Registered broker views keyed by name, and every access in this class synchronizes on the
	 * map itself. Insertion order matters: when the default view is unregistered, the first
	 * remaining key becomes the new default.
	 */
	public static final LinkedHashMap<String, AMQBrokerView> SERVICES = new LinkedHashMap<String, AMQBrokerView>();

	/**
	 * Name that every endpoint passes to getBrokerView. It is read without the lock, hence
	 * volatile. It starts as an empty string, is set whenever a registration leaves exactly one
	 * view, and becomes null once the last view is removed.
	 */
	@Summary("Embedded ActiveMQ manager name")
	public static volatile String defaultManagerName = "";

	/**
	 * Fast-path view, non-null exactly while one view is registered. Register and unregister keep
	 * this true under the map lock, so getBrokerView can return it without locking.
	 */
	@Summary("Embedded ActiveMQ service")
	public static volatile AMQBrokerView singleBrokerService;

	/**
	 * Adds or replaces a view under the lock. If the map then holds one entry, that view becomes
	 * both the fast-path view and the default; otherwise the fast path is cleared and the default
	 * kept. Example: registering "a" sets default "a". Registering "b" then clears the fast path
	 * and leaves default "a". Registering "a" again replaces its view while the size stays two.
	 */
	public static void registerBrokerView(String name, AMQBrokerView manager) {
		synchronized (SERVICES) {
			SERVICES.put(name, manager);
			if (SERVICES.size() == 1) {
				singleBrokerService = manager;
				defaultManagerName = name;
			} else {
				singleBrokerService = null;
			}
		}
	}

	/**
	 * Removes a view and repairs the fast path and default name; unknown names change nothing.
	 * Example with "a", "b", "c" registered and default "a": removing "a" makes "b" the default.
	 * Removing "b" leaves one entry, so "c" becomes both the fast-path view and the default.
	 * Removing "c" sets both to null.
	 */
	public static void unregisterBrokerView(String name) {
		synchronized (SERVICES) {
			AMQBrokerView removed = SERVICES.remove(name);
			if (removed != null) {
				if (SERVICES.size() == 0) {
					defaultManagerName = null;
					singleBrokerService = null;
				} else {
					if (SERVICES.size() == 1) {
						singleBrokerService = SERVICES.values().iterator().next();
					}
					if (name.equals(defaultManagerName)) {
						defaultManagerName = SERVICES.keySet().iterator().next();
					}
				}
			}
		}
	}

	/**
	 * With exactly one view registered, the name is ignored and that view is returned without
	 * locking. The volatile field is read once into a local so the null check and the return see
	 * the same value. Otherwise the view is looked up by name under the lock, giving null for an
	 * empty registry or an unknown name.
	 */
	public static AMQBrokerView getBrokerView(String name) {
		AMQBrokerView s = singleBrokerService;
		if (s != null) {
			return s;
		}
		synchronized (SERVICES) {
			if (SERVICES.size() == 0) {
				return null;
			} else {
				return SERVICES.get(name);
			}
		}
	}

	@GET
	@Path("/status")
	@Summary("Get service status")
	@Description("Returns service status object, which included enabled field indicating if AMA service has been enabled or not")
	@ApiOperation("read_status")
	@com.fenlefen.api.annotations.md.ResponseCodes({ @ResponseCode(Response.Status.OK) })
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@Returns(StatusInfo.class)
	@HTTPExample(value = Response.Status.OK, responseJSONFile = "status.json")
	public Response getStatus() {
		AMQBrokerView s = getBrokerView(defaultManagerName);
		if (s == null) {
			// Without a broker this endpoint still answers 200, with a StatusInfo built from
			// false, rather than the error envelope used elsewhere.
			return Response.ok().entity(new StatusInfo(false)).build();
		} else {
			return Response.ok().entity(s.getStatusInfo()).build();
		}
	}

	/**
	 * Converts the broker's destination map for one type into DestinationInfo beans. Each bean
	 * carries the physical name, type string and destination statistics. A missing broker or a
	 * null map yields an empty list, so the list endpoints answer 200 even when no view is
	 * registered.
	 */
	private Collection<DestinationInfo> listDestinations(byte type, boolean hideAdvisoryTopic) {
		AMQBrokerView s = getBrokerView(defaultManagerName);
		if (s == null) {
			return Collections.emptyList();
		}
		Map<ActiveMQDestination, Destination> destinations = s.getDestinationMap(type);
		if (destinations == null) {
			return Collections.emptyList();
		}
		List<DestinationInfo> selectedQueues = new ArrayList<DestinationInfo>();
		for (Entry<ActiveMQDestination, Destination> destination : destinations.entrySet()) {
			ActiveMQDestination mqDest = destination.getKey();
			Destination dest = destination.getValue();
			// With hideAdvisoryTopic true, destinations that ActiveMQ's AdvisorySupport classifies
			// as advisory topics are skipped; with false every entry is kept.
			if (hideAdvisoryTopic && AdvisorySupport.isAdvisoryTopic(mqDest)) {
				continue;
			}
			// Entries are added in the map's iteration order.
			selectedQueues.add(new DestinationInfo(mqDest.getPhysicalName(), mqDest.getDestinationTypeAsString(),
					dest.getDestinationStatistics()));
		}
		return selectedQueues;
	}

	@GET
	@Path("/queues")
	@Summary("List queues")
	@Description("Get list of available queues")
	@ApiOperation("read_queue")
	@com.fenlefen.api.annotations.md.ResponseCodes({ @ResponseCode(Response.Status.OK) })
	@Returns(isArray = true, value = DestinationInfo.class)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@HTTPExample(value = Response.Status.OK, responseJSONFile = "queues.json")
	public QueuesContainer listQueues() {
		// Queues are listed without advisory filtering.
		return new QueuesContainer(listDestinations(ActiveMQDestination.QUEUE_TYPE, false));
	}

	@GET
	@Path("/topics")
	@Summary("List topics")
	@Description("Get list of available topics")
	@ApiOperation("read_queue")
	@Parameters({
		@Parameter(value = HIDEADVISOPRY_PARAMETER, type = Parameter.Type.query, description = "Advanced display mode: if value is true, advisory topics will be also returned")
	})
	@com.fenlefen.api.annotations.md.ResponseCodes({ @ResponseCode(Response.Status.OK) })
	@Returns(isArray = true, value = DestinationInfo.class)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@HTTPExample(value = Response.Status.OK, responseJSONFile = "topics.json")
	public TopicsContainer listTopics(@QueryParam(HIDEADVISOPRY_PARAMETER) @DefaultValue("false") boolean hideAdvisory) {
		// hideAdvisory defaults to false, so advisory topics stay in the result unless the caller
		// passes true.
		return new TopicsContainer(listDestinations(ActiveMQDestination.TOPIC_TYPE, hideAdvisory));
	}

	@GET
	@Path("/tempqueues")
	@Summary("List temporary queues")
	@Description("Get list of available temporary queues")
	@ApiOperation("read_queue")
	@com.fenlefen.api.annotations.md.ResponseCodes({ @ResponseCode(Response.Status.OK) })
	@Returns(isArray = true, value = DestinationInfo.class)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@HTTPExample(value = Response.Status.OK, responseJSONFile = "queues.json")
	public QueuesContainer listTmpQueues() {
		// Temporary queues are listed without advisory filtering, like regular queues.
		return new QueuesContainer(listDestinations(ActiveMQDestination.TEMP_QUEUE_TYPE, false));
	}

	@GET
	@Path("/temptopics")
	@Summary("List temporary topics")
	@Description("Get list of available temporary topics")
	@ApiOperation("read_queue")
	@Parameters({ @Parameter(value = HIDEADVISOPRY_PARAMETER, type = Parameter.Type.query, description = "Advanced display mode: if value is true, advisory topics will be also returned") })
	@com.fenlefen.api.annotations.md.ResponseCodes({ @ResponseCode(Response.Status.OK) })
	@Returns(isArray = true, value = DestinationInfo.class)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@HTTPExample(value = Response.Status.OK, responseJSONFile = "topics.json")
	public TopicsContainer listTempTopics(@QueryParam(HIDEADVISOPRY_PARAMETER) @DefaultValue("false") boolean hideAdvisory) {
		// Applies the same hideAdvisory handling as listTopics to temporary topics.
		return new TopicsContainer(listDestinations(ActiveMQDestination.TEMP_TOPIC_TYPE, hideAdvisory));
	}

	/**
	 * Success envelope: HTTP 200 with code 200 and the given message in a RestStatusContainer.
	 */
	private Response buildOk(String message) {
		return Response.ok().entity(new RestStatusContainer(200, message)).build();
	}

	/**
	 * The code argument is written only into the body; the HTTP status is always
	 * GENERIC_ERROR_CODE. For example, buildError(404, "Destination not found") answers HTTP 503
	 * with body code 404.
	 */
	private Response buildError(int code, String description) {
		return Response.status(GENERIC_ERROR_CODE).entity(new RestErrorsContainer(code, description)).build();
	}

	/**
	 * A RestErrorException contributes its own error list. Any other throwable becomes one body
	 * error with code 500 and the text "SimpleClassName: message". An IllegalStateException with
	 * message "closed" gives "IllegalStateException: closed", and a null message shows as "null".
	 */
	private Response buildError(Throwable e) {
		if (e instanceof RestErrorException) {
			return Response.status(GENERIC_ERROR_CODE).entity(new RestErrorsContainer(((RestErrorException) e).getErrors())).build();
		} else {
			return Response.status(GENERIC_ERROR_CODE).entity(new RestErrorsContainer(500, e.getClass().getSimpleName() + ": " + e.getMessage())).build();
		}
	}

	/**
	 * Body code 503 with "Service not started", returned by most endpoints when getBrokerView
	 * finds no view.
	 */
	private Response buildServiceUnavailableError() {
		return buildError(Response.Status.SERVICE_UNAVAILABLE.getStatusCode(), "Service not started");
	}

	/**
	 * Shared by the four delete endpoints. An exception from removeDestination goes through
	 * buildError(Throwable).
	 */
	private Response deleteDestination(byte type, String queueName) {
		AMQBrokerView s = getBrokerView(defaultManagerName);
		if (s == null) {
			return buildServiceUnavailableError();
		}
		try {
			// A false result from removeDestination is reported as body code 404 "Destination not
			// found".
			if (!s.removeDestination(type, queueName)) {
				return buildError(Response.Status.NOT_FOUND.getStatusCode(), "Destination not found");
			}
			return buildOk("Destination removed");
		} catch (Exception e) {
			return buildError(e);
		}
	}

	@DELETE
	@Path("/queues/{id}")
	@Summary("Delete queue")
	@Description("Delete the designated queue")
	@ApiOperation("delete_queue")
	@Parameters({ @Parameter(value = "id", type = Parameter.Type.path, description = "Queue id") })
	@com.fenlefen.api.annotations.md.ResponseCodes({ @ResponseCode(Response.Status.OK), @ResponseCode(value = Response.Status.INTERNAL_SERVER_ERROR, description = GENERIC_ERROR_DESCRIPTION) })
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public Response deleteQueue(@PathParam("id") String queueName) {
		return deleteDestination(ActiveMQDestination.QUEUE_TYPE, queueName);
	}

	@DELETE
	@Path("/topics/{id}")
	@Summary("Delete topic")
	@Description("Delete the designated topic")
	@ApiOperation("delete_queue")
	@Parameters({ @Parameter(value = "id", type = Parameter.Type.path, description = "Topic id") })
	@com.fenlefen.api.annotations.md.ResponseCodes({ @ResponseCode(Response.Status.OK), @ResponseCode(value = Response.Status.INTERNAL_SERVER_ERROR, description = GENERIC_ERROR_DESCRIPTION) })
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public Response deleteTopic(@PathParam("id") String queueName) {
		return deleteDestination(ActiveMQDestination.TOPIC_TYPE, queueName);
	}

	@DELETE
	@Path("/tempqueues/{id}/")
	@Summary("Delete temporary queue")
	@Description("Delete the designated temporary queue")
	@ApiOperation("delete_queue")
	@Parameters({ @Parameter(value = "id", type = Parameter.Type.path, description = "Queue id") })
	@com.fenlefen.api.annotations.md.ResponseCodes({ @ResponseCode(Response.Status.OK), @ResponseCode(value = Response.Status.INTERNAL_SERVER_ERROR, description = GENERIC_ERROR_DESCRIPTION) })
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public Response deleteTempQueue(@PathParam("id") String queueName) {
		return deleteDestination(ActiveMQDestination.TEMP_QUEUE_TYPE, queueName);
	}

	@DELETE
	@Path("/temptopics/{id}/")
	@Summary("Delete temporary topic")
	@Description("Delete the designated temporary topic")
	@ApiOperation("delete_queue")
	@Parameters({ @Parameter(value = "id", type = Parameter.Type.path, description = "Topic id") })
	@com.fenlefen.api.annotations.md.ResponseCodes({ @ResponseCode(Response.Status.OK), @ResponseCode(value = Response.Status.INTERNAL_SERVER_ERROR, description = GENERIC_ERROR_DESCRIPTION) })
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public Response deleteTempTopic(@PathParam("id") String queueName) {
		return deleteDestination(ActiveMQDestination.TEMP_TOPIC_TYPE, queueName);
	}

	/**
	 * Creates a destination of the given type and answers with its DestinationInfo. No try block
	 * surrounds createDestination, so its exceptions leave the method and are handled by the
	 * JAX-RS runtime.
	 */
	private Response putDestination(byte type, String queueName) {
		AMQBrokerView s = getBrokerView(defaultManagerName);
		if (s == null) {
			return buildServiceUnavailableError();
		}
		Destination dest = s.createDestination(type, queueName);
		// A null destination is treated as a creation failure and reported as body code 404.
		if (dest == null) {
			return buildError(Response.Status.NOT_FOUND.getStatusCode(), "Failed to create destination");
		}
		ActiveMQDestination mqDest = dest.getActiveMQDestination();
		// A destination without an ActiveMQDestination cannot supply a name or type, so it is
		// reported as the same failure.
		if (mqDest == null) {
			return buildError(Response.Status.NOT_FOUND.getStatusCode(), "Failed to create destination");
		} else {
			return Response.ok()
					.entity(new DestinationInfo(mqDest.getPhysicalName(), mqDest.getDestinationTypeAsString(), dest.getDestinationStatistics()))
					.build();
		}
	}

	@PUT
	@Path("/queues/{id}")
	@Summary("Create queue")
	@Description("Create the designated queue")
	@ApiOperation("create_queue")
	@Parameters({ @Parameter(value = "id", type = Parameter.Type.path, description = "Queue id") })
	@com.fenlefen.api.annotations.md.ResponseCodes({ @ResponseCode(Response.Status.OK), @ResponseCode(value = Response.Status.INTERNAL_SERVER_ERROR, description = GENERIC_ERROR_DESCRIPTION) })
	@Returns(DestinationInfo.class)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@HTTPExample(value = Response.Status.OK, responseJSONFile = "put_queues.json")
	public Response createQueue(@PathParam("id") String queueName) {
		return putDestination(ActiveMQDestination.QUEUE_TYPE, queueName);
	}

	@PUT
	@Path("/topics/{id}")
	@Summary("Create topic")
	@Description("Create the designated topic")
	@ApiOperation("create_queue")
	@Parameters({ @Parameter(value = "id", type = Parameter.Type.path, description = "Topic id") })
	@com.fenlefen.api.annotations.md.ResponseCodes({ @ResponseCode(Response.Status.OK), @ResponseCode(value = Response.Status.INTERNAL_SERVER_ERROR, description = GENERIC_ERROR_DESCRIPTION) })
	@Returns(DestinationInfo.class)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@HTTPExample(value = Response.Status.OK, responseJSONFile = "put_topics.json")
	public Response createTopic(@PathParam("id") String queueName) {
		return putDestination(ActiveMQDestination.TOPIC_TYPE, queueName);
	}

	@GET
	@Path("/queues/{id}/consumers")
	@Summary("List consumers of  a queue")
	@Description("List all consumers accessing the targeted queue")
	@ApiOperation("read_consumer")
	@com.fenlefen.api.annotations.md.ResponseCodes({ @ResponseCode(Response.Status.OK), @ResponseCode(value = Response.Status.INTERNAL_SERVER_ERROR, description = GENERIC_ERROR_DESCRIPTION) })
	@Parameters({ @Parameter(value = "id", type = Parameter.Type.path, description = "Queue id") })
	@Returns(isArray = true, value = ConsumerInfo.class)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@HTTPExample(value = Response.Status.OK, responseJSONFile = "queue_consumers.json")
	public Response listQueueConsumers(@PathParam("id") String queueName) {
		// A null list from getConsumers means the destination is unknown and becomes body code
		// 404. A non-null list, even an empty one, is returned with HTTP 200.
		AMQBrokerView s = getBrokerView(defaultManagerName);
		if (s == null) {
			return buildServiceUnavailableError();
		}
		List<ConsumerInfo> consumers = s.getConsumers(ActiveMQDestination.QUEUE_TYPE, queueName);
		if (consumers == null) {
			return buildError(Response.Status.NOT_FOUND.getStatusCode(), "Destination not found");
		}
		return Response.ok().entity(new ConsumersContainer(consumers)).build();
	}

	@GET
	@Path("/topics/{id}/consumers")
	@Summary("List consumers of a topic")
	@Description("List all consumers accessing the targeted topic")
	@ApiOperation("read_consumer")
	@com.fenlefen.api.annotations.md.ResponseCodes({ @ResponseCode(Response.Status.OK), @ResponseCode(value = Response.Status.INTERNAL_SERVER_ERROR, description = GENERIC_ERROR_DESCRIPTION) })
	@Parameters({ @Parameter(value = "id", type = Parameter.Type.path, description = "Topic id") })
	@Returns(isArray = true, value = ConsumerInfo.class)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@HTTPExample(value = Response.Status.OK, responseJSONFile = "topic_consumers.json")
	public Response listTopicConsumers(@PathParam("id") String queueName) {
		// Applies the same null-means-not-found rule as listQueueConsumers, for topics.
		AMQBrokerView s = getBrokerView(defaultManagerName);
		if (s == null) {
			return buildServiceUnavailableError();
		}
		List<ConsumerInfo> consumers = s.getConsumers(ActiveMQDestination.TOPIC_TYPE, queueName);
		if (consumers == null) {
			return buildError(Response.Status.NOT_FOUND.getStatusCode(), "Destination not found");
		}
		return Response.ok().entity(new ConsumersContainer(consumers)).build();
	}

	@GET
	@Path("/consumers")
	@Summary("List all consumers")
	@Description("List all known active consumers")
	@ApiOperation("read_consumer")
	@Parameters({ @Parameter(value = ADVANCED_PARAMETER, type = Parameter.Type.query, description = "Advanced display mode: if value is true, remote brokers will be included in the result") })
	@com.fenlefen.api.annotations.md.ResponseCodes({ @ResponseCode(Response.Status.OK), @ResponseCode(value = Response.Status.INTERNAL_SERVER_ERROR, description = GENERIC_ERROR_DESCRIPTION) })
	@Returns(isArray = true, value = ConsumerInfo.class)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@HTTPExample(value = Response.Status.OK, responseJSONFile = "consumers.json")
	public Response listAllConsumers(@QueryParam(ADVANCED_PARAMETER) @DefaultValue("false") boolean advanced) {
		AMQBrokerView s = getBrokerView(defaultManagerName);
		if (s == null) {
			return buildServiceUnavailableError();
		}
		// The advanced flag is passed straight to getAllConsumers. A null result is reported with
		// the same "Destination not found" text as the per-destination listings.
		List<ConsumerInfo> consumers = s.getAllConsumers(advanced);
		if (consumers == null) {
			return buildError(Response.Status.NOT_FOUND.getStatusCode(), "Destination not found");
		}
		return Response.ok().entity(new ConsumersContainer(consumers)).build();
	}

	/**
	 * Builds the summary bean used by browse results and send responses. Only ActiveMQTextMessage
	 * is labelled "text"; any other message class is labelled "binary". A message without an id
	 * yields a null id rather than an exception.
	 */
	private MessageInfo messageToMessageInfo(Message message) {
		MessageId messageId = message.getMessageId();
		return new MessageInfo((messageId != null) ? messageId.toString() : null,
				(message instanceof ActiveMQTextMessage) ? "text" : "binary",
						message.getSize(), message.getTimestamp());
	}

	/**
	 * Browses through the broker view and maps each returned message, in order, to a MessageInfo.
	 * A null list from browse is passed on as null, which the callers turn into "Destination not
	 * found". countMax is forwarded unchanged, including the query default of 0.
	 */
	private List<MessageInfo> browseDestination(AMQBrokerView s, byte type, String queueName, Collection<MessageFilter> filters, int countMax) {
		List<Message> messages = s.browse(type, queueName, filters, countMax);
		if (messages == null) {
			return null;
		}
		List<MessageInfo> ids = new ArrayList<MessageInfo>(messages.size());
		int cpt = 0;
		while(cpt < messages.size()) {
			ids.add(messageToMessageInfo(messages.get(cpt)));
			cpt++;
		}
		return ids;
	}

	@GET
	@Path("/queues/{id}/messages")
	@Summary("List messages in a queue")
	@Description("List all messages in the targeted queue")
	@ApiOperation("read_queue")
	@com.fenlefen.api.annotations.md.ResponseCodes({ @ResponseCode(Response.Status.OK), @ResponseCode(value = Response.Status.INTERNAL_SERVER_ERROR, description = GENERIC_ERROR_DESCRIPTION) })
	@Parameters({
		// The field, op and value entries below document repeatable query parameters, received by
		// the method as three separate lists.
		@Parameter(value = "id", type = Parameter.Type.path, description = "Queue id"),
		@Parameter(value = COUNT_PARAMETER, type = Parameter.Type.query, description = "Optional maximum number of elements to return"),
		@Parameter(value = AGO_PARAMETER, type = Parameter.Type.query, description = "Select elements with JMSTimestamp more recent than the given period"),

		@Parameter(value = FIELD_PARAMETER, type = Parameter.Type.query, description = "The field used to select elements"),
		@Parameter(value = OP_PARAMETER, type = Parameter.Type.query, description = "The operation to apply to the selected field (eq, lt, gt, le, ge)"),
		@Parameter(value = VALUE_PARAMETER, type = Parameter.Type.query, description = "The field value to check using the selected operation")
	})
	@Returns(isArray = true, value = MessageInfo.class)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@HTTPExample(value = Response.Status.OK, responseJSONFile = "messages.json")
	public Response listQueue(@PathParam("id") String queueName,
			@QueryParam(COUNT_PARAMETER) @DefaultValue("0") int count,
			@QueryParam(AGO_PARAMETER) @DefaultValue("") String ago,
			@QueryParam(FIELD_PARAMETER) List<String> fields,
			@QueryParam(OP_PARAMETER) List<String> ops,
			@QueryParam(VALUE_PARAMETER) List<String> values) {
		AMQBrokerView s = getBrokerView(defaultManagerName);
		if (s == null) {
			return buildServiceUnavailableError();
		}
		try {
			// The filters are built inside the try, so any exception MessageFilterBuilder throws
			// surfaces through buildError(Throwable). A RestErrorException keeps its own errors;
			// anything else becomes body code 500.
			List<MessageFilter> filters = MessageFilterBuilder.build(ago, fields, ops, values);
			List<MessageInfo> messages = browseDestination(s, ActiveMQDestination.QUEUE_TYPE, queueName, filters, count);
			if (messages == null) {
				return buildError(Response.Status.NOT_FOUND.getStatusCode(), "Destination not found");
			}
			return Response.ok().entity(new MessagesContainer(messages)).build();
		} catch (Exception e) {
			return buildError(e);
		}
	}

	@GET
	@Path("/topics/{id}/messages")
	@Summary("List messages in a topic")
	@Description("List all messages in the targeted topic")
	@ApiOperation("read_queue")
	@com.fenlefen.api.annotations.md.ResponseCodes({ @ResponseCode(Response.Status.OK), @ResponseCode(value = Response.Status.INTERNAL_SERVER_ERROR, description = GENERIC_ERROR_DESCRIPTION) })
	@Parameters({
		@Parameter(value = "id", type = Parameter.Type.path, description = "Topic id"),
		@Parameter(value = COUNT_PARAMETER, type = Parameter.Type.query, description = "Optional maximum number of elements to return"),
		@Parameter(value = AGO_PARAMETER, type = Parameter.Type.query, description = "Select elements with JMSTimestamp more recent than the given period"),

		@Parameter(value = FIELD_PARAMETER, type = Parameter.Type.query, description = "The field used to select elements"),
		@Parameter(value = OP_PARAMETER, type = Parameter.Type.query, description = "The operation to apply to the selected field (eq, lt, gt, le, ge)"),
		@Parameter(value = VALUE_PARAMETER, type = Parameter.Type.query, description = "The field value to check using the selected operation")
	})
	@Returns(isArray = true, value = MessageInfo.class)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public Response listTopic(@PathParam("id") String queueName,
			@QueryParam(COUNT_PARAMETER) @DefaultValue("0") int count,
			@QueryParam(AGO_PARAMETER) @DefaultValue("") String ago,
			@QueryParam(FIELD_PARAMETER) List<String> fields,
			@QueryParam(OP_PARAMETER) List<String> ops,
			@QueryParam(VALUE_PARAMETER) List<String> values) {
		AMQBrokerView s = getBrokerView(defaultManagerName);
		if (s == null) {
			return buildServiceUnavailableError();
		}
		try {
			List<MessageFilter> filters = MessageFilterBuilder.build(ago, fields, ops, values);
			// Applies the same filter building, browse and not-found handling as listQueue, for
			// topics.
			List<MessageInfo> messages = browseDestination(s, ActiveMQDestination.TOPIC_TYPE, queueName, filters, count);
			if (messages == null) {
				return buildError(Response.Status.NOT_FOUND.getStatusCode(), "Destination not found");
			}
			return Response.ok().entity(new MessagesContainer(messages)).build();
		} catch (Exception e) {
			return buildError(e);
		}
	}

	@GET
	@Path("/tempqueues/{id}/messages")
	@Summary("List messages in a temporary queue")
	@Description("List all messages in the targeted temporary queue")
	@ApiOperation("read_queue")
	@com.fenlefen.api.annotations.md.ResponseCodes({ @ResponseCode(Response.Status.OK), @ResponseCode(value = Response.Status.INTERNAL_SERVER_ERROR, description = GENERIC_ERROR_DESCRIPTION) })
	@Parameters({
		@Parameter(value = "id", type = Parameter.Type.path, description = "Queue id"),
		@Parameter(value = COUNT_PARAMETER, type = Parameter.Type.query, description = "Optional maximum number of elements to return"),
		@Parameter(value = AGO_PARAMETER, type = Parameter.Type.query, description = "Select elements with JMSTimestamp more recent than the given period"),

		@Parameter(value = FIELD_PARAMETER, type = Parameter.Type.query, description = "The field used to select elements"),
		@Parameter(value = OP_PARAMETER, type = Parameter.Type.query, description = "The operation to apply to the selected field (eq, lt, gt, le, ge)"),
		@Parameter(value = VALUE_PARAMETER, type = Parameter.Type.query, description = "The field value to check using the selected operation")
	})
	@Returns(isArray = true, value = MessageInfo.class)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@HTTPExample(value = Response.Status.OK, responseJSONFile = "messages.json")
	public Response listTempQueue(@PathParam("id") String queueName,
			@QueryParam(COUNT_PARAMETER) @DefaultValue("0") int count,
			@QueryParam(AGO_PARAMETER) @DefaultValue("") String ago,
			@QueryParam(FIELD_PARAMETER) List<String> fields,
			@QueryParam(OP_PARAMETER) List<String> ops,
			@QueryParam(VALUE_PARAMETER) List<String> values) {
		AMQBrokerView s = getBrokerView(defaultManagerName);
		if (s == null) {
			return buildServiceUnavailableError();
		}
		try {
			List<MessageFilter> filters = MessageFilterBuilder.build(ago, fields, ops, values);
			// Applies the same flow as listQueue with the temporary-queue type.
			List<MessageInfo> messages = browseDestination(s, ActiveMQDestination.TEMP_QUEUE_TYPE, queueName, filters, count);
			if (messages == null) {
				return buildError(Response.Status.NOT_FOUND.getStatusCode(), "Destination not found");
			}
			return Response.ok().entity(new MessagesContainer(messages)).build();
		} catch (Exception e) {
			return buildError(e);
		}
	}

	@GET
	@Path("/temptopics/{id}/messages")
	@Summary("List messages in a temporary topic")
	@Description("List all messages in the targeted temporary topic")
	@ApiOperation("read_queue")
	@com.fenlefen.api.annotations.md.ResponseCodes({ @ResponseCode(Response.Status.OK), @ResponseCode(value = Response.Status.INTERNAL_SERVER_ERROR, description = GENERIC_ERROR_DESCRIPTION) })
	@Parameters({
		@Parameter(value = "id", type = Parameter.Type.path, description = "Queue id"),
		@Parameter(value = COUNT_PARAMETER, type = Parameter.Type.query, description = "Optional maximum number of elements to return"),
		@Parameter(value = AGO_PARAMETER, type = Parameter.Type.query, description = "Select elements with JMSTimestamp more recent than the given period"),

		@Parameter(value = FIELD_PARAMETER, type = Parameter.Type.query, description = "The field used to select elements"),
		@Parameter(value = OP_PARAMETER, type = Parameter.Type.query, description = "The operation to apply to the selected field (eq, lt, gt, le, ge)"),
		@Parameter(value = VALUE_PARAMETER, type = Parameter.Type.query, description = "The field value to check using the selected operation")
	})
	@Returns(isArray = true, value = MessageInfo.class)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@HTTPExample(value = Response.Status.OK, responseJSONFile = "messages.json")
	public Response listTempTopic(@PathParam("id") String queueName,
			@QueryParam(COUNT_PARAMETER) @DefaultValue("0") int count,
			@QueryParam(AGO_PARAMETER) @DefaultValue("") String ago,
			@QueryParam(FIELD_PARAMETER) List<String> fields,
			@QueryParam(OP_PARAMETER) List<String> ops,
			@QueryParam(VALUE_PARAMETER) List<String> values) {
		AMQBrokerView s = getBrokerView(defaultManagerName);
		if (s == null) {
			return buildServiceUnavailableError();
		}
		try {
			List<MessageFilter> filters = MessageFilterBuilder.build(ago, fields, ops, values);
			// Applies the same flow as listQueue with the temporary-topic type.
			List<MessageInfo> messages = browseDestination(s, ActiveMQDestination.TEMP_TOPIC_TYPE, queueName, filters, count);
			if (messages == null) {
				return buildError(Response.Status.NOT_FOUND.getStatusCode(), "Destination not found");
			}
			return Response.ok().entity(new MessagesContainer(messages)).build();
		} catch (Exception e) {
			return buildError(e);
		}
	}

	@POST
	@Path("/queues/{id}/purge")
	@Summary("Purge messages in a queue")
	@Description("Purge all messages from targeted queue")
	@ApiOperation("delete_message")
	@com.fenlefen.api.annotations.md.ResponseCodes({ @ResponseCode(Response.Status.OK), @ResponseCode(value = Response.Status.INTERNAL_SERVER_ERROR, description = GENERIC_ERROR_DESCRIPTION) })
	@Parameters({ @Parameter(value = "id", type = Parameter.Type.path, description = "Queue id") })
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public Response purgeQueue(@PathParam("id") String queueName) {
		AMQBrokerView s = getBrokerView(defaultManagerName);
		if (s == null) {
			return buildServiceUnavailableError();
		}
		// The purge result is not inspected. Once a broker view exists, the endpoint reports
		// "Queue purged" unless purge throws.
		s.purge(ActiveMQDestination.QUEUE_TYPE, queueName);
		return buildOk("Queue purged");
	}

	@DELETE
	@Path("/queues/{qid}/messages/{mid}")
	@Summary("Delete message")
	@Description("Delete targeted message in the designated queue")
	@ApiOperation("delete_message")
	@Parameters({
		@Parameter(value = "qid", type = Parameter.Type.path, description = "Queue id"),
		@Parameter(value = "mid", type = Parameter.Type.path, description = "Message id")
	})
	@com.fenlefen.api.annotations.md.ResponseCodes({ @ResponseCode(Response.Status.OK), @ResponseCode(value = Response.Status.INTERNAL_SERVER_ERROR, description = GENERIC_ERROR_DESCRIPTION) })
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public Response deleteQueueMessage(@PathParam("qid") String queueName, @PathParam("mid") String messageId) {
		AMQBrokerView s = getBrokerView(defaultManagerName);
		if (s == null) {
			return buildServiceUnavailableError();
		}
		// removeMessage reports failure as false, which becomes body code 404 "Could not delete
		// message". The message id from the path is passed on as received.
		if (!s.removeMessage(ActiveMQDestination.QUEUE_TYPE, queueName, messageId)) {
			return buildError(Response.Status.NOT_FOUND.getStatusCode(), "Could not delete message");
		}
		return buildOk("Message removed");
	}

	@POST
	@Path("/tempqueues/{id}/purge")
	@Summary("Purge messages in a temporary queue")
	@Description("Purge all messages from targeted temporary queue")
	@ApiOperation("delete_message")
	@com.fenlefen.api.annotations.md.ResponseCodes({ @ResponseCode(Response.Status.OK), @ResponseCode(value = Response.Status.INTERNAL_SERVER_ERROR, description = GENERIC_ERROR_DESCRIPTION) })
	@Parameters({ @Parameter(value = "id", type = Parameter.Type.path, description = "Queue id") })
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public Response purgeTempQueue(@PathParam("id") String queueName) {
		AMQBrokerView s = getBrokerView(defaultManagerName);
		if (s == null) {
			return buildServiceUnavailableError();
		}
		// Applies the same handling as purgeQueue, for a temporary queue.
		s.purge(ActiveMQDestination.TEMP_QUEUE_TYPE, queueName);
		return buildOk("Queue purged");
	}

	@DELETE
	@Path("/tempqueues/{qid}/messages/{mid}/")
	@Summary("Delete message")
	@Description("Delete targeted message in the designated temporary queue")
	@ApiOperation("delete_message")
	@Parameters({
		@Parameter(value = "qid", type = Parameter.Type.path, description = "Queue id"),
		@Parameter(value = "mid", type = Parameter.Type.path, description = "Message id")
	})
	@com.fenlefen.api.annotations.md.ResponseCodes({ @ResponseCode(Response.Status.OK), @ResponseCode(value = Response.Status.INTERNAL_SERVER_ERROR, description = GENERIC_ERROR_DESCRIPTION) })
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public Response deleteTempQueueMessage(@PathParam("qid") String queueName, @PathParam("mid") String messageId) {
		AMQBrokerView s = getBrokerView(defaultManagerName);
		if (s == null) {
			return buildServiceUnavailableError();
		}
		// Applies the same handling as deleteQueueMessage, for a temporary queue.
		if (!s.removeMessage(ActiveMQDestination.TEMP_QUEUE_TYPE, queueName, messageId)) {
			return buildError(Response.Status.NOT_FOUND.getStatusCode(), "Could not delete message");
		}
		return buildOk("Message removed");
	}

	/**
	 * Turns one message into a BrokerMessage whose body depends on contentRequestMode; a null
	 * lookup returns null. For text, 0 or less gives no body, 1 the full text, and 2 or more the
	 * text cut to 1024 characters. For bytes, only mode 1 reads the body. Other classes get type
	 * BINARY and no body. Example: a 3000-character text gives 3000 characters in mode 1 and 1024
	 * in mode 2, while a bytes message in mode 2 gives null data.
	 */
	private BrokerMessage loadMessage(AMQBrokerView s, byte queueType, String queueName, String messageId, int contentRequestMode) throws IOException, JMSException {
		Message message = s.getMessage(queueType, queueName, messageId);
		if (message == null) {
			return null;
		}
		Object content;
		final com.fenlefen.ama.rest.bean.BrokerMessage.BrokerMessageType type;
		if (message instanceof ActiveMQTextMessage) {
			type = BrokerMessageType.TEXT;
			if (contentRequestMode > 0) {
				int maxLen = 1024;
				String str = ((ActiveMQTextMessage) message).getText();
				// Truncation needs mode 2 or more and a non-null text longer than maxLen. A null
				// text is returned as null.
				if ((contentRequestMode > 1) && ((str != null) && (str.length() > maxLen))) {
					content = str.substring(0, maxLen);
				} else {
					content = str;
				}
			} else {
				content = null;
			}
		} else if (message instanceof ActiveMQBytesMessage) {
			type = BrokerMessageType.BINARY;
			// Anything but exactly 1 leaves binary data null, so mode 2 acts as a text-only
			// truncation mode.
			if (contentRequestMode == 1) {
				ActiveMQBytesMessage msg = ((ActiveMQBytesMessage) message);
				// read the body in read-only mode, then rewind it and restore the original mode
				boolean readonly = msg.isReadOnlyBody();
				byte[] tmp;
				try {
					// JMS allows getBodyLength and readBytes only on a body in read-only mode, so
					// the flag is forced on before reading.
					msg.setReadOnlyBody(true);

					long len = msg.getBodyLength();
					// The array is sized from the reported body length, narrowed to int.
					tmp = new byte[(int) len];
					msg.readBytes(tmp);
				} catch (Exception e) {
					// Any failure while reading leaves the data null instead of failing the
					// request.
					tmp = null;
				} finally {
					try {
						// reset rewinds the body so a later reader of the same message object
						// starts at the beginning. Any throwable from it is swallowed, so a failed
						// rewind never replaces the read result.
						msg.reset();
					} catch (Throwable e) {}
				}
				// The original read-only flag is restored after the rewind, leaving the message in
				// the mode it had before.
				msg.setReadOnlyBody(readonly);
				content = tmp;
			} else {
				content = null;
			}
		} else {
			type = BrokerMessageType.BINARY;
			content = null;
		}
		BrokerMessage info = new BrokerMessage();
		info.setMessageType(type);
		info.setMessageData(content);
		// Headers and properties are copied only for ActiveMQMessage instances; other Message
		// classes keep only type and data.
		if (message instanceof ActiveMQMessage) {
			fillBrokerMessageFromActiveMQMessage(info, (ActiveMQMessage) message);
		}
		return info;
	}

	/**
	 * Resolves the broker, loads the message with the requested content mode and returns the
	 * BrokerMessage as the entity. A missing message becomes body code 404 "Could not get
	 * message". IOException and JMSException from loading are declared, not caught.
	 */
	private Response readMessage(byte queueType, String queueName, String messageId, int contentRequestMode) throws IOException, JMSException {
		AMQBrokerView s = getBrokerView(defaultManagerName);
		if (s == null) {
			return buildServiceUnavailableError();
		}
		BrokerMessage info = loadMessage(s, queueType, queueName, messageId, contentRequestMode);
		if (info == null) {
			return buildError(Response.Status.NOT_FOUND.getStatusCode(), "Could not get message");
		}
		return Response.ok().entity(info).build();
	}

	/**
	 * Download variant that sends only the message data as an attachment. The entity is a String
	 * for text, a byte array for bytes, and null for other message classes.
	 */
	private Response readMessageData(byte queueType, String queueName, String messageId, String userAgent) throws IOException, JMSException {
		AMQBrokerView s = getBrokerView(defaultManagerName);
		if (s == null) {
			return buildServiceUnavailableError();
		}
		// Mode 1 is used whatever the message type, so the download carries the whole body and
		// never a truncated text.
		BrokerMessage info = loadMessage(s, queueType, queueName, messageId, 1);
		if (info == null) {
			return buildError(Response.Status.NOT_FOUND.getStatusCode(), "Could not get message");
		}
		// The file name is "data-" plus the message id, encoded by HeaderUtils for the caller's
		// User-Agent and quoted in Content-Disposition. For example, id "abc" becomes "data-abc"
		// before encoding.
		String encodedFileName = HeaderUtils.encodeHeaderFileName("data-" + messageId, userAgent);
		return Response.ok()
				.header("Content-Type", DOWNLOAD_CONTENT_TYPE)
				.header("Content-Disposition", "attachment;filename=\"" + encodedFileName + "\"")
				.entity(info.getMessageData())
				.build();
	}

	@GET
	@Path("/queues/{qid}/messages/{mid}")
	@Summary("Get message content")
	@Description("Read targeted message in the designated queue")
	@ApiOperation("read_message")
	@Parameters({
		// For bytes messages only mode 1 returns data, so mode 2 yields the headers with no binary
		// body.
		@Parameter(value = "qid", type = Parameter.Type.path, description = "Queue id"),
		@Parameter(value = "mid", type = Parameter.Type.path, description = "Message id"),
		@Parameter(value = CONTENT_MODE_PARAMETER, type = Parameter.Type.query, description = "Return message content (0: no, 1:yes, 2:truncated string if not binary content only)")
	})
	@com.fenlefen.api.annotations.md.ResponseCodes({ @ResponseCode(Response.Status.OK), @ResponseCode(value = Response.Status.INTERNAL_SERVER_ERROR, description = GENERIC_ERROR_DESCRIPTION) })
	@Returns(BrokerMessage.class)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@HTTPExample(value = Response.Status.OK, responseJSONFile = "message.json")
	public Response getQueueMessage(@PathParam("qid") String queueName, @PathParam("mid") String messageId, @QueryParam(CONTENT_MODE_PARAMETER) int getContent)
			throws JMSException, IOException {
		// getContent has no default annotation, so an absent query parameter arrives as 0 and no
		// body is loaded.
		return readMessage(ActiveMQDestination.QUEUE_TYPE, queueName, messageId, getContent);
	}

	@GET
	@Path("/queues/{qid}/messages/{mid}/body")
	@Summary("Get message data")
	@Description("Read data of targeted message in the designated queue")
	@ApiOperation("read_message")
	@Parameters({
		@Parameter(value = "qid", type = Parameter.Type.path, description = "Queue id"),
		@Parameter(value = "mid", type = Parameter.Type.path, description = "Message id")
	})
	@com.fenlefen.api.annotations.md.ResponseCodes({ @ResponseCode(Response.Status.OK), @ResponseCode(value = Response.Status.INTERNAL_SERVER_ERROR, description = GENERIC_ERROR_DESCRIPTION) })
	@Produces({ DOWNLOAD_CONTENT_TYPE, MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public Response getQueueMessageData(@PathParam("qid") String queueName, @PathParam("mid") String messageId, @HeaderParam("User-Agent") @DefaultValue("")String agent)
			throws JMSException, IOException {
		// The User-Agent header defaults to an empty string when absent, before it is used for
		// file-name encoding.
		return readMessageData(ActiveMQDestination.QUEUE_TYPE, queueName, messageId, agent);
	}

	@GET
	@Path("/tempqueues/{qid}/messages/{mid}/")
	@Summary("Get message content")
	@Description("Read targeted message in the designated temporary queue")
	@ApiOperation("read_message")
	@Parameters({
		@Parameter(value = "qid", type = Parameter.Type.path, description = "Queue id"),
		@Parameter(value = "mid", type = Parameter.Type.path, description = "Message id"),
		@Parameter(value = CONTENT_MODE_PARAMETER, type = Parameter.Type.query, description = "Return message content (0: no, 1:yes, 2:truncated string if not binary content only)")
	})
	@com.fenlefen.api.annotations.md.ResponseCodes({ @ResponseCode(Response.Status.OK), @ResponseCode(value = Response.Status.INTERNAL_SERVER_ERROR, description = GENERIC_ERROR_DESCRIPTION) })
	@Returns(BrokerMessage.class)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@HTTPExample(value = Response.Status.OK, responseJSONFile = "message.json")
	public Response getTempQueueMessage(@PathParam("qid") String queueName, @PathParam("mid") String messageId, @QueryParam(CONTENT_MODE_PARAMETER) int getContent)
			throws JMSException, IOException {
		// Reads from a temporary queue with the same content-mode rules as getQueueMessage.
		return readMessage(ActiveMQDestination.TEMP_QUEUE_TYPE, queueName, messageId, getContent);
	}

	@GET
	@Path("/tempqueues/{qid}/messages/{mid}/body")
	@Summary("Get message data")
	@Description("Read data of targeted message in the designated temporary queue")
	@ApiOperation("read_message")
	@Parameters({
		@Parameter(value = "qid", type = Parameter.Type.path, description = "Queue id"),
		@Parameter(value = "mid", type = Parameter.Type.path, description = "Message id")
	})
	@com.fenlefen.api.annotations.md.ResponseCodes({ @ResponseCode(Response.Status.OK), @ResponseCode(value = Response.Status.INTERNAL_SERVER_ERROR, description = GENERIC_ERROR_DESCRIPTION) })
	@Produces({ DOWNLOAD_CONTENT_TYPE, MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public Response getTempQueueMessageData(@PathParam("qid") String queueName, @PathParam("mid") String messageId, @HeaderParam("User-Agent") @DefaultValue("")String agent)
			throws JMSException, IOException {
		// Downloads the body from a temporary queue, with the same full-body loading as the queue
		// download.
		return readMessageData(ActiveMQDestination.TEMP_QUEUE_TYPE, queueName, messageId, agent);
	}

	@GET
	@Path("/topics/{qid}/messages/{mid}")
	@Summary("Get message content")
	@Description("Read targeted message in the designated topic")
	@ApiOperation("read_message")
	@Parameters({
		@Parameter(value = "qid", type = Parameter.Type.path, description = "Topic id"),
		@Parameter(value = "mid", type = Parameter.Type.path, description = "Message id"),
		@Parameter(value = CONTENT_MODE_PARAMETER, type = Parameter.Type.query, description = "Return message content (0: no, 1:yes, 2:truncated string if not binary content only)")
	})
	@com.fenlefen.api.annotations.md.ResponseCodes({ @ResponseCode(Response.Status.OK), @ResponseCode(value = Response.Status.INTERNAL_SERVER_ERROR, description = GENERIC_ERROR_DESCRIPTION) })
	@Returns(BrokerMessage.class)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public Response getTopicMessage(@PathParam("qid") String queueName, @PathParam("mid") String messageId, @QueryParam(CONTENT_MODE_PARAMETER) int getContent) {
		try {
			// Unlike the queue variants, exceptions here are caught and returned as error
			// envelopes.
			return readMessage(ActiveMQDestination.TOPIC_TYPE, queueName, messageId, getContent);
		} catch (Exception e) {
			return buildError(e);
		}
	}

	@GET
	@Path("/topics/{qid}/messages/{mid}/body")
	@Summary("Get message data")
	@Description("Read data of targeted message in the designated topic")
	@ApiOperation("read_message")
	@Parameters({
		@Parameter(value = "qid", type = Parameter.Type.path, description = "Topic id"),
		@Parameter(value = "mid", type = Parameter.Type.path, description = "Message id")
	})
	@com.fenlefen.api.annotations.md.ResponseCodes({ @ResponseCode(Response.Status.OK), @ResponseCode(value = Response.Status.INTERNAL_SERVER_ERROR, description = GENERIC_ERROR_DESCRIPTION) })
	@Produces({ DOWNLOAD_CONTENT_TYPE, MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public Response getTopicMessageData(@PathParam("qid") String queueName, @PathParam("mid") String messageId, @HeaderParam("User-Agent") @DefaultValue("")String agent)
			throws JMSException, IOException {
		// Exceptions from readMessageData are declared and not caught here, as for the queue
		// download.
		return readMessageData(ActiveMQDestination.TOPIC_TYPE, queueName, messageId, agent);
	}

	@POST
	@Path("/queues/{qid}/messages/{mid}/move")
	@Summary("Move message from one queue to another")
	@Description("Move targeted message to the designated queue")
	@ApiOperation("modify_message")
	@Parameters({
		@Parameter(value = "qid", type = Parameter.Type.path, description = "Queue id"),
		@Parameter(value = "mid", type = Parameter.Type.path, description = "Message id"),
		@Parameter(value = PARAM_DESTINATION, type = Parameter.Type.query, description = "Destination queue name")
	})
	@com.fenlefen.api.annotations.md.ResponseCodes({ @ResponseCode(Response.Status.OK), @ResponseCode(value = Response.Status.INTERNAL_SERVER_ERROR, description = GENERIC_ERROR_DESCRIPTION) })
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public Response moveMessageFromQueue(@PathParam("qid") String queueName, @PathParam("mid") String messageId, @QueryParam(PARAM_DESTINATION) String destination) {
		// A false result from moveMessage becomes body code 404 "Could not move message".
		// moveMessage receives only names, with no destination type.
		AMQBrokerView s = getBrokerView(defaultManagerName);
		if (s == null) {
			return buildServiceUnavailableError();
		}
		// A null or empty destination is rejected as body code 404 before the broker view is
		// called.
		if ((destination == null) || destination.isEmpty()) {
			return buildError(Response.Status.NOT_FOUND.getStatusCode(), "Destination not found");
		} else {
			if (!s.moveMessage(queueName, messageId, destination)) {
				return buildError(Response.Status.NOT_FOUND.getStatusCode(), "Could not move message");
			}
			return buildOk("Message moved");
		}
	}

	@POST
	@Path("/queues/{qid}/messages/{mid}/copy")
	@Summary("Copy message from one queue to another")
	@Description("Copy targeted message to the designated queue")
	@ApiOperation("modify_message")
	@Parameters({
		@Parameter(value = "qid", type = Parameter.Type.path, description = "Queue id"),
		@Parameter(value = "mid", type = Parameter.Type.path, description = "Message id"),
		@Parameter(value = PARAM_DESTINATION, type = Parameter.Type.query, description = "Destination queue name")
	})
	@com.fenlefen.api.annotations.md.ResponseCodes({ @ResponseCode(Response.Status.OK), @ResponseCode(value = Response.Status.INTERNAL_SERVER_ERROR, description = GENERIC_ERROR_DESCRIPTION) })
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public Response copyMessageFromQueue(@PathParam("qid") String queueName, @PathParam("mid") String messageId, @QueryParam(PARAM_DESTINATION) String destination) {
		// Validates the destination and maps failures as moveMessageFromQueue does, but calls
		// copyMessage. A false result is reported as body code 404.
		AMQBrokerView s = getBrokerView(defaultManagerName);
		if (s == null) {
			return buildServiceUnavailableError();
		}
		if ((destination == null) || destination.isEmpty()) {
			return buildError(Response.Status.NOT_FOUND.getStatusCode(), "Destination not found");
		} else {
			if (!s.copyMessage(queueName, messageId, destination)) {
				return buildError(Response.Status.NOT_FOUND.getStatusCode(), "Could not move message");
			}
			return buildOk("Message copied");
		}
	}

	/**
	 * Copies properties, JMS headers, message id and size from an ActiveMQ message into the REST
	 * bean. Reply-to is set only when present, and then as the destination's qualified name;
	 * otherwise the bean's reply-to is left as it was. IOException from getProperties passes to
	 * the caller.
	 */
	public static void fillBrokerMessageFromActiveMQMessage(BrokerMessage broker, ActiveMQMessage message) throws IOException {
		broker.setJmsPropertiesFromObjectProperties(message.getProperties());
		broker.setJMSDeliveryMode(message.getJMSDeliveryMode());
		broker.setJMSCorrelationID(message.getJMSCorrelationID());
		broker.setJMSExpiration(message.getJMSExpiration());
		broker.setJMSPriority(message.getJMSPriority());
		broker.setJMSRedelivered(message.getJMSRedelivered());
		broker.setJMSTimestamp(message.getJMSTimestamp());
		broker.setJMSType(message.getJMSType());
		ActiveMQDestination replyTo = message.getReplyTo();
		if (replyTo != null) {
			broker.setJMSReplyTo(replyTo.getQualifiedName());
		}
		broker.setJMSMessageID(message.getJMSMessageID());
		broker.setMessageSize(message.getSize());
	}

	/**
	 * Copies JMS headers from the REST bean onto a JMS message. A delivery mode of 0 counts as
	 * unset and keeps the message's own mode. All other headers are copied as given, including
	 * null strings and zero values. Reply-to, properties and the body are not touched.
	 */
	public static void fillMessageFromBrokerMessage(javax.jms.Message message, BrokerMessage broker) throws JMSException {
		if (broker.getJMSDeliveryMode() != 0) {
			message.setJMSDeliveryMode(broker.getJMSDeliveryMode());
		}
		message.setJMSCorrelationID(broker.getJMSCorrelationID());
		message.setJMSExpiration(broker.getJMSExpiration());
		message.setJMSPriority(broker.getJMSPriority());
		message.setJMSRedelivered(broker.getJMSRedelivered());
		message.setJMSTimestamp(broker.getJMSTimestamp());
		message.setJMSType(broker.getJMSType());
	}

	@PUT
	@Path("/queues/{qid}/messages")
	@Summary("Send message")
	@Description("Send message in the designated queue")
	@ApiOperation("create_message")
	@Parameters({
		@Parameter(value = "qid", type = Parameter.Type.path, description = "Queue id"),
		@Parameter(value = "type", type = Parameter.Type.query, description = "Optional type parameter, if type is set to html then text/plain response compatible with dojo/request/iframe will be returned"),
		@Parameter(value = "message", description = "Message to be sent (body of the request)", dataType = "BrokerMessage.class")
	})
	@com.fenlefen.api.annotations.md.ResponseCodes({ @ResponseCode(Response.Status.OK), @ResponseCode(value = Response.Status.INTERNAL_SERVER_ERROR, description = GENERIC_ERROR_DESCRIPTION) })
	@Returns(MessageInfo.class)
	@Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@HTTPExample(value = Response.Status.OK, requestJSONFile = "put_message_request.json", responseJSONFile = "put_message_response.json")
	public Response putQueueMessage(@PathParam("qid") String queueName, @QueryParam("type") String type, BrokerMessage message) throws Exception {
		// Sends a BrokerMessage to a queue and summarises the sent message as a MessageInfo. The
		// result is returned as JSON or XML, or wrapped in an HTML page when type is "html".
		AMQBrokerView s = getBrokerView(defaultManagerName);
		if (s == null) {
			return buildServiceUnavailableError();
		}
		ActiveMQMessage mqMessage;
		try {
			// Throwable, not only Exception, is caught, so errors raised while sending also end up
			// in the error envelope.
			mqMessage = s.sendMessage(ActiveMQDestination.QUEUE_TYPE, queueName, message);
		} catch (Throwable e) {
			return buildError(e);
		}
		// A null result from sendMessage is reported as body code 500 "Failed to send message".
		if (mqMessage == null) {
			return buildError(500, "Failed to send message");
		} else {
			MessageInfo mInfo = messageToMessageInfo(mqMessage);
			// With type "html", the MessageInfo is serialized to JSON, HTML-escaped and placed
			// inside a textarea of a text/html page. The escaping keeps quotes and angle brackets
			// from ending the textarea early. For example, the JSON text {"a":"b"} is embedded as
			// {&quot;a&quot;:&quot;b&quot;}.
			if ("html".equals(type)) {
				// A fresh ObjectMapper serializes this one value, independent of the providers
				// JAX-RS uses for the normal JSON response.
				ObjectMapper mapper = new ObjectMapper();
				StringWriter sw = new StringWriter();
				mapper.writeValue(sw, mInfo);
				String responseString = "<html><body><textarea>" + StringEscapeUtils.escapeHtml(sw.toString()) + "</textarea></body></html>";
				return Response.ok().type("text/html").entity(responseString).build();
			} else {
				return Response.ok().entity(mInfo).build();
			}
		}
	}

	@SuppressWarnings("resource")
	@POST
	@Path("/queues/{qid}/messages")
	@Summary("Send message")
	@Description("Send message in the designated queue")
	@ApiOperation("create_message")
	@Parameters({
		// Besides the fields listed here, the method also reads jmsexpiration, jmsredelivered and
		// jmstimestamp form fields.
		@Parameter(value = "qid", type = Parameter.Type.path, description = "Queue id"),
		@Parameter(value = "type", type = Parameter.Type.query, description = "Optional type parameter, if type is set to html then text/plain response compatible with dojo/request/iframe will be returned"),
		@Parameter(value = PARAM_MESSAGE_TYPE, description = "Message type: BINARY or TEXT", dataType = "body.form-data:String"),
		@Parameter(value = PARAM_MESSAGE_DATA, description = "Message content", dataType = "body.form-data:String"),
		@Parameter(value = PARAM_JMS_REPLY_TO, description = "JMS ReplyTo", dataType = "body.form-data:String"),
		@Parameter(value = PARAM_JMS_DELIVERY_MODE, description = "JMS DeliveryMode", dataType = "body.form-data:int"),
		@Parameter(value = PARAM_JMS_CORRELATION_ID, description = "JMS CorrelationID", dataType = "body.form-data:String"),
		@Parameter(value = PARAM_JMS_PRIORITY, description = "JMS Priority", dataType = "body.form-data:int"),
		@Parameter(value = PARAM_JMS_TYPE, description = "JMS Type", dataType = "body.form-data:String"),
		@Parameter(value = PARAM_PROPERTY_NAMES, description = "JMS property name", dataType = "body.form-data:String", type = Parameter.Type.form, multiple = true, required = false),
		@Parameter(value = PARAM_PROPERTY_VALUES, description = "JMS property value", dataType = "body.form-data:String", type = Parameter.Type.form, multiple = true, required = false)
	})
	@com.fenlefen.api.annotations.md.ResponseCodes({ @ResponseCode(Response.Status.OK), @ResponseCode(value = Response.Status.INTERNAL_SERVER_ERROR, description = GENERIC_ERROR_DESCRIPTION) })
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public Response postQueueMessage(@PathParam("qid") String queueName,
			@QueryParam("type") String type,
			@FormDataParam(PARAM_MESSAGE_TYPE) @DefaultValue("BINARY") BrokerMessageType messageType,
			@FormDataParam(PARAM_MESSAGE_DATA) @DefaultValue("") InputStream messageData,
			@FormDataParam(PARAM_JMS_REPLY_TO) @DefaultValue("") String jmsReplyTo,
			@FormDataParam(PARAM_JMS_DELIVERY_MODE) @DefaultValue("0") int jmsDeliveryMode,
			@FormDataParam(PARAM_JMS_CORRELATION_ID) @DefaultValue("") String jmsCorrelationID,
			@FormDataParam(PARAM_JMS_EXPIRATION) @DefaultValue("0") long jmsExpiration,
			@FormDataParam(PARAM_JMS_PRIORITY) @DefaultValue("0") int jmsPriority,
			@FormDataParam(PARAM_JMS_REDELIVERED) @DefaultValue("false") boolean jmsRedelivered,
			@FormDataParam(PARAM_JMS_TIMESTAMP) @DefaultValue("0") long jmsTimestamp,
			@FormDataParam(PARAM_JMS_TYPE) @DefaultValue("") String jmsType,
			@FormDataParam(PARAM_PROPERTY_NAMES) @DefaultValue("") List<FormDataBodyPart> jmsPropertyName,
			@FormDataParam(PARAM_PROPERTY_VALUES) @DefaultValue("") List<FormDataBodyPart> jmsPropertyValue) throws Exception {
		// Assembles a BrokerMessage from multipart fields and hands it to putQueueMessage, which
		// shares sending, error mapping and html wrapping with the PUT endpoint. Absent fields
		// take their defaults: BINARY type, empty strings, zero numbers and false.
		BrokerMessage message = new BrokerMessage();
		message.setMessageType(messageType);
		message.setJMSReplyTo(jmsReplyTo);
		message.setJMSDeliveryMode(jmsDeliveryMode);
		message.setJMSCorrelationID(jmsCorrelationID);
		message.setJMSExpiration(jmsExpiration);
		message.setJMSPriority(jmsPriority);
		message.setJMSRedelivered(jmsRedelivered);
		message.setJMSTimestamp(jmsTimestamp);
		message.setJMSType(jmsType);
		Map<String, String> jmsProperties = new HashMap<String, String>();
		// Names and values are paired by position. Missing values become null, surplus values are
		// ignored, and a repeated name keeps its last value. Example: names a, b, a with values 1,
		// 2, 3 give {a=3, b=2}, and names a, b with the single value 1 give {a=1, b=null}.
		if (jmsPropertyName != null) {
			Iterator<FormDataBodyPart> values = ((jmsPropertyValue != null) ? jmsPropertyValue.iterator() : null);
			for (FormDataBodyPart part: jmsPropertyName) {
				// Each form part's value is read as a String, so property values are always stored
				// as strings.
				String name = part.getValueAs(String.class);
				String value;
				if ((values != null) && values.hasNext()) {
					value = values.next().getValueAs(String.class);
				} else {
					value = null;
				}
				jmsProperties.put(name, value);
			}
		}
		message.setJMSProperties(jmsProperties);
		// TEXT bodies are decoded with the JVM default charset; every other type keeps the raw
		// bytes. The stream is read fully here but not closed by this method.
		switch (messageType) {
		case TEXT:
			message.setMessageData(IOUtils.toString(messageData, Charset.defaultCharset()));
			break;
		default:
			message.setMessageData(IOUtils.toByteArray(messageData));
			break;
		}
		// The query type is forwarded, so type=html also applies to multipart sends.
		return putQueueMessage(queueName, type, message);
	}

	@PUT
	@Path("/topics/{qid}/messages")
	@Summary("Send message")
	@Description("Send message in the designated topic")
	@ApiOperation("create_message")
	@Parameters({
		@Parameter(value = "qid", type = Parameter.Type.path, description = "Topic id"),
		@Parameter(value = "type", type = Parameter.Type.query, description = "Optional type parameter, if type is set to html then text/plain response compatible with dojo/request/iframe will be returned"),
		@Parameter(value = "message", description = "Message to be sent (body of the request)", dataType = "BrokerMessage.class")
	})
	@com.fenlefen.api.annotations.md.ResponseCodes({ @ResponseCode(Response.Status.OK), @ResponseCode(value = Response.Status.INTERNAL_SERVER_ERROR, description = GENERIC_ERROR_DESCRIPTION) })
	@Returns(MessageInfo.class)
	@Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@HTTPExample(value = Response.Status.OK, requestJSONFile = "put_message_request.json", responseJSONFile = "put_message_response.json")
	public Response putTopicMessage(@PathParam("qid") String queueName, @QueryParam("type") String type, BrokerMessage message) throws Exception {
		AMQBrokerView s = getBrokerView(defaultManagerName);
		if (s == null) {
			return buildServiceUnavailableError();
		}
		// Unlike putQueueMessage, sendMessage is not wrapped in a try, so its exceptions leave the
		// method.
		ActiveMQMessage mqMessage = s.sendMessage(ActiveMQDestination.TOPIC_TYPE, queueName, message);
		if (mqMessage == null) {
			return buildError(500, "Failed to send message");
		} else {
			MessageInfo mInfo = messageToMessageInfo(mqMessage);
			// Uses the same html wrapping as putQueueMessage, escaping the Jackson JSON into a
			// textarea.
			if ("html".equals(type)) {
				ObjectMapper mapper = new ObjectMapper();
				StringWriter sw = new StringWriter();
				mapper.writeValue(sw, mInfo);
				String responseString = "<html><body><textarea>" + StringEscapeUtils.escapeHtml(sw.toString()) + "</textarea></body></html>";
				return Response.ok().type("text/html").entity(responseString).build();
			} else {
				return Response.ok().entity(mInfo).build();
			}
		}
	}

	@SuppressWarnings("resource")
	@POST
	@Path("/topics/{qid}/messages")
	@Summary("Send message")
	@Description("Send message in the designated topic")
	@ApiOperation("create_message")
	@Parameters({
		@Parameter(value = "qid", type = Parameter.Type.path, description = "Topic id"),
		@Parameter(value = "type", type = Parameter.Type.query, description = "Optional type parameter, if type is set to html then text/plain response compatible with dojo/request/iframe will be returned"),
		@Parameter(value = PARAM_MESSAGE_TYPE, description = "Message type: BINARY or TEXT", dataType = "body.form-data:String"),
		@Parameter(value = PARAM_MESSAGE_DATA, description = "Message content", dataType = "body.form-data:String"),
		@Parameter(value = PARAM_JMS_REPLY_TO, description = "JMS ReplyTo", dataType = "body.form-data:String"),
		@Parameter(value = PARAM_JMS_DELIVERY_MODE, description = "JMS DeliveryMode", dataType = "body.form-data:int"),
		@Parameter(value = PARAM_JMS_CORRELATION_ID, description = "JMS CorrelationID", dataType = "body.form-data:String"),
		@Parameter(value = PARAM_JMS_PRIORITY, description = "JMS Priority", dataType = "body.form-data:int"),
		@Parameter(value = PARAM_JMS_TYPE, description = "JMS Type", dataType = "body.form-data:String"),
		@Parameter(value = PARAM_PROPERTY_NAMES, description = "JMS property name", dataType = "body.form-data:String", type = Parameter.Type.form, multiple = true, required = false),
		@Parameter(value = PARAM_PROPERTY_VALUES, description = "JMS property value", dataType = "body.form-data:String", type = Parameter.Type.form, multiple = true, required = false)
	})
	@com.fenlefen.api.annotations.md.ResponseCodes({ @ResponseCode(Response.Status.OK), @ResponseCode(value = Response.Status.INTERNAL_SERVER_ERROR, description = GENERIC_ERROR_DESCRIPTION) })
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public Response postTopicMessage(@PathParam("qid") String queueName,
			@QueryParam("type") String type,
			@FormDataParam(PARAM_MESSAGE_TYPE) @DefaultValue("BINARY") BrokerMessageType messageType,
			@FormDataParam(PARAM_MESSAGE_DATA) @DefaultValue("") InputStream messageData,
			@FormDataParam(PARAM_JMS_REPLY_TO) @DefaultValue("") String jmsReplyTo,
			@FormDataParam(PARAM_JMS_DELIVERY_MODE) @DefaultValue("0") int jmsDeliveryMode,
			@FormDataParam(PARAM_JMS_CORRELATION_ID) @DefaultValue("") String jmsCorrelationID,
			@FormDataParam(PARAM_JMS_EXPIRATION) @DefaultValue("0") long jmsExpiration,
			@FormDataParam(PARAM_JMS_PRIORITY) @DefaultValue("0") int jmsPriority,
			@FormDataParam(PARAM_JMS_REDELIVERED) @DefaultValue("false") boolean jmsRedelivered,
			@FormDataParam(PARAM_JMS_TIMESTAMP) @DefaultValue("0") long jmsTimestamp,
			@FormDataParam(PARAM_JMS_TYPE) @DefaultValue("") String jmsType,
			@FormDataParam(PARAM_PROPERTY_NAMES) @DefaultValue("") List<FormDataBodyPart> jmsPropertyName,
			@FormDataParam(PARAM_PROPERTY_VALUES) @DefaultValue("") List<FormDataBodyPart> jmsPropertyValue) throws Exception {
		// Assembles the message with the same defaults as postQueueMessage, then ends in
		// putTopicMessage instead.
		BrokerMessage message = new BrokerMessage();
		message.setMessageType(messageType);
		message.setJMSReplyTo(jmsReplyTo);
		message.setJMSDeliveryMode(jmsDeliveryMode);
		message.setJMSCorrelationID(jmsCorrelationID);
		message.setJMSExpiration(jmsExpiration);
		message.setJMSPriority(jmsPriority);
		message.setJMSRedelivered(jmsRedelivered);
		message.setJMSTimestamp(jmsTimestamp);
		message.setJMSType(jmsType);
		Map<String, String> jmsProperties = new HashMap<String, String>();
		if (jmsPropertyName != null) {
			// Pairs property names and values by position, with the same null and last-wins rules
			// as the queue variant.
			Iterator<FormDataBodyPart> values = ((jmsPropertyValue != null) ? jmsPropertyValue.iterator() : null);
			for (FormDataBodyPart part: jmsPropertyName) {
				String name = part.getValueAs(String.class);
				String value;
				if ((values != null) && values.hasNext()) {
					value = values.next().getValueAs(String.class);
				} else {
					value = null;
				}
				jmsProperties.put(name, value);
			}
		}
		message.setJMSProperties(jmsProperties);
		switch (messageType) {
		case TEXT:
			// TEXT bodies are decoded with the JVM default charset here as well; other types keep
			// raw bytes.
			message.setMessageData(IOUtils.toString(messageData, Charset.defaultCharset()));
			break;
		default:
			message.setMessageData(IOUtils.toByteArray(messageData));
			break;
		}
		return putTopicMessage(queueName, type, message);
	}

	@POST
	@Path("/subscribers")
	@Summary("Create subscriber")
	@Description("Create new durable subscription")
	@ApiOperation("create_subscriber")
	@Parameters({
		@Parameter(value = SUBSCRIPTION_CLIENTID, description = "Subscriber client id"),
		@Parameter(value = SUBSCRIPTION_SUBSCRIBERNAME, description = "Subscription name"),
		@Parameter(value = SUBSCRIPTION_DESTINATION, description = "Subscription destination"),
		@Parameter(value = SUBSCRIPTION_SELECTOR, description = "Subscription JMS selector")
	})
	@com.fenlefen.api.annotations.md.ResponseCodes({ @ResponseCode(Response.Status.OK), @ResponseCode(value = Response.Status.INTERNAL_SERVER_ERROR, description = GENERIC_ERROR_DESCRIPTION) })
	@Consumes({ MediaType.APPLICATION_FORM_URLENCODED, MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@HTTPExample(value = Response.Status.NO_CONTENT, requestJSONFile = "post_subscribers_request.json", responseJSON = "{}")
	public Response createSubscriber(SubscriberInfo subscriber) {
		// Only the client id, subscriber name, destination and selector of the posted bean are
		// forwarded, in a new SubscriberInfo with false as its last argument. A false result and
		// any exception both become body code 500, with the exception's message appended for the
		// latter.
		AMQBrokerView s = getBrokerView(defaultManagerName);
		if (s == null) {
			return buildServiceUnavailableError();
		}
		try {
			if (!s.createDurableSubscription(new SubscriberInfo(subscriber.getClientId(), subscriber.getSubscriberName(),
					subscriber.getDestination(), subscriber.getSelector(), false))) {
				return buildError(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), "Could not create subscriber");
			}
		} catch (Exception e) {
			return buildError(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), "Unable to create subscriber: " + e.getMessage());
		}
		return buildOk("Subscriber created");
	}

	@DELETE
	@Path("/subscribers")
	@Summary("Delete subscriber")
	@Description("Delete durable subscription")
	@ApiOperation("delete_subscriber")
	@Parameters({
		@Parameter(value = SUBSCRIPTION_SUBSCRIBERNAME, description = "Subscription name"),
		@Parameter(value = SUBSCRIPTION_CLIENTID, description = "Subscriber client id")
	})
	@com.fenlefen.api.annotations.md.ResponseCodes({ @ResponseCode(Response.Status.OK), @ResponseCode(value = Response.Status.INTERNAL_SERVER_ERROR, description = GENERIC_ERROR_DESCRIPTION) })
	@Consumes({ MediaType.APPLICATION_FORM_URLENCODED, MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public Response deleteSubscriber(@QueryParam(SUBSCRIPTION_CLIENTID) String clientId, @QueryParam(SUBSCRIPTION_SUBSCRIBERNAME) String subscriberName) {
		AMQBrokerView s = getBrokerView(defaultManagerName);
		if (s == null) {
			return buildServiceUnavailableError();
		}
		try {
			// Failure is signalled only by exceptions, which become body code 500 with the
			// message. Otherwise "Subscriber removed" is reported, since no result is checked.
			s.deleteDurableSubscription(clientId, subscriberName);
		} catch (Exception e) {
			return buildError(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), "Unable to delete subscriber: " + e.getMessage());
		}
		return buildOk("Subscriber removed");
	}

	@GET
	@Path("/subscribers")
	@Summary("List subscriber")
	@Description("list existing durable subscriber")
	@ApiOperation("read_subscriber")
	@com.fenlefen.api.annotations.md.ResponseCodes({ @ResponseCode(Response.Status.OK), @ResponseCode(value = Response.Status.INTERNAL_SERVER_ERROR, description = GENERIC_ERROR_DESCRIPTION) })
	@Returns(value = SubscriberInfo.class, isArray = true)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@HTTPExample(value = Response.Status.OK, responseJSONFile = "subscribers.json")
	public Response listSubscriber() {
		AMQBrokerView s = getBrokerView(defaultManagerName);
		if (s == null) {
			return buildServiceUnavailableError();
		}
		// The broker view's durable subscriptions are wrapped as returned, with no not-found case.
		return Response.ok().entity(new SubscribersContainer(s.getDurableSubscriptions())).build();
	}

	@GET
	@Path("/connections/{cid}")
	@Summary("Get connection info")
	@Description("Get details of active connection")
	@ApiOperation("read_connection")
	@Parameters({
		@Parameter(value = "id", type = Parameter.Type.path, description = "Connection client id")
	})
	@com.fenlefen.api.annotations.md.ResponseCodes({ @ResponseCode(Response.Status.OK), @ResponseCode(value = Response.Status.INTERNAL_SERVER_ERROR, description = GENERIC_ERROR_DESCRIPTION) })
	@Returns(isArray = false, value = ConnectionInfo.class)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@HTTPExample(value = Response.Status.OK, responseJSONFile = "connection.json")
	public Response getConnection(@PathParam("cid") String connectionClientId) {
		AMQBrokerView s = getBrokerView(defaultManagerName);
		if (s == null) {
			return buildServiceUnavailableError();
		}
		ConnectionInfo connectionInfo = s.getConnection(connectionClientId);
		// A null ConnectionInfo for the client id becomes body code 404 "Connection not found".
		if (connectionInfo == null) {
			return buildError(404, "Connection not found");
		}
		return Response.ok().entity(connectionInfo).build();
	}

	@GET
	@Path("/statistics")
	@Summary("Get statistics")
	@Description("Get all statistics for all queues and topics")
	@ApiOperation("read_statistics")
	@com.fenlefen.api.annotations.md.ResponseCodes({ @ResponseCode(Response.Status.OK), @ResponseCode(value = Response.Status.INTERNAL_SERVER_ERROR, description = GENERIC_ERROR_DESCRIPTION) })
	@Returns(StatisticsContainer.class)
	@Produces(MediaType.APPLICATION_JSON)
	@HTTPExample(value = Response.Status.OK, responseJSONFile = "statistics.json")
	public Response getStatistics() {
		// Maps each destination's qualified name to its statistics after passing type 0 to
		// getDestinationMap. Only CountStatisticImpl entries are kept, with counts rendered as
		// decimal strings. Example: a count statistic whose count is 42 appears under its name as
		// "42".
		AMQBrokerView s = getBrokerView(defaultManagerName);
		if (s == null) {
			return buildServiceUnavailableError();
		}
		Map<ActiveMQDestination, Destination> dests = s.getDestinationMap((byte) 0);
		HashMap<String, HashMap<String, String>> statistics = new HashMap<String, HashMap<String, String>>();
		for (Entry<ActiveMQDestination, Destination> entry: dests.entrySet()) {
			Destination value = entry.getValue();
			HashMap<String, String> statistic = new HashMap<String, String>();
			for (Statistic stat: value.getDestinationStatistics().getStatistics()) {
				// Statistics of any other kind, such as time statistics, are left out of the
				// result.
				if (stat instanceof CountStatisticImpl) {
					statistic.put(stat.getName(), Long.toString(((CountStatisticImpl) stat).getCount()));
				}
			}
			// Entries are keyed by qualified name, so a later destination with an equal name would
			// replace an earlier one in the map.
			statistics.put(entry.getKey().getQualifiedName(), statistic);
		}
		// This endpoint produces JSON only, while the others also offer XML.
		return Response.ok().entity(new StatisticsContainer(statistics)).build();
	}
}
