package com.fenlefen.api.domainaudit;

import com.fenlefen.api.ApiError;
import com.fenlefen.api.ApiOperation;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.annotations.RouterApi;
import com.fenlefen.api.annotations.md.API;
import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.Summary;
import com.fenlefen.api.domain.controller.AuditEventController;
import com.fenlefen.api.domain.controller.AuditSettingsDistributedConfig;
import com.fenlefen.audit.Audit;
import com.fenlefen.audit.AuditEvents;
import com.fenlefen.audit.AuditSettings;
import com.fenlefen.audit.EventMap;
import com.fenlefen.audit.service.AuditLogOffloader;
import com.fenlefen.log.LogManager;
import com.fenlefen.reporting.reporter.audit.ApiUtil;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * The DomainAudit resource provides a REST API for reading and configuring the Domain Audit log.
 */
@Singleton
@Path("/domainaudit")
@ApiOperation("domainaudit")
@RouterApi(instance = RouterApi.Instance.ANY)
@API("Domain Audit API")
@Description("The Domain Audit REST API is available in the Node Manager and API Gateway. It provides the " +
        "ability to read Domain Audit events recorded by the Node Manager and API Gateway.")
public class DomainAudit {
    /**
     * </p>
     * The Rest call is used get all Audit events from the file.
     * Note: A maximum of 1000 events are returned from the file.
     *</p>
     *
     * @return Response
     */
    @GET
    @Description("Returns all the events. A maximum number of 1000 events is returned.")
    @Produces({"application/json"})
    public Response getEvents() {
        String events = Audit.readAuditMessages();
        return Response.ok(events).build();
    }

    /**
     * </p>
     * The Rest call is used get all User events from the file.
     * Note: The Parameters for this rest call are
     * user events - ( Event ID in range 100 - 299)
     * A maximum of 1000 events are returned from the file.
     *</p>
     *
     * @return Response
     */
    @GET
    @Path("/users")
    @Summary("Returns all User related events. You can optionally put a limit on the amount of messages returned")
    @Description("Returns the events of the users type. (Event ID in range 100-299). An optional {num} parameter can " +
            "be set which returns a maximum number of the events. If this {num} parameter is not specified, a " +
            "maximum number of 1000 events is returned.")
    @Produces({"application/json"})
    public Response getEventsUsers() {
        String events = Audit.readAuditMessagesById(100, 299);
        return Response.ok(events).build();
    }

    /**
     * </p>
     * The Rest call is used get all Orgaisation events from the file.
     * Note: The Parameters for this rest call are
     * organisations events- ( Event ID in range 300 - 499)
     * A maximum of 1000 events are returned from the file.
     *</p>
     *
     * @return Response
     */

    @GET
    @Path("/organisations")
    @Summary("Returns all Organisation related events. You can optionally put a limit on the amount of messages returned")
    @Description("Returns the events of the organisation type. (Event ID in range 300-499). An optional {num} parameter can be set which returns a maximum number of the events. If this {num} parameter is not specified, a maximum number of 1000 events is returned")
    @Produces({"application/json"})
    public Response getEventsOrgs() {
        String events = Audit.readAuditMessagesById(300, 499);
        return Response.ok(events).build();
    }

    /**
     * </p>
     * The Rest call is used to get Application events from the file.
     * Note: The Parameters for this rest call are
     * Application events- ( Event ID in range 500 - 699)
     * A maximum of 1000 events are returned from the file.
     *</p>
     *
     * @return Response
     */
    @GET
    @Path("/applications")
    @Summary("Returns all Application related events. You can optionally put a limit on the amount of messages returned")
    @Description("Returns the events of the application type. (Event ID in range 500-699). An optional {num} " +
            "parameter can be set which returns a maximum number of the events. If this {num} parameter is not specified, " +
            "a maximum number of 1000 events is returned")
    @Produces({"application/json"})
    public Response getEventsApps() {
        String events = Audit.readAuditMessagesById(500, 699);
        return Response.ok(events).build();
    }

    /**
     * </p>
     * The Rest call is used to return a maximum number of messages from the audit file.
     * The type of messages is not specified and the user can specify a number.
     * Note: The Parameters for this rest call are
     * number {num}
     *
     *</p>
     *
     * @return Response
     */
    @GET
    @Path("/all/{num}")
    @Summary("Returns the last {num} number of events of all types")
    @Description("Returns the last {num} number of events of all events types.")
    @Produces({"application/json"})
    public Response getMaxEvents(@PathParam("num") int num) {
        // num is passed through unchanged; any limit on it belongs to Audit.
        String events = Audit.readNumberAuditMessages(num);
        return Response.ok(events).build();
    }

