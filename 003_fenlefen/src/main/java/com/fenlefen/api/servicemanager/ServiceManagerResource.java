/*
 * Exposes a JAX-RS REST interface, rooted at /servicemanager, over static ServiceManager
 * operations for workspaces, deployment, API services, their listeners, tags and monitoring,
 * transports, service templates with step instructions, and policy packages. Most endpoints read
 * the caller from the authentication.subject.id request header through getUser, check their own
 * required parameters, and call one ServiceManager method. The result is either wrapped in an
 * ApiResponse or answered with a bare 200. Most endpoints handle failures the same way: a
 * WebApplicationException is rethrown unchanged, and any other Throwable is logged with
 * Trace.error and replaced by a MethodFailedException naming the path and HTTP method. The root
 * and workspace endpoints share getRoot, which picks the response media type from the runtime
 * class of the root object.
 */
package com.fenlefen.api.servicemanager;

import com.sun.jersey.spi.resource.Singleton;
import com.fenlefen.api.ApiOperation;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.configuration.model.DeploymentResult;
import com.fenlefen.api.servicemanager.exceptions.MethodFailedException;
import com.fenlefen.api.servicemanager.exceptions.MissingParameterException;
import com.fenlefen.api.servicemanager.model.EditURLList;
import com.fenlefen.api.servicemanager.model.HTTPListener;
import com.fenlefen.api.servicemanager.model.Monitoring;
import com.fenlefen.api.servicemanager.model.PolicyPackage;
import com.fenlefen.api.servicemanager.model.Service;
import com.fenlefen.api.servicemanager.model.ServiceManager;
import com.fenlefen.api.servicemanager.model.ServiceTemplate;
import com.fenlefen.api.servicemanager.model.StepInstruction;
import com.fenlefen.api.servicemanager.model.Tag;
import com.fenlefen.api.servicemanager.model.Transport;
import com.fenlefen.api.servicemanager.model.TransportType;
import com.fenlefen.api.servicemanager.model.ValueList;
import com.fenlefen.trace.Trace;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HttpMethod;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("/servicemanager")
@Singleton
@ApiOperation("servicemanager")
public class ServiceManagerResource {
	private static ServiceManagerResource onlyInstance;

	/**
	 * Returns null until the constructor has run at least once, since the constructor is the only
	 * code that assigns the static field.
	 */
	public static ServiceManagerResource getInstance() {
		return ServiceManagerResource.onlyInstance;
	}

	/**
	 * Bare subtypes, kept without the application/ prefix so getRoot can pass them to the
	 * two-argument MediaType(type, subtype) constructor. The MEDIA_TYPE_ constants below build the
	 * full strings from them.
	 */
	private static final String SM_V1 = "fenlefen.sm.1+json";
	private static final String SM_GATEWAYS_V1 = "fenlefen.sm.gateways.1+json";
	private static final String SM_EDIT_URL_LIST_V1 = "fenlefen.sm.editurllist.1+json";
	private static final String SM_SERVICE_V1 = "fenlefen.sm.service.1+json";
	private static final String SM_LISTENERTYPES_V1 = "fenlefen.sm.listenertypes.1+json";
	private static final String SM_LISTENERS_V1 = "fenlefen.sm.listeners.1+json";
	private static final String SM_HTTPLISTENER_V1 = "fenlefen.sm.httplistener.1+json";
	private static final String SM_TAG_V1 = "fenlefen.sm.tag.1+json";
	private static final String SM_PARAMETER_V1 = "fenlefen.sm.parameter.1+json";
	private static final String SM_PPS_V1 = "fenlefen.sm.policypackages.1+json";
	private static final String SM_SERVICETEMPLATE_V1 = "fenlefen.sm.servicetemplate.1+json";
	private static final String SM_STEP_INSTRUCTION_V1 = "fenlefen.sm.stepinstruction.1+json";
	private static final String SM_MONITORING_V1 = "fenlefen.sm.monitoring.1+json";

	private static final String MEDIA_TYPE_APPLICATION = "application";

