/*
 * Serves audit messages as JSON over read-only GET endpoints. Each endpoint calls a static Audit
 * reader and wraps the returned string in a 200 response. Fixed id ranges select users (100–299),
 * organisations (300–499) and applications (500–699). A path count or search parameters narrow the
 * result.
 */
package com.fenlefen.api.domainaudit;

import com.sun.jersey.spi.resource.Singleton;
import com.fenlefen.api.ApiOperation;
import com.fenlefen.audit.Audit;
import com.fenlefen.reporting.reporter.audit.ApiUtil;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * As a singleton, one instance serves all requests; it holds no fields, so no state is shared
 * between calls.
 */
@Path("/domainaudit")
@Singleton
@ApiOperation("domainaudit")
public class DomainAudit {

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getEvents(){
        String events = Audit.readAuditMessages();
        return Response.ok(events).build();
    }

    @Path("/users")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getEventsUsers(){
        String events = Audit.readAuditMessagesById(100, 299);
        return Response.ok(events).build();
    }

    @Path("/organisations")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getEventsOrgs(){
        String events = Audit.readAuditMessagesById(300, 499);
        return Response.ok(events).build();
    }

    @Path("/applications")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getEventsApps(){
        String events = Audit.readAuditMessagesById(500, 699);
        return Response.ok(events).build();
    }

    @Path("/all/{num}")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getMaxEvents(@PathParam("num") int num){
        String events = Audit.readNumberAuditMessages(num);
        return Response.ok(events).build();
    }

    /**
     * JAX-RS prefers literal segments over templates, so "/users" and "/search" never land here. A
     * non-integer id fails path-parameter conversion, which gives a 404.
     */
    @Path("/{id}")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getEventsFromId(@PathParam("id") int id){
        String events = Audit.readAuditMessagesById(id);
        return Response.ok(events).build();
    }

    @Path("/{id}/{num}")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getMaxEventsFromId(@PathParam("id") int id, @PathParam("num") int num){
        // The count goes first and the id second, which is the reverse of the URL order.
        String events = Audit.readNumberAuditMessagesById(num, id);
        return Response.ok(events).build();
    }

    @Path("/users/{num}")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getMaxEventsUsers(@PathParam("num") int num){
        // Literal "users" outranks the "/{id}/{num}" template, so "/users/5" reaches this method
        // with num 5.
        String events = Audit.readNumberAuditMessagesById(num, 100, 299);
        return Response.ok(events).build();
    }

    @Path("/organisations/{num}")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getMaxEventsOrgs(@PathParam("num") int num){
        String events = Audit.readNumberAuditMessagesById(num, 300, 499);
        return Response.ok(events).build();
    }

    @Path("/applications/{num}")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getMaxEventsApps(@PathParam("num") int num){
        String events = Audit.readNumberAuditMessagesById(num, 500, 699);
        return Response.ok(events).build();
    }

    /* Search */
    @Path("/search")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response searchEvents(
            @DefaultValue("100") @QueryParam("count") int num, /* Optional */
            @DefaultValue("0") @QueryParam("beginId") int beginId, /* Optional */
            @DefaultValue("0") @QueryParam("endId") int endId, /* Optional */
            @DefaultValue("0") @QueryParam("beginTimestamp") long beginStamp, /* Optional */
            @DefaultValue("0") @QueryParam("endTimestamp") long endStamp, /* Optional */
            @DefaultValue("24h") @QueryParam("ago") String ago /* Optional e.g. 24h */){
        // The time window is replaced only when both stamps are left at 0. For example, a request
        // with just ago=24h gets begin from ApiUtil.getAgoMillis("24h", null) and end set to now.
        // If only one stamp is given, the other stays 0 as passed.
        if(beginStamp == 0L && endStamp == 0L){
            beginStamp = ApiUtil.getAgoMillis(ago, null);
            endStamp = System.currentTimeMillis();
        }
        // beginId and endId default to 0 and are passed through unchanged.
        String events = Audit.searchAuditMessages(num, beginId, endId, beginStamp, endStamp);
        return Response.ok(events).build();
    }

}