    /**
     * </p>
     * The Rest call is used to get all events of a specific id from the file.
     * A maximum of 1000 events are returned.
     * Note: The Parameters for this rest call are
     * event ID {id}
     *
     *</p>
     *
     * @return Response
     */
    @GET
    @Path("/{id}")
    @Summary("Returns all recorded events for a specified event ID. You can optionally put a limit on the amount of messages returned")
    @Description("Returns the events of a given ID type. An optional {num} parameter can be set which returns a " +
            "maximum number of the events. If this {num} parameter is not specified, a maximum number of 1000 events" +
            " is returned.")
    @Produces({"application/json"})
    public Response getEventsFromId(@PathParam("id") int id) {
        String events = Audit.readAuditMessagesById(id);
        return Response.ok(events).build();
    }

    /**
     * </p>
     * The Rest call is used to get all events of a specific id from the file.
     * Note: The Parameters for this rest call are
     * event ID {id}
     * The number of events returned will be up to the max number specified {num}
     *</p>
     *
     * @return Response
     */
    @GET
    @Path("/{id}/{num}")
    @Summary("Returns recorded events for a specified event ID and {num}")
    @Description("Returns recorded events for a specified event ID and {num}")
    @Produces({"application/json"})
    public Response getMaxEventsFromId(@PathParam("id") int id, @PathParam("num") int num) {
        // The count comes before the ID here, the reverse of the path order.
        String events = Audit.readNumberAuditMessagesById(num, id);
        return Response.ok(events).build();
    }

    /**
     * </p>
     * The Rest call is used return all events from the file with a specific user name.
     * A maximum of 1000 events are returned.
     * Note: The Parameters for this rest call are
     * User name
     *</p>
     *
     * @return Response
     */
    @GET
    @Path("/user/{user}")
    @Summary("Returns all related events for a given user")
    @Description("Returns the events for a user given the user's name. A maximum number of 1000 events is returned")
    @Produces({"application/json"})
    public Response getEventsFromUser(@PathParam("user") String user) {
        String events = Audit.readAuditMessagesByUser(user);
        return Response.ok(events).build();
    }

    /**
     * </p>
     * The Rest call is used to get all events of a give success or failure status from the file.
     * A maximum of 1000 events are returned.
     * Note: The Parameters for this rest call are
     * Success or Failure
     *</p>
     *
     * @return Response
     */
    @GET
    @Path("/outcome/{outcome}")
    @Summary("Returns all recorded events with the given success or failure outcome")
    @Description("Returns all recorded events with the given success or failure outcome. A maximum number of 1000 events is returned.")
    @Produces({"application/json"})
    public Response getEventsFromOutcome(@PathParam("outcome") String outcome) {
        String events = Audit.readAuditMessagesByOutcome(outcome);
        return Response.ok(events).build();
    }

    /**
     * </p>
     * The Rest call is used get all User events from the file.
     * The number of messages you want is specified by the user.
     * Note: The Parameters for this rest call are
     * number {num}.
     *</p>
     *
     * @return Response
     */
    @GET
    @Path("/users/{num}")
    @Produces({"application/json"})
    public Response getMaxEventsUsers(@PathParam("num") int num) {
        // The count comes first, followed by the inclusive ID range bounds used by /users.
        String events = Audit.readNumberAuditMessagesById(num, 100, 299);
        return Response.ok(events).build();
    }

    /**
     * </p>
     * The Rest call is used get all Orgaisation events from the file.
     * The number of messages you want is specified by the user.
     * Note: The Parameters for this rest call are
     * number {num}.
     *</p>
     *
     * @return Response
     */
    @GET
    @Path("/organisations/{num}")
    @Summary("Returns all Organisation related events and {num} amount defined.")
    @Description("Returns the events of the organisation type. {num} parameter returns a defined {num} number of the events.")
    @Produces({"application/json"})
    public Response getMaxEventsOrgs(@PathParam("num") int num) {
        String events = Audit.readNumberAuditMessagesById(num, 300, 499);
        return Response.ok(events).build();
    }