	private static final String MEDIA_TYPE_VALUES = MEDIA_TYPE_APPLICATION + "/fenlefen.sm.values.1+json";
	private static final String MEDIA_TYPE_SM_V1 = MEDIA_TYPE_APPLICATION + "/" + SM_V1;
	private static final String MEDIA_TYPE_PPS_V1 = MEDIA_TYPE_APPLICATION + "/" + SM_PPS_V1;
	private static final String MEDIA_TYPE_GATEWAYS_V1 = MEDIA_TYPE_APPLICATION + "/" + SM_GATEWAYS_V1;
	private static final String MEDIA_TYPE_EDITURLLIST_V1 = MEDIA_TYPE_APPLICATION + "/" + SM_EDIT_URL_LIST_V1;
	private static final String MEDIA_TYPE_SERVICE_V1 = MEDIA_TYPE_APPLICATION + "/" + SM_SERVICE_V1;
	private static final String MEDIA_TYPE_TRANSPORTS_V1 = MEDIA_TYPE_APPLICATION + "/" + SM_LISTENERS_V1;
	private static final String MEDIA_TYPE_HTTPLISTENER_V1 = MEDIA_TYPE_APPLICATION + "/" + SM_HTTPLISTENER_V1;
	private static final String MEDIA_TYPE_TRANSPORTTYPES_V1 = MEDIA_TYPE_APPLICATION + "/" + SM_LISTENERTYPES_V1;
	private static final String MEDIA_TYPE_TAG_V1 = MEDIA_TYPE_APPLICATION + "/" + SM_TAG_V1;
	private static final String MEDIA_TYPE_PARAMETER_V1 = MEDIA_TYPE_APPLICATION + "/" + SM_PARAMETER_V1;
	private static final String MEDIA_TYPE_SERVICETEMPLATE_V1 = MEDIA_TYPE_APPLICATION + "/" + SM_SERVICETEMPLATE_V1;
	private static final String MEDIA_TYPE_STEP_INSTRUCTION_V1 = MEDIA_TYPE_APPLICATION + "/" + SM_STEP_INSTRUCTION_V1;
	private static final String MEDIA_TYPE_MONITORING_V1 = MEDIA_TYPE_APPLICATION + "/" + SM_MONITORING_V1;

	/**
	 * Publishes this instance through the static field on every construction, so getInstance
	 * returns the latest one.
	 */
	public ServiceManagerResource() {
		ServiceManagerResource.onlyInstance = this;
	}

	@Path("/")
	@GET
	@Produces({ MEDIA_TYPE_GATEWAYS_V1, MEDIA_TYPE_EDITURLLIST_V1 })
	@ApiOperation("read")
	public Response getRoot(@Context UriInfo uriInfo, @Context HttpHeaders headers) {
		// Every Throwable here, including a WebApplicationException, is logged and becomes a
		// MethodFailedException. There is no separate rethrow branch as in most endpoints below.
		try {
			return getRoot(getUser(headers), uriInfo.getAbsolutePath());
		} catch (Throwable e) {
			String path = "/";
			Trace.error("Resource '" + path + "' failed. Method: " + HttpMethod.GET + ". Reason: ", e);
			throw new MethodFailedException(path, HttpMethod.GET, e.getMessage());
		}
	}

	/**
	 * Deploys the caller's workspace to one gateway in one group, with an optional comment, and
	 * returns the DeploymentResult wrapped in an ApiResponse.
	 */
	@Path("/deploy")
	@POST
	@Produces({ MEDIA_TYPE_GATEWAYS_V1, MEDIA_TYPE_EDITURLLIST_V1 })
	@ApiOperation("modify")
	public ApiResponse<DeploymentResult> deployWorkspace(@Context HttpHeaders headers, @Context UriInfo uriInfo,
			@QueryParam("groupID") String groupID, @QueryParam("gatewayID") String gatewayID,
			@QueryParam("comment") String comment) {

		// Validated before the try block, so a missing groupID or gatewayID is thrown directly and
		// is not logged by Trace.error.
		checkTarget(groupID, gatewayID);

		try {
			return new ApiResponse<DeploymentResult>(
					ServiceManager.deployWorkspace(groupID, gatewayID, comment, getUser(headers), headers));
		} catch (WebApplicationException wae) {
			throw wae;
		} catch (Throwable e) {
			String path = "/deploy";
			Trace.error("Resource '" + path + "' failed. Method: " + HttpMethod.POST + ". Reason: ", e);
			throw new MethodFailedException(path, HttpMethod.POST, e.getMessage());
		}
	}

	/**
	 * Creates a workspace for the caller against the given group and gateway. It then answers with
	 * the same root view as GET /, so the client sees the new state in one round trip.
	 */
	@Path("/workspace")
	@POST
	@Produces(MEDIA_TYPE_SM_V1)
	public Response createWorkspace(@Context UriInfo uriInfo, @Context HttpHeaders headers,
			@QueryParam("groupID") String groupID, @QueryParam("gatewayID") String gatewayID,
			@QueryParam("passphrase") @DefaultValue("") String passphrase) {
		checkTarget(groupID, gatewayID);

		try {
			// passphrase is an empty string rather than null when the query omits it, because of
			// @DefaultValue(""). The headers are passed through as well.
			ServiceManager.createWorkspace(groupID, gatewayID, getUser(headers), passphrase, headers);
			// getUser runs again here and reads the same request header, so both calls resolve the
			// same user.
			return getRoot(getUser(headers), uriInfo.getAbsolutePath());
		} catch (WebApplicationException wae) {
			throw wae;
		} catch (Throwable e) {
			String path = "/workspace";
			Trace.error("Resource '" + path + "' failed. Method: " + HttpMethod.POST + ". Reason: ", e);
			throw new MethodFailedException(path, HttpMethod.POST, "Failed to create workspace. " + e.getMessage());
		}
	}

	/**
	 * Discards the caller's workspace and returns the refreshed root view through getRoot.
	 */
	@Path("/workspace")
	@DELETE
	public Response deleteWorkspace(@Context UriInfo uriInfo, @Context HttpHeaders headers) {
		try {
			// No WebApplicationException branch here, so any failure, including one from getRoot,
			// is logged and reported as a MethodFailedException.
			ServiceManager.deleteWorkspace(getUser(headers));
			return getRoot(getUser(headers), uriInfo.getAbsolutePath());
		} catch (Throwable e) {
			String path = "/workspace";
			Trace.error("Resource '" + path + "' failed. Method: " + HttpMethod.DELETE + ". Reason: ", e);
			throw new MethodFailedException(path, HttpMethod.DELETE, "Failed to discard workspace. " + e.getMessage());
		}
	}

	/**
	 * Lists the caller's API services.
	 */
	@Path("/services")
	@GET
	@Produces(MEDIA_TYPE_SM_V1)
	@ApiOperation("read")
	public ApiResponse<Collection<Service>> getServices(@Context HttpHeaders headers) {
		try {
			return new ApiResponse<Collection<Service>>(ServiceManager.getServices(getUser(headers)));
		} catch (WebApplicationException wae) {
			throw wae;
		} catch (Throwable e) {
			String path = "/services";
			Trace.error("Resource '" + path + "' failed. Method: " + HttpMethod.GET + ". Reason: ", e);
			throw new MethodFailedException(path, HttpMethod.GET,
					"Failed to retrieve list of API Services. " + e.getMessage());
		}
	}

	/**
	 * Returns the tags used across the caller's services, as plain strings.
	 */
	@Path("/services/tags")
	@GET
	@Produces(MEDIA_TYPE_SM_V1)
	@ApiOperation("read")
	public ApiResponse<Collection<String>> getServicesTags(@Context HttpHeaders headers) {
		try {
			return new ApiResponse<Collection<String>>(ServiceManager.getServiceTags(getUser(headers)));
		} catch (WebApplicationException wae) {
			throw wae;
		} catch (Throwable e) {
			String path = "/services/tags";
			Trace.error("Resource '" + path + "' failed. Method: " + HttpMethod.GET + ". Reason: ", e);
			throw new MethodFailedException(path, HttpMethod.GET, "Failed to retrieve list of tags. " + e.getMessage());
		}
	}

	/**
	 * Creates services in one of two ways: from a WSDL URL, which may yield several services, or
	 * as a single REST service from a name and destination URL. There is no try block, so any
	 * exception from ServiceManager propagates without being logged or wrapped.
	 */
	@Path("/services")
	@POST
	@Produces(MEDIA_TYPE_SM_V1)
	@ApiOperation("modify")
	public ApiResponse<Collection<Service>> createService(@QueryParam("wsdlURL") String wsdlURL,
			@QueryParam("name") String name, @QueryParam("destinationURL") String destinationURL,
			@Context HttpHeaders headers) {
		// wsdlURL wins whenever it is non-empty. With wsdlURL=x&name=a&destinationURL=b, only the
		// WSDL branch runs and name and destinationURL are ignored.
		if (!empty(wsdlURL))
			return new ApiResponse<Collection<Service>>(ServiceManager.createWSDLServices(getUser(headers), wsdlURL));
		else if (!empty(name) && !empty(destinationURL)) {
			// The single REST service goes into a list so both branches return the same Collection
			// type.
			List<Service> svcs = new ArrayList<>();
			svcs.add(ServiceManager.createRESTService(getUser(headers), name, destinationURL));
			return new ApiResponse<Collection<Service>>(svcs);
		} else {
			// Reached when wsdlURL is null or empty and either name or destinationURL is null or
			// empty.
			String path = "/services";
			String msg = "Failed to create API Service. No service creation parameters were specified.";
			throw new MethodFailedException(path, HttpMethod.POST, msg);
		}
	}