    /**
     * </p>
     * The Rest call is used to get Application events from the file.
     * The number of messages you want is specified by the user.
     * Note: The Parameters for this rest call are
     * number {num}.
     *</p>
     *
     * @return Response
     */
    @GET
    @Path("/applications/{num}")
    @Summary("Returns all Application related events.The amount returned is defined but the {num} defined")
    @Description("Returns the events of the application type. (Event ID in range 500-699). A {num} parameter is set which returns a maximum number of the events.")
    @Produces({"application/json"})
    public Response getMaxEventsApps(@PathParam("num") int num) {
        String events = Audit.readNumberAuditMessagesById(num, 500, 699);
        return Response.ok(events).build();
    }

    /**
     * </p>
     * The Rest call is used to search though the audit events file.
     * You can specify alot of different optional parammeters in the request to return a specific group of events.<b>
     * If a parameter is not specified in the request the default value in this table is used.<b>
     * Note: The Parameters for this rest call are
     * <table border="1">
     * <tr>
     * <td> Description </td>
     * <td> Type </td>
     * <td> Default Value </td>
     * </tr>
     * <tr>
     * <td> Count</td>
     * <td> int</td>
     * <td> 100</td>
     * </tr>
     * <tr>
     * <td> Begin Audit Event ID Value</td>
     * <td> int</td>
     * <td> 0 </td>
     * </tr>
     * <tr>
     * <td> End Audit Event ID Value</td>
     * <td> int</td>
     * <td> 0</td>
     * </tr>
     * <tr>
     * <td> Begin Timestamp in Milliseconds</td>
     * <td> long</td>
     * <td> 0</td>
     * </tr>
     * <tr>
     * <td> End Timestamp in Milliseconds</td>
     * <td> long</td>
     * <td> 0</td>
     * </tr>
     * <tr>
     * <td> Sliding window ago value</td>
     * <td> String</td>
     * <td> 24h</td>
     * </tr>
     * </table>
     * </p>
     * @param num - Number of events
     * @param beginId - Begin Audit Event ID Value
     * @param endId - End Audit Event ID Value
     * @param beginStamp - Begin Timestamp in Milliseconds
     * @param endStamp - End Timestamp in Milliseconds
     * @param ago - Sliding window ago value
     * @return Response
     */
    @GET
    @Path("/search")
    @Summary("Querystring search for Domain Audit events. Optional parameters are count, beginId, endId, beginTimestamp, endTimestamp and ago")
    @Description("Performs a search through the Domain Audit events based on the following optional QueryString parameters. If a parameter is not specified in the request the default value in this table is used.")
    @Produces({"application/json"})
    public Response searchEvents(@DefaultValue("100") @QueryParam("count") int num,
                                 @DefaultValue("0") @QueryParam("beginId") int beginId,
                                 @DefaultValue("0") @QueryParam("endId") int endId,
                                 @DefaultValue("0") @QueryParam("beginTimestamp") long beginStamp,
                                 @DefaultValue("0") @QueryParam("endTimestamp") long endStamp,
                                 @DefaultValue("24h") @QueryParam("ago") String ago
    ) {
        // The sliding window from "ago" applies only when both timestamps are left at 0, and it
        // ends at the current time. If only one timestamp is given, the other stays 0 and is
        // passed through unchanged.
        if (beginStamp == 0 && endStamp == 0) {
            beginStamp = ApiUtil.getAgoMillis(ago, null);
            endStamp = System.currentTimeMillis();
        }

        // beginId and endId default to 0 and are passed through unchanged.
        String events = Audit.searchAuditMessages(num, beginId, endId, beginStamp, endStamp);
        return Response.ok(events).build();
    }

    @Path("/events")
    @ApiOperation("events_read")
    @GET
    @Summary("All audit events settings")
    @Description("Returns the domain audit events settings per category.")
    @Produces({"application/json"})
    public Response getAllEventDetails() {
        // A new controller is created for each request; this resource keeps no controller state.
        AuditEventController aec = new AuditEventController();
        return Response.ok(aec.readEvents()).build();
    }