	/**
	 * Fetches one service by id for the caller.
	 */
	@Path("/services/{id}")
	@GET
	@Produces(MEDIA_TYPE_SM_V1)
	@ApiOperation("read")
	public ApiResponse<Service> getService(@Context HttpHeaders headers, @PathParam("id") String id) {
		try {
			return new ApiResponse<Service>(ServiceManager.getService(getUser(headers), id));
		} catch (WebApplicationException wae) {
			throw wae;
		} catch (Throwable e) {
			String path = "/services/" + id;
			Trace.error("Resource '" + path + "' failed. Method: " + HttpMethod.GET + ". Reason: ", e);
			throw new MethodFailedException(path, HttpMethod.GET,
					"Failed to retrieve API Service '" + id + "'. " + e.getMessage());
		}
	}

	/**
	 * A POST on an existing service id clones it under a new name. The name must be present and
	 * non-empty.
	 */
	@Path("/services/{id}")
	@POST
	@Produces(MEDIA_TYPE_SM_V1)
	@ApiOperation("modify")
	public ApiResponse<Service> cloneService(@Context HttpHeaders headers, @PathParam("id") String id,
			@QueryParam("name") String name) {
		// Checked before the try block, so the MissingParameterException escapes without logging
		// or wrapping.
		if (null == name || name.isEmpty()) {
			throw new MissingParameterException("name");
		}

		try {
			return new ApiResponse<Service>(ServiceManager.cloneService(getUser(headers), id, name));
		} catch (WebApplicationException wae) {
			throw wae;
		} catch (Throwable e) {
			String path = "/services/" + id;
			Trace.error("Resource '" + path + "' failed. Method: " + HttpMethod.POST + ". Reason: ", e);
			throw new MethodFailedException(path, HttpMethod.POST,
					"Failed to clone API Service '" + id + "'. " + e.getMessage());
		}
	}

	/**
	 * Partial update: each of name, enabled and destinationURL may be left out of the query, and
	 * then null is passed on to ServiceManager.updateService. enabled stays a string and is not
	 * parsed here.
	 */
	@Path("/services/{id}")
	@PUT
	@Produces(MEDIA_TYPE_SERVICE_V1)
	@ApiOperation("modify")
	public ApiResponse<Service> updateService(@Context HttpHeaders headers, @PathParam("id") String id,
			@Context UriInfo uriInfo, @QueryParam("name") String name, @QueryParam("enabled") String enabled,
			@QueryParam("destinationURL") String destinationURL) {
		// Only a parameter that is present but empty is rejected. ?name= gives "" and throws
		// MissingParameterException("name"), while omitting name gives null and passes. The checks
		// run in order, so with ?name=&enabled= only name is reported.
		if (name != null && name.isEmpty()) {
			throw new MissingParameterException("name");
		} else if (enabled != null && enabled.isEmpty()) {
			throw new MissingParameterException("enabled");
		} else if (destinationURL != null && destinationURL.isEmpty()) {
			throw new MissingParameterException("destinationURL");
		}

		try {
			return new ApiResponse<Service>(ServiceManager.updateService(getUser(headers), id, name, enabled, destinationURL));
		} catch (WebApplicationException wae) {
			throw wae;
		} catch (Throwable e) {
			String path = "/services/" + id;
			Trace.error("Resource '" + path + "' failed. Method: " + HttpMethod.PUT + ". Reason: ", e);
			throw new MethodFailedException(path, HttpMethod.PUT, "Failed to update API Service '" + id + "'. " + e.getMessage());
		}
	}

	/**
	 * Deletes the service and answers 200 with no body.
	 */
	@Path("/services/{id}")
	@DELETE
	@ApiOperation("modify")
	public Response deleteService(@Context HttpHeaders headers, @PathParam("id") String id) {
		try {
			ServiceManager.deleteService(getUser(headers), id);
			return Response.ok().build();
		} catch (WebApplicationException wae) {
			throw wae;
		} catch (Throwable e) {
			String path = "/services/" + id;
			Trace.error("Resource '" + path + "' failed. Method: " + HttpMethod.DELETE + ". Reason: ", e);
			throw new MethodFailedException(path, HttpMethod.DELETE,
					"Failed to delete API Service '" + id + "'. " + e.getMessage());
		}
	}

	/**
	 * Passes the HTTPListener from the request body, read as the httplistener media type, to
	 * ServiceManager.updateServiceListener for the given service, then answers with a bare 200.
	 */
	@Path("/services/{id}/listeners")
	@PUT
	@Consumes(MEDIA_TYPE_HTTPLISTENER_V1)
	@ApiOperation("modify")
	public Response updateServiceListener(@Context HttpHeaders headers, @PathParam("id") String id,
			HTTPListener listener) {
		try {
			ServiceManager.updateServiceListener(getUser(headers), id, listener);
			return Response.ok().build();
		} catch (WebApplicationException wae) {
			throw wae;
		} catch (Throwable e) {
			String path = "/services/" + id + "/listeners";
			Trace.error("Resource '" + path + "' failed. Method: " + HttpMethod.PUT + ". Reason: ", e);
			throw new MethodFailedException(path, HttpMethod.PUT,
					"Failed to update listener for API Service '" + id + "'. " + e.getMessage());
		}
	}

	/**
	 * Hands the Tag from the body to ServiceManager.touchServiceTag for the given service and
	 * answers with a bare 200.
	 */
	@Path("/services/{id}/tags")
	@PUT
	@Consumes(MEDIA_TYPE_TAG_V1)
	@ApiOperation("modify")
	public Response createServiceTag(@Context HttpHeaders headers, @PathParam("id") String serviceID, Tag tag) {
		try {
			ServiceManager.touchServiceTag(getUser(headers), serviceID, tag);
			return Response.ok().build();
		} catch (WebApplicationException wae) {
			throw wae;
		} catch (Throwable e) {
			String path = "/services/" + serviceID + "/tags";
			Trace.error("Resource '" + path + "' failed. Method: " + HttpMethod.PUT + ". Reason: ", e);
			throw new MethodFailedException(path, HttpMethod.PUT,
					"Failed to update tags for API Service '" + serviceID + "'. " + e.getMessage());
		}
	}

	/**
	 * Sets the values of one named tag on a service from the ValueList body. Only the list
	 * returned by getValues reaches ServiceManager.
	 */
	@Path("/services/{id}/tags/{tagname}")
	@PUT
	@Consumes(MEDIA_TYPE_VALUES)
	@ApiOperation("modify")
	public Response updateServiceTag(@Context HttpHeaders headers, @PathParam("id") String serviceID,
			@PathParam("tagname") String tagName, ValueList values) {
		try {
			// values is dereferenced inside the try block. If the body deserializes to null, the
			// resulting NullPointerException is logged and reported as a MethodFailedException.
			ServiceManager.updateTag(getUser(headers), serviceID, tagName, values.getValues());
			return Response.ok().build();
		} catch (WebApplicationException wae) {
			throw wae;
		} catch (Throwable e) {
			String path = "/services/" + serviceID + "/tags/" + tagName;
			Trace.error("Resource '" + path + "' failed. Method: " + HttpMethod.PUT + ". Reason: ", e);
			throw new MethodFailedException(path, HttpMethod.PUT,
					"Failed to update tag '" + tagName + "' for API Service '" + serviceID + "'. " + e.getMessage());
		}
	}

	/**
	 * Removes one named tag from a service and answers with a bare 200.
	 */
	@Path("/services/{id}/tags/{tagname}")
	@DELETE
	@ApiOperation("modify")
	public Response deleteTag(@Context HttpHeaders headers, @PathParam("id") String serviceID,
			@PathParam("tagname") String tagName) {
		try {
			ServiceManager.deleteTag(getUser(headers), serviceID, tagName);
			return Response.ok().build();
		} catch (WebApplicationException wae) {
			throw wae;
		} catch (Throwable e) {
			String path = "/services/" + serviceID + "/tags/" + tagName;
			Trace.error("Resource '" + path + "' failed. Method: " + HttpMethod.DELETE + ". Reason: ", e);
			throw new MethodFailedException(path, HttpMethod.DELETE,
					"Failed to delete tag '" + tagName + "' for API Service '" + serviceID + "'. " + e.getMessage());
		}
	}