    /**
     * GET /settings returns {@link AuditSettings} used for storing logs on an external server.
     *
     * @return settings
     */
    @Path("/settings")
    @ApiOperation("settings_read")
    @GET
    @Summary("Returns audit off-load events settings")
    @Description("Returns the domain audit off-load events settings.")
    @Produces({"application/json"})
    public Response getAuditSettings() {
        AuditSettingsDistributedConfig settingsConfig = new AuditSettingsDistributedConfig();
        return Response.ok(settingsConfig.loadSettings()).build();
    }

    /**
     * PUT /events/refresh reloads the audit events settings from disk.
     *
     * @return status code.
     */
    @Path("/events/refresh")
    @PUT
    @Summary("Refreshes audit events settings from server")
    @Description("Refreshes the domain audit events settings from disk.")
    @ApiOperation("events_modify")
    @Produces({"application/json"})
    public Response refreshEventMap() {
        // Replies with 204 and no body after the event map has been reloaded from disk.
        EventMap.getInstance().updateFromDisk();
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    /**
     * POST /log/reset will roll over the audit logs.
     *
     * @return status code.
     */
    @Path("/log/reset")
    @POST
    @Summary("Logs roll-over and empty audit.log file")
    @Description("Resets/rolls-over the domain audit log file. Creates an empty domain audit log file.")
    @ApiOperation("settings_modify")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response forceLogRollover() {
        // POST /log/reset and any direct caller share the same steps in resetAuditLogs.
        resetAuditLogs();
        return Response.noContent().build();
    }

    /**
     * The validator has no fields, so this singleton resource can share one instance across all
     * requests.
     */
    private final AuditConfigValidator configValidator = new AuditConfigValidator();

    /**
     * Sets the audit events settings
     *
     * @param uriInfo
     * @return the audit events
     */
    @Path("/events")
    @PUT
    @Summary("All audit events settings")
    @Description("Returns the domain audit events settings per category.")
    @ApiOperation("events_modify")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response updateEventDetails(
            AuditEvents events,
            @DefaultValue("true") @QueryParam("propagate") boolean propagate,
            @Context UriInfo uriInfo,
            @Context HttpHeaders receivedHeaders
    ) {
        // This user name is recorded on every audit record written by this request.
        String userName = com.fenlefen.api.ApiUtil.getUsername(receivedHeaders);
        // The snapshot is taken before anything is saved. Validation and logConfig both compare
        // against the state before the update, which is what lets logConfig find the changed
        // events.
        AuditEvents current = EventMap.getInstance().toAuditEvents();
        Response result;
        Map<String, String> auditMeta = new HashMap<String, String>();
        // This metadata goes only on the failure records below; success is audited per event by
        // logConfig.
        auditMeta.put("events", events.getCategories().toString());
        // A rejected configuration is audited as a failure and answered with 400. Nothing is saved
        // or propagated.
        if (configValidator.isConfigIncorrect(current, events)) {
            Audit.write(
                    "Audit events configuration is incorrect",
                    10,
                    userName,
                    "failure",
                    "",
                    auditMeta
            );
            result = Response.status(Response.Status.BAD_REQUEST).type("application/json").entity(
                    new ApiResponse(new ApiError(Response.Status.BAD_REQUEST.getStatusCode(), "Audit events configuration is incorrect"))
            ).build();
        } else {
            try {
                AuditEventController aec = new AuditEventController();
                // propagate defaults to true, which selects propagateEvents; false selects
                // saveEvents.
                if (propagate) {
                    aec.propagateEvents(events, receivedHeaders);
                } else {
                    aec.saveEvents(events, receivedHeaders);
                }
                // Per-event change records are written only after the save or propagation has
                // returned. If that step throws, no change records are written.
                configValidator.logConfig(current, events, userName);
            } catch (WebApplicationException e) {
                // Only a WebApplicationException is audited here. It is rethrown afterwards so
                // JAX-RS still builds the error response from it.
                Audit.write(
                        "Audit events configuration update failed",
                        10,
                        userName,
                        "failure",
                        e.getMessage(),
                        auditMeta
                );
                throw e;
            }

            // Replies with 200 and echoes the submitted events.
            result = Response.ok(uriInfo.getAbsolutePath()).entity(new ApiResponse(events)).build();
        }
        return result;
    }

    /**
     * Sets the AuditSettings
     *
     * @param uriInfo
     * @return the Audit Settings
     */
    @Path("/settings")
    @PUT
    @Summary("Returns the domain audit off-load events settings.")
    @Description("Returns the domain audit off-load events settings.")
    @ApiOperation("settings_modify")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response updateAuditSettings(
            AuditSettings settings,
            @DefaultValue("true") @QueryParam("propagate") boolean propagate,
            @Context UriInfo uriInfo,
            @Context HttpHeaders receivedHeaders
    ) {
        String userName = com.fenlefen.api.ApiUtil.getUsername(receivedHeaders);

        Response result;
        // Validation bites only when offload is enabled, so a disabled configuration is saved as
        // submitted.
        if (configValidator.isConfigIncorrect(settings)) {
            // Rejected settings get a 400 but, unlike rejected events, no audit record.
            result = Response.status(Response.Status.BAD_REQUEST).type("application/json").entity(
                    new ApiResponse(new ApiError(Response.Status.BAD_REQUEST.getStatusCode(), "Audit settings are incorrect"))
            ).build();
        } else {
            AuditSettingsDistributedConfig settingsConfig = new AuditSettingsDistributedConfig();
            settingsConfig.saveSettings(settings);
            // The returned settings are the baseline for every change record below. Their enabled
            // flag, username, password, PEM and URL are all compared with the submitted values.
            AuditSettings oldSettings = AuditLogOffloader.getInstance().onAuditSettingsChanged();
            // Propagation happens only after the local save and the offloader notification.
            if (propagate) {
                settingsConfig.propagateAuditSettings(settings, receivedHeaders);
            }

            // Each changed field gets its own audit record, so one request can write up to five
            // records.
            if (oldSettings.isEnabled() != settings.isEnabled()) {
                Map<String, String> settingsMeta = new HashMap<String, String>();
                settingsMeta.put("oldEnabled", Boolean.toString(oldSettings.isEnabled()));
                settingsMeta.put("newEnabled", Boolean.toString(settings.isEnabled()));

                Audit.write(
                        "External Audit Storage enabled configuration updated.",
                        12,
                        userName,
                        "success",
                        "",
                        settingsMeta
                );
            }

            // Both the old and the new usernames are recorded in the metadata.
            if (!oldSettings.getUsername().equals(settings.getUsername())) {
                Map<String, String> settingsMeta = new HashMap<String, String>();
                settingsMeta.put("oldUsername", oldSettings.getUsername());
                settingsMeta.put("newUsername", settings.getUsername());

                Audit.write(
                        "External Audit Storage username configuration updated.",
                        12,
                        userName,
                        "success",
                        "",
                        settingsMeta
                );
            }

            // The password value is never put into the metadata; only a fixed note says that it
            // changed.
            if (!oldSettings.getPassword().equals(settings.getPassword())) {
                Map<String, String> settingsMeta = new HashMap<String, String>();
                settingsMeta.put("password", "Password has been updated");

                Audit.write(
                        "External Audit Storage password configuration updated.",
                        12,
                        userName,
                        "success",
                        "",
                        settingsMeta
                );
            }

            // The PEM text is not recorded either; a fixed note takes its place.
            if (!oldSettings.getTrustedPem().equals(settings.getTrustedPem())) {
                Map<String, String> settingsMeta = new HashMap<String, String>();
                settingsMeta.put("trustedPem", "Certificate(s) have been updated");

                Audit.write(
                        "External Audit Storage certificate configuration updated.",
                        12,
                        userName,
                        "success",
                        "",
                        settingsMeta
                );
            }

            // Both the old and the new URLs are recorded in the metadata.
            if (!oldSettings.getUrl().equals(settings.getUrl())) {
                Map<String, String> settingsMeta = new HashMap<String, String>();
                settingsMeta.put("oldUrl", oldSettings.getUrl());
                settingsMeta.put("newUrl", settings.getUrl());

                Audit.write(
                        "External Audit Storage url configuration updated.",
                        12,
                        userName,
                        "success",
                        "",
                        settingsMeta
                );
            }

            // Replies with 200 and echoes the submitted settings.
            result = Response.ok(uriInfo.getAbsolutePath()).entity(new ApiResponse(settings)).build();
        }
        return result;
    }

    /**
     * Rolls-over and flushes audit logs.
     */
    public static void resetAuditLogs() {
        // The audit log is rolled first, and then all loggers are flushed. The method is static,
        // so it can be called without an instance of this resource.
        Audit.forceRoll();
        LogManager.getInstance().flushLoggers();
    }
}