	/**
	 * Hands the Monitoring body to ServiceManager.updateMonitoring for the service and answers
	 * with a bare 200.
	 */
	@Path("/services/{id}/monitoring")
	@PUT
	@Consumes(MEDIA_TYPE_MONITORING_V1)
	@ApiOperation("modify")
	public Response updateMonitoringOptions(@Context HttpHeaders headers, @PathParam("id") String serviceID,
			Monitoring monitorOpts) {
		try {
			ServiceManager.updateMonitoring(getUser(headers), serviceID, monitorOpts);
			return Response.ok().build();
		} catch (WebApplicationException wae) {
			throw wae;
		} catch (Throwable e) {
			String path = "/services/" + serviceID + "/monitoring";
			Trace.error("Resource '" + path + "' failed. Method: " + HttpMethod.PUT + ". Reason: ", e);
			throw new MethodFailedException(path, HttpMethod.PUT,
					"Failed to update monitoring for API Service '" + serviceID + "'. " + e.getMessage());
		}
	}

	/**
	 * Lists the transport types. This is the only endpoint here without a headers parameter, so no
	 * user is passed on.
	 */
	@Path("/transporttypes")
	@GET
	@Produces(MEDIA_TYPE_TRANSPORTTYPES_V1)
	@ApiOperation("read")
	public ApiResponse<Collection<TransportType>> getTransportTypes() {
		try {
			return new ApiResponse<Collection<TransportType>>(ServiceManager.getTransportTypes());
		} catch (WebApplicationException wae) {
			throw wae;
		} catch (Throwable e) {
			String path = "/transporttypes";
			Trace.error("Resource '" + path + "' failed. Method: " + HttpMethod.GET + ". Reason: ", e);
			throw new MethodFailedException(path, HttpMethod.GET, "Failed to retrieve transport types. " + e.getMessage());
		}
	}

	/**
	 * Lists the caller's transports of one type. The response is tagged with the listeners subtype
	 * through MEDIA_TYPE_TRANSPORTS_V1.
	 */
	@Path("/transports")
	@GET
	@Produces(MEDIA_TYPE_TRANSPORTS_V1)
	@ApiOperation("read")
	public ApiResponse<Collection<Transport>> getTransports(@Context HttpHeaders headers, @QueryParam("type") String type) {
		// type is required. A null or empty value fails before the try block with a
		// MethodFailedException, which is not logged.
		if (empty(type)) {
			String msg = "'type' parameter must be specified";
			throw new MethodFailedException("/transports", HttpMethod.GET, msg);
		}
		try {
			return new ApiResponse<Collection<Transport>>(ServiceManager.getTransports(getUser(headers), type));
		} catch (WebApplicationException wae) {
			throw wae;
		} catch (Throwable e) {
			String path = "/transports";
			Trace.error("Resource '" + path + "' failed. Method: " + HttpMethod.GET + ". Reason: ", e);
			throw new MethodFailedException(path, HttpMethod.GET,
					"Failed to get transports of type '" + type + "'. " + e.getMessage());
		}
	}

	/**
	 * Creates a service template from a required name and an optional description.
	 */
	@Path("/servicetemplates")
	@POST
	@Produces(MEDIA_TYPE_SM_V1)
	@ApiOperation("modify")
	public ApiResponse<ServiceTemplate> createServiceTemplate(@QueryParam("name") String name,
			@QueryParam("description") String description, @Context HttpHeaders headers) {
		// Only name is checked; description may be null and is passed on unchanged.
		if (empty(name)) {
			String path = "/serviceTemplates";
			String msg = "Failed to create service template. No service template creation parameters were specified";
			throw new MethodFailedException(path, HttpMethod.POST, msg);
		}

		try {
			return new ApiResponse<ServiceTemplate>(ServiceManager.createServiceTemplate(getUser(headers), name, description));
		} catch (WebApplicationException wae) {
			throw wae;
		} catch (Throwable e) {
			String path = "/serviceTemplates";
			Trace.error("Resource '" + path + "' failed. Method: " + HttpMethod.POST + ". Reason: ", e);
			throw new MethodFailedException(path, HttpMethod.POST, "Failed to create service template. " + e.getMessage());
		}
	}

	/**
	 * Lists the caller's service templates.
	 */
	@Path("/servicetemplates")
	@GET
	@Produces(MEDIA_TYPE_SM_V1)
	@ApiOperation("read")
	public ApiResponse<Collection<ServiceTemplate>> getServiceTemplates(@Context HttpHeaders headers) {
		try {
			return new ApiResponse<Collection<ServiceTemplate>>(ServiceManager.getServiceTemplates(getUser(headers)));
		} catch (WebApplicationException wae) {
			throw wae;
		} catch (Throwable e) {
			String path = "/serviceTemplates";
			Trace.error("Resource '" + path + "' failed. Method: " + HttpMethod.GET + ". Reason: ", e);
			throw new MethodFailedException(path, HttpMethod.GET, "Failed to retrieve service templates. " + e.getMessage());
		}
	}

	/**
	 * Fetches one service template by id. Its response uses the servicetemplate media type rather
	 * than the general sm type used by the list endpoint.
	 */
	@Path("/servicetemplates/{id}")
	@GET
	@Produces(MEDIA_TYPE_SERVICETEMPLATE_V1)
	@ApiOperation("read")
	public ApiResponse<ServiceTemplate> getServiceTemplate(@Context HttpHeaders headers,
			@PathParam("id") String id) {
		try {
			return new ApiResponse<ServiceTemplate>(ServiceManager.getServiceTemplate(getUser(headers), id));
		} catch (WebApplicationException wae) {
			throw wae;
		} catch (Throwable e) {
			String path = "/servicetemplates/" + id;
			Trace.error("Resource '" + path + "' failed. Method: " + HttpMethod.GET + ". Reason: ", e);
			throw new MethodFailedException(path, HttpMethod.GET,
					"Failed to get service template '" + id + "'. " + e.getMessage());
		}
	}

	/**
	 * Deletes a service template by id and answers with a bare 200.
	 */
	@Path("/servicetemplates/{id}")
	@DELETE
	@ApiOperation("modify")
	public Response deleteServiceTemplate(@Context HttpHeaders headers, @PathParam("id") String id) {
		// Checked before the try block, so a MissingParameterException for id is not logged.
		if (empty(id)) {
			throw new MissingParameterException("id");
		}

		try {
			ServiceManager.deleteServiceTemplate(getUser(headers), id);
			return Response.ok().build();
		} catch (WebApplicationException wae) {
			throw wae;
		} catch (Throwable e) {
			String path = "/servicetemplates/" + id;
			Trace.error("Resource '" + path + "' failed. Method: " + HttpMethod.DELETE + ". Reason: ", e);
			throw new MethodFailedException(path, HttpMethod.DELETE,
					"Failed to delete service template '" + id + "'. " + e.getMessage());
		}
	}

	/**
	 * Lists the policy packages returned for the caller.
	 */
	@Path("/policypackages")
	@GET
	@Produces(MEDIA_TYPE_PPS_V1)
	@ApiOperation("read")
	public ApiResponse<Collection<PolicyPackage>> getPolicyPackages(@Context HttpHeaders headers) {
		try {
			return new ApiResponse<Collection<PolicyPackage>>(ServiceManager.getPolicyPackages(getUser(headers)));
		} catch (WebApplicationException wae) {
			throw wae;
		} catch (Throwable e) {
			String path = "/policypackages";
			Trace.error("Resource '" + path + "' failed. Method: " + HttpMethod.GET + ". Reason: ", e);
			throw new MethodFailedException(path, HttpMethod.GET,
					"Failed to retrieve policy packages. " + e.getMessage());
		}
	}

	/**
	 * Adds an instruction to one step of a template. The endpoint both accepts and returns the
	 * stepinstruction media type, and the created instruction comes back wrapped in an
	 * ApiResponse.
	 */
	@Path("/servicetemplates/{id}/steps/{step}/instructions")
	@POST
	@Consumes(MEDIA_TYPE_STEP_INSTRUCTION_V1)
	@Produces(MEDIA_TYPE_STEP_INSTRUCTION_V1)
	@ApiOperation("modify")
	public ApiResponse<StepInstruction> createStepInstruction(@Context HttpHeaders headers,
			@PathParam("id") String templateID, @PathParam("step") String stepID, StepInstruction si) {
		try {
			return new ApiResponse<StepInstruction>(
					ServiceManager.createInstruction(getUser(headers), templateID, stepID, si));
		} catch (WebApplicationException wae) {
			throw wae;
		} catch (Throwable e) {
			String path = "/servicetemplates/" + templateID + "/steps/" + stepID + "/instructions";
			Trace.error("Resource '" + path + "' failed. Method: " + HttpMethod.POST + ". Reason: ", e);
			throw new MethodFailedException(path, HttpMethod.POST,
					"Failed to create instruction for step '" + stepID + "' (TemplateID: " + templateID + "). "
							+ e.getMessage());
		}
	}

	/**
	 * Passes the template id, step id and StepInstruction body to ServiceManager.updateInstruction
	 * and returns its result wrapped in an ApiResponse.
	 */
	@Path("/servicetemplates/{id}/steps/{step}/instructions")
	@PUT
	@Produces(MEDIA_TYPE_STEP_INSTRUCTION_V1)
	@ApiOperation("modify")
	public ApiResponse<StepInstruction> updateStepInstruction(@Context HttpHeaders headers,
			@PathParam("id") String templateID, @PathParam("step") String stepID, StepInstruction si) {
		try {
			return new ApiResponse<StepInstruction>(
					ServiceManager.updateInstruction(getUser(headers), templateID, stepID, si));
		} catch (WebApplicationException wae) {
			throw wae;
		} catch (Throwable e) {
			String path = "/servicetemplates/" + templateID + "/steps/" + stepID + "/instructions";
			Trace.error("Resource '" + path + "' failed. Method: " + HttpMethod.PUT + ". Reason: ", e);
			throw new MethodFailedException(path, HttpMethod.PUT,
					"Failed to update instruction (StepID: '" + stepID + "', TemplateID: '" + templateID + "'). "
							+ e.getMessage());
		}
	}

	/**
	 * Deletes one instruction, addressed by its template, step and instruction ids, and answers
	 * with a bare 200.
	 */
	@Path("/servicetemplates/{id}/steps/{step}/instructions/{instruction}")
	@DELETE
	@Produces(MEDIA_TYPE_STEP_INSTRUCTION_V1)
	@ApiOperation("modify")
	public Response deleteStepInstruction(@Context HttpHeaders headers, @PathParam("id") String templateID,
			@PathParam("step") String stepID, @PathParam("instruction") String instructionID) {
		// The three ids are checked in path order, so the first empty one is the one reported.
		if (empty(templateID))
			throw new MissingParameterException("id");
		if (empty(stepID))
			throw new MissingParameterException("step");
		if (empty(instructionID))
			throw new MissingParameterException("instruction");

		try {
			ServiceManager.deleteInstruction(getUser(headers), templateID, stepID, instructionID);
			return Response.ok().build();
		} catch (WebApplicationException wae) {
			throw wae;
		} catch (Throwable e) {
			String path = "/servicetemplates/" + templateID + "/steps/" + stepID + "/instructions/" + instructionID;
			Trace.error("Resource '" + path + "' failed. Method: " + HttpMethod.DELETE + ". Reason: ", e);
			throw new MethodFailedException(path, HttpMethod.DELETE,
					"Failed to delete instruction '" + instructionID + "' (StepID: '" + stepID + "', TemplateID: "
							+ "'" + templateID + "'). " + e.getMessage());
		}
	}

	/**
	 * Reads the caller's identity from the authentication.subject.id header. Only a header with
	 * exactly one value yields a user. Zero values, an absent header, or two values all give null,
	 * which flows on to ServiceManager unchanged.
	 */
	private String getUser(HttpHeaders headers) {
		List<String> users = headers.getRequestHeader("authentication.subject.id");
		if (null == users || users.size() != 1) {
			return null;
		}

		return users.get(0);
	}

	/**
	 * Shared by GET / and both workspace endpoints. The root object is typed as Object, so its
	 * media type is chosen at runtime: an EditURLList gets the editurllist subtype, and anything
	 * else gets the gateways subtype. Any Throwable from ServiceManager.getRoot propagates to the
	 * caller's catch block.
	 */
	private Response getRoot(String user, URI path) throws Throwable {
		Object root = ServiceManager.getRoot(user);
		MediaType m = root instanceof EditURLList ? new MediaType(MEDIA_TYPE_APPLICATION, SM_EDIT_URL_LIST_V1)
				: new MediaType(MEDIA_TYPE_APPLICATION, SM_GATEWAYS_V1);
		return Response.ok(path).entity(new ApiResponse<Object>(root)).type(m).build();
	}

	/**
	 * True for null and for ""; a string of only spaces counts as non-empty.
	 */
	private boolean empty(String param) {
		return null == param || param.isEmpty();
	}

	/**
	 * Both ids must be non-empty; if either is null or empty, a MethodFailedException is thrown.
	 * For example, groupID=g with no gatewayID fails, and only groupID=g&gatewayID=w returns
	 * normally.
	 */
	private void checkTarget(String groupID, String gatewayID) {
		if (!empty(groupID) && !empty(gatewayID)) {
			return;
		}

		throw new MethodFailedException("/workspace", HttpMethod.POST,
				"No groupID and gatewayID parameters have been specified");
	}
}
